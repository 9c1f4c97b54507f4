package dalveza.portfolio.server.service.rest.v1;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogProperties;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.RemoveAssetsResult;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetCatalogPermissions;
import dalveza.portfolio.server.implementation.GetCatalogProperties;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.identity.RestoreDefaultCatalogFileTypes;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.mappers.AttributesToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogPermissionsSetToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogPropertiesToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToJob;
import dalveza.portfolio.server.service.rest.v1.mappers.RemoveAssetsResultToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.SingleValueMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.session.SessionFactory;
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
import java.util.Arrays;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@OpenAPIDefinition(
    info = @Info( 
    	title = "Portfolio REST API",
    	version = "1.0",
    	description = "Welcome to the Portfolio REST API reference. This documentation is for developers who are creating applications that need to communicate with the Portfolio Server.<br><br>If you have a Portfolio server instance available, you can enter a url such as \"http://server-address:8090/api/openapi.json\"and test the API using swagger's \"Try It Out\" feature.<br><br>Some of the things that can be accomplished with the Portfolio API are:<br>\u2022 Upload and add assets to a Portfolio catalog.<br>\u2022 Retrieve thumbnails, previews, and asset metadata from a catalog.<br>\u2022 Search for assets based on asset metadata.<br>\u2022 Convert images and video to multiple formats.<br>\u2022 Retrieve original or converted versions of cataloged assets.<br>\u2022 Update asset metadata.<br>\u2022 Add assets to and remove assets from galleries.<br>\u2022 Retrieve galleries and folders.<br>\u2022 Lock and unlock assets.<br><br>"
	),
    servers = @Server(url = "/api")
)
@Path("/v1")

public class RestApiApplication extends Application {

	@Hidden
	@POST
	@Path("/catalog/")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getCatalogsPost(@QueryParam("session") String sessionId) {
		return getCatalogs(sessionId);
	}


	@Hidden
	@GET
	@Path("/catalog/permissions")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getCatalogPermissions(@QueryParam("session") String sessionId) {
		return (JSONArray) new InvocableMethodWrapper<>().execute(
        		new GetCatalogPermissions(sessionId),new CatalogPermissionsSetToJSONArray()
        	);
	}

	@Hidden
	@POST
	@Path("/catalog/permissions")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getCatalogPermissionsPost(@QueryParam("session") String sessionId) {
		return getCatalogPermissions(sessionId);
	}

    @GET
    @Path("/catalog/{catalog_id}/properties/{property_list}")
    @Produces(MediaType.APPLICATION_JSON)
	@Operation(
		tags="catalog",
        summary = "Retrieve a combination of several catalog properties and settings",
        description = "Retrieve a combination of several catalog properties and settings.<br/><b>Sample Response Format</b>:<pre><code>[\n\t{\n\t\t\"smartKeywordsSettings\": {\n\t\t\t\"enabled\": true\t\t}\n\t\t\"exclusionInfo\": {\n\t\t\t\"allowAllExtensions\": true,\n\t\t\t\"pathExclusions\": [\n\t\t\t\t{\n\t\t\t\t\t\"name\": \"startsWith\",\n\t\t\t\t\t\"value\": \".\"\n\t\t\t\t},\n...\n\t\t\t]\n\t\t},\n\t\t\"catalogingOptions\": {\n\t\t\t\"keywordsFromPathStyle\": 7,\n\t\t\t\"useConstrainedIngest\": true\n\t\t},\n\t\t\"ingestConfig\": {\n\t\t\t\"headerText\": \"Please enter the following information\",\n\t\t\t\"fields\": [\n\t\t\t]\n\t\t}\n\t}\n]</code></pre><br/>The property list is a token delimited combination of any of the following:<ul>\n<li>catalogingOptions</li>\n<li>exclusionInfo</li>\n<li>ingestConfig</li>\n<li>smartKeywordsSettings</li>\n"
		)
	public JSONObject getCatalogingProperties(
		@QueryParam("session") String sessionId,
		@PathParam("catalog_id") String catalogId,
		@PathParam("property_list")
		String propertyList) {

		String [] propertyTokens = new String[0];
		if ( propertyList != null ) {
			propertyTokens = propertyList.split(",");
		}
		CatalogProperties.Property [] properties = new CatalogProperties.Property [propertyTokens.length];

		try {
			int i=0;
			for ( String token : propertyTokens ) {
				properties[i++] = CatalogProperties.Property.valueOf(token);
			}
		}
		catch ( Exception e ) {
			throw new RestFault(FaultCode.InvalidParameters, e.getMessage());
		}

        return (JSONObject) new InvocableMethodWrapper<>().execute(
        		new GetCatalogProperties(sessionId, catalogId, properties ), new CatalogPropertiesToJSONObject()
        	);
    }

