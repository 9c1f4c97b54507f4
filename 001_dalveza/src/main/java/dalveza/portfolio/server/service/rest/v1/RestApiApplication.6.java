package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.Action;
import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.server.implementation.AddActionToTrigger;
import dalveza.portfolio.server.implementation.Checkin;
import dalveza.portfolio.server.implementation.Checkout;
import dalveza.portfolio.server.implementation.CreateGallery;
import dalveza.portfolio.server.implementation.DeleteGallery;
import dalveza.portfolio.server.implementation.GetActionsForTrigger;
import dalveza.portfolio.server.implementation.GetAssetVersionSummaries;
import dalveza.portfolio.server.implementation.GetDiff;
import dalveza.portfolio.server.implementation.HasInterimVersion;
import dalveza.portfolio.server.implementation.LockUnlockAssets;
import dalveza.portfolio.server.implementation.RemoveActionFromTrigger;
import dalveza.portfolio.server.implementation.RevertCheckout;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetVersionDiffMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetVersionSummaryListToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.GalleryToJsonObject;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToStringArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAction;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToGallery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToTrigger;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.servers.Server;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpenAPIDefinition(servers={@Server(url="/api")},
info=@Info(
			title = "Portfolio REST API",
			version = "1.0",
			description = "Welcome to the Portfolio REST API reference. This documentation is for developers who are creating applications that need to communicate with the Portfolio Server."
					+ "<br><br>If you have a Portfolio server instance available, you can enter a url such as "
					+ "\"http://server-address:8090/api/openapi.json\"and test the API using swagger's \"Try It Out\" feature."
					+ "<br><br>Some of the things that can be accomplished with the Portfolio API are:"
					+ "<br>\u2022 Upload and add assets to a Portfolio catalog."
					+ "<br>\u2022 Retrieve thumbnails, previews, and asset metadata from a catalog."
					+ "<br>\u2022 Search for assets based on asset metadata."
					+ "<br>\u2022 Convert images and video to multiple formats."
					+ "<br>\u2022 Retrieve original or converted versions of cataloged assets."
					+ "<br>\u2022 Update asset metadata."
					+ "<br>\u2022 Add assets to and remove assets from galleries."
					+ "<br>\u2022 Retrieve galleries and folders."
					+ "<br>\u2022 Lock and unlock assets."
					+ "<br><br>"
)
)
@Path("/v1")
public class RestApiApplication extends Application {

	private static final Logger log = LoggerFactory.getLogger(RestApiApplication.class);

	/*
	 * Asset versioning
	 */
	@GET
	@Path("/catalog/{catalog_id}/asset/{asset_id}/checkout")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(tags={"asset", "catalog", "versioning"})
	public JSONObject checkOutAsset(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@PathParam("asset_id") String assetId ) throws DamEspException, JSONException {
		Checkout method = new Checkout(sessionId,catalogId,assetId);
		@SuppressWarnings("unchecked")
		Map<String,Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		return new JSONObject(results);
	}

	@POST
	@Path("/catalog/{catalog_id}/revert")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(tags={"asset", "catalog", "versioning"})
	public JSONObject revert(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			JSONObject json  ) {

		String [] assetIds = null;
		try {
			JSONArray jsonArray = json.getJSONArray("values");
			assetIds = new JsonArrayToStringArray().map(jsonArray);
		}
		catch (Exception e) {
			throw new RestFault(FaultCode.InvalidParameters, "asset id array not found");
		}
		RevertCheckout method = new RevertCheckout(sessionId, catalogId, assetIds);
		@SuppressWarnings("unchecked")
		Map<String,Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		return new JSONObject(results);
	}

