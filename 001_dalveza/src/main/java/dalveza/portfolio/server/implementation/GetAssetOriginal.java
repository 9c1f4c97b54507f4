/*
 * Resolves an asset's stored "Path" field to a File on local disk after validating the request.
 * invoke checks that catalogId and assetId are present and that assetId parses as a long, and
 * validates the session for the catalog. It then looks the asset up in Elasticsearch, restricted
 * to the gallery when galleryId was given. The stored path goes through
 * ImplementationUtils.resolvePath, and the File is returned only if it names an existing regular
 * file; each failure raises a DamEspException with its own fault code.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an operation for retrieving an asset original.
 *
 */
public class GetAssetOriginal implements Invocable<File>
{

  private static final Logger log = LoggerFactory.getLogger( GetAssetOriginal.class );

  /**
   * Request parameters; galleryId stays null when the three-argument constructor is used, which
   * selects the unfiltered lookup below.
   */
  String sessionId;
  String catalogId;
  String galleryId;
  String assetId;

  public GetAssetOriginal( String sessionId, String catalogId, String assetId )
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.assetId   = assetId;
  }

  public GetAssetOriginal( String sessionId, String catalogId, String galleryId, String assetId )
  {
    this.sessionId  = sessionId;
    this.catalogId  = catalogId;
    this.galleryId  = galleryId;
    this.assetId    = assetId;
  }

  /**
   * Perform the operation.
   *
   * @return          A File object that points to the original asset.
   * @throws DamEspException   Fault
   */
  @Override
  public File invoke () throws DamEspException
  {
    ValidationUtils.checkNullOrEmptyParameter( catalogId, "catalogId" );
    ValidationUtils.checkNullOrEmptyParameter( assetId, "assetId" );

    try
    {
      // Only the parse matters: "42" passes, while "42a" is rejected as InvalidParameters before
      // any session check or index access.
      Long.parseLong( assetId );
    }
    catch( NumberFormatException e )
    {
      throw new DamEspException(FaultCode.InvalidParameters, "invalid assetId: " + assetId );
    }

    ImplementationUtils.checkSessionId( sessionId, catalogId );

    Set<String> fields = new HashSet<>();
    // Only the Path field is requested from the index, since nothing else is read.
    fields.add( "Path" );

    Asset asset;
    if( null != galleryId )
    {
      asset = ElasticSearchServer.getAssetByIdFilteredByGallery( catalogId, assetId, galleryId, fields );
    }
    else
    {
      asset = ElasticSearchServer.getAssetById( catalogId, assetId, fields, null );
    }

    if( null == asset )
      throw new DamEspException( FaultCode.ItemNotFound, "no asset for id: " + assetId );

    String internalPath = asset.getSingleValueForName( "Path" );

    if (internalPath == null)
    {
      log.error( "Asset located with no path: " + assetId );
      throw new DamEspException( FaultCode.UnexpectedError, "no path found for asset with id: " + assetId );
    }

    String path = ImplementationUtils.resolvePath( internalPath );

    // Verify that a file actually exists at the path specified.
    if (!Paths.get( path ).toFile().exists() || !Paths.get( path ).toFile().isFile() )
      throw new DamEspException( FaultCode.UnexpectedError, "Unable to locate original for asset id: " + assetId );

    return Paths.get( path ).toFile();
  }

}
