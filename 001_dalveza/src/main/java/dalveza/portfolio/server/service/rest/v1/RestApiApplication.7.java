package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.implementation.AddItemsToGallery;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.server.implementation.DeleteSubfolder;
import dalveza.portfolio.server.implementation.GetDetailsForWatchFolder;
import dalveza.portfolio.server.implementation.GetFadelAccount;
import dalveza.portfolio.server.implementation.GetRightsAttributes;
import dalveza.portfolio.server.implementation.GetRightsClearance;
import dalveza.portfolio.server.implementation.GetRightsClearanceDetails;
import dalveza.portfolio.server.implementation.MoveSubfolder;
import dalveza.portfolio.server.implementation.RemoveItemsFromGallery;
import dalveza.portfolio.server.implementation.SetFadelAccount;
import dalveza.portfolio.server.implementation.SynchronizeFolder;
import dalveza.portfolio.server.implementation.UpdateGallery;
import dalveza.portfolio.server.implementation.UploadAssetContent;
import dalveza.portfolio.server.service.rest.v1.mappers.AttributesToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToGallery;
import dalveza.portfolio.server.service.rest.v1.mappers.RemoveAssetsResultToJSONObject;
import dalveza.portfolio.util.DamEspException;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.servers.Server;
import java.io.InputStream;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@OpenAPIDefinition(servers = @Server(url = "/api"),
		info = @Info(title = "Portfolio REST API", version = "1.0", 
					 description = "Welcome to the Portfolio REST API reference. This documentation is for developers"
							 	   + " who are creating applications that need to communicate with the Portfolio Server."
							 	   + "<br><br>If you have a Portfolio server instance available, you can enter a url such as" 
							 	   + " \"http://server-address:8090/api/openapi.json\""
							 	   + "and test the API using swagger's \"Try It Out\" feature." 
							 	   + "<br><br>Some of the things that can be accomplished with the Portfolio API are:"
							 	   + "<br>• Upload and add assets to a Portfolio catalog."
							 	   + "<br>• Retrieve thumbnails, previews, and asset metadata from a catalog."
							 	   + "<br>• Search for assets based on asset metadata."
							 	   + "<br>• Convert images and video to multiple formats."
							 	   + "<br>• Retrieve original or converted versions of cataloged assets."
							 	   + "<br>• Update asset metadata."
							 	   + "<br>• Add assets to and remove assets from galleries."
							 	   + "<br>• Retrieve galleries and folders."
							 	   + "<br>• Lock and unlock assets."
							 	   + "<br><br>"))
@Path("/v1")
public class RestApiApplication extends Application
{

