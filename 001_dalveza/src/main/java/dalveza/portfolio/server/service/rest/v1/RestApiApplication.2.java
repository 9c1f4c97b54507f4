package dalveza.portfolio.server.service.rest.v1;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.implementation.DeleteColorTheme;
import dalveza.portfolio.server.implementation.DeleteSite;
import dalveza.portfolio.server.implementation.GetColorTheme;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetGalleries;
import dalveza.portfolio.server.implementation.GetSites;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.ListColorThemes;
import dalveza.portfolio.server.implementation.PublishSite;
import dalveza.portfolio.server.implementation.SetColorTheme;
import dalveza.portfolio.server.implementation.SetDiskPreviewInfo;
import dalveza.portfolio.server.implementation.SetSiteEnabled;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.implementation.UpdateSite;
import dalveza.portfolio.server.netpublish.Customization;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldDefinitionsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.GalleriesToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToDiskPreviewInfo;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldValuesChange;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToNetPublishSite;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteListToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteToJSONObject;
import dalveza.portfolio.util.DamEspException;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.servers.Server;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpenAPIDefinition(
		servers = @Server(url = "/api"),
		info = @Info(
				title = "Portfolio REST API", 
				version = "1.0", 
				description = "Welcome to the Portfolio REST API reference. This documentation is for developers who are creating applications that need to communicate with the Portfolio Server."
						+ "<br><br>If you have a Portfolio server instance available, you can enter a url such as "
						+ "\"http://server-address:8090/api/openapi.json\"and test the API using swagger's \"Try It Out\" feature."
						+ "<br><br>Some of the things that can be accomplished with the Portfolio API are:<br>"
						+ "• Upload and add assets to a Portfolio catalog.<br>"
						+ "• Retrieve thumbnails, previews, and asset metadata from a catalog.<br>"
						+ "• Search for assets based on asset metadata.<br>"
						+ "• Convert images and video to multiple formats.<br>"
						+ "• Retrieve original or converted versions of cataloged assets.<br>"
						+ "• Update asset metadata.<br>"
						+ "• Add assets to and remove assets from galleries.<br>"
						+ "• Retrieve galleries and folders.<br>"
						+ "• Lock and unlock assets.<br><br>")
)
@Path("/v1")
public class RestApiApplication extends Application {

	private static final Logger log = LoggerFactory.getLogger(RestApiApplication.class);