	@POST
	@Path("/catalog/{catalog_id}/checkin")
	@Consumes({MediaType.APPLICATION_JSON, MediaType.MULTIPART_FORM_DATA})
	@Produces({MediaType.APPLICATION_JSON, "text/json"})
	@Operation(tags={"asset", "catalog", "versioning"})
	public Response checkin(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@QueryParam("comment") String comment,
			@Context HttpServletRequest servletRequest) {

		Checkin method = null;
		String [] assetIds = null;
		JSONObject json = null;
		Map<String, FileItem> idToContent = new HashMap<String, FileItem>();
		String contentType = servletRequest.getContentType();
		if (contentType.startsWith(MediaType.MULTIPART_FORM_DATA)) {
			try {
				FileItemFactory factory = new DiskFileItemFactory(1024*10, new File(GlobalSettingsManager.getWorkFolder(true)));
		        ServletFileUpload upload = new ServletFileUpload(factory);
		        List<FileItem> items = upload.parseRequest(servletRequest);
		        if (items == null) {
		        	throw new RestFault(FaultCode.InvalidParameters, "no file items found");
		        }
		        for (FileItem item : items) {
		        	if (!item.isFormField()) {
		        		idToContent.put(item.getFieldName(), item);
		        	}
		        	else {
		        		// the form field named "root" carries the JSON request body
		        		if (item.getFieldName() != null && item.getFieldName().equals("root")) {
		        			String content = item.getString("UTF-8");
				        	json = new JSONObject(content);
		        		}
		        	}
		        }
			}
			catch (Exception e) {
				String kMessage = "error retrieving form data";
				log.error(kMessage, e);
				throw new RestFault(FaultCode.InvalidParameters, "error retrieving form data");
			}
		}
		else {
			try {
				json = new JSONObject(IOUtils.toString(servletRequest.getInputStream(), "UTF-8"));
			}
			catch (Exception e) {
				throw new RestFault(FaultCode.InvalidParameters, "no valid json object found in body");
			}
		}

		try {
			JSONArray jsonArray = json.getJSONArray("values");
			assetIds = new JsonArrayToStringArray().map(jsonArray);
		}
		catch (Exception e) {
			throw new RestFault(FaultCode.InvalidParameters, "asset id array not found");
		}
		
		method = new Checkin(sessionId, catalogId, assetIds, idToContent, comment);
		@SuppressWarnings("unchecked")
		Map<String,Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		JSONObject o = new JSONObject(results);
		String accept = servletRequest.getHeader("Accept");
		if (accept == null) {
			accept = servletRequest.getHeader("accept-types");
		}
		Response r = null;
		if (accept != null && accept.contains(MediaType.APPLICATION_JSON)) {
			r = Response.ok(o, MediaType.APPLICATION_JSON_TYPE).build();
		}
		else {
			String body = null;
			try {
				body = o.toString(4);
			} catch (JSONException e) {
				String m = "error writing response";
				log.error(m, e);
				throw new RestFault(FaultCode.UnexpectedError, m);
			}
			r = Response.ok(body, "text/json").build();
		}
		return r;
	}

