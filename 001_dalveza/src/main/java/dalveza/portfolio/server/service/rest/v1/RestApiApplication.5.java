package dalveza.portfolio.server.service.rest.v1;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.ServerProperties;
import dalveza.portfolio.server.implementation.CancelJobs;
import dalveza.portfolio.server.implementation.Checkout;
import dalveza.portfolio.server.implementation.CreateCatalogTemplate;
import dalveza.portfolio.server.implementation.DeleteCatalogTemplate;
import dalveza.portfolio.server.implementation.GetCatalogChangeStatus;
import dalveza.portfolio.server.implementation.GetJobStatusesForUser;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetServerFolderContents;
import dalveza.portfolio.server.implementation.GetServerProperties;
import dalveza.portfolio.server.implementation.GetServerSystemInformation;
import dalveza.portfolio.server.implementation.GetVideo;
import dalveza.portfolio.server.implementation.RenameCatalogTemplate;
import dalveza.portfolio.server.implementation.report.AuditReport;
import dalveza.portfolio.server.implementation.report.NetpublishDownloadFrequencyReport;
import dalveza.portfolio.server.implementation.report.NetpublishUsageReport;
import dalveza.portfolio.server.implementation.report.ReportAssetCountsForKeywords;
import dalveza.portfolio.server.implementation.report.ReportFileTypes;
import dalveza.portfolio.server.implementation.report.ReportPopularAssets;
import dalveza.portfolio.server.implementation.report.ReportSearchTerms;
import dalveza.portfolio.server.implementation.report.ReportType;
import dalveza.portfolio.server.service.rest.v1.mappers.ChangeStatusToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FileSystemObjectToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.ServerPropertiesMapJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.SystemInformationToJSONObject;
import dalveza.portfolio.server.usage.UsageUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;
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
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpenAPIDefinition(servers = @Server(url = "/api"), info = @Info(title = "Portfolio REST API", version = "1.0", description = "Welcome to the Portfolio REST API reference. " +
        "This documentation is for developers who are creating applications that need to communicate with the Portfolio Server." +
        "<br><br>If you have a Portfolio server instance available, you can enter a url such as \"http://server-address:8090/api/openapi.json\"" +
        "and test the API using swagger's \"Try It Out\" feature." +
        "<br><br>Some of the things that can be accomplished with the Portfolio API are:" +
        "<br>• Upload and add assets to a Portfolio catalog." +
        "<br>• Retrieve thumbnails, previews, and asset metadata from a catalog." +
        "<br>• Search for assets based on asset metadata." +
        "<br>• Convert images and video to multiple formats." +
        "<br>• Retrieve original or converted versions of cataloged assets." +
        "<br>• Update asset metadata." +
        "<br>• Add assets to and remove assets from galleries." +
        "<br>• Retrieve galleries and folders." +
        "<br>• Lock and unlock assets." +
        "<br><br>"))

@Path("/v1")
public class RestApiApplication extends Application
{
	private static final Logger log = LoggerFactory.getLogger(RestApiApplication.class);

