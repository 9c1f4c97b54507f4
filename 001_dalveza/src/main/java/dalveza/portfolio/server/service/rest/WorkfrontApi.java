package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.GetAssetThumbnail;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetAssetsMulticatalog;
import dalveza.portfolio.server.implementation.GetCatalogs;
import dalveza.portfolio.server.implementation.GetFolderTreeForWatchFolder;
import dalveza.portfolio.server.implementation.GetWatchFolders;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.UploadAssetContent;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogsToWorkfrontJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.WatchFoldersToWorkfrontJSONArray;
import dalveza.portfolio.util.DamEspException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Workfront REST API.
 */
@Hidden
@Path( "/" )
public class WorkfrontApi extends Application {

	private static final Logger log = LoggerFactory.getLogger( WorkfrontApi.class );

	public static final String	kKeyTitle		= "title";
	public static final String	kKeyKind			= "kind";
	public static final String	kKeyId			= "id";
	public static final String	kKeyViewLink	= "viewLink";
	public static final String	kKeyDownloadLink = "downloadLink";
	public static final String	kAssetIdSentinel = "asset";
	public static final String	kHeaderApiKey	= "apiKey";
	public static final String	kHeaderUsername	= "username";
	public static final String	kParamId		= "id";
	public static final String	kSessionCookieName = "sid";

	@Context
	UriInfo uri;