	@POST
	@Path("/catalog/{catalog_id}/lock")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(
			tags={"asset", "catalog"},
			summary="Lock the specified assets",
			description="Lock the specified assets.  Locked Assets cannot be downloaded or edited by any users.<br/>"
					+ "Note that only Vault-based Catalogs support locking.<br/>"
					+ "Assets are specified by an array of asset IDs.<br/>"
					+ "<br/><b>Request Format</b>:<pre><code>{\"values\": [142, 145, 289]}</code></pre>"
					+ "<br/><br/><b>Response Format</b>:<pre><code>{\"failures]\":{\"142\":\"ASSET_LOCKED\"}}</code></pre></b>"
					+ "</b>Any assets that cannot be locked will be identified by their ID "
					+ "and one of the following in the response:<table>\n"
					+ "<tr><td>Error code</td></tr>\n"
					+ "<tr><td>ASSET_CHECKED_OUT</td></tr>\n"
					+ "<tr><td>ASSET_LOCKED</td></tr>\n"
					+ "<tr><td>NOT_FOUND</td></tr>\n"
					+ "<tr><td>UNEXPECTED_ERROR</td></tr>\n"
					+ "</table>",
			responses = {
					@ApiResponse(
							responseCode = "200",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.LockAssetsResponseModel.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "InvalidParameter",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "InvalidCredentials",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
			}

	)

	public JSONObject lock(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@RequestBody(
					description = "Asset ids to lock",
					required = true,
					content = @Content(
							schema = @Schema(implementation=RestApiModels.LockAssetsRequestModel.class)
							)
					)	JSONObject json )  {
		return lockUnlockImpl(sessionId, catalogId, json, true);
	}

	@POST
	@Path("/catalog/{catalog_id}/unlock")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(
			tags={"asset", "catalog"},
			summary="Unlock the specified assets",
			description="Unlock the specified assets.<br/>"
					+ "Note that only Vault-based Catalogs support locking.<br/>"
					+ "Assets are specified by an array of asset IDs.<br/>"
					+ "<br/><b>Request Format</b>:<pre><code>{\"values\": [142, 147, 289]}</code></pre>"
					+ "<br/><br/><b>Response Format</b>:<pre><code>{\"failures]\":{\"147\":\"NOT_FOUND\"}}</code></pre></b>"
					+ "</b>Any assets that cannot be unlocked will be identified by their ID "
					+ "and one of the following in the response:<table>\n"
					+ "<tr><td>Error code</td></tr>\n"
					+ "<tr><td>ASSET_CHECKED_OUT</td></tr>\n"
					+ "<tr><td>ASSET_NOT_LOCKED</td></tr>\n"
					+ "<tr><td>NOT_FOUND </td></tr>\n"
					+ "<tr><td>UNEXPECTED_ERROR</td></tr>\n"
					+ "</table>",
			responses = {
					@ApiResponse(
							responseCode = "200",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.LockAssetsResponseModel.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "InvalidParameter",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "InvalidCredentials",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					), 
			}

	)

	public JSONObject unlock(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@RequestBody(
					description = "Asset ids to lock",
					required = true,
					content = @Content(
							schema = @Schema(implementation=RestApiModels.LockAssetsRequestModel.class)
							)
					)
			JSONObject json ) {
		return lockUnlockImpl(sessionId, catalogId, json, false);
	}

	private JSONObject lockUnlockImpl(
			String sessionId,
			String catalogId,
			JSONObject json,
			Boolean isLock) {
		String [] assetIds = null;
		try {
			JSONArray jsonArray = json.getJSONArray("values");
			assetIds = new JsonArrayToStringArray().map(jsonArray);
		}
		catch (Exception e) {
			throw new RestFault(FaultCode.InvalidParameters, "asset id array not found");
		}
		LockUnlockAssets method = new LockUnlockAssets(sessionId, catalogId, assetIds, isLock);
		@SuppressWarnings("unchecked")
		Map<String,Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		return new JSONObject(results);
	}

	@GET
	@Path("/catalog/{catalog_id}/asset/{asset_id}/versions")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(
			tags={"asset", "versioning"}, 
			summary="Get versions for an asset", 
			description="Get the list of versions for an asset",
			responses = {
					@ApiResponse(
							responseCode = "200",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.GetVersionsResponseModel.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "InvalidParameter",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "InvalidCredentials",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "500",
							description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					)
			})
	public JSONObject getAssetVersionSummaries(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@PathParam("asset_id") String assetId ) throws DamEspException, JSONException {
		GetAssetVersionSummaries method = new GetAssetVersionSummaries(sessionId,catalogId,assetId);
		@SuppressWarnings("unchecked")
		List<AssetVersionSummary> versions = (List<AssetVersionSummary>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		JSONObject ret = new AssetVersionSummaryListToJSONObject().map(versions);
		return ret;
	}

	@GET
	@Path("/catalog/{catalog_id}/asset/{asset_id}/diff/left/{versionId_left}/right/{versionId_right}")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(
			tags={"asset", "versioning"}, 
			summary="Get the differences between two asset versions", 
			description="Get the differences between two asset versions",
			responses = {
					@ApiResponse(
							responseCode = "200",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.GetVersionsResponseModel.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "InvalidParameter",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "InvalidCredentials",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					)
			})
	public JSONObject getDiff(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@PathParam("asset_id") String assetId,
			@PathParam("versionId_left") String versionIdLeft,
			@PathParam("versionId_right") String versionIdRight ) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) new InvocableMethodWrapper<>().execute(
				new GetDiff(sessionId, catalogId, assetId, versionIdLeft, versionIdRight),
				new AssetVersionDiffMapper());
		return new JSONObject(result);
	}

	@Hidden // do not expose to public api
	@GET
	@Path("/catalog/{catalog_id}/asset/{asset_id}/interim_version/_exists")
	public Response doesInterimVersionExist(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@PathParam("asset_id") String assetId ) throws Exception {
		boolean result = (Boolean) new InvocableMethodWrapper<>().execute(new HasInterimVersion(sessionId, catalogId, assetId), new IdentityMapper<>());
		int httpResult = result ? Response.Status.NO_CONTENT.getStatusCode() : Response.Status.NOT_FOUND.getStatusCode();
		return Response.status(httpResult).build();
	}

