/*
 * Fetches a dynamically rendered tile of an asset's original by calling an HTTP decode service on
 * localhost. invoke looks up the asset's Path, using the session user name for the unfiltered
 * lookup and the gallery filter otherwise. It builds a GET query from the resolved path plus every
 * tile parameter and returns the response body as bytes. Any failure is logged and reported as a
 * RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Operation for getting an asset tile
 */
public class GetAssetTile implements Invocable<byte[]>
{

  private static final Logger log = LoggerFactory.getLogger( GetAssetTile.class );

  private static final String DECODE_SERVICE_HOST = "localhost";
  private static final int DECODE_SERVICE_PORT = 8888;

  private String        sessionId;
  private String        catalogId;
  private String        galleryId;
  private String        assetId;
  /**
   * Every entry is appended as an extra query parameter; a null map fails in the loop and ends as
   * the generic fault.
   */
  private Map<String, String> tileParams;


  public GetAssetTile( String sessionId, String catalogId, String galleryId, String assetId, Map<String,String> tileParams )
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.galleryId = galleryId;
    this.assetId = assetId;
    this.tileParams = tileParams;
  }

  @Override
  public byte[] invoke() throws DamEspException
  {
    log.debug( "[GetAssetTile] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", galleryId=" + galleryId + ", assetId="+ assetId + "}." );

    try
    {
      Set<String> fields = new HashSet<>();
      fields.add( "Path" );

      Asset asset;
      if( galleryId == null )
      {
        String username = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
        asset = ElasticSearchServer.getAssetById( catalogId, assetId, fields, username );
      }
      else
      {
        asset = ElasticSearchServer.getAssetByIdFilteredByGallery( catalogId, assetId, galleryId, fields );
      }

      StringBuilder urlPath = new StringBuilder();
      urlPath.append( "/decode?image=" );

      String path = asset.getSingleValueForName( "Path" );
      // URLEncoder uses form encoding, so a resolved path of "/data/a b.jpg" is sent as
      // "%2Fdata%2Fa+b.jpg".
      urlPath.append( URLEncoder.encode( ImplementationUtils.resolvePath( path ), "UTF-8" ) );

      // Tile parameters are encoded so they cannot inject further query parameters
      for (Map.Entry<String, String> entry : tileParams.entrySet())
      {
        urlPath.append('&');
        // String.valueOf turns a null key or value into the text "null".
        urlPath.append(URLEncoder.encode( String.valueOf( entry.getKey() ), "UTF-8" ));
        urlPath.append('=');
        urlPath.append(URLEncoder.encode( String.valueOf( entry.getValue() ), "UTF-8" ));
      }

      URL url = new URL( "http", DECODE_SERVICE_HOST, DECODE_SERVICE_PORT, urlPath.toString() );
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod( "GET" );
      // getResponseCode sends the request; any status other than 200 raises an IOException
      // carrying the error body, which the catch below logs.
      if( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
      {
        throw new IOException( IOUtils.toString(conn.getErrorStream() ));
      }

      byte[] preview = IOUtils.toByteArray( conn.getInputStream() );
      return preview;
    }
    catch( Exception e )
    {
      log.error( e.getMessage(), e );
      // The caller sees only this fixed message; the cause and stack trace are kept in the log.
      throw new RestFault( FaultCode.UnexpectedError, "unable to preview dynamically" );
    }
  }

}
