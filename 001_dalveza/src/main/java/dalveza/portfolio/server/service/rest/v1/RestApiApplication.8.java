package dalveza.portfolio.server.service.rest.v1;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.dto.CatalogViewSettings;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.RtiEvent;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.implementation.AddNestedPredefinedValues;
import dalveza.portfolio.server.implementation.AddOrRemovePredefinedValues;
import dalveza.portfolio.server.implementation.CreateFieldList;
import dalveza.portfolio.server.implementation.CreateTaskPreset;
import dalveza.portfolio.server.implementation.DeleteFieldList;
import dalveza.portfolio.server.implementation.DeleteNestedPredefinedValues;
import dalveza.portfolio.server.implementation.DeleteTaskPreset;
import dalveza.portfolio.server.implementation.GetAssetDeletions;
import dalveza.portfolio.server.implementation.GetBrandingSettings;
import dalveza.portfolio.server.implementation.GetFieldListUses;
import dalveza.portfolio.server.implementation.GetFieldLists;
import dalveza.portfolio.server.implementation.GetMediaEngineInfo;
import dalveza.portfolio.server.implementation.GetScripts;
import dalveza.portfolio.server.implementation.GetTaskPresets;
import dalveza.portfolio.server.implementation.GetUserViewSettings;
import dalveza.portfolio.server.implementation.PostRtiEvent;
import dalveza.portfolio.server.implementation.RunUsageReport;
import dalveza.portfolio.server.implementation.SetFieldListUsage;
import dalveza.portfolio.server.implementation.SetUserViewSettings;
import dalveza.portfolio.server.implementation.UpdateFieldList;
import dalveza.portfolio.server.implementation.UpdateTaskPreset;
import dalveza.portfolio.server.service.rest.v1.mappers.BrandingSettingsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogViewSettingsMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldListUsesToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldListsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToNestedValueList;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToStringArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldList;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldListUsage;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToRtiEvent;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToTask;
import dalveza.portfolio.server.service.rest.v1.mappers.MediaEngineInformationToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.ServerScriptSetToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.TaskPresetToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.TaskPresetsToJSONArray;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.servers.Server;
import java.util.Arrays;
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
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpenAPIDefinition( info = @Info( title="Portfolio REST API",
                                  version = "1.0",
                                  description = "Welcome to the Portfolio REST API reference. This " +
                                                "documentation is for developers who are creating " +
                                                "applications that need to communicate with the Portfolio Server." +
                                                "<br><br>"+
                                                "If you have a Portfolio server instance available, you can " +
                                                "enter a url such as \"http://server-address:8090/api/openapi.json\"" +
                                                "and test the API using swagger's \"Try It Out\" feature." +
                                                "<br><br>"+
                                                "Some of the things that can be accomplished with the " +
                                                "Portfolio API are:<br>"+
                                                "\u2022 Upload and add assets to a Portfolio catalog.<br>"+
                                                "\u2022 Retrieve thumbnails, previews, and asset metadata from "+
                                                "a catalog.<br>"+
                                                "\u2022 Search for assets based on asset metadata.<br>"+
                                                "\u2022 Convert images and video to multiple formats.<br>"+
                                                "\u2022 Retrieve original or converted versions of cataloged "+
                                                "assets.<br>"+
                                                "\u2022 Update asset metadata.<br>"+
                                                "\u2022 Add assets to and remove assets from galleries.<br>"+
                                                "\u2022 Retrieve galleries and folders.<br>"+
                                                "\u2022 Lock and unlock assets.<br><br>"
                 ),

        servers = {@Server(url = "/api")}
)
@Path( "/v1" )
public class RestApiApplication extends Application
{
	private static final Logger log = LoggerFactory.getLogger(RestApiApplication.class);

	public static class PublicKeyResponse
	{
		public String modulusBase16;
		public String exponent;
	}