	@Hidden // do not expose to public api
	@POST
	@Path("/trigger/action")
	public void addActionToTrigger(
			@QueryParam("session") String sessionId,
			JSONObject body ) throws Exception {
		Invocable<Void> m;
		try {
			Trigger trigger = new JsonObjectToTrigger().map(body);
			Action action = new JsonObjectToAction().map(body);
			m = new AddActionToTrigger(sessionId, trigger, action);
		}
		catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
		new InvocableMethodWrapper<>().execute(m, null);
	}

	@Hidden // do not expose to public api
	@DELETE
	@Path("/trigger/action")
	public void removeActionFromTrigger( 
			@QueryParam("session") String sessionId,
			JSONObject body ) throws Exception {
		Invocable<Void> m;
		try {
			Trigger trigger = new JsonObjectToTrigger().map(body);
			Action action = new JsonObjectToAction().map(body);
			m = new RemoveActionFromTrigger(sessionId, trigger, action);
		}
		catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
		new InvocableMethodWrapper<>().execute(m, null);
	}

	@Hidden // do not expose to public api
	@POST
	@Path("/trigger/action/_delete")
	public void removeActionFromTriggerPost( 
			@QueryParam("session") String sessionId,
			JSONObject body ) throws Exception {
		removeActionFromTrigger(sessionId, body);
	}
	
	@Hidden // do not expose to public api
	@GET
	@Path("/trigger/{trigger_name}/actions")
	public JSONObject getActionsForTrigger( 
			@QueryParam("session") String sessionId,
			@PathParam("trigger_name") String triggerName ) throws Exception {
		GetActionsForTrigger m = new GetActionsForTrigger(sessionId, triggerName);
		JSONObject result = (JSONObject) new InvocableMethodWrapper<>().execute(m, new IdentityMapper<>());
		return result;
	}

	/*
	 * Galleries
	 */
	@POST
	@Path("/catalog/{catalog_id}/gallery")
	@Operation(
			tags={"catalog", "gallery"}, 
			summary="Create a Gallery", 
			description="Create a Gallery.<br/>"
					+ "<br/><b>Request Format</b>:"
					+ "<pre><code>{\n"
					+ "    \"name\": \"My New Gallery\",\n"
					+ "    \"owner\": \"mSmith\",\n"
					+ "    \"type\": \"saved|smart\",\n"
					+ "    \"accessType\": \"publicAccess|privateAccess|lockedAccess\",\n"
					+ "    \"savedFind\": { // for smart galleries only\n"
					+ "        \"operator\":\"equalValue\",\n"
					+ "        \"field\":\"Keywords\",\n"
					+ "        \"values\":[\"dog\"],\n"
					+ "    }\n"
					+ "}\n"
					+ "</code></pre>",
			responses = {
					@ApiResponse(
							responseCode = "200",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=Gallery.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "InvalidParameter",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "InvalidCredentials",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					)
			}
	)
	public JSONObject createGallery(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			JSONObject json ) throws Exception {
		Gallery g = new JsonObjectToGallery().map(json);
		JSONObject result = (JSONObject) new InvocableMethodWrapper<>().execute(
				new CreateGallery(sessionId, catalogId, g), 
				new GalleryToJsonObject());
		return result;
	}

	@DELETE
	@Path("/catalog/{catalog_id}/gallery/{gallery_id}")
	@Operation(
			tags={"catalog", "gallery"}, 
			summary="Delete a Gallery", 
			description="Delete a Gallery.<br/>",
			responses = {
					@ApiResponse(
							responseCode = "204"
					),
					@ApiResponse(
							responseCode = "400",
							description = "InvalidParameter",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "InvalidCredentials",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation=RestApiModels.ErrorResponse.class)
							)
					)
			}
	)
	public void deleteGallery(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId, 
			@PathParam("gallery_id") String galleryId ) throws Exception {
		new InvocableMethodWrapper<>().execute(
				new DeleteGallery(sessionId, catalogId, galleryId), 
				null);
	}

}