	@PUT
	@Path("/catalog/{catalog_id}/gallery")
	@Operation(tags = { "catalog", "gallery" }, summary = "Update a Gallery", 
			description = "Update a Gallery.<br/><br/>"
			+ "<b>Request Format</b>:<pre><code>{\n" +
			"    \"id\": \"159\",\n" +
			"    \"name\": \"My Updated Gallery\",\n" +
			"    \"owner\": \"newOwner\",\n" +
			"    \"type\": \"saved|smart\",\n" +
			"    \"accessType\": \"publicAccess|privateAccess|lockedAccess\",\n" +
			"    \"savedFind\": { // for smart galleries only\n" +
			"        \"operator\":\"equalValue\",\n" +
			"        \"field\":\"Keywords\",\n" +
			"        \"values\":[\"dog\"],\n" +
			"    }\n" +
			"}\n" +
			"</code></pre>"
	, responses = {
				@ApiResponse(responseCode = "204"),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public void updateGallery(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, 
		@RequestBody(description = "gallery", required = true, content = @Content(schema = @Schema(implementation = Gallery.class)))  JSONObject json)
		throws Exception
	{
		Gallery g = new JsonObjectToGallery().map(json);
		new InvocableMethodWrapper<>().execute( new UpdateGallery(sessionId, catalogId, g) , null );
	}


	@POST
	@Path("/catalog/{catalog_id}/gallery/{gallery_id}/_assets")
	@Operation(tags = { "gallery", "asset" }, summary = "Add assets to a gallery", description = ""
			+ "The assets are specified using a standard Query object (see the docs for get assets)."
			+ "This could be as simple as one or more assets by id, on up to a complex multi-term query."
	, responses = {
				@ApiResponse(responseCode = "204"),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
						})
	public void addItemsToGallery(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("gallery_id") String galleryId,
		@RequestBody(description = "gallery", required = true, content = @Content(schema = @Schema(implementation = RestApiModels.AssetQueryModel.class))) JSONObject json)
		throws Exception
	{
		AssetQuery query = new JsonObjectToAssetQuery().map(json);
		new InvocableMethodWrapper<>().execute( new AddItemsToGallery(sessionId, catalogId, galleryId, query, true), null);
	}


	@DELETE
	@Path("/catalog/{catalog_id}/gallery/{gallery_id}/_assets")
	@Operation(tags = { "gallery", "asset" }, summary = "Remove assets from a gallery", description = ""
			+ "The assets are specified using a standard Query object (see the docs for get assets)."
			+ "This could be as simple as one or more assets by id, on up to a complex multi-term query."
	, responses = {
				@ApiResponse(responseCode = "204"),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public void removeItemsFromGallery(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("gallery_id") String galleryId,
		@RequestBody(description = "gallery", required = true, content = @Content(schema = @Schema(implementation = RestApiModels.AssetQueryModel.class))) JSONObject json)
		throws Exception
	{
		AssetQuery query = new JsonObjectToAssetQuery().map(json);
		new InvocableMethodWrapper<>().execute( new RemoveItemsFromGallery(sessionId, catalogId, galleryId, query, true), null);
	}


	@POST
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/_sync")
	@Operation(tags = { "catalog", "watchfolder" }, summary = "Synchronize Folder", description = ""
			+ "Initiate an asynchronous check for any changes to a folder located at <code>relative_path</code>.\n"
			+ "The server will update its database with any changes it finds in the folders and files on disk.\n"
			+ "This is most useful for folders that are set to sync manually or on a schedule.\n"
			+ "<code>relative_path</code> is an optional parameter, "
			+ "that when specified, must be a colon-delimited relative path to a subfolder."
	, responses = {
				@ApiResponse(responseCode = "204"),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public void synchronizeFolder(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("watchfolder_id") String watchFolderId,
		@QueryParam("relative_path") String relativePath) throws Exception
	{
		SynchronizeFolder m = new SynchronizeFolder(sessionId, catalogId, watchFolderId, relativePath);
		new InvocableMethodWrapper<>().execute( m, null);
	}


	@GET
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/_details")
	@Operation(tags = { "catalog", "watchfolder" })
	public JSONObject getDetailsForWatchFolder(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("watchfolder_id") String watchFolderId)
		throws Exception
	{
		GetDetailsForWatchFolder m = new GetDetailsForWatchFolder(sessionId, catalogId, watchFolderId);
		JSONObject ret = (JSONObject)new InvocableMethodWrapper<>().execute( m, new AttributesToJSONObject());
		return ret;
	}

	
	@POST
	@Consumes ("application/json")
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/subfolder")
	@Operation(tags = { "catalog", "watchfolder" }, summary = "Create a Subfolder", description = ""
		+ "Create a Subfolder<br/>Create a new subfolder under the Watch Folder at the specified location relative to the Watch Folder root.\n"
		+ "\n"
		+ "On successful return, a new subfolder is created that resides under the Watch Folder at the relative subfolder path.\n"
		+ "Any parent folders specified in the relative path that do not exist under the Watch Folder will be created.\n"
		+ "\n"
		+ "For example: If the Watch Folder is <code>::Server:share:images:</code> and you wanted the new subfolder to have the path <code>::Server:share:images:foo:bar:subfolder</code>, "
		+ "the relative path would be <code>foo:bar:subfolder</pre>"
		, responses = {
				@ApiResponse(responseCode = "204"),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public void createSubfolder(
		@Parameter(description = "session id", required = true) 
		@QueryParam("session") String sessionId,
		@Parameter(description = "catalog id", required = true) 
		@PathParam("catalog_id") String catalogId, 
		@Parameter(description = "watchfolder id", required = true) 
		@PathParam("watchfolder_id") String watchFolderId
		, @RequestBody(description = "relative path", required = true, content = @Content(schema = @Schema(implementation = RestApiModels.SubfolderOperationRequestModel.class))) JSONObject json
		)
		throws Exception
	{
		String relativePath = json.getString("relativePath");
		CreateSubfolder m = new CreateSubfolder(sessionId, catalogId, watchFolderId, relativePath);
		new InvocableMethodWrapper<>().execute(m, null);
	}


	@DELETE
	@Consumes ("application/json")
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/subfolder/_delete")
	@Operation(tags = { "catalog", "watchfolder" }, 
			summary = "Delete a Subfolder and its contents",
			description = "Create a Subfolder and its contents<br/>"
			+ "<b>Warning</b>: this deletes a folder on disk, and everything inside it, including files and other folders."
		, responses = {
				@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(implementation = Gallery.class))),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public JSONObject deleteSubfolderDelete(
		@Parameter(description = "session id", required = true) 
		@QueryParam("session") String sessionId, 
		@Parameter(description = "catalog id", required = true) 
		@PathParam("catalog_id") String catalogId, 
		@Parameter(description = "watchfolder id", required = true) 
		@PathParam("watchfolder_id") String watchFolderId
		, @RequestBody(description = "relative path", required = true, content = @Content(schema = @Schema(implementation = RestApiModels.SubfolderOperationRequestModel.class))) JSONObject json
		)
		throws Exception
	{
		return deleteSubfolder(sessionId, catalogId, watchFolderId, json);
	}


	@PUT
	@Consumes ("application/json")
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/subfolder/_delete")
	@Operation(tags = { "catalog", "watchfolder" }, 
			summary = "Delete a Subfolder and its contents",
			description = "Delete a Subfolder and its contents<br/>"
			+ "<b>Warning</b>: this deletes a folder on disk, and everything inside it, including files and other folders."
		, responses = {
				@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(implementation = Gallery.class))),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public JSONObject deleteSubfolder(
		@Parameter(description = "session id", required = true) 
		@QueryParam("session") String sessionId, 
		@Parameter(description = "catalog id", required = true) 
		@PathParam("catalog_id") String catalogId, 
		@Parameter(description = "watchfolder id", required = true) 
		@PathParam("watchfolder_id") String watchFolderId
		, @RequestBody(description = "relative path", required = true, content = @Content(schema = @Schema(implementation = RestApiModels.SubfolderOperationRequestModel.class))) JSONObject json
		)
		throws Exception
	{
		String relativePath = json.getString("relativePath");
		DeleteSubfolder m =  new DeleteSubfolder(sessionId, catalogId, watchFolderId, relativePath);
		JSONObject ret = (JSONObject)new InvocableMethodWrapper<>().execute(m, new RemoveAssetsResultToJSONObject());
		return ret;
	}

	
	@POST
	@Path("/catalog/{catalog_id}/watchfolder/subfolder/_move")
	@Consumes ("application/json")
	@Operation(tags = { "catalog", "watchfolder" }, summary = "Move a Subfolder", description = ""
			+ "Moves a subfolder to another location within the Watch Folder tree or to a different Watch Folder.<br/>"
			+ "A subfolder cannot be moved between catalogs, nor to any of its own children."
			+ "\n\n"
			+ "<b>Request Format</b>:<pre><code>{\n" +
			"    \"watchFolderIdSource\" : \"2\",\n" +
			"    \"watchFolderIdDestination\" : \"5\",\n" +
			"    \"relativePathSource\" : \"path:to:source:folder\",\n" +
			"    \"relativePathDestination\" : \"path:to:destination:folder\",\n" +
			"}\n" +
			"</code></pre>"
	, responses = {
				@ApiResponse(responseCode = "204"),
				@ApiResponse(responseCode = "400", description = "InvalidParameter",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
				@ApiResponse(responseCode = "401", description = "InvalidCredentials",
						content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public void moveSubfolder(
			@Parameter(description = "session id", required = true) 
			@QueryParam("session") String sessionId,
			@Parameter(description = "catalog id", required = true) 
			@PathParam("catalog_id") String catalogId, 
			@RequestBody(description = "relative path", required = true, content = @Content(schema = @Schema(implementation = RestApiModels.MoveSubfolderRequestModel.class))) JSONObject json
		)
		throws Exception
	{
		String sourceRelativePath = json.getString("relativePathSource");
		String destinationRelativePath = json.getString("relativePathDestination");
		String sourceWatchFolderId = json.getString("watchFolderIdSource");
		String destinationWatchFolderId = json.getString("watchFolderIdDestination");
		MoveSubfolder m = new MoveSubfolder(sessionId, catalogId, sourceWatchFolderId, sourceRelativePath, destinationWatchFolderId, destinationRelativePath);
		new InvocableMethodWrapper<>().execute(m, null);
	}


	@POST
	@Path("/catalog/{catalog_id}/upload")
	@Consumes ("multipart/form-data")
	@Operation(tags = { "asset", "catalog" })
	public JSONObject uploadFile(
			@Parameter(description = "session id", required = true)
			@QueryParam("session") String sessionId,
			@Parameter(description = "catalog id", required = true)
			@PathParam("catalog_id") String catalogId,
			@FormDataParam("path") String uploadPath,
			@FormDataParam("file") InputStream uploadedInputStream,
	        @FormDataParam("file") FormDataContentDisposition fileDetail,
			@FormDataParam("ingestFields") JSONArray ingestFields)
		throws Exception
	{
		String destFilename = fileDetail.getFileName();
		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.filename = destFilename;
		params.destinationFolder = uploadPath;
		params.ingestFields = ingestFields == null ? null : ingestFields.toString();
		String assetId = (String) new InvocableMethodWrapper<>()
				.execute(new UploadAssetContent(sessionId, catalogId, params, null, uploadedInputStream),
						new IdentityMapper<>());
		return new JSONObject("{ \"assetId\": \"" + assetId + "\" }");
	}


	@POST
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/upload")
	@Consumes ("multipart/form-data")
	@Operation(tags = { "asset", "catalog", "watchfolder" })
	public JSONObject uploadFileForWatchfolder(
			@Parameter(description = "session id", required = true)
			@QueryParam("session") String sessionId,
			@Parameter(description = "catalog id", required = true)
			@PathParam("catalog_id") String catalogId,
			@Parameter(description = "watchfolder id", required = true)
			@PathParam("watchfolder_id") String watchfolderId,
			@FormDataParam("path") String relativePath,
			@FormDataParam("file") InputStream uploadedInputStream,
	        @FormDataParam("file") FormDataContentDisposition fileDetail,
			@FormDataParam("filename") String destFilename, // optional, overrides default filename
			@FormDataParam("ingestFields") JSONArray ingestFields)
		throws Exception
	{
		destFilename = (destFilename != null) ? destFilename : fileDetail.getFileName();
		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.filename = destFilename;
		params.watchFolderId = watchfolderId;
		params.relativeDestinationFolder = relativePath;
		params.ingestFields = ingestFields == null ? null : ingestFields.toString();
		String assetId =  (String) new InvocableMethodWrapper<>()
				.execute(new UploadAssetContent(sessionId, catalogId, params, null, uploadedInputStream),
						new IdentityMapper<>());
		return new JSONObject("{ \"assetId\": \"" + assetId + "\" }");
	}


	@GET
	@Hidden
	@Path("/catalog/{catalog_id}/rightsClearanceAttributes")
	public JSONArray getRightsAttributes(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId)
		throws Exception
	{
		GetRightsAttributes method = new GetRightsAttributes(sessionId, catalogId);
		JSONArray rightsAttributesResults = (JSONArray) new InvocableMethodWrapper<>()
				.execute(method, new IdentityMapper<>());
		return rightsAttributesResults;
	}


	@GET
	@Hidden
	@Path("/catalog/{catalog_id}/assets/{asset_ids}/rightsClearance")
	public JSONObject getRightsClearance(
			@QueryParam("session") String sessionId, 
			@PathParam("catalog_id") String catalogId,
			@PathParam("asset_ids") String assetIds,
			@QueryParam("formatId") String formatId,
			@QueryParam("territoryId") String territoryId,
			@QueryParam("startDate") String startDate,
			@QueryParam("endDate") String endDate)
		throws Exception
	{
		GetRightsClearance method = new GetRightsClearance(sessionId, catalogId, assetIds, formatId, territoryId, startDate, endDate);
		Map<String, Map<String, String>> clearanceResults = (Map<String, Map<String, String>>) new InvocableMethodWrapper<>()
				.execute(method, new IdentityMapper<>());
		JSONObject ret = new JSONObject(clearanceResults);
		return ret;
	}


	@POST
	@Hidden
	@Path("/catalog/{catalog_id}/asset/{asset_id}/rightsClearanceDetails")
	public JSONArray getRightsClearanceDetails(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@PathParam("asset_id") String assetId,
			@QueryParam("formatId") String formatId,
			@QueryParam("territoryId") String territoryId,
			@QueryParam("startDate") String startDate,
			@QueryParam("endDate") String endDate,
			JSONObject json)
		throws Exception
	{
		String availableURL = json.getString("available");
		String notAvailableURL = json.getString("notAvailable");
		return (JSONArray) new InvocableMethodWrapper<>()
				.execute(new GetRightsClearanceDetails(sessionId, catalogId, assetId, formatId, territoryId, startDate, endDate,
						availableURL, notAvailableURL), new IdentityMapper<>());
	}


	@GET
	@Hidden
	@Path("/fadel/accountSettings")
	@Produces("application/json")
	public JSONObject getFadelConfiguration(@QueryParam("session") String sessionId)
			throws DamEspException
	{
		GetFadelAccount m = new GetFadelAccount(sessionId);
		JSONObject ret = (JSONObject) new InvocableMethodWrapper<>().execute(m, new IdentityMapper<>());
		return ret;
	}


	@PUT
	@Hidden
	@Path("/fadel/accountSettings")
	@Consumes("application/json")
	public void setFadelConfiguration(@QueryParam("session") String sessionId, JSONObject json)
			throws Exception
	{
		new InvocableMethodWrapper<>().execute(new SetFadelAccount(sessionId, json), null);
	}
}