	// API V1   job
	///////////////////////////////
	@GET
	@Path("/job/_status")
	@Operation(tags = "job", summary = "Retrieve a list of job statuses", description = "Returns the status of all Jobs belonging to the user.<br/>", responses = {
			@ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = JobStatus.class)))),
			@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public JSONArray getJobStatus(
			@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId)
	{
		return (JSONArray) new InvocableMethodWrapper<>()
				.execute(new GetJobStatusesForUser(sessionId), new JobStatusArrayToJSONArray());
	}

	@PUT
	@Path("/job/{job_ids}/_cancel")
	@Operation(tags = "job", summary = "Cancel the specified in-progress Jobs", description = "Cancels and optionally deletes a currently queued or running Jobs.", responses = {
			@ApiResponse(responseCode = "204"),
			@ApiResponse(responseCode = "400", description = "InvalidParameter", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "401", description = "InvalidCredentials", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
			@ApiResponse(responseCode = "500", description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", content = @Content(mediaType = "application/json", schema = @Schema(implementation = RestApiModels.ErrorResponse.class)))
	})
	public void cancelJobs(
			@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,
			@Parameter(description = "comma separated list of job ids", required = true) @PathParam("job_ids") String jobIds,
			@Parameter(description = "delete the jobs (defaults to true)", required = false) @QueryParam("delete_jobs") Boolean deleteJobs)
	{
		if (deleteJobs == null)
			deleteJobs = Boolean.TRUE;

		CancelJobs method = new CancelJobs(sessionId, jobIds.split(","), deleteJobs);

		new InvocableMethodWrapper<>().execute(method, null);
	}

	// API V1   video
	///////////////////////////////
	@GET
	@Path("/catalog/{catalog_id}/asset/{asset_id}/_video")
	@Operation(tags = "asset", summary = "Stream a video", description = "Stream a video asset. The video content can be either the disk preview, or, in the case of mp4 assets, the asset content. Range headers are supported.")
	public Response getVideo(@QueryParam("session") String sessionId,
							 @PathParam("catalog_id") String catalogId,
							 @PathParam("asset_id") String assetId,
							 @Parameter(description = "either \"preview\" or \"original\"") @QueryParam("source") String source,
							 @QueryParam("start") String startTime,
							 @HeaderParam("range") String range)
	{
		return (Response) new InvocableMethodWrapper<>().execute(new GetVideo(sessionId, catalogId, assetId, source, startTime, range), new IdentityMapper<>());
	}

	// API V1   server
	///////////////////////////////
	@Hidden
	@GET
	@Path("/server/properties/{property_list}")
	public JSONObject getServerProperties(@QueryParam("session") String sessionId,
										  @PathParam("property_list") String propertyList)
	{
		if ((propertyList == null) || propertyList.isEmpty())
			return new JSONObject();

		String[] tokens = propertyList.split(",");
		Set<ServerProperties.PropertyType> propertyTypes = new HashSet<>();

		for (String token : tokens)
		{
			try
			{
				propertyTypes.add(ServerProperties.PropertyType.valueOf(token));
			}
			catch (Exception e)
			{
				throw new RestFault(FaultCode.InvalidParameters, token);
			}
		}

		return (JSONObject) new InvocableMethodWrapper<>()
				.execute(new GetServerProperties(sessionId, propertyTypes), new ServerPropertiesMapJSONObject());
	}

	@Hidden
	@GET
	@Path("/server/_features")
	public JSONArray getServerFeatures(@QueryParam("session") String sessionId)
	{
		Set<String> results = (Set<String>) new InvocableMethodWrapper<>()
				.execute(new GetServerFeatures(sessionId), new IdentityMapper<>());
		return new JSONArray(results);
	}

	@Hidden
	@GET
	@Path("/server/system-information")
	public JSONObject getSystemInformation(@QueryParam("session") String sessionId)
	{
		return (JSONObject) new InvocableMethodWrapper<>()
				.execute(new GetServerSystemInformation(sessionId), new SystemInformationToJSONObject());
	}

	@Hidden
	@POST
	@Path("/server/browse-filesystem")
	public JSONArray getServerFolderContent(@QueryParam("session") String sessionId, JSONObject body) throws JSONException
	{
		String path = body.optString("path");
		boolean showFiles = body.optBoolean("showFiles", true);
		boolean showHidden = body.optBoolean("showHidden", false);
		String[] suffixes = null;
		JSONArray jsonSuffixes = body.optJSONArray("suffixes");

		if (jsonSuffixes != null)
		{
			suffixes = new String[jsonSuffixes.length()];

			for (int i = 0; i < jsonSuffixes.length(); i++)
			{
				suffixes[i] = jsonSuffixes.get(i).toString();
			}
		}

		return (JSONArray) new InvocableMethodWrapper<>()
				.execute(new GetServerFolderContents(sessionId, path, showFiles, showHidden, suffixes),
						new JSONMapper<Set<FileSystemObject>, JSONArray>()
						{
							@Override
							public JSONArray map(Set<FileSystemObject> sfso) throws Exception
							{
								if (sfso == null)
									return null;

								JSONArray result = new JSONArray();
								FileSystemObjectToJSONObject mapper = new FileSystemObjectToJSONObject();

								for (FileSystemObject fso : sfso)
								{
									result.put(mapper.map(fso));
								}

								return result;
							}
						});
	}


	@Hidden
	@PUT
	@Path("/catalog-template")
	public void createCatalogTemplate(@QueryParam("session") String sessionId,
									  @QueryParam("catalog_id") String catalogId,
									  @QueryParam("name") String name)
	{
		CreateCatalogTemplate method = new CreateCatalogTemplate(sessionId, catalogId, name);

		new InvocableMethodWrapper<>().execute(method, null);
	}

	@Hidden
	@DELETE
	@Path("/catalog-template/{template_id}")
	public void deleteCatalogTemplate(@QueryParam("session") String sessionId, @PathParam("template_id") String templateId)
	{
		DeleteCatalogTemplate method = new DeleteCatalogTemplate(sessionId, templateId);

		new InvocableMethodWrapper<>().execute(method, null);
	}

	@Hidden
	@POST
	@Path("/catalog-template/rename/{template_id}")
	public void renameCatalogTemplate(@QueryParam("session") String sessionId,
									  @PathParam("template_id") String templateId,
									  @QueryParam("newName") String newName)
	{
		RenameCatalogTemplate method = new RenameCatalogTemplate(sessionId, templateId, newName);

		new InvocableMethodWrapper<>().execute(method, null);
	}

	@Hidden
	@GET
	@Path("/server/bestInternalPath")
	public String bestInternalPath(@QueryParam("path") String path) throws RestFault
	{
		String internalPath = "";

		if (!PortfolioPath.isValid(path))
			throw new RestFault(FaultCode.UnexpectedError, "invalid path");

		try
		{
			internalPath = NativeAgent.getBestInternalPath(path);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}

		return internalPath;
	}

	@Hidden
	@GET
	@Path("/server/getCatalogChangeStatus")
	public JSONArray getCatalogChangeStatus(@QueryParam("session") String sessionId)
	{
		return (JSONArray) new InvocableMethodWrapper<>()
				.execute(new GetCatalogChangeStatus(sessionId), new ChangeStatusToJSONArray());
	}

	// API V1   reports
	///////////////////////////////
	@GET
	@Path("/report/netpublish-usage")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response netpublishUsageReport(@QueryParam("session") String sessionId,
										  @QueryParam("site_id") String siteId,
										  @QueryParam("startingDate") String startingDate,
										  @QueryParam("endingDate") String endingDate,
										  @QueryParam("locale") String locale,
										  @QueryParam("criteria") String criteria,
										  @QueryParam("includeHeader") boolean includeHeader,
										  @QueryParam("format") String format) throws IOException
	{
		Map<String, String> criteriaMap = new HashMap<>();

		if (criteria != null)
		{
			try
			{
				JSONObject criteriaDoc = new JSONObject(criteria);
				Iterator<?> iter = criteriaDoc.keys();

				while (iter.hasNext())
				{
					String key = (String) iter.next();

					try
					{
						Object o = criteriaDoc.get(key);

						if (o != null)
							criteriaMap.put(key, o.toString());
					}
					catch (Exception e)
					{
					}
				}
			}
			catch (Exception e)
			{
				log.error("malformed json: " + criteria, e);
			}
		}

		UsageUtils.logNetPublishReport("netPublishUsageReport", siteId, startingDate, endingDate, locale, includeHeader);

		NetpublishUsageReport method = new NetpublishUsageReport(sessionId, siteId, startingDate, endingDate, locale, criteriaMap, includeHeader, format);

		return (Response) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
	}


	@GET
	@Path("/report/netpublish-download-frequency")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response netpublishDownloadFrequencyReport(@QueryParam("session") String sessionId,
													  @QueryParam("site_id") String siteId,
													  @QueryParam("startingDate") String startingDate,
													  @QueryParam("endingDate") String endingDate,
													  @QueryParam("locale") String locale,
													  @QueryParam("includeHeader") boolean includeHeader,
													  @QueryParam("format") String format) throws IOException
	{
		UsageUtils.logNetPublishReport("netPublishDownloadsReport", siteId, startingDate, endingDate, locale, includeHeader);

		NetpublishDownloadFrequencyReport method = new NetpublishDownloadFrequencyReport(sessionId, siteId, startingDate, endingDate, locale, includeHeader, format);

		return (Response) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
	}

	@GET
	@Path("/report/keyword-statistics")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response assetCountForField(@QueryParam("session") String sessionId,
									   @QueryParam("catalog_id") String catalogId,
									   @QueryParam("catalogName") String catalogName,
									   @QueryParam("locale") String locale,
									   @QueryParam("maxRows") Integer maxRows,
									   @QueryParam("includeHeader") boolean includeHeader,
									   @QueryParam("format") String format) throws IOException
	{
		UsageUtils.logKeywordStatisticsReport("keywordStatisticsReport", catalogId, locale, includeHeader);

		ReportAssetCountsForKeywords method = new ReportAssetCountsForKeywords(sessionId, catalogId, catalogName, maxRows, locale, includeHeader, format);

		return (Response) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
	}

	@GET
	@Path("/report/asset-most-downloaded")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response mostDownloadedAssetReport(@QueryParam("session") String sessionId,
											  @QueryParam("catalog_id") String catalogId,
											  @QueryParam("catalogName") String catalogName,
											  @QueryParam("startingDate") String startingDate,
											  @QueryParam("endingDate") String endingDate,
											  @QueryParam("locale") String locale,
											  @QueryParam("includeHeader") boolean includeHeader,
											  @QueryParam("format") String format) throws IOException
	{
		return getPopularAssetReport(sessionId, catalogId, catalogName, startingDate, endingDate, locale, includeHeader, format, ReportPopularAssets.AssetUsageType.download);
	}


	@GET
	@Path("/report/asset-most-previewed")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response mostPreviewedAssetReport(@QueryParam("session") String sessionId,
											 @QueryParam("catalog_id") String catalogId,
											 @QueryParam("catalogName") String catalogName,
											 @QueryParam("startingDate") String startingDate,
											 @QueryParam("endingDate") String endingDate,
											 @QueryParam("locale") String locale,
											 @QueryParam("includeHeader") boolean includeHeader,
											 @QueryParam("format") String format) throws IOException
	{
		return getPopularAssetReport(sessionId, catalogId, catalogName, startingDate, endingDate, locale, includeHeader, format, ReportPopularAssets.AssetUsageType.preview);
	}

	private Response getPopularAssetReport(String sessionId,
										   String catalogId,
										   String catalogName,
										   String startingDate,
										   String endingDate,
										   String locale,
										   boolean includeHeader,
										   String format,
										   ReportPopularAssets.AssetUsageType usageType) throws IOException
	{
		ReportPopularAssets method = new ReportPopularAssets(sessionId, catalogId, catalogName, startingDate, endingDate, locale, includeHeader, format, usageType);

		return (Response) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
	}

	@GET
	@Path("/report/search-terms")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response searchTermsReport(@QueryParam("session") String sessionId,
									  @QueryParam("catalog_id") String catalogId,
									  @QueryParam("startingDate") String startingDate,
									  @QueryParam("endingDate") String endingDate,
									  @QueryParam("locale") String locale,
									  @QueryParam("includeHeader") boolean includeHeader,
									  @QueryParam("format") String format) throws IOException
	{
		return (Response) new InvocableMethodWrapper<>().execute(
				new ReportSearchTerms(sessionId, catalogId, startingDate, endingDate, locale, includeHeader, format),
				new IdentityMapper<>());
	}

	@GET
	@Path("/report/file-types")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response fileTypesReport(@QueryParam("session") String sessionId,
									@QueryParam("catalog_id") String catalogId,
									@QueryParam("bySizeOnDisk") boolean bySizeOnDisk,
									@QueryParam("locale") String locale,
									@QueryParam("includeHeader") boolean includeHeader,
									@QueryParam("format") String format) throws IOException
	{
		return (Response) new InvocableMethodWrapper<>().execute(
				new ReportFileTypes(sessionId, catalogId, bySizeOnDisk, locale, includeHeader, format),
				new IdentityMapper<>());
	}

	@GET
	@Path("/report/asset-downloads")
	@Operation(tags = "report")
	public Response downloadByReport(@QueryParam("session") String sessionId,
									 @QueryParam("catalog_id") String catalogId,
									 @QueryParam("startingDate") String startingDate,
									 @QueryParam("endingDate") String endingDate,
									 @QueryParam("locale") String locale,
									 @QueryParam("includeHeader") boolean includeHeader,
									 @QueryParam("format") String format) throws IOException
	{
		return getAuditReport(ReportType.assetDownloads, sessionId, catalogId, startingDate, endingDate, locale, includeHeader, format);
	}

	@GET
	@Path("/report/asset-deletions")
	@Operation(tags = "report")
	public Response deleteByReport(@QueryParam("session") String sessionId,
								   @QueryParam("catalog_id") String catalogId,
								   @QueryParam("startingDate") String startingDate,
								   @QueryParam("endingDate") String endingDate,
								   @QueryParam("locale") String locale,
								   @QueryParam("includeHeader") boolean includeHeader,
								   @QueryParam("format") String format) throws IOException
	{
		return getAuditReport(ReportType.assetDeletions, sessionId, catalogId, startingDate, endingDate, locale, includeHeader, format);
	}

	@GET
	@Path("/report/asset-uploads")
	@Produces("text/tab-separated-values")
	@Operation(tags = "report")
	public Response assetUploadsReport(@QueryParam("session") String sessionId,
									   @QueryParam("catalog_id") String catalogId,
									   @QueryParam("startingDate") String startingDate,
									   @QueryParam("endingDate") String endingDate,
									   @QueryParam("locale") String locale,
									   @QueryParam("includeHeader") boolean includeHeader,
									   @QueryParam("format") String format) throws IOException
	{
		return getAuditReport(ReportType.assetUploads, sessionId, catalogId, startingDate, endingDate, locale, includeHeader, format);
	}

	private Response getAuditReport(ReportType reportType,
									String sessionId,
									String catalogId,
									String startingDate,
									String endingDate,
									String locale,
									boolean includeHeader,
									String format) throws IOException
	{
		return (Response) new InvocableMethodWrapper<>().execute(new AuditReport(reportType, sessionId, catalogId, startingDate, endingDate, locale, includeHeader, format),
				new IdentityMapper<>());

	}

	// API V1   Versioning
	///////////////////////////////
	@POST
	@Path("/catalog/{catalog_id}/checkout")
	@Consumes("application/json")
	@Produces("application/json")
	@Operation(tags = {"asset", "catalog", "versioning"})
	public JSONObject checkout(@QueryParam("session") String sessionId,
							   @PathParam("catalog_id") String catalogId,
							   JSONObject json)
	{
		Checkout method = new Checkout(sessionId, catalogId, json);
		Map<String, Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		return new JSONObject(results);
	}


}