	@Hidden
	@GET
	@Path( "/catalog/{catalog_id}/script" )
	@Produces( {MediaType.APPLICATION_JSON} )
	public JSONArray getScripts(@QueryParam("session") String sessionId, @PathParam( "catalog_id" ) String catalogId)
	{
		return (JSONArray)
			new InvocableMethodWrapper<>().execute(
					new GetScripts(sessionId, catalogId),
					new ServerScriptSetToJSONArray());
	}


	@GET
	@Path("/videoExtensions")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(tags="global", summary = "Get video file extensions",
			   description = "List the file extensions that indicate video files",
			   responses = { @ApiResponse(content = @Content(
			           	             mediaType = MediaType.APPLICATION_JSON,
					                 schema= @Schema(
					                         type="array", example = "[\"mp4\",\"mov\"]"
										 ))
	             	   )})
	public JSONArray getVideoExtensions() throws Exception
	{
		return new StringCollectionToJSONArray().map(Arrays.asList(MediaTypes.getVideoExtensions()));
	}


	@GET
	@Path("/audioExtensions")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(tags="global", summary = "Get audio file extensions",
			   description = "List the file extensions that indicate audio files",
					responses = { @ApiResponse(content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema= @Schema(
											type="array", example = "[\"aac\",\"mp3\"]"
											))
					)})
	public JSONArray getAudioExtensions() throws Exception
	{
		return new StringCollectionToJSONArray().map(Arrays.asList(MediaTypes.getAudioExtensions()));
		}


	@GET
	@Path("/catalog/{catalog_id}/taskPreset")
	@Produces(MediaType.APPLICATION_JSON)
    @Operation(tags = {"catalog", "image conversion"})
	public JSONArray getTaskPresets(@QueryParam("session") String sessionId,
							         @PathParam("catalog_id") String catalogId,
							         @QueryParam("type") String taskType)
	throws Exception
	{
		return (JSONArray)
			new InvocableMethodWrapper<List<Task>>().execute(
							new GetTaskPresets(sessionId, catalogId, taskType),
							new TaskPresetsToJSONArray() );
	}


	@Hidden
	@POST
	@Path("/catalog/{catalog_id}/taskPreset")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
    @Operation(tags = {"catalog", "image conversion"})
	public JSONObject createTaskPreset(@QueryParam("session") String sessionId,
								        @PathParam("catalog_id") String catalogId,
								        JSONObject json)
	throws Exception
	{
		JSONMapper<JSONObject, Task> mapper = new JsonObjectToTask();
		Task task = mapper.map(json);
		task.setCatalogId(catalogId);

		return (JSONObject)
			new InvocableMethodWrapper<Task>().execute(
							new CreateTaskPreset(sessionId, task),
							new TaskPresetToJSONObject() );
	}


	@Hidden
	@PUT
	@Path("/catalog/{catalog_id}/taskPreset/{task_id}")
	@Consumes(MediaType.APPLICATION_JSON)
    @Operation(tags = {"catalog", "image conversion"})
	public void updateTaskPreset(@QueryParam("session") String sessionId,
								  @PathParam("catalog_id") String catalogId,
								  @PathParam("task_id") String taskId,
								  JSONObject json)
	throws Exception
	{
		JSONMapper<JSONObject, Task> mapper = new JsonObjectToTask();
		Task task = mapper.map(json);
		task.setCatalogId(catalogId);
		task.setTaskId(taskId);

		new InvocableMethodWrapper<Task>().execute(new UpdateTaskPreset(sessionId, task),
												  new TaskPresetToJSONObject());
	}


	@Hidden
	@DELETE
	@Path("/catalog/{catalog_id}/taskPreset/{task_id}")
    @Operation(tags = {"catalog", "image conversion"})
	public void deleteTaskPreset(@QueryParam("session") String sessionId,
								 @PathParam("catalog_id") String catalogId,
								 @PathParam("task_id") String taskId)
	throws Exception
	{
		Task task = new Task();
		task.setCatalogId(catalogId);
		task.setTaskId(taskId);

		new InvocableMethodWrapper<Task>().execute(new DeleteTaskPreset(sessionId, task), null);
	}


	@Hidden
	@POST
	@Path("/catalog/{catalog_id}/fieldlist")
	public JSONObject createFieldList(@QueryParam("session") String sessionId,
									   @PathParam("catalog_id") String catalogId,
									   JSONObject json)
	{
		FieldList fl;

		try
		{
			fl = new JsonObjectToFieldList().map(json);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.InvalidParameters, "Error parsing request body: " + e.getMessage());
		}

		String fieldListId = (String)
						new InvocableMethodWrapper<String>().execute( new CreateFieldList(sessionId, catalogId, fl),
								new IdentityMapper<String>());

		try
		{
			return new JSONObject().put("id", fieldListId);
		}
		catch (JSONException e)
		{
			throw new RestFault(FaultCode.UnexpectedError, "JSON error: " + e.getMessage());
		}
	}


	@Hidden
	@DELETE
	@Path("/catalog/{catalog_id}/fieldlist/{fieldListId}")
	public void deleteFieldList(@QueryParam("session") String sessionId,
								 @PathParam("catalog_id") String catalogId,
								 @PathParam("fieldListId") String fieldListId )
	{
		new InvocableMethodWrapper<Object>().execute(
						new DeleteFieldList(sessionId, catalogId, fieldListId), null);
	}


	@Hidden
	@PUT
	@Path("/catalog/{catalog_id}/fieldlist/{fieldListId}")
	public void updateFieldList(@QueryParam("session") String sessionId,
								 @PathParam("catalog_id") String catalogId,
								 @PathParam("fieldListId") String fieldListId,
								 JSONObject json)
	{
		FieldList fl;
		try
		{
			fl = new JsonObjectToFieldList().map(json);
			fl.setId(fieldListId);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.InvalidParameters, "Error parsing request body: " + e.getMessage());
		}

		new InvocableMethodWrapper<Object>().execute(new UpdateFieldList(sessionId, catalogId, fl), null);
	}


	@Hidden
	@GET
	@Path("/catalog/{catalog_id}/fieldlist/")
	public JSONArray getFieldList(@QueryParam("session") String sessionId,
								   @PathParam("catalog_id") String catalogId,
								   @QueryParam("getAll") boolean getAllFieldLists )
	{
		return (JSONArray)
				new InvocableMethodWrapper<List<FieldList>>().execute(
						new GetFieldLists(sessionId, catalogId, null, getAllFieldLists), new FieldListsToJSONArray());
	}


	@Hidden
	@GET
	@Path("/catalog/{catalog_id}/fieldlist/{fieldListId}")
	public JSONObject getFieldListById( @QueryParam("session") String sessionId,
										 @PathParam("catalog_id") String catalogId,
										 @PathParam("fieldListId") String fieldListId )
	{
		if (null == fieldListId || 1 > fieldListId.length())
		{
			throw new RestFault(FaultCode.InvalidParameters, "fieldList id cannot be null or empty.");
		}

		JSONArray r = (JSONArray)
				new InvocableMethodWrapper<List<FieldList>>().execute(
						new GetFieldLists(sessionId, catalogId, fieldListId, false),
						new FieldListsToJSONArray());

		try
		{
			return r.getJSONObject(0);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}


	@Hidden
	@GET
	@Path("/catalog/{catalog_id}/fieldlistUsage")
	public JSONArray getFieldListUsesForUser(@QueryParam("session") String sessionId,
								 @PathParam("catalog_id") String catalogId)
	{
		return (JSONArray)
				new InvocableMethodWrapper<List<FieldListUsage>>().execute(
						new GetFieldListUses(sessionId, catalogId),
						new FieldListUsesToJSONArray());
	}


	@Hidden
	@PUT
	@Path("/catalog/{catalog_id}/fieldlistUsage")
	public void setFieldListUse(@QueryParam("session") String sessionId,
								 @PathParam("catalog_id") String catalogId,
								 JSONObject json)
	{
		FieldListUsage flu;
		try
		{
			flu = new JsonObjectToFieldListUsage().map(json);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.InvalidParameters, "Error parsing request body: " + e.getMessage());
		}

		new InvocableMethodWrapper<FieldListUsage>().execute(
				new SetFieldListUsage(sessionId, catalogId, flu), null);
	}


	@GET
	@Path("/branding-settings")
	@Produces( {MediaType.APPLICATION_JSON } )
	@Operation(tags="global", summary = "Get the custom login settings",
			   description = "Get the custom login settings",
			   responses = { @ApiResponse(responseCode = "200", content = @Content(
					                  mediaType = MediaType.APPLICATION_JSON,
					                  schema = @Schema(implementation = RestApiModels.BrandingSettingsResponseModel.class)
			  ))}
	)
	public JSONObject getBrandingSettings()
	{
		return (JSONObject)
				new InvocableMethodWrapper<Map<String,String>>().execute(
						new GetBrandingSettings(),
						new BrandingSettingsToJSONObject());
	}


	@Hidden
	@GET
	@Path("/catalog/{catalog_id}/view-settings")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getViewSettings(@QueryParam("session") String sessionId,
			                           @PathParam("catalog_id") String catalogId)
	{
		return (JSONObject)
				new InvocableMethodWrapper<CatalogViewSettings>().execute(
						new GetUserViewSettings(sessionId, catalogId),
						new CatalogViewSettingsMapper.toJson());
	}


	@Hidden
	@PUT
	@Path("catalog/{catalog_id}/view-settings")
	public void setViewSettings(@QueryParam("session") String sessionId,
			                        @PathParam("catalog_id") String catalogId,
			                        JSONObject json)
	{
		CatalogViewSettings settings;
		try
		{
			settings = new CatalogViewSettingsMapper.fromJson().map(json);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.InvalidParameters, "Error parsing request body: " + e.getMessage());
		}

		new InvocableMethodWrapper<CatalogViewSettings>().execute(
				new SetUserViewSettings(sessionId, catalogId, settings), null);
	}



	@DELETE
	@Path("/catalog/{catalogId}/field-definition/{fieldDefinitionId}/nested-value/")
	@Produces(MediaType.APPLICATION_JSON)
    @Operation(tags = {"catalog", "field"})
	public Response deleteNestedPredefinedValues(@QueryParam("session") String sessionId,
										         @PathParam("catalogId") String catalogId,
										         @PathParam("fieldDefinitionId") String fieldDefinitionId,
										         @QueryParam("ids") List<String> nestedValueIds)
	{
		// Returns empty string on success.
		new InvocableMethodWrapper<NestedValue>().execute(
					new DeleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, nestedValueIds), null);

		return Response.ok("").build();
	}


	@POST
	@Path("/catalog/{catalogId}/field-definition/{fieldDefinitionId}/nested-value/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    @Operation(tags = {"catalog", "field"})
	public List<NestedValue> addNestedPredefinedValues(@QueryParam("session") String sessionId,
										          @PathParam("catalogId") String catalogId,
										          @QueryParam("parentId") String parentId,
										          @PathParam("fieldDefinitionId") String fieldDefinitionId,
										          JSONObject body)
	{
		List<NestedValue> newValues;

		JsonArrayToNestedValueList mapper = new JsonArrayToNestedValueList();
		JSONArray values = body.optJSONArray("nestedValues");
		try
		{
			newValues = mapper.map(values);
		}
		catch (Exception e)
		{
			log.debug("failed marshalling", e);
			throw new RestFault(FaultCode.InvalidParameters, "invalid json data");
		}

		return (List<NestedValue>)
			new InvocableMethodWrapper<NestedValue>().execute(
						new AddNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, newValues, parentId), null);
	}


	@POST
	@Path("/catalog/{catalogId}/field-definition/{fieldDefinitionId}/predefined-value")
	@Consumes(MediaType.APPLICATION_JSON)
    @Operation(tags = {"catalog", "field"})
	public void addOrRemovePredefinedValues(@QueryParam("session") String sessionId,
										         @PathParam("catalogId") String catalogId,
										         @PathParam("fieldDefinitionId") String fieldDefinitionId,
										         JSONObject body)
	{
		String[] addValues = null;
		String[] removeValues = null;

		try
		{
			JsonArrayToStringArray mapper = new JsonArrayToStringArray();
			JSONArray values = body.optJSONArray("addPredefinedValues");
			if (values != null)
				addValues = mapper.map(values);
			values = body.optJSONArray("removePredefinedValues");
			if (values != null)
				removeValues = mapper.map(values);
		}
		catch (Exception e)
		{
			log.debug("failed marshalling", e);
			throw new RestFault(FaultCode.InvalidParameters, "invalid json data");
		}

        new InvocableMethodWrapper<Object>().execute(
				new AddOrRemovePredefinedValues(sessionId, catalogId, fieldDefinitionId, addValues, removeValues), null);
    }



	@GET
	@Path("/audit/asset/assetDeletions")
	@Operation(tags = "audit",
			   summary = "Get asset deletion records",
			   description = "Get asset deletion records since specified date for specified catalog.",
			   responses = {
			     @ApiResponse(responseCode = "200",
			   	              description = "Array of asset deletions",
	                          content = @Content(
			                               mediaType = MediaType.APPLICATION_JSON,
			                               array = @ArraySchema(schema=@Schema(implementation = RestApiModels.AssetDeletionModel.class))
			                          )),
			   	 @ApiResponse(responseCode = "401", description = "InvalidCredentials",
			   	 		content= @Content(
			   	 		    mediaType = MediaType.APPLICATION_JSON,
			   	 		    schema = @Schema(implementation = RestApiModels.ErrorResponse.class)
			   	 	    )),
			   	 @ApiResponse(responseCode = "403", description = "InsufficientPrivileges",
			   	 		content= @Content(
			   	 		    mediaType = MediaType.APPLICATION_JSON,
			   	 		    schema = @Schema(implementation = RestApiModels.ErrorResponse.class)
			   	 	    )),
			   	@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
			   		content= @Content(
			   			mediaType = MediaType.APPLICATION_JSON,
			   			schema = @Schema(implementation = RestApiModels.ErrorResponse.class)
			   		))
			   }
	)
	public JSONArray getAssetDeletions(@QueryParam("session") String sessionId,
			                            @QueryParam("catalogId") String catalogId,
			                            @Parameter(description = "number of seconds since Jan. 1, 1970")
			                            @QueryParam("sinceDate") String timestamp
							           )
	{
		return (JSONArray)
				new InvocableMethodWrapper<JSONArray>().execute(
						new GetAssetDeletions(sessionId, catalogId, timestamp), new IdentityMapper<JSONArray>() );
	}



	@Hidden
	@POST
	@Path("/rti/event")
	@Consumes(MediaType.APPLICATION_JSON)
	public void postRtiEvent(@QueryParam("session") String sessionId,
			                  JSONObject jsonEvent)
	{
		RtiEvent event;
		try
		{
			event = new JsonObjectToRtiEvent().map(jsonEvent);
		}
		catch (Exception e)
		{
			log.debug("failed marshalling", e);
			throw new RestFault(FaultCode.InvalidParameters, "badly formed event data");
		}

		new InvocableMethodWrapper<RtiEvent>().execute(
				new PostRtiEvent(sessionId, event), new IdentityMapper<RtiEvent>());
	}



	@Hidden
	@POST
	@Path("/_usageReport")
	public void runUsageReport(@QueryParam("session") String sessionId)
	{
		new InvocableMethodWrapper<RtiEvent>().execute(
				new RunUsageReport(sessionId), new IdentityMapper<RtiEvent>());
	}



	@Hidden
	@GET
	@Path("/media-engine/get-information")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getMediaEngineInformation(@QueryParam("session") String sessionId,
			                                     @QueryParam("address") String address,
				                                 @QueryParam("port") String port)
	{
		MediaEngine me = new MediaEngine();
		me.setAddress(address);
		try { me.setPort(new Integer(port)); } catch (Exception e) { }

		return (JSONObject)
			new InvocableMethodWrapper<MediaEngine>().execute(
					new GetMediaEngineInfo(sessionId, me),
					new MediaEngineInformationToJSONObject());
	}


}