	@Hidden
	@POST
	@Path("/catalog/{catalog_id}/fileTypes/_restoreDefaults")
	public void restoreDefaultCatalogFileTypes(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId) {
		new InvocableMethodWrapper<>().execute(
        		new RestoreDefaultCatalogFileTypes(sessionId, catalogId), null
        	);
	}

	@GET
	@Path("/catalog/{catalog_id}/asset/{asset_ids}/_original")
	@Operation(
        tags = "asset",
        summary = "Retrieve asset original for specified asset",
        description = "Retrieve asset originals for the specified asset ids.<b>Asset ID list</b>: The list is comma delimited with an optional version id preceded by a colon. Example: 5000:4,5002,5003:6<b>Response Format</b>: The response format is dependent on a few things: <ul>     <li>if async is true, then the result will be a string, specifically a job id, suitable for use with the other job facilities,</li>     <li>if the query yields multiple assets, then the response will be a zip containing the requested originals,</li><li>if the query yields a single asset, the server will stream it to the client directly.</li></ul>",
		responses = {
			@ApiResponse(responseCode = "200", description="Asset content", content = @Content(mediaType = "image/jpeg") ),
			@ApiResponse(responseCode = "200", description="Job ID", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.JobIdResponse.class))),
			@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
		}
     )
    public Response getOriginalsByIds(
    	@Parameter(description = "session id", required = true)
    	@QueryParam("session") String sessionId,
		@Parameter(description = "catalog id", required = true)
    	@PathParam("catalog_id") String catalogId,
    	@Parameter(description = "asset ids, comma separated", required = true)
		@PathParam("asset_ids") String assetIds,
        @Parameter(description = "execute the operation asynchronously (or not)", required = false)
    	@QueryParam("async") Boolean async,
        @Parameter(description = "return exact binary without embedding metadata (vault only)", required = false)
    	@QueryParam("exact_binary") Boolean exactBinary,
        @Parameter(description = "optimization for checkin/checkout", required = false)
    	@QueryParam("for_checkout") Boolean forCheckout) throws Exception {

        JSONObject options = RestUtils.getOriginalOnlyOptions();
        if (forCheckout != null) {
            options.put(TaskSetting.forCheckout.toString(), forCheckout);
        }
        GetAssetDerivatives method = new GetAssetDerivatives(sessionId, catalogId, assetIds, options);
        method.async = Boolean.TRUE.equals(async);
        method.exactBinary = Boolean.TRUE.equals(exactBinary);
        return RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
    }

    @GET
    @Path("/catalog/{catalog_id}/asset/_original")
    @Operation(
        tags = "asset",
        summary = "Download asset original(s) from server.",
        description = "Retrieve asset content for the assets matching the assetQuery<b>Query format</b>:<br/><br/><pre><code>{\n    \"galleryId\" : &lt;string&gt;,\n    \"term\" : {\n        \"operator\" : \"equalValue\",\n        \"field\" : \"Keywords\",\n        \"values\" : [\"dog\"],\n        \"subqueries\" : [\n            {\"operator\" : \"startsWithValue\", ...},\n            {\"operator\" : \"greaterThanValue\",...}\n        ]\n    }\n}\n</code></pre><br/><br/><b>Response Format</b>: The response format is dependent on a few things: <ul>\t<li>if async is true, then the result will be a string, specifically a job id, suitable for use with the other job facilities,</li>\t<li>if the query yields multiple assets, then the response will be a zip containing the requested originals,</li><li>if the query yields a single asset, the server will stream it to the client directly.</li></ul>",
        responses = {
    		@ApiResponse(responseCode = "200", description="Archived asset content", content = @Content(mediaType = "application/zip") ),
            @ApiResponse(responseCode = "200", description="Job ID", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.JobIdResponse.class))),
			@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
            @ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",  content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
        }
        
    )
    public Response getOriginals(
    	@Parameter(description = "session id", required = true)
    	@QueryParam("session") String sessionId,
    	@Parameter(description = "catalog id", required = true)
    	@PathParam("catalog_id") String catalogId,
    	@Parameter(description = "json asset query", required = true)
    	@QueryParam("query") JSONObject jsonQuery,
        @Parameter(description = "async", required = false)
    	@QueryParam("async") Boolean async) {

        GetAssetDerivatives method = new GetAssetDerivatives(sessionId, catalogId, new JsonObjectToAssetQuery().map(jsonQuery), RestUtils.getOriginalOnlyOptions());
        method.async = Boolean.TRUE.equals(async);

        return RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
    }

    @DELETE
    @Path("/catalog/{catalog_id}/asset")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        tags = "asset",
        summary = "Delete assets from catalog.",
        description = "Delete the assets matching the assetQuery",
        responses = {
        	@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema=@Schema(implementation = RemoveAssetsResult.class) )),
        	@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        	@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        	@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
        }
    )
    public JSONObject removeAssets(
	    @Parameter(description = "session id", required = true)
	    @QueryParam("session") String sessionId,
	    @Parameter(description = "catalog id", required = true)
	    @PathParam("catalog_id") String catalogId,
	    @RequestBody(description = "Asset query", required = true, content = @Content( schema = @Schema( implementation = RestApiModels.removeAssets.class) ))
	    JSONObject json) {

        JSONObject query = json.optJSONObject("query");

        if (query == null) {
            throw new RestFault(FaultCode.InvalidParameters, "removeAssets request must contain query key");
        }
        RemoveAssetsFromCatalog method = new RemoveAssetsFromCatalog(sessionId, catalogId,
        	new JsonObjectToAssetQuery().map(query),
		json.optBoolean("deleteContent",false),
		true
         );
        return (JSONObject) new InvocableMethodWrapper<>().execute(method, new RemoveAssetsResultToJSONObject());
    }

    /**
     * POST alias for DELETE operation
     */
    @Hidden
    @POST
    @Path("/catalog/{catalog_id}/asset/_delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject removeAssetsPost(
    	@Parameter(description = "session id", required = true)
    	@QueryParam("session") String sessionId,
    	@Parameter(description = "catalog id", required = true)
    	@PathParam("catalog_id") String catalogId, JSONObject json
    ) {
        return removeAssets(sessionId,catalogId,json);
    }

    /**
     * List all Job ids of the session's user
     */
    @GET
    @Path("/job")
	@Produces(MediaType.APPLICATION_JSON)
    @Operation(
        tags = "job",
        summary = "Get job ids",
        description = "Get all job ids for the user",
        responses = {
        	@ApiResponse(responseCode = "200", description = "Job IDs", content = @Content(mediaType = "application/json", array = @ArraySchema( schema = @Schema(implementation = String.class)))),
        	@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        	@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
        }
    )
    public JSONArray getJobIDs( 
		@Parameter(description = "session id", required = true)
		@QueryParam("session") String sessionId) throws Exception  {

		SessionFactory.Session session = SessionFactory.getInstance().getSession( sessionId );
		return new StringCollectionToJSONArray().map( Arrays.asList(AsyncJobManager.getJobIDs(session.getUsernameLowerCase())) );
	}

    /**
     *  Get details of type Attribute for every error encountered by a given job.
     */
    @GET
    @Path("job/{job_id}/_errorDetails")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
        tags = "job",
        summary = "Get Error Details for Job",
        description = "Get Error Details for Job <br/>Returns the details of any errors a Job might have encountered. <br/>Each error will contain the cause of the error, and the corresponding Asset's Id or Path. <br/>Returns null if the jobId is unknown or the user does not have access to the Job. <br/><br/><b>Response Format</b>:<pre><code>[\n    {\"name\": \"assetNotFound\", \"value\": \"74\"},\n    {\"name\": \"assetLocked\", \"value\": \"75\"}\n]\n</code></pre>",
        responses = {
			@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", array = @ArraySchema( schema = @Schema(implementation = Attribute.class)))),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
        }
    )
    public JSONArray getErrorDetailsForJob(
    	@Parameter(description = "session id", required = true)
    	@QueryParam("session") String sessionId,
    	@Parameter(description = "job_id", required = true)
    	@PathParam("job_id") String jobId) throws Exception {

		SessionFactory.Session session = SessionFactory.getInstance().getSession( sessionId );
		return new AttributesToJSONArray().map(Arrays.asList(AsyncJobManager.getErrorDetailsForJob(session.getUsernameLowerCase(),jobId)));
	}

    /**
     *  The runJob method creates and starts an asynchronous Job on the server. The input to the job is specified
     *  by an AssetQuery, and could be a simple list of assets, or an arbitrarily complex query.
     *
     *  A new jobId is returned, which may be used to query the server for the job's status, errors, or to cancel the Job.
     */
    @POST
    @Path("/job/run")
    @Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    @Operation(
        tags = "job",
        summary = "Run Job",
        description = "Creates and starts an asynchronous Job on the server. The input to the Job is specified by an AssetQuery, and could be a simple list of Asset Ids, or an arbitrarily complex query. A new jobId is returned, which may be used to query the server for the Job's status, errors, or to cancel the Job. <br/><br/>For details on how to configure Tasks and Jobs, see the documentation of Jobs.<br/><br/><b>Request format</b>:<br/><br/><pre><code>{\n    \"job\":    {\n           \"description\": \"JOB_TYPE_EDIT_ON_DISK\",\n           \"sourceImage\": \"original\",\n           \"tasks\": [\n               {\n                   \"catalogId\": \"A0A428EE-E710-A1C4-5411-C99B8301BF18\",\n                   \"type\": \"convert\",\n                   \"settings\": \n                   [\n                       {\n                           \"name\": \"outputFileFormat\",\n                           \"value\": \"JPEG\"\n                       },{\n                           \"name\": \"colorMode\",\n                           \"value\": \"RGB\"\n                       },{\n                           \"name\": \"compressionQuality\",\n                           \"value\": \"95\"\n                       },{\n                           \"name\": \"resizeHeight\",\n                           \"value\": \"128\"\n                       },{\n                           \"name\": \"resizeType\",\n                           \"value\": \"fitWithin\"\n                       },{\n                           \"name\": \"resizeUnits\",\n                           \"value\": \"pixels\"\n                       },{\n                           \"name\": \"resizeWidth\",\n                           \"value\": \"256\"\n                       }\n                   ]\n               },\n               {\n                   \"type\": \"download\"\n               }\n           ]\n    },\n    \"query\": {\n        \"term\" : {\n            \"operator\" : \"equalValue\",\n            \"field\" : \"Keywords\",\n            \"values\" : [\"dog\"],\n        }\n    }\n}\n</code></pre><br/><br/>\n",
        responses = {
        	@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", array = @ArraySchema( schema = @Schema(implementation = Attribute.class)))),
        	@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
        }
    )
	public String runJob(
		@QueryParam("session") String sessionId,
		@QueryParam("catalog") String catalogId,
		@RequestBody(description = "Asset query", required = true, content = @Content( schema = @Schema( implementation = RestApiModels.RunJobRequestModel.class )))
		JSONObject json) {

		JSONObject jsonQuery = json.optJSONObject("query");
		AssetQuery query = null;
		if (jsonQuery != null)
			query = new JsonObjectToAssetQuery().map(jsonQuery);

		JSONObject jsonJob = json.optJSONObject("job");
		Job job;
		if (jsonJob != null) {
			job = new JsonObjectToJob().map( jsonJob );
		}
		else {
			throw new RestFault(FaultCode.InvalidParameters, "json object is missing a required field: job");
		}

		return (String) new InvocableMethodWrapper<>().execute(new RunJob(sessionId, catalogId, query, job), new SingleValueMapper("jobId"));
	}

    @GET
    @Path("/job/{job_ids}/_status")
    @Operation(
        tags = "job",
        summary = "Retrieve a list of job statuses",
        description = "Returns the status of one or more specified Jobs.<br/><br/>A JobStatus encapsulates details such as whether a Job has completed or is in progress and the percentage complete, whether the Job has encountered any errors, etc.<br/><br/><b>Response Format</b>:<pre><code>[\n    {\n        \"status\" : \"inProgress|cancelled|done|failed\",\n        \"progress\" : \"x/y\",\n        \"failureCount\" : 0,\n        \"results\" : [\n            \"url of result data\"\n        ]\n    }\n]\n</code></pre>",
		responses = {
			@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", array = @ArraySchema( schema = @Schema(implementation = JobStatus.class)))),
			@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
 			@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",  content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
       }
    )
    public JSONArray getJobStatus(
    	@Parameter(description = "session id", required = true)
    	@QueryParam("session") String sessionId,
    	@Parameter(description = "comma separated list of job ids", required = true)
    	@PathParam("job_ids") String jobIds) {

        return (JSONArray) new InvocableMethodWrapper<>().execute(
            new GetStatusForJobs(sessionId, jobIds.split(",") ),
			new JobStatusArrayToJSONArray()
		);
    }

}