	@GET
	@Path( "/metadata" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONObject getFileMetadata(
			@HeaderParam( kHeaderApiKey ) String apiKey,
			@HeaderParam( kHeaderUsername ) String username,
			@QueryParam( kParamId ) String id ) throws JSONException, UnsupportedEncodingException, DamEspException
	{
		if ( RestUtils.shouldLogWorkfront() ) {
			RestUtils.logWorkfront( log, "/metadata, id=" + id + ", username=" + username );
		}
		List<String> parts = parentIdToParts( id );

		// An asset id yields file metadata; anything else is treated as a folder.
		JSONObject result = null;
		if ( kAssetIdSentinel.equals( parts.get( 0 ) ) ) {
			checkAssetId( id );
			String catalogId = parts.get( 1 );
			String assetId = parts.get( 2 );
			Asset asset = null;

			asset = ImplementationUtils.getAssetById( catalogId, assetId, fieldsForAdvancedMetadata() );

			result = getBasicFileMetadataJSON( catalogId, asset );
			addAdvancedFileMetadataJSON( result, asset );
		}
		else {
			result = makeFolderMetadataObject( parts.get( parts.size() - 1 ), id );
		}

		return result;
	}

	private static Set<String> fieldsForAdvancedMetadata()
	{
		Set<String> result = new HashSet<>();
		result.add( "Filename" );
		result.add( "Last Modified" );
		result.add( "File Size" );
		return result;
	}

	@GET
	@Path( "/search" )
	@Produces( MediaType.APPLICATION_JSON )
	public JSONArray doSearch(
			@HeaderParam( kHeaderApiKey ) String apiKey,
			@HeaderParam( kHeaderUsername ) String username,
			@QueryParam( "query" ) String query,
			@QueryParam( "parentId" ) String parentId,
			@QueryParam( "max" ) Integer max,
			@QueryParam( "offset" ) Integer offset ) throws JSONException, UnsupportedEncodingException, DamEspException
	{
		if ( RestUtils.shouldLogWorkfront() ) {
			RestUtils.logWorkfront( log, "/search, parentId=" + parentId + ", query=" + query + ", max=" + max + ", offset=" + offset + ", username=" + username );
		}

		JSONArray jsonResults = new JSONArray();

		AssetQueryTerm searchTerm = new AssetQueryTerm();
		searchTerm.setOperator( QueryOperator.matchUnparsedQueryString );
		searchTerm.setValues( new String[] { query });
		AssetQuery assetQuery = new AssetQuery();
		assetQuery.setQueryTerm( searchTerm );
		AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
		resultOptions.setPageSize( max );
		resultOptions.setStartingIndex( offset );
		Set<String> fieldNames = fieldsForAdvancedMetadata();
		fieldNames.add( "Path" ); // TODO: make use of this 
		fieldNames.add( "com.dalveza.portfolio.catalogId" );
		resultOptions.setFieldNames( fieldNames.toArray( new String[ fieldNames.size() ] ) );
		GetAssetsMulticatalog search = new GetAssetsMulticatalog( apiKey, assetQuery, resultOptions, true );
		AssetQueryResults results = search.invoke();
		for ( Asset asset : results.getAssets() ) {
			String catalogId = asset.getSingleValueForName( "com.dalveza.portfolio.catalogId" );
			JSONObject o = getBasicFileMetadataJSON( catalogId, asset );
			addAdvancedFileMetadataJSON( o, asset );
			jsonResults.put( o );
		}

		return jsonResults;
	}

	@GET
	@Path( "/files" )
	@Produces( MediaType.APPLICATION_JSON )
	public Response getFiles(
			@HeaderParam( kHeaderApiKey ) String apiKey,
			@HeaderParam( kHeaderUsername ) String username,
			@QueryParam( "parentId" ) String parentId,
			@QueryParam( "max" ) Integer max,
			@QueryParam( "offset" ) Integer offset ) throws Exception
	{
		if ( RestUtils.shouldLogWorkfront() ) {
			RestUtils.logWorkfront( log, "/files, parentId=" + parentId + ", max=" + max + ", offset=" + offset + ", username=" + username );
		}

		try {

			JSONArray jsonResults = new JSONArray();
			// No parent? Return list of catalogs.
			if ( parentId == null || parentId.isEmpty() || parentId.equals( "/" ) ) {
				jsonResults = new InvocableMethodWrapper<JSONArray>().execute( new GetCatalogs( apiKey ), new CatalogsToWorkfrontJSONArray() );
			}
			else {
				List<String> parts = parentIdToParts( parentId );
				String catalogId = parts.remove( 0 );
				if ( parts.size() <= 0 ) {
					// no more parts left? we want the list of watch folders.  Special case for a GetWatchFolders
					// mapped through its own custom adapter since it requires the catalog id.
					jsonResults = new InvocableMethodWrapper<JSONArray>().execute( new GetWatchFolders( apiKey, catalogId ), new WatchFoldersToWorkfrontJSONArray( catalogId ) );
				}
				else {
					// has parts and a parent id (so not at the catalog level) - we're at
					// part of a developer token path (the watch folder and possibly directories
					// within the watch folder).  List both the assets and the next-level
					// directories as we will for any directory, and ... we're done.
					String path = partsToPath( parts );
					Set<Asset> assets = getAssets( apiKey, catalogId, path, max, offset );
					Set<Folder> folders = getSubfoldersForToken( apiKey, catalogId, path );
					for ( Folder folder : folders ) {
						jsonResults.put( makeFolderMetadataObject( folder.getName(), parentId + folder.getName() + ":" ) );
					}
					for ( Asset asset : assets ) {
						JSONObject o = getBasicFileMetadataJSON( catalogId, asset );
						addAdvancedFileMetadataJSON( o, asset );
						jsonResults.put( o );
					}
				}
			}

			return Response.ok().entity( jsonResults ).build();
		}
		catch ( DamEspException e ) {
			throw new RestFault( e.getFaultCode(), e.getMessage() );
		}
	}

	@GET
	@Path( "/thumbnail" )
	// Don't set produces here. The thumbnail could be in any format, and setting
	// the produces here locks it to something.
	public byte[] assetThumbnail(
			@HeaderParam( kHeaderApiKey ) String apiKey,
			@HeaderParam( kHeaderUsername ) String username,
			@QueryParam( kParamId ) String id,
			@QueryParam( "size" ) String size ) throws DamEspException
	{
		if ( RestUtils.shouldLogWorkfront() ) {
			RestUtils.logWorkfront( log, "/thumbnail, id=" + id + ", size=" + size + ", username=" + username );
		}
		List<String> parts = checkAssetId( id );
		String catalogId = parts.get( 1 );
		String assetId = parts.get( 2 );
		byte[] thumb = new InvocableMethodWrapper<byte[]>().execute( new GetAssetThumbnail( apiKey, catalogId, assetId ), new IdentityMapper<byte[]>() );
		return thumb;
	}

	@POST
	@Path( "/uploadInit" )
	public JSONObject uploadInit(
			@HeaderParam( kHeaderApiKey ) String apiKey,
			@HeaderParam( kHeaderUsername ) String username,
			@QueryParam( "parentId" ) String parentId,
			@QueryParam( "filename" ) String filename ) throws Exception
	{
		if ( RestUtils.shouldLogWorkfront() ) {
			RestUtils.logWorkfront( log, "/uploadInit, parentId=" + parentId + ", filename=" + filename + ", username=" + username );
		}
		JSONObject results = null;

		List<String> parts = parentIdToParts( parentId );
		String catalogId = parts.remove( 0 );
		String path = partsToPath( parts );

		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.filename = filename;
		params.destinationFolder = path;

		String assetId = new InvocableMethodWrapper<String>().execute( new UploadAssetContent( apiKey, catalogId, params, null, new ByteArrayInputStream( new byte[ 0 ] ) ), new IdentityMapper<String>() );
		// Return the basic metadata of the newly created asset.
		Asset asset = new Asset();
		asset.setAssetId( assetId );
		asset.setSingleValueForName( "Filename", filename );
		results = getBasicFileMetadataJSON( catalogId, asset );
		return results;
	}

	@PUT
	@Consumes( "*/*" )
	@Path( "/upload" )
	public JSONObject upload(
			@Context HttpServletRequest request,
			@HeaderParam( kHeaderApiKey ) String apiKey,
			@HeaderParam( kHeaderUsername ) String username,
			@HeaderParam( "Content-Type" ) String contentType,
			@QueryParam( kParamId ) String id ) throws Exception
	{
		if ( RestUtils.shouldLogWorkfront() ) {
			RestUtils.logWorkfront( log, "/uploadInit, id=" + id + ", Content-Type=" + contentType + ", username=" + username );
		}
		List<String> parts = checkAssetId( id );
		String catalogId = parts.get( 1 );
		String assetId = parts.get( 2 );

		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.assetId = assetId;

		new InvocableMethodWrapper<String>().execute( new UploadAssetContent( apiKey, catalogId, params, null, request.getInputStream() ), new IdentityMapper<String>() );
		JSONObject results = new JSONObject();
		results.put( "result", "success" );
		return results;
	}

	private String getBaseLinkUri()
	{
		return uri.getRequestUri().getScheme() + "://" + uri.getRequestUri().getAuthority() + "/workfront-link/";
	}

	private JSONObject getBasicFileMetadataJSON( String catalogId, Asset asset ) throws JSONException, UnsupportedEncodingException
	{
		JSONObject obj = new JSONObject();
		obj.put( kKeyTitle, asset.getSingleValueForName( "Filename" ) );
		obj.put( kKeyKind, "file" );
		String id = getWorkfrontAssetId( catalogId, asset.getAssetId() );
		obj.put( kKeyId, id );
		obj.put( kKeyViewLink, getBaseLinkUri() + "view?id=" + URLEncoder.encode( id, "utf-8" ) );
		obj.put( kKeyDownloadLink, getBaseLinkUri() + "download?id=" + URLEncoder.encode( id, "utf-8" ) );
		obj.put( "mimeType", "image/jpeg" );
		return obj;
	}

	private void addAdvancedFileMetadataJSON( JSONObject o, Asset asset ) throws JSONException
	{
		String date = asset.getSingleValueForName( "Last Modified" );
		o.putOpt( "dateModified", date );
		String filesizeString = asset.getSingleValueForName( "File Size" );
		long filesize = 0;
		try {
			filesize = Long.parseLong( filesizeString );
		}
		catch ( NumberFormatException e ) {}
		o.putOpt( "size", filesize );
	}

	/**
	 * Check the given id to ensure its structure is <prefix>:<catalog_id>:<asset_id>
	 * @param id
	 * @return List<String> - the parts list for the id if it passes.
	 * @throws WebApplicationException with status 400 if it does not.
	 */
	public static List<String> checkAssetId( String id )
	{
		List<String> parts = parentIdToParts( id );
		if ( parts.size() < 3 || !kAssetIdSentinel.equals( parts.get( 0 ) ) ) {
			throw new WebApplicationException( "invalid id: " + id, HttpURLConnection.HTTP_BAD_REQUEST );
		}
		return parts;
	}

	public static String partsToPath( List<String> parts )
	{
		String prefix = ( parts.get( 0 ).equals( "" ) ? ":" : "::" );
		return prefix + StringUtils.join( parts, ":" ) + ":";
	}

	public static List<String> parentIdToParts( String parentId )
	{
		return new ArrayList<String>( Arrays.asList( parentId.split( ":" ) ) );
	}

	/**
	 * Return the workfront id for an asset id in a catalog.
	 * @param catalogId
	 * @param assetId
	 * @return String of form asset:<catalogId>:<assetId>
	 */
	public static String getWorkfrontAssetId( String catalogId, String assetId )
	{
		return kAssetIdSentinel + ":" + catalogId + ":" + assetId;
	}

	/**
	 * Find the watch folder containing the given path and return the subfolders
	 * of the folder the path points to within it.
	 *
	 * @param apiKey
	 * @param catalogId
	 * @param path
	 * @return a set (possibly empty) of the subfolders for the given path.
	 * @throws DamEspException
	 */
	private Set<Folder> getSubfoldersForToken( String apiKey, String catalogId, String path ) throws DamEspException
	{
		// Get all the watch folders for the catalog id.
		Set<WatchFolder> watchFolders = new GetWatchFolders( apiKey, catalogId ).invoke();
		WatchFolder currentWatchFolder = null;
		String relpath = null;

		// Look for the one that contains the path.
		for ( WatchFolder folder : watchFolders ) {
			if ( path.contains( folder.getPath() ) ) {
				currentWatchFolder = folder;
				relpath = path.substring( folder.getPath().length() + 1 );
			}
		}

		Set<Folder> outputFolders = new HashSet<Folder>();

		if ( currentWatchFolder == null ) {
			return outputFolders; // no watch folder. No subfolders. Go home.
		}

		// split the relpath into parts, and use the watchfolder id to get the folder tree
		// for the watchfolder via the regular API.  Then when we traverse the folder tree
		// looking for things, match up the path elements with the list of titles from the
		// folder.

		// If at the end of the parts we still have a folder, we return its subfolders.
		String[] parts = relpath.split( ":" );

		Folder nextFolder = new GetFolderTreeForWatchFolder( apiKey, catalogId, currentWatchFolder.getWatchFolderId() ).invoke();
		for ( String part : parts ) {
			if ( null == nextFolder || part.isEmpty() ) {
				break;
			}
			nextFolder = getFolder( part, nextFolder );
		}

		if ( null != nextFolder ) {
			Folder[] subfolders = nextFolder.getSubfolders();
			if ( subfolders != null ) {
				outputFolders = new HashSet<Folder>( Arrays.asList( subfolders ) );
			}
		}
		return outputFolders;
	}

	private Folder getFolder( String name,  Folder nextFolder )
	{
		if ( nextFolder.getSubfolders() == null ) {
			return null;
		}
		for ( Folder subby : nextFolder.getSubfolders() ) {
			if ( name.equals( subby.getName() ) ) {
				return subby;
			}
		}
		return null;
	}

	private JSONObject makeFolderMetadataObject( String title, String id ) throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put( kKeyTitle, title );
		obj.put( kKeyKind, "folder" );
		obj.put( kKeyId, id );
		obj.put( kKeyViewLink, "" );
		obj.put( kKeyDownloadLink, "" );
		return obj;
	}

	/**
	 * Get the assets in a particular directory with explicit paging parameters and
	 * return the assets in it as a set.
	 * @param apiKey
	 * @param catalogId
	 * @param path
	 * @param pageSize
	 * @param startIndex
	 * @return Set (possibly empty) of Assets.
	 * @throws DamEspException
	 */
	private Set<Asset> getAssets( String apiKey, String catalogId, String path, int pageSize, int startIndex ) throws DamEspException
	{
		AssetQuery aq = new AssetQuery();
		AssetQueryTerm aqt = new AssetQueryTerm( QueryOperator.equalValue, "Directory Path", new String[] { path }, null );
		aq.setQueryTerm( aqt );
		AssetQueryResultOptions aqResultOptions = new AssetQueryResultOptions();
		aqResultOptions.setPageSize( pageSize );
		aqResultOptions.setStartingIndex( startIndex );
		aqResultOptions.setFieldNames( fieldsForAdvancedMetadata().toArray( new String[ 0 ] ) );

		AssetQueryResults results = new GetAssets( apiKey, catalogId, aq, aqResultOptions, true ).invoke();
		return new HashSet<Asset>( Arrays.asList( results.getAssets() ) );
	}
}