	@Hidden
	@PUT
	@Path("/catalog/{catalog_id}/disk-preview-info")
	@Consumes({MediaType.APPLICATION_JSON})
	public void updateDiskPreviewInfo(
			@PathParam("catalog_id") String catalogId,
			@QueryParam("session") String sessionId,
			JSONObject json) {
		DiskPreviewInfo dpi;
		try {
			JSONMapper<JSONObject, DiskPreviewInfo> mapper = new JsonObjectToDiskPreviewInfo();
			dpi = mapper.map(json);
		} catch (Exception e) {
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
		new InvocableMethodWrapper<Void, Void>().execute(new SetDiskPreviewInfo(sessionId, catalogId, dpi, false), null);
	}

	@GET
	@Path("/catalog/{catalog_id}/galleries/")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Operation(tags = {"catalog", "gallery"}, 
		summary = "Retrieve the galleries for the specified catalog", 
			description = "Retrieves a list of all galleries for the specified catalog for which the currently logged in user has access/visibility."
					+ "<br/><b>Sample Response Format</b>:"
					+ "<pre><code>[\n"
					+ "\t{\n"
					+ "\t\t\"id\":\"1\",\n"
					+ "\t\t\"name\":\"Gallery 1\",\n"
					+ "\t\t\"type\":\"saved\",\n"
					+ "\t\t\"owner\":\"asmith\",\n"
					+ "\t\t\"accessType\":\"publicAccess\"\n"
					+ "\t},\n"
					+ "\t{\n"
					+ "\t\t\"id\":\"2\",\n"
					+ "\t\t\"name\":\"Gallery 2\",\n"
					+ "\t\t\"type\":\"saved\",\n"
					+ "\t\t\"owner\":\"asmith\",\n"
					+ "\t\t\"accessType\":\"privateAccess\"\n"
					+ "\t},\n"
					+ "\t{\t\n"
					+ "\t\t\"id\":\"3\",\n"
					+ "\t\t\"name\":\"Smart Gallery\",\n"
					+ "\t\t\"type\":\"smart\",\n"
					+ "\t\t\"owner\":\"asmith\",\n"
					+ "\t\t\"accessType\":\"publicAccess\",\n"
					+ "\t\t\"savedFind\": {\n"
					+ "\t\t\t\"operator\":\"containsValue\",\n"
					+ "\t\t\t\"field\":\"Keywords\",\n"
					+ "\t\t\t\"values\":[\"foo\"]\n"				
					+ "\t\t}\n"					
					+ "\t},\n"
					+ "\t...\n]</code></pre>",
		responses = {
			@ApiResponse(responseCode = "200", 
					content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = Gallery.class)))),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "404", description = "ItemNotFound", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
		})
	public JSONArray getGalleries(
			@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,
			@Parameter(description = "catalog id", required = true) @PathParam("catalog_id") String catalogId) {
		return new InvocableMethodWrapper<JSONArray, Collection<Gallery>>().execute(new GetGalleries(sessionId, catalogId), new GalleriesToJSONArray());
	}

	@POST
	@Path("/catalog/{catalog_id}/galleries/")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Operation(tags = {"catalog", "gallery"})
	public JSONArray getGalleriesPost(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId) {
		return getGalleries(sessionId, catalogId);
	}

	@POST
	@Path("/catalog/{catalog_id}/asset/updateFieldValues")
	@Consumes({MediaType.APPLICATION_JSON})
	@Operation(tags = {"asset", "catalog"}, 
		summary="Update asset field values",
			description = "Add, remove, append, or replace field values in a collection of assets described by a query, and optionally embed the changes in original files."
					+ "<br><br>For code examples and more notes, see http://docs.example/api/portfolio/soap_assets_AssetSEIService.html#updateAssetFieldValues"
					+ "<br><br><b>Request Format</b>:"
					+ "<pre><code>{\n"
					+ "    \"embed\" : true|false,\n"
					+ "    \"query\" : {\n"
					+ "        \"galleryId\" : &lt;string&gt;,\n"
					+ "        \"term\" : {\n"
					+ "            \"operator\" : \"equalValue\",\n"
					+ "            \"field\" : \"Keywords\",\n"
					+ "            \"values\" : [\"dog\"],\n"
					+ "            \"subqueries\" : [\n"
					+ "                {\"operator\" : \"startsWithValue\", ...},\n"
					+ "                {\"operator\" : \"greaterThanValue\",...}\n"
					+ "            ]\n"
					+ "        }\n"
					+ "    },\n"
					+ "    \"changes\" : [\n"
					+ "        {\"action\" : \"add\", \"field\":\"Keywords\",\"existingValues\":null,\"newValues\":[\"egg\"]}\n"
					+ "    ]\n}</code></pre>",
		responses = {
			@ApiResponse(responseCode = "204"),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "404", description = "ItemNotFound", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
		}		
	)
	public void updateAssetFieldValues(
			@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,
			@Parameter(description = "catalog id", required = true) @PathParam("catalog_id") String catalogId,
			@RequestBody(description="Update field values request body", required=true,
				content = @Content(schema = @Schema(implementation = RestApiModels.UpdateAssetFieldValuesRequestModel.class))
					) JSONObject json) {
		boolean embed = json.optBoolean("embed", true);

		FieldValuesChange[] changes = null;
		try {
			changes = new JsonArrayToArray<FieldValuesChange>(FieldValuesChange.class, new JsonObjectToFieldValuesChange()).map(json.optJSONArray("changes"));
		} catch (Exception e) {
			DamEspException de = DamEspException.damEspExceptionForException(e);
			throw new RestFault(de.getFaultCode(), de.getMessage());
		}

		JSONObject jsonQuery = json.optJSONObject("query");
		AssetQuery query = jsonQuery == null ? new AssetQuery() : new JsonObjectToAssetQuery().map(jsonQuery);
		new InvocableMethodWrapper<Void, Void>().execute(new UpdateAssetFieldValues(sessionId, catalogId, query, changes, embed, true), null);
	}

	@Hidden
	@POST
	@Path("/netpublish-admin/site/")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	public JSONObject publish(
			@QueryParam("session") String sessionId,
			JSONObject json) throws DamEspException {
		NetPublishSite site = new JsonObjectToNetPublishSite().map(json);
		Map<String, Boolean> userAccessChanges = ImplementationUtils.jsonToUserAccessMap(json);
		return new InvocableMethodWrapper<JSONObject, NetPublishSite>().execute(new PublishSite(sessionId, site, userAccessChanges), new NetPublishSiteToJSONObject());
	}

	@Hidden
	@DELETE
	@Path("/netpublish-admin/site/{site_id}")
	public void deleteSite(
			@QueryParam("session") String sessionId,
			@PathParam("site_id") String siteId) throws DamEspException {
		new InvocableMethodWrapper<Void, Void>().execute(new DeleteSite(sessionId, siteId), null);
	}

	@Hidden
	@GET
	@Path("/netpublish-admin/site")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONArray getSites(
			@QueryParam("session") String sessionId,
			@QueryParam("full") Boolean returnAllSiteProperties) {
		JSONArray result = new InvocableMethodWrapper<JSONArray, List<NetPublishSite>>().execute(new GetSites(sessionId), new NetPublishSiteListToJSONArray());
		Map<String, String> catalogIdToName = new HashMap<String, String>();
		returnAllSiteProperties = returnAllSiteProperties == null ? Boolean.FALSE : returnAllSiteProperties;
		try {
			try {
				for (int i = 0; i < result.length(); i++) {
					JSONObject site = result.getJSONObject(i);
					String catalogId = site.getString("catalogId");
					String catalogName = getCatalogName(catalogId, catalogIdToName);
					if (catalogName != null) {
						site.put("catalogName", catalogName);
					}
					String galleryName;
					JSONObject query = site.optJSONObject("assetQuery");
					galleryName = null;
					if (query != null) {
						galleryName = getGalleryName(query.optString("galleryId", null), catalogId);
					}
					if (galleryName != null) {
						site.put("galleryName", galleryName);
					}
					site.put("expired", false);
					if (!returnAllSiteProperties) {
						site.remove("bannerImage");
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
			}
		} finally {
			DB.clearHandle();
		}
		return result;
	}

	private String getCatalogName(String id, Map<String, String> idToName) throws Exception {
		String result = idToName.get(id);
		if (result != null) { // found
			return result;
		}
		result = new DB().getCatalogNameFromGuid(id);
		if (result != null) { // not found, fetch and cache
			idToName.put(id, result);
		}
		return result;
	}

	private String getGalleryName(String galleryId, String catalogId) throws Exception {
		String result = null;
		Gallery g = null;
		
		if (null != galleryId) {
			g = new DB().getGalleryById(Long.valueOf(galleryId));
		}
		if (null != g) {
			result = g.getName();
		}
		return result;
	}

	@Hidden
	@GET
	@Path("/netpublish-admin/server/status")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONObject getNetpublishServerStatus(@QueryParam("session") String sessionId) {
		JSONObject result = new JSONObject();
		try {
			result.put("state", "running");
			result.put("version", "1.0");
			result.put("port", 8085);
			result.put("siteBasePath", "");
		} catch (Exception e) {
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		return result;
	}

	@Hidden
	@GET
	@Path("/netpublish-admin/default-customization-values")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONObject getNetPublishDefaultCustomizationValues(
	) throws Exception {
		JSONObject result = new JSONObject();
		result.put("colors", Customization.getDefaultColors());
		return result;
	}

	@Hidden
	@GET
	@Path("/netpublish-admin/color-theme")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONArray listNetPublishColorThemes(
			@QueryParam("session") String sessionId) throws Exception {
		return new InvocableMethodWrapper<JSONArray, JSONArray>().execute(new ListColorThemes(sessionId), new IdentityMapper<JSONArray>());
	}

	@Hidden
	@GET
	@Path("/netpublish-admin/color-theme/{name}")
	@Produces({MediaType.APPLICATION_JSON})
	public String getNetPublishColorTheme(
			@QueryParam("session") String sessionId,
			@PathParam("name") String name) throws Exception {
		return new InvocableMethodWrapper<String, String>().execute(new GetColorTheme(sessionId, name), new IdentityMapper<String>());
	}

	@Hidden
	@PUT
	@Path("/netpublish-admin/color-theme/{name}")
	public void setNetPublishColorTheme(
			@QueryParam("session") String sessionId,
			@PathParam("name") String name,
			JSONObject json) throws Exception {
		new InvocableMethodWrapper<Void, Void>().execute(new SetColorTheme(sessionId, name, json.toString()), null);
	}

	@Hidden
	@DELETE
	@Path("/netpublish-admin/color-theme/{name}")
	public void deleteNetPublishColorTheme(
			@QueryParam("session") String sessionId,
			@PathParam("name") String name) throws Exception {
		new InvocableMethodWrapper<Void, Void>().execute(new DeleteColorTheme(sessionId, name), null);
	}

	@Hidden
	@GET
	@Path("/catalog/{catalog_id}/field_definition")
	@Produces({MediaType.APPLICATION_JSON})
	@Deprecated
	public JSONArray getFieldDefinitionsDeprecated(
			@QueryParam("session") String sessionId,
			@PathParam("catalog_id") String catalogId,
			@QueryParam("fieldNames") JSONArray fieldNames,
			@QueryParam("predefined_values") Boolean getPredefinedValues) {
		return getFieldDefinitions(sessionId, catalogId, fieldNames, getPredefinedValues);
	}

	@GET
	@Path("/catalog/{catalog_id}/field-definition")
	@Produces({MediaType.APPLICATION_JSON})
	@Operation(tags="catalog", 
	summary="Retrieve field definitions",
		description = "Retrieve the FieldDefinitions for a catalog."
				+ "<br/><br/>Fields are attributes of assets that are defined for a catalog."
				+ " A FieldDefinition describes the field's data type, name, and other qualities.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Array of field definitions",
					content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = FieldDefinition.class)))),
			@ApiResponse(responseCode="400", description = "InvalidParameter", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode="401", description = "InvalidCredentials", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode="500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),		
			})
	public JSONArray getFieldDefinitions(
			@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,
			@Parameter(description = "catalog id", required = true) @PathParam("catalog_id") String catalogId,
			@Parameter(description = "json array of field names to retrieve. If the array is empty, all fieldDefinitions for the catalog are returned.", required = false) @QueryParam("fieldNames") JSONArray fieldNames,
			@Parameter(description = "get the predefined values (or not)", required = false) @QueryParam("predefined_values") Boolean getPredefinedValues) {
		String[] fieldNameArray = null;
		if (fieldNames != null) {
			fieldNameArray = RestUtils.jsonArrayOfStringsToList(fieldNames).toArray(new String[0]); 
		}
		return new InvocableMethodWrapper<JSONArray, List<FieldDefinition>>().execute(new GetFieldDefinitions(sessionId, catalogId, fieldNameArray, Boolean.TRUE.equals(getPredefinedValues)), new FieldDefinitionsToJSONArray());
	}

	@Hidden
	@PUT
	@Path("/netpublish-admin/site/{site_id}/setEnabled")
	public void setSiteEnabled(
			@QueryParam("session") String sessionId,
			@PathParam("site_id") String siteId,
			@QueryParam("enabled") Boolean enabled) throws DamEspException {
		new InvocableMethodWrapper<Void, Void>().execute(new SetSiteEnabled(sessionId, siteId, enabled), null);
	}

	@Hidden
	@PUT
	@Path("/netpublish-admin/site/{site_id}")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONObject updateSite(
			@QueryParam("session") String sessionId,
			@PathParam("site_id") String siteId,
			JSONObject site) {
		String urlName = new InvocableMethodWrapper<String, String>().execute(new UpdateSite(sessionId, siteId, site), new JSONMapper<String, String>() {
			@Override
			public String map(String s) {
				return s;
			}
		});
		JSONObject result = new JSONObject();
		try {
			result.put("urlName", urlName);
		} catch (JSONException e) {
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		return result;
	}

}
