package dalveza.portfolio.server.service.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.util.DamEspException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtils
{
	private static final Logger log = LoggerFactory.getLogger( RestUtils.class );

	public static boolean shouldLogWorkfront()
	{
		return log.isDebugEnabled();
	}

	public static void logWorkfront( Logger logger, String message )
	{
		if ( logger.isDebugEnabled() ) {
			logger.debug( message );
		}
		else {
			logger.info( message );
		}
	}


	public static Response invokeGetAssetDerivativesAndReturnResponse( GetAssetDerivatives method )
	{
		GetAssetDerivatives.Response derivativeResponse = new InvocableMethodWrapper<GetAssetDerivatives.Response>().execute( method, new IdentityMapper<GetAssetDerivatives.Response>() );
		Response response = null;
		if ( method.async ) {
			response = Response.ok( derivativeResponse.jobId ).type( MediaType.TEXT_PLAIN ).build();
		}
		else {
			final File f = derivativeResponse.file;
			final ImplementationUtils.ArchiveInfo archiveInfo;
			try {
				archiveInfo = ImplementationUtils.getArchiveInfo( f );
			}
			catch ( DamEspException e ) {
				throw new RestFault( e.getFaultCode(), e.getMessage() );
			}
			final String mimeType = ( archiveInfo.nFilesInArchive == 1 ? MediaType.APPLICATION_OCTET_STREAM : "application/zip" );
			final String filename = ( archiveInfo.nFilesInArchive == 1 ? archiveInfo.firstFilename : "archive.zip" );
			final long size = ( archiveInfo.nFilesInArchive == 1 ? archiveInfo.contentLengthOfFirstEntry : f.length() );
			final int finalNumberOfEntriesInArchive = archiveInfo.nFilesInArchive;

			StreamingOutput stream = new StreamingOutput() {
				@Override
				public void write( OutputStream os ) throws IOException, WebApplicationException
				{
					try {
						if ( finalNumberOfEntriesInArchive == 1 ) {
							// we gotta extract that one entry.
							try ( ZipInputStream zis = new ZipInputStream( new BufferedInputStream( new FileInputStream( f ) ) ) ) {
								zis.getNextEntry();
								byte[] buf = new byte[ 128 * 1024 ];
								int nRead;
								while ( ( nRead = zis.read( buf ) ) >= 0 ) {
									os.write( buf, 0, nRead );
								}
								os.flush();
							}
						}
						else {
							Files.copy( f.toPath(), os );
							os.flush();
						}
					}
					catch ( Exception exception ) {
						log.debug( "invokeGetAssetDerivativesAndReturnResponse: unable to return complete response", exception );
					}
					finally {
						AsyncJobManager.cancelJob( derivativeResponse.username, derivativeResponse.jobId, true );
					}
				}
			};

			try {
				response = Response
					.ok( stream )
					.type( mimeType )
					.header( "Content-Length", String.valueOf( size ) )
					.header( "Content-Transfer-Encoding", "binary" )
					.header( HttpHeaders.CONTENT_DISPOSITION, ImplementationUtils.makeDispositionHeaderForFilename( filename ) )
					.build();
			}
			catch ( Exception e )
			{
				log.error( "Exception building response for content", e );
			}
		}
		return response;
	}

	/**
	 * Get a JSONObject for original-only.
	 * @return JSONObject
	 */
	public static JSONObject getOriginalOnlyOptions()
	{
		JSONObject result = new JSONObject();
		try {
			result.put( TaskSetting.originalOnly.toString(), true );
		}
		catch ( JSONException e ) {
			throw new RestFault( FaultCode.UnexpectedError, "huh? couldn't set original-only option??" );
		}
		return result;
	}

	/**
	 * Given a JSONArray that may be null, return a list of strings from it.
	 * Will return null if the array itself is null, will return an empty list
	 * if the array exists but there are no non-null entries.
	 * @param array
	 * @return List<String>
	 */
	public static List<String> jsonArrayOfStringsToList( JSONArray array )
	{
		List<String> result = null;
		if ( array != null ) {
			result = new ArrayList<>();
			for ( int i = 0 ; i < array.length() ; i++ ) {
				String name = array.optString( i );
				if ( name != null ) {
					result.add( name );
				}
			}
		}
		return result;
	}

	/**
	 * Return the given byteArrayOutputStream's contents in a Response.
	 * @param fileName
	 * @param baos
	 * @return Response
	 * @throws IOException
	 */
	public static Response getReportResponse( String fileName, ByteArrayOutputStream baos ) throws IOException
	{
		Response response = Response
			.ok( baos.toString( "UTF-8" ) )
			.type( "text/tab-separated-values" )
			.header( "Content-Disposition", "attachment; filename=\"" + fileName + "\"" ) //optional
			.build();
		return response;
	}

	/**
	 * Given an ObjectNode and a key, return null if the key is not there, or a string representing
	 * its value.
	 * @param objectNode
	 * @param key
	 * @return String
	 */
	public static String getTextValueForNodeKey( ObjectNode objectNode, String key )
	{
		JsonNode n = objectNode.get( key );
		return n == null ? null : n.asText();
	}

	/**
	 * Given an ObjectNode and a map of sites by id to names, and for the key site_id
	 * use SiteManager to obtain site name.
	 * @param n
	 * @param siteIdToName
	 * @return String
	 */
	public static String getSiteName( ObjectNode n, Map<String,String> siteIdToName ) throws DamEspException
	{
		String siteName = null;
		String siteId = getTextValueForNodeKey( n, "site_id" );
		if ( null != siteId ) {
			// is it in the map already?
			siteName = siteIdToName.get( siteId );
			if ( siteName == null ) {
				// nope, lookup and add.
				NetPublishSite site = SiteManager.instance().getSiteById( siteId );
				if ( site != null ) {
					siteName = site.getSiteName();
					siteIdToName.put( siteId, siteName );
				}
				else {
					// could not lookup the site
					siteName = null;
				}
			}
		}
		return siteName;
	}
}
