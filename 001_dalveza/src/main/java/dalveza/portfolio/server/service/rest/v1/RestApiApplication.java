package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.AddWatchFolder;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetFolderTreeForWatchFolder;
import dalveza.portfolio.server.implementation.GetRsaPublicKey;
import dalveza.portfolio.server.implementation.GetWatchFolders;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.implementation.RemoveWatchFolder;
import dalveza.portfolio.server.implementation.SetSessionInactivityTimeout;
import dalveza.portfolio.server.implementation.UpdateSmartKeywordsSettings;
import dalveza.portfolio.server.implementation.UpdateWatchFolder;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryResultsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.FolderTreeToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQueryResultOptions;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToWatchFolder;
import dalveza.portfolio.server.service.rest.v1.mappers.KeySpecificationToJSONString;
import dalveza.portfolio.server.service.rest.v1.mappers.SingleValueMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.SmartKeywordsSettingsJsonMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.WatchFolderToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.WatchFoldersToJSONArray;
import io.swagger.v3.oas.annotations.ExternalDocumentation;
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
import javax.ws.rs.core.MediaType;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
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
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToDiskPreviewInfo;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldValuesChange;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToNetPublishSite;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteListToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteToJSONObject;
import dalveza.portfolio.util.DamEspException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.implementation.EnableSiteAccess;
import dalveza.portfolio.server.implementation.GetAssetContent;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssetThumbnail;
import dalveza.portfolio.server.implementation.GetAssetTile;
import dalveza.portfolio.server.implementation.GetCatalogs;
import dalveza.portfolio.server.implementation.GetServerErrors;
import dalveza.portfolio.server.implementation.ImportData;
import dalveza.portfolio.server.implementation.ListUsers;
import dalveza.portfolio.server.implementation.ListUsersForSite;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.LocalizableMessagesToJSONArray;
import dalveza.portfolio.util.CharacterEncodingUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.MalformedInputException;
import java.util.UUID;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogProperties;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.RemoveAssetsResult;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.implementation.GetCatalogPermissions;
import dalveza.portfolio.server.implementation.GetCatalogProperties;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.identity.RestoreDefaultCatalogFileTypes;
import dalveza.portfolio.server.service.rest.v1.mappers.AttributesToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogPermissionsSetToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogPropertiesToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToJob;
import dalveza.portfolio.server.service.rest.v1.mappers.RemoveAssetsResultToJSONObject;
import dalveza.portfolio.session.SessionFactory;
import java.util.Arrays;
import dalveza.portfolio.server.dto.FileSystemObject;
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
import dalveza.portfolio.server.service.rest.v1.mappers.ServerPropertiesMapJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.SystemInformationToJSONObject;
import dalveza.portfolio.server.usage.UsageUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import dalveza.portfolio.server.dto.Action;
import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.server.implementation.AddActionToTrigger;
import dalveza.portfolio.server.implementation.Checkin;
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
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToStringArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAction;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToGallery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToTrigger;
import dalveza.portfolio.util.Invocable;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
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
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.dto.CatalogViewSettings;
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
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToNestedValueList;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldList;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldListUsage;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToRtiEvent;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToTask;
import dalveza.portfolio.server.service.rest.v1.mappers.MediaEngineInformationToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.ServerScriptSetToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.TaskPresetToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.TaskPresetsToJSONArray;

/**
 * REST resource application for the Portfolio API (v1).
 */
@OpenAPIDefinition(
		info = 
		@Info(
				title = "Portfolio REST API",
				version = "1.0",
				description=
				"Welcome to the Portfolio REST API reference. " +
				"This documentation is for developers who are creating applications that need to communicate with the Portfolio Server.<br><br>" +
				"If you have a Portfolio server instance available, you can enter a url such as \"http://server-address:8090/api/openapi.json\"" +
				"and test the API using swagger's \"Try It Out\" feature.<br><br>" +
				"Some of the things that can be accomplished with the Portfolio API are:<br>" +
				"\u2022 Upload and add assets to a Portfolio catalog.<br>" +
				"\u2022 Retrieve thumbnails, previews, and asset metadata from a catalog.<br>" +
				"\u2022 Search for assets based on asset metadata.<br>" +
				"\u2022 Convert images and video to multiple formats.<br>" +
				"\u2022 Retrieve original or converted versions of cataloged assets.<br>" +
				"\u2022 Update asset metadata.<br>" +
				"\u2022 Add assets to and remove assets from galleries.<br>" +
				"\u2022 Retrieve galleries and folders.<br>" +
				"\u2022 Lock and unlock assets.<br>" +
				"<br>"
		),
		servers = @Server(url = "/api")
	)
@Path("/v1")
public class RestApiApplication extends Application {

	/**
	 * Model class referenced only as the documented schema of the public-key response in
	 * getRSAPublicKey's annotations. The body actually sent is the string
	 * KeySpecificationToJSONString produces, and nothing in code ties the two together, so a
	 * change to that mapper's output is not reflected in this schema.
	 */
	public static class PublicKeyResponse {
		public String modulusBase16;
		public String exponent;
	}
	
	  /**
	   * Static logger used by the error paths in getSites, importData and checkin, and for debug
	   * output when nested values, predefined values or RTI events fail to parse.
	   */
	  private static final Logger log = LoggerFactory.getLogger( RestApiApplication.class );

	  private static final String JPEG_MIME_TYPE = "image/jpeg";

	  // Tag names
	  private static final String ASSET = "asset";
	  /**
	   * These constants are tag names that group operations in the generated OpenAPI document.
	   * Many operations further down spell the same tags as string literals such as "catalog" or
	   * "gallery", so renaming a constant here does not reach those operations.
	   */
	  private static final String AUDIT = "audit";
	  private static final String AUTHENTICATION = "authentication";
	  private static final String CATALOG = "catalog";
	  private static final String GALLERY = "gallery";
	  private static final String FIELD = "field";
	  private static final String GLOBAL = "global";
	  private static final String IMAGE_CONVERSION = "image conversion";
	  private static final String JOB = "job";
	  private static final String REPORT = "report";
	  private static final String VERSIONING = "versioning";
	  private static final String WATCHFOLDER = "watchfolder";
	  
	  
	  
	  /**
	   * Login endpoint. The returned session id is what every other endpoint expects in its
	   * session query parameter. The user-agent and Portfolio-Locale headers are hidden from the
	   * swagger document and are used only for the login events sent after the backend call.
	   */
	  @POST
	  @Path("/auth/login")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Consumes(MediaType.APPLICATION_JSON)
	  @Operation(
		    tags = {AUTHENTICATION},
		    summary = "Login", 
		    description = "Login to the asset service",
		    responses = {
		    				@ApiResponse (
							    responseCode = "200",
							    description = "A session ID",
							    content = @Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.LoginResponse.class))),
							@ApiResponse (responseCode = "401",
									description = "InvalidCredentials",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )),
							@ApiResponse (responseCode = "500",
									description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) ))
		    			}
		    )
	  public String login(
			  	@RequestBody (
			  			description = "Username and encrypted password. " +
			  			"The password is base-64 encoded and RSA encrypted with the public key retrieved from the server.",
			  			required = true,
			  			content=@Content(
			  					schema=@Schema(implementation = RestApiModels.LoginRequest.class)
			  				)
					) JSONObject json,
			    @Parameter(hidden = true) @HeaderParam("user-agent") String userAgent,
			    @Parameter(hidden = true) @HeaderParam("Portfolio-Locale") String portfolioLocale
				) {
	    // optString returns an empty string for an absent key, so a body without userName or
	    // encryptedPassword still reaches Login instead of failing here; what an empty value means
	    // is decided by Login.
	    String userName = json.optString("userName");
	    String encryptedPassword = json.optString("encryptedPassword");

		// The backend result is wrapped by SingleValueMapper keyed by "session". Any exception
		// from execute leaves the method before the RTI call below, so login events are sent only
		// when the login call completes.
		String result = new InvocableMethodWrapper<String>().execute(
			            // Implementation backend
			            new Login(userName, encryptedPassword, true),
			            // Result data mapping
			            new SingleValueMapper("session")
			        );
		    
		    // Both header values come straight from the request and are null when the client omits
		    // them; sendEventsForLogin receives them as they are.
		    RTI_Utils.sendEventsForLogin( userAgent, portfolioLocale );
		    return result;
		  }

	  /**
	   * Needs no session. The login request body description says the password is RSA-encrypted
	   * with this key, so clients call this endpoint before login. The key data from
	   * GetRsaPublicKey is serialized by KeySpecificationToJSONString, and the result is returned
	   * as a JSON string, not a JSONObject.
	   */
	  @GET
	  @Path("/auth/public-key")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Operation(
		    tags = {AUTHENTICATION},
		    summary = "Retrieve the public key for hashing passwords when logging in", 
		    description = "Provides the necessary RSA public key information to properly encrypt passwords for authentication against Portfolio.",
		    responses = {
		    				@ApiResponse (
									responseCode = "200", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PublicKeyResponse.class) )
							)
		    			}
		    )
	  public String getRSAPublicKey() {
		  return new InvocableMethodWrapper<String>().execute(
				  	// Implementation
				  	new GetRsaPublicKey(),
				  	// Result data mapping
	                new KeySpecificationToJSONString()
					);
	  }
	 
	  /**
	   * Hidden endpoint that passes the timeout straight to SetSessionInactivityTimeout. Because
	   * the parameter is a primitive long, JAX-RS supplies 0 when the timeout query parameter is
	   * absent. The null mapper means there is no result to map, and a void JAX-RS method answers
	   * 204 with no body.
	   */
	  @Hidden
	  @PUT
	  @Path("/auth/session/timeout")
	  public void setSessionTimeout( @QueryParam("session") String sessionId,
	                                 @QueryParam("timeout") long timeout) {
		  new InvocableMethodWrapper<Void>().execute(
					// Implementation
				    new SetSessionInactivityTimeout(sessionId, timeout),
				  	// Result data mapping: This method is special, there is no returned data
				    null
					);
	  }

	  /**
	   * Both the result options and the query are read from the same JSON body, so one object
	   * carries the query terms together with the field and paging options. The options object is
	   * also handed to AssetQueryResultsToJSONObject, so the mapper sees exactly the options the
	   * query ran with, along with catalogId. getAssetsPost accepts the same body over POST and
	   * delegates here.
	   */
	  @GET
	  @Path("/catalog/{catalog_id}/asset/")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Consumes(MediaType.APPLICATION_JSON)
	  @Operation(
		    tags = {ASSET},
		    summary = "Query for assets", 
		    externalDocs=@ExternalDocumentation(url="http://doc.dalveza.com/api/portfolio/soap_assets_AssetSEIService.html#getAssets"),
		    description = 
		    "Returns a list of assets from a catalog that match the terms specified in the assetQuery parameter.<br><br>" +
		    "The returned assets will contain the field values specified in the optional assetQueryResultOptions parameter. " +
		    "If assetQueryResultOptions is null, or contains no field names, then a default set of fields will be returned.<br><br>" +
		    "If no paging options are provided in the assetQueryResultOptions then a default pageSize of 1000 items will be assigned.",
		    responses = {
		    				@ApiResponse (
							    responseCode = "200",
								content = @Content (
											    mediaType =  MediaType.APPLICATION_JSON,
											    schema = @Schema(implementation = AssetQueryResults.class) 
											)
							    ),
							@ApiResponse (
									responseCode = "400", 
									description = "InvalidParameters",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )), 
							@ApiResponse (
									responseCode = "401", 
									description = "InvalidCredentials", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )),
							@ApiResponse (
									responseCode = "404", 
									description = "ItemNotFound", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )), 
							@ApiResponse (
									responseCode = "500", 
									description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )) 
						}
	    )
	  public JSONObject getAssets(
			  @Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,
			  @Parameter(description = "catalog id", required = true) @PathParam("catalog_id") String catalogId,
			  @RequestBody(description = "Asset query and result options", required = true,
				  	content = @Content(
					    	   schema=@Schema( type = "object", 
					    			   		   implementation = RestApiModels.AssetQueryModel.class) 
				   )
		  ) 
			  JSONObject json
			  ) {
		  
	    // Options are mapped first and the query second. Each mapper gets the whole body, and
	    // neither call depends on the other's result.
	    AssetQueryResultOptions options = new JsonObjectToAssetQueryResultOptions().map(json);
	    AssetQuery query = new JsonObjectToAssetQuery().map(json);
		  
	    // GetAssets receives the already-mapped query and options; the literal true is a flag
	    // defined by GetAssets and is fixed for this route.
	    return new InvocableMethodWrapper<JSONObject>().execute( 
	    		new GetAssets(sessionId, catalogId, query, options, true),
	    		new AssetQueryResultsToJSONObject(catalogId, options)
	    		);
	    
	  }
	  
	  /**
	   * POST twin of getAssets on the same path. It adds no logic, so the one-body rule for query
	   * and options applies unchanged.
	   */
	  @POST
	  @Path("/catalog/{catalog_id}/asset/")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Consumes(MediaType.APPLICATION_JSON)
	  @Operation(
		    tags = {ASSET},
		    summary = "Query for assets", 
		    externalDocs=@ExternalDocumentation(url="http://doc.dalveza.com/api/portfolio/soap_assets_AssetSEIService.html#getAssets"),
		    description = 
		    "Returns a list of assets from a catalog that match the terms specified in the assetQuery parameter.<br><br>" +
		    "The returned assets will contain the field values specified in the optional assetQueryResultOptions parameter. " +
		    "If assetQueryResultOptions is null, or contains no field names, then a default set of fields will be returned.<br><br>" +
		    "If no paging options are provided in the assetQueryResultOptions then a default pageSize of 1000 items will be assigned.",
		    responses = {
		    				@ApiResponse (
							    responseCode = "200", 
							    content = @Content (
									    mediaType =  MediaType.APPLICATION_JSON,
										schema = @Schema(implementation = AssetQueryResults.class) 
									)
								),
							@ApiResponse (
									responseCode = "400",
									description = "InvalidParameters", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )),
							@ApiResponse (
									responseCode = "401",
									description = "InvalidCredentials", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )),
							@ApiResponse (
									responseCode = "404",
									description = "ItemNotFound", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )), 
							@ApiResponse (
									responseCode = "500",
									description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut", 
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) ))
						}
	    )
	  public JSONObject getAssetsPost(
			  @Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,
			  @Parameter(description = "catalog id", required = true) @PathParam("catalog_id") String catalogId,
			  @RequestBody(description = "Asset query", required = true, content = @Content(
				    	   schema=@Schema(implementation = RestApiModels.AssetQueryModel.class) 
				)
			  ) 
			  JSONObject json
			  ) {
	    return getAssets(sessionId, catalogId, json);
	  }
	  
	  /**
	   * Hidden endpoint that returns the completion terms GetCompletionTerms finds for a partial
	   * term, converted from a string collection into a JSON array of strings. A missing term
	   * query parameter arrives as null and is passed through as is.
	   */
	  @Hidden
	  @GET
	  @Path("/catalog/{catalog_id}/completion/")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Consumes(MediaType.APPLICATION_JSON)
	  public JSONArray getCompletionTerms(@QueryParam("session") String sessionId, 
	                         @PathParam("catalog_id") String catalogId,
	                         @QueryParam("term") String term) {
		  return new InvocableMethodWrapper<JSONArray>().execute( 
		    		new GetCompletionTerms(sessionId, catalogId, term),
		    		new StringCollectionToJSONArray()
		    		);
	  }
	  
	  
	  
	  //WATCH FOLDER		  
	  
	  @GET
	  @Path("/catalog/{catalog_id}/watchfolder/")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Operation(
		    tags = {WATCHFOLDER},
		    summary = "Retrieve the Watch Folders for the given catalog", 
		    description = "Retrieve the top-level Watch Folders for the given catalog." + 
		        		  "Special data values:<table>\n" + 
		        		  "<tr><td>Description</td><td>Value</td></tr>\n" + 
		        		  "<tr><td>Legacy sync manual</td><td>-1</td></tr>\n" +
		        		  "<tr><td>Legacy start time ignore</td><td>-1</td></tr>\n" +
		        		  "<tr><td>Legacy sync on changes found</td><td>-2</td></tr>\n" +
		        		  "</table>",
		    responses = {
		    				@ApiResponse (
							    responseCode = "200",
								content = @Content (
											    mediaType =  MediaType.APPLICATION_JSON,
											    array = @ArraySchema(
									    			schema = @Schema(implementation = WatchFolder.class)
									    		) 
											)
							    ),
							@ApiResponse (responseCode = "401",
									description = "InvalidCredentials",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )),
							@ApiResponse (responseCode = "404",
									description = "ItemNotFound",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )), 
							@ApiResponse (responseCode = "500",
									description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) ))
						}
	    )
	  public JSONArray getWatchFolders(@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId, 
			  		@Parameter(description = "catalog id", required = true) @PathParam("catalog_id") String catalogId) {
		  
		  // The backend result is turned into a JSON array by WatchFoldersToJSONArray. This method
		  // adds no filtering or defaults of its own, so the special negative values in the
		  // operation description come from the backend or the mapper.
		  return new InvocableMethodWrapper<JSONArray>().execute( 
		    		new GetWatchFolders(sessionId, catalogId),
		    		new WatchFoldersToJSONArray()
		    		);
	  }
	  
	  
	  /**
	   * Returns the whole folder tree below one watch folder as a single JSON object with the
	   * short keys n, s, f and m. Per the description, m ORs a folder's own flags with those of
	   * all its subfolders: a root with flags 0, one child that is scanning (2) and a grandchild
	   * in error (8) shows f = 0 and m = 2 | 8 = 10. catalogId is handed to FolderTreeToJSONObject
	   * as well as to the backend.
	   */
	  @GET
	  @Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Operation(
		    tags = {WATCHFOLDER},
		    summary = "Retrieve the folder tree for the specified Watch Folder", 
		    description = 
		    "Get the entire folder tree of the specified Watch Folder.\n" +
		    "<br/><b>Sample Response Format</b>:<pre><code>" +
		    "{\n" +
		    "\t\"n\":\"::computer:Macintosh HD:My-Watch-Folder:\",\n" +
		    "\t\"f\":0,\n" +
		    "\t\"m\":0,\n" +
		    "\t\"s\":[\n" +
		    "\t\t{\n" +
		    "\t\t\t\"n\":\"animals\",\n" +
		    "\t\t\t\"f\":0,\t\n" +
		    "\t\t\t\"m\":0,\n" +
		    "\t\t\t\"s\":[\n" +
		    "\t\t\t\t{\n" +
		    "\t\t\t\t\t\"n\":\"cats\",\n" +
		    "\t\t\t\t\t\"f\":0,\n" +
		    "\t\t\t\t\t\"m\":0,\n" +
		    "\t\t\t\t\t\"s\":[\n" +
		    "\t\t\t\t\t\t{\n" +
		    "\t\t\t\t\t\t\t\"n\":\"Persians\",\n" +
		    "\t\t\t\t\t\t\t\"f\":0,\n" +
		    "\t\t\t\t\t\t\t\"m\":0\n" +
		    "\t\t\t\t\t\t}\n" +
		    "\t\t\t\t\t]\n" +
		    "\t\t\t\t}\n" +
		    "\t\t\t]\n" +
		    "\t\t},\n" +
		    "\t\t{\n" +
		    "\t\t\t\"n\":\"minerals\",\n" +
		    "\t\t\t\"f\":0,\n" +
		    "\t\t\t\"m\":0,\n" +
		    "\t\t\t\"s\":[\n" +
		    "\t\t\t\t{\n" +
		    "\t\t\t\t\t\"n\":\"agates\",\n" +
		    "\t\t\t\t\t\"f\":0,\n" +
		    "\t\t\t\t\t\"m\":0\n" +
		    "\t\t\t\t}\n" +
		    "\t\t\t]\n" +
		    "\t\t}\n" +
		    "\t],\n" +
		    "\t\"changeNumber\":9\n" +
		    "}</code></pre><br/>" +
		    "The following data will be returned per folder:<table>\n" +
		    "<tr><td>Field Name</td><td>Description</td></tr>\n" +
		    "<tr><td>n</td><td>Folder Name</td></tr>\n" +
		    "<tr><td>s</td><td>Subfolders</td></tr>\n" +
		    "<tr><td>f</td><td>Flags (see values below)</td></tr>\n" +
		    "<tr><td>m</td><td>Folder Tree Flags (includes flags for all subfolders ORed with this folder's flags, see values below)</td></tr>\n" +
		    "</table>\n" +
		    "<br/>The flags contain the following data:<table>\n" +
		    "<tr><td>Flag Value</td><td>Flag Description</td></tr>\n" +
		    "<tr><td>1</td><td>Out of Sync</td></tr>\n" +
		    "<tr><td>2</td><td>Scanning</td></tr>\n" +
		    "<tr><td>4</td><td>Unavailable</td></tr>\n" +
		    "<tr><td>8</td><td>Error</td></tr>\n" +
		    "<tr><td>16</td><td>Contains Excluded Files</td></tr>\n" +
		    "<tr><td>32</td><td>Contains Files Missing on Disk</td></tr>\n" +
		    "<tr><td>64</td><td>Contains Modified Files</td></tr>\n" +
		    "</table>",
		    responses = {
		    				@ApiResponse (
							    responseCode = "200",
								content = @Content (
											    mediaType =  MediaType.APPLICATION_JSON,
											    array = @ArraySchema(
									    			schema = @Schema(implementation = Folder.class)
									    		) 
											)
							    ),
							@ApiResponse (responseCode = "401",
									description = "InvalidCredentials",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )),
							@ApiResponse (responseCode = "404",
									description = "ItemNotFound",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) )), 
							@ApiResponse (responseCode = "500",
									description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
									content =@Content( mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RestApiModels.ErrorResponse.class) ))
						}
	    )
	  public JSONObject getFolderTreeForWatchFolder(@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId, 
			  		@Parameter(description = "catalog id", required = true)  @PathParam("catalog_id") String catalogId, 
			  		@Parameter(description = "watchfolder id", required = true)  @PathParam("watchfolder_id") String watchfolderId) {
		  return new InvocableMethodWrapper<JSONObject>().execute( 
		    		new GetFolderTreeForWatchFolder(sessionId, catalogId, watchfolderId),
		    		new FolderTreeToJSONObject(catalogId)
		    		);
	  }

	  /**
	   * Removes one watch folder from the catalog named in the path. execute gets a null mapper
	   * because nothing is returned, so success answers 204 with no body.
	   */
	  @DELETE
	  @Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}")
	  @Operation(tags={CATALOG,WATCHFOLDER})
	  public void removeWatchFolder(@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,  
			  		@Parameter(description = "catalog id", required = true)  @PathParam("catalog_id") String catalogId, 
			  		@Parameter(description = "watchfolder id", required = true)  @PathParam("watchfolder_id") String watchfolderId)  {
		  new InvocableMethodWrapper<Void>().execute( 
	    		new RemoveWatchFolder(sessionId, catalogId, watchfolderId), 
	    		null
	    		);  
	  }
	  
	  /**
	   * Creates a watch folder from the JSON body and returns it as JSON through
	   * WatchFolderToJSONObject. createFolderOnDisk and combineChildFolders are primitive
	   * booleans, so an absent query parameter means false rather than an error.
	   */
	  @POST
	  @Path("/catalog/{catalog_id}/watchfolder")
	  @Produces(MediaType.APPLICATION_JSON)
	  @Consumes(MediaType.APPLICATION_JSON)
	  @Operation(tags={CATALOG,WATCHFOLDER})
	  public JSONObject addWatchFolder(@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,  
			  		@Parameter(description = "catalog id", required = true)  @PathParam("catalog_id") String catalogId,
			  		@Parameter(description = "createFolderOnDisk", required = true)  @QueryParam("createFolderOnDisk") boolean createFolderOnDisk,
			  		@Parameter(description = "combineChildFolders", required = true)  @QueryParam("combineChildFolders") boolean combineChildFolders, 
			  		@Parameter(description = "watchfolder", required = true)  JSONObject json) throws Exception {
	    
		  // The mapping runs outside any try block, so an exception from JsonObjectToWatchFolder
		  // leaves through the declared throws Exception instead of becoming a RestFault.
		  JSONMapper<JSONObject, WatchFolder> mapper = new JsonObjectToWatchFolder();
	      WatchFolder watchFolder = mapper.map(json);
		  
		  return new InvocableMethodWrapper<JSONObject>().execute( 
				  										new AddWatchFolder(sessionId, catalogId, watchFolder, createFolderOnDisk, combineChildFolders), 
				  										new WatchFolderToJSONObject()
				  										);
	  }
	  
	  /**
	   * Updates an existing watch folder. The returned data is discarded (null mapper), so success
	   * answers 204.
	   */
	  @PUT
	  @Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}")
	  @Consumes(MediaType.APPLICATION_JSON)
	  @Operation(tags={CATALOG,WATCHFOLDER})
	  public void updateWatchFolder(@Parameter(description = "session id", required = true) @QueryParam("session") String sessionId,  
			  		@Parameter(description = "catalog id", required = true)  @PathParam("catalog_id") String catalogId,
			  		@Parameter(description = "watchfolder id", required = true)  @PathParam("watchfolder_id") String watchfolderId,
			  		@Parameter(description = "watchfolder", required = true)  JSONObject json) throws Exception {

	      JSONMapper<JSONObject, WatchFolder> mapper = new JsonObjectToWatchFolder();
	      WatchFolder watchFolder = mapper.map(json);
	      // The id from the path replaces whatever id the body carried, so the URL alone decides
	      // which watch folder is updated.
	      watchFolder.setWatchFolderId( watchfolderId );
	      
		  new InvocableMethodWrapper<Void>().execute(
				  	 new UpdateWatchFolder(sessionId, catalogId, watchFolder), 
				  	 null
				  	 );
	  }

	  /**
	   * Hidden endpoint. Any failure while mapping the body is reported as
	   * FaultCode.UnexpectedError with the exception's message, unlike the field-list endpoints
	   * further down, which report parse errors as InvalidParameters.
	   */
	  @Hidden
	  @PUT
	  @Path("/catalog/{catalog_id}/smart-keywords-settings")
	  @Consumes(MediaType.APPLICATION_JSON)
	  public void updateSmartKeywordsSettings(@PathParam("catalog_id") String catalogId,
	                                          @QueryParam("session") String sessionId,
	                                          JSONObject json) {
	    SmartKeywordsSettings settings;
		try {
			// FromJson is the JSON-to-settings direction of SmartKeywordsSettingsJsonMapper; the
			// settings object only reaches the backend if this mapping succeeds.
			settings = new SmartKeywordsSettingsJsonMapper.FromJson().map( json );
		} catch (Exception e) {
			throw new RestFault( FaultCode.UnexpectedError, e.getMessage() );
		}
	    new InvocableMethodWrapper<Void>().execute(
	    		new UpdateSmartKeywordsSettings(sessionId, catalogId, settings),
	    		null
	    		);
	  }


	/**
	 * Hidden endpoint that maps the body to a DiskPreviewInfo and passes it to SetDiskPreviewInfo.
	 * As with the smart-keywords settings, a mapping failure becomes UnexpectedError carrying the
	 * exception's message.
	 */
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
		// The literal false is an argument of SetDiskPreviewInfo and is fixed for this route;
		// nothing is returned, so success answers 204.
		new InvocableMethodWrapper<Void>().execute(new SetDiskPreviewInfo(sessionId, catalogId, dpi, false), null);
	}

	/**
	 * Lists the galleries of a catalog that the current user may see, per the operation
	 * description. GalleriesToJSONArray shapes each gallery, and smart galleries carry their
	 * savedFind as the sample shows. getGalleriesPost returns the same result over POST.
	 */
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
		return new InvocableMethodWrapper<JSONArray>().execute(new GetGalleries(sessionId, catalogId), new GalleriesToJSONArray());
	}

	/**
	 * POST alias that takes no body and delegates to getGalleries with the same session and
	 * catalog.
	 */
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

	/**
	 * Reads three parts of the body: embed, the changes array mapped element by element to
	 * FieldValuesChange, and an optional query that selects the assets. A failure while parsing
	 * changes keeps the fault code raised by the mapper, because it is converted through
	 * DamEspException. Nothing is returned, so success answers 204.
	 */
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
		// optBoolean with a default of true means changes are embedded unless the client sends
		// embed:false explicitly.
		boolean embed = json.optBoolean("embed", true);

		FieldValuesChange[] changes = null;
		try {
			// JsonArrayToArray applies JsonObjectToFieldValuesChange to each element and collects
			// the results into a FieldValuesChange[]; a changes array with one
			// {"action":"add",...} entry yields a one-element array.
			changes = new JsonArrayToArray<FieldValuesChange>(FieldValuesChange.class, new JsonObjectToFieldValuesChange()).map(json.optJSONArray("changes"));
		} catch (Exception e) {
			// damEspExceptionForException turns any exception into a DamEspException, so its fault
			// code and message can be reused for the RestFault instead of a generic code.
			DamEspException de = DamEspException.damEspExceptionForException(e);
			throw new RestFault(de.getFaultCode(), de.getMessage());
		}

		JSONObject jsonQuery = json.optJSONObject("query");
		// An absent query key does not fail the request; it becomes a new, empty AssetQuery, and
		// what that selects is decided by UpdateAssetFieldValues.
		AssetQuery query = jsonQuery == null ? new AssetQuery() : new JsonObjectToAssetQuery().map(jsonQuery);
		// The final true is a flag of UpdateAssetFieldValues and is fixed for this route, as is
		// the null mapper, because no data is returned.
		new InvocableMethodWrapper<Void>().execute(new UpdateAssetFieldValues(sessionId, catalogId, query, changes, embed, true), null);
	}

	/**
	 * Hidden site-publishing endpoint. The same body is read twice: once into a NetPublishSite,
	 * and once by ImplementationUtils.jsonToUserAccessMap into a Map<String, Boolean> of user
	 * access changes. Both go to PublishSite, and the published site is returned as JSON.
	 */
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
		return new InvocableMethodWrapper<JSONObject>().execute(new PublishSite(sessionId, site, userAccessChanges), new NetPublishSiteToJSONObject());
	}

	/**
	 * Hidden endpoint that deletes the site named by the path id; nothing is returned, so success
	 * answers 204.
	 */
	@Hidden
	@DELETE
	@Path("/netpublish-admin/site/{site_id}")
	public void deleteSite(
			@QueryParam("session") String sessionId,
			@PathParam("site_id") String siteId) throws DamEspException {
		new InvocableMethodWrapper<Void>().execute(new DeleteSite(sessionId, siteId), null);
	}

	/**
	 * Hidden endpoint that lists sites and then enriches each site's JSON in place with a catalog
	 * name, a gallery name and an expired flag, removing the banner image unless full=true.
	 * Catalog names are cached per request so that repeated catalogs cost one lookup.
	 */
	@Hidden
	@GET
	@Path("/netpublish-admin/site")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONArray getSites(
			@QueryParam("session") String sessionId,
			@QueryParam("full") Boolean returnAllSiteProperties) {
		// The site list is fetched first through the wrapper; every later step only edits the JSON
		// objects inside this array, which is also the returned value.
		JSONArray result = new InvocableMethodWrapper<JSONArray>().execute(new GetSites(sessionId), new NetPublishSiteListToJSONArray());
		// Request-local cache from catalog id to name. Sites on catalogs A, A and B cost two DB
		// lookups, not three.
		Map<String, String> catalogIdToName = new HashMap<String, String>();
		// A missing full parameter counts as false, so banner images are dropped unless the client
		// asks for all properties.
		returnAllSiteProperties = returnAllSiteProperties == null ? Boolean.FALSE : returnAllSiteProperties;
		try {
			try {
				for (int i = 0; i < result.length(); i++) {
					JSONObject site = result.getJSONObject(i);
					// getString throws when a site has no catalogId; the outer catch reports that
					// as UnexpectedError.
					String catalogId = site.getString("catalogId");
					String catalogName = getCatalogName(catalogId, catalogIdToName);
					// A catalog with no name found leaves catalogName off the site object instead
					// of writing a null.
					if (catalogName != null) {
						site.put("catalogName", catalogName);
					}
					String galleryName;
					JSONObject query = site.optJSONObject("assetQuery");
					galleryName = null;
					if (query != null) {
						// optString with a null default keeps a missing galleryId as null, so
						// getGalleryName skips the lookup for sites without a gallery in their
						// assetQuery.
						galleryName = getGalleryName(query.optString("galleryId", null), catalogId);
					}
					if (galleryName != null) {
						site.put("galleryName", galleryName);
					}
					// Every listed site is marked expired = false; this loop makes no expiry check
					// of its own.
					site.put("expired", false);
					if (!returnAllSiteProperties) {
						// bannerImage is removed from each object unless full=true was sent.
						site.remove("bannerImage");
					}
				}
			} catch (Exception e) {
				// Any failure inside the loop is logged with its stack trace and reported as
				// UnexpectedError; the partly enriched list is not returned.
				log.error(e.getMessage(), e);
				throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
			}
		} finally {
			// Runs whether the loop finishes or throws, so the DB handle is cleared on both paths
			// after the name lookups above.
			DB.clearHandle();
		}
		return result;
	}

	/**
	 * Looks the catalog name up in the caller's map first and queries the DB only on a miss. Only
	 * non-null names are stored, so an id that has no catalog is looked up again for every site
	 * that uses it.
	 */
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

	/**
	 * Returns the name of the gallery with the given id, or null when galleryId is null or no
	 * gallery is found. Long.valueOf makes a non-numeric galleryId throw NumberFormatException,
	 * which getSites turns into UnexpectedError.
	 */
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

	/**
	 * Hidden endpoint that builds a fixed status object with no backend call: state "running",
	 * version "1.0", port 8085 and an empty siteBasePath. A JSONException from put is rethrown as
	 * a 500 WebApplicationException.
	 */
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

	/**
	 * Hidden endpoint with no session parameter. It returns {"colors": ...} built directly from
	 * Customization.getDefaultColors(), without going through InvocableMethodWrapper.
	 */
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
		// ListColorThemes already yields a JSONArray, so IdentityMapper passes it through
		// unchanged.
		return new InvocableMethodWrapper<JSONArray>().execute(new ListColorThemes(sessionId), new IdentityMapper<JSONArray>());
	}

	@Hidden
	@GET
	@Path("/netpublish-admin/color-theme/{name}")
	@Produces({MediaType.APPLICATION_JSON})
	public String getNetPublishColorTheme(
			@QueryParam("session") String sessionId,
			@PathParam("name") String name) throws Exception {
		// The theme comes back as a String, returned unchanged through IdentityMapper; the
		// method's return type is String, not a JSON object.
		return new InvocableMethodWrapper<String>().execute(new GetColorTheme(sessionId, name), new IdentityMapper<String>());
	}

	@Hidden
	@PUT
	@Path("/netpublish-admin/color-theme/{name}")
	public void setNetPublishColorTheme(
			@QueryParam("session") String sessionId,
			@PathParam("name") String name,
			JSONObject json) throws Exception {
		// The body is serialized with toString and handed to SetColorTheme as text under the name
		// from the path. Nothing is returned, so success answers 204.
		new InvocableMethodWrapper<Void>().execute(new SetColorTheme(sessionId, name, json.toString()), null);
	}

	@Hidden
	@DELETE
	@Path("/netpublish-admin/color-theme/{name}")
	public void deleteNetPublishColorTheme(
			@QueryParam("session") String sessionId,
			@PathParam("name") String name) throws Exception {
		// Deletes the theme with the given name; no result is mapped.
		new InvocableMethodWrapper<Void>().execute(new DeleteColorTheme(sessionId, name), null);
	}

	/**
	 * Deprecated hidden route on the older field_definition path. It forwards every argument to
	 * getFieldDefinitions, so both paths behave the same.
	 */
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

	/**
	 * Returns field definitions for a catalog. fieldNames arrives as a JSONArray query parameter
	 * and, when present, is turned into a String[]; when absent, null is passed. Per the parameter
	 * description, an empty array asks for all definitions. Predefined values are requested only
	 * when predefined_values is exactly true.
	 */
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
			// fieldNames=["Keywords","Rating"] becomes {"Keywords","Rating"}; toArray(new
			// String[0]) lets the list allocate an array of the right size.
			fieldNameArray = RestUtils.jsonArrayOfStringsToList(fieldNames).toArray(new String[0]); 
		}
		// Boolean.TRUE.equals turns both a null and a false predefined_values into false, so an
		// omitted parameter never raises an unboxing error.
		return new InvocableMethodWrapper<JSONArray>().execute(new GetFieldDefinitions(sessionId, catalogId, fieldNameArray, Boolean.TRUE.equals(getPredefinedValues)), new FieldDefinitionsToJSONArray());
	}

	/**
	 * Hidden endpoint. enabled is a boxed Boolean, so an absent query parameter reaches
	 * SetSiteEnabled as null rather than false.
	 */
	@Hidden
	@PUT
	@Path("/netpublish-admin/site/{site_id}/setEnabled")
	public void setSiteEnabled(
			@QueryParam("session") String sessionId,
			@PathParam("site_id") String siteId,
			@QueryParam("enabled") Boolean enabled) throws DamEspException {
		new InvocableMethodWrapper<Void>().execute(new SetSiteEnabled(sessionId, siteId, enabled), null);
	}

	/**
	 * Hidden endpoint. UpdateSite answers with a URL name string; the anonymous mapper passes it
	 * through, and the method wraps it as {"urlName": value}.
	 */
	@Hidden
	@PUT
	@Path("/netpublish-admin/site/{site_id}")
	@Produces({MediaType.APPLICATION_JSON})
	public JSONObject updateSite(
			@QueryParam("session") String sessionId,
			@PathParam("site_id") String siteId,
			JSONObject site) {
		String urlName = new InvocableMethodWrapper<String>().execute(new UpdateSite(sessionId, siteId, site), new JSONMapper<String, String>() {
			@Override
			public String map(String s) {
				return s;
			}
		});
		JSONObject result = new JSONObject();
		try {
			// A JSONException from put becomes an HTTP 500 WebApplicationException rather than a
			// RestFault.
			result.put("urlName", urlName);
		} catch (JSONException e) {
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		return result;
	}

  /**
   * Copies an uploaded UTF-8 text part into a new file in the work folder, counting its lines,
   * then starts ImportData on that file. Decoding and IO failures are recorded as an AssetFault
   * instead of being thrown at once, so the import runs only when the copy succeeded, and any
   * fault is thrown at the end.
   */
  @POST
  @Path("/catalog/{catalog_id}/importData")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Operation(tags = "catalog")
  public void importData(
      @FormDataParam("Filedata") InputStream in,
      @FormDataParam("Filedata") FormDataContentDisposition contentDisposition,
      @FormDataParam("filename") String originalFilename,
      @FormDataParam("jobDescription") String jobDescription,
      @QueryParam("session") String sessionId,
      @PathParam("catalog_id") String catalogId) {

    // A request without the Filedata part fails with InvalidParameters before any file is created.
    if (in == null) {
      throw new RestFault(FaultCode.InvalidParameters, "no import data given");
    }

    AssetFault fault = null;

    File workfile = null;
    int lineCount = 0;

    // copy the uploaded text into a work file, counting its lines
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(in, CharacterEncodingUtils.utf8Decoder()))) {

      // The file name is a random UUID plus .txt in the work folder, so concurrent imports each
      // get their own file.
      workfile =
          new File(
              GlobalSettingsManager.getWorkFolder(true)
                  + File.separator
                  + UUID.randomUUID().toString()
                  + ".txt");
      try (PrintWriter writer = new PrintWriter(workfile, "UTF-8")) {
        // readLine strips each line ending and println writes the platform separator back, so the
        // copy has uniform line endings. An empty upload leaves lineCount at 0 and an empty work
        // file.
        for (; ; ) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          // Lines are counted as readLine returns them: both "a\nb\n" and "a\nb" give 2.
          lineCount++;
          writer.println(line);
        }
      }

    } catch (MalformedInputException e) {

      // MalformedInputException is caught before IOException because it is a subclass of it, and
      // Java requires the narrower catch first. It is raised when the decoder from
      // CharacterEncodingUtils meets bytes that are not valid UTF-8.
      log.error(e.getMessage(), e);
      fault =
          new AssetFault(FaultCode.InvalidCharacterEncoding, "import data contained non-utf8 text");

    } catch (IOException e) {

      log.error(e.getMessage(), e);
      // Any other IO failure, including one while creating the work file or writer, becomes
      // UnexpectedError with the exception's message.
      fault = new AssetFault(FaultCode.UnexpectedError, e.getMessage());
    }

    // ImportData receives the work file and the counted lines; originalFilename and jobDescription
    // come from form fields and are null when those parts are absent.
    if (fault == null) {
      new InvocableMethodWrapper<Void>()
          .execute(
              new ImportData(
                  sessionId, catalogId, workfile, lineCount, originalFilename, jobDescription),
              null);
    }

    // Thrown only after the try-with-resources blocks have closed the reader and the writer.
    if (fault != null) {
      throw new RestFault(fault);
    }
  }

  @Hidden
  @GET
  @Path("/netpublish-admin/site/{site_id}/users")
  @Produces(MediaType.APPLICATION_JSON)
  public JSONArray listUsersForSite(
      @PathParam("site_id") String siteId, @QueryParam("session") String sessionId) {
    // Hidden endpoint; ListUsersForSite already yields a JSONArray, which IdentityMapper returns
    // unchanged.
    return new InvocableMethodWrapper<JSONArray>()
        .execute(new ListUsersForSite(sessionId, siteId), new IdentityMapper<JSONArray>());
  }

  @Hidden
  @GET
  @Path("/user")
  @Produces(MediaType.APPLICATION_JSON)
  public JSONArray listUsers(@QueryParam("session") String sessionId) {
    // Hidden endpoint that lists users as the JSONArray ListUsers produces, unchanged.
    return new InvocableMethodWrapper<JSONArray>()
        .execute(new ListUsers(sessionId), new IdentityMapper<JSONArray>());
  }

  /**
   * Hidden endpoint. The body must be a JSON array of objects, each with a string id and a boolean
   * enabled, which is collected into a map from user id to status before EnableSiteAccess runs.
   */
  @Hidden
  @PUT
  @Path("/netpublish-admin/site/{site_id}/enableSiteAccess")
  @Consumes(MediaType.APPLICATION_JSON)
  public void enableSiteAccess(
      @PathParam("site_id") String siteId,
      @QueryParam("session") String sessionId,
      JSONArray listOfUserStatus) {

    // Later entries with the same id overwrite earlier ones:
    // [{"id":"u1","enabled":true},{"id":"u1","enabled":false}] ends as {u1=false}.
    Map<String, Boolean> userIdToStatus = new HashMap<>();

    try {
      for (int i = 0; i < listOfUserStatus.length(); i++) {
        JSONObject userStatus = listOfUserStatus.getJSONObject(i);
        userIdToStatus.put(userStatus.getString("id"), userStatus.getBoolean("enabled"));
      }
    } catch (JSONException e) {

      // A missing id or enabled key, or a value of the wrong type, aborts the whole request before
      // any access change is made.
      throw new RestFault(
          FaultCode.InvalidParameters,
          "json object had missing required fields or fields of wrong type");
    }

    new InvocableMethodWrapper<Void>()
        .execute(new EnableSiteAccess(sessionId, siteId, userIdToStatus), null);
  }

  /**
   * Needs no session. GetServerErrors takes no arguments, and its messages are converted by
   * LocalizableMessagesToJSONArray and wrapped as {"errors": [...]}.
   */
  @GET
  @Path("/server/status")
  @Produces(MediaType.APPLICATION_JSON)
  public JSONObject getServerStatus() throws Exception {
    JSONArray errors =
        new InvocableMethodWrapper<JSONArray>()
            .execute(new GetServerErrors(), new LocalizableMessagesToJSONArray());
    JSONObject result = new JSONObject();
    result.put("errors", errors);
    return result;
  }

  /**
   * Downloads derivatives of assets listed by id. asset_ids stays a raw comma-separated string for
   * GetAssetDerivatives to interpret. RestUtils.invokeGetAssetDerivativesAndReturnResponse builds
   * the Response, which per the description is a job id, a single streamed file or a zip.
   */
  @GET
  @Path("/catalog/{catalog_id}/asset/{asset_ids}/_derivative")
  @Operation(
      tags = "asset",
      summary = "Retrieve a derivative for the specified assets",
      description =
          "<b>Response Format</b>: The response format is dependent on a few things: <ul>"
              + "\t<li>if async is true, then the result will be a string, specifically a"
              + " job id, suitable for use with the other job facilities,</li>"
              + "\t<li>if the query yields multiple assets, then the response will be a"
              + " zip containing the requested derivatives,</li><li>if the query yields a single"
              + " asset, the server will stream it to the client directly.</li></ul>",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description =
                "For async=false, asset content or zip archive for multiple assets, for"
                    + " async=true, a Job ID",
            content = {
              @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM),
              @Content(mediaType = MediaType.TEXT_PLAIN)
            }),
        @ApiResponse(
            responseCode = "400",
            description = "InvalidParameter",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "401",
            description = "InvalidCredentials",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "500",
            description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class)))
      })
  public Response getDerivativesByIds(
      @Parameter(description = "session id", required = true) @QueryParam("session")
          String sessionId,
      @Parameter(description = "catalog id", required = true) @PathParam("catalog_id")
          String catalogId,
      @Parameter(description = "asset ids, comma separated", required = true, example = "28932,79203")
          @PathParam("asset_ids")
          String assetIds,
      @Parameter(description = "execute the operation asynchronously (or not)", required = true)
          @QueryParam("async")
          Boolean async,
      @Parameter(
              description =
                  "JSON object. Example:<br/><pre>{\n"
                      + "&nbsp;&nbsp;\"outputFileFormat\" : \"JPEG\",\n"
                      + "&nbsp;&nbsp;\"colorMode\" : \"RGB|CMYK|Grayscale\",\n"
                      + "&nbsp;&nbsp;\"resizeWidth\" : 512,\n"
                      + "&nbsp;&nbsp;\"resizeHeight\" : 600,\n"
                      + "&nbsp;&nbsp;\"compressionQuality\" : &lt;1-100&gt;,\n"
                      + "&nbsp;&nbsp;\"source\" : \"&lt;preview|original&gt;\",\n"
                      + "&nbsp;&nbsp;\"videoFrameTime\" : 3,\n"
                      + "&nbsp;&nbsp;\"resolution\" : 72,\n"
                      + "&nbsp;&nbsp;\"compressionType\" : \"None|Zip|JPEG|LZW\",\n"
                      + "&nbsp;&nbsp;\"endian\" : \"big|little\"\n"
                      + "}</pre>",
              required = true,
              schema = @Schema(type = "string", example = "{\"outputFileFormat\":\"JPEG\"}"))
          @QueryParam("imageOptions")
          JSONObject imageOptions) {
    GetAssetDerivatives method =
        new GetAssetDerivatives(sessionId, catalogId, assetIds, imageOptions);
    // async is a public field set after construction and before the invoke call;
    // Boolean.TRUE.equals maps both null and false to false.
    method.async = Boolean.TRUE.equals(async);
    return RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
  }

  /**
   * Same as getDerivativesByIds, except the assets come from a JSON query in the query string,
   * mapped to an AssetQuery. async may be omitted and then means false.
   */
  @GET
  @Path("/catalog/{catalog_id}/asset/_derivative")
  @Operation(
      tags = "asset",
      summary = "Retrieve derivatives for assets by query",
      description =
          "<b>Response Format</b>: The response format is dependent on a few things: <ul>"
              + "\t<li>if async is true, then the result will be a string, specifically a"
              + " job id, suitable for use with the other job facilities,</li>"
              + "\t<li>if the query yields multiple assets, then the response will be a"
              + " zip containing the requested derivatives,</li><li>if the query yields a single"
              + " asset, the server will stream it to the client directly.</li></ul>",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description =
                "For async=false, asset content or zip archive for multiple assets, for"
                    + " async=true, a Job ID",
            content = {
              @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM),
              @Content(mediaType = MediaType.TEXT_PLAIN)
            }),
        @ApiResponse(
            responseCode = "400",
            description = "InvalidParameter",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "401",
            description = "InvalidCredentials",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "500",
            description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class)))
      })
  public Response getDerivatives(
      @Parameter(description = "session id", required = true) @QueryParam("session")
          String sessionId,
      @Parameter(description = "catalog id", required = true) @PathParam("catalog_id")
          String catalogId,
      @Parameter(
              description =
                  "JSON object. Example:<br/><pre>{\n"
                      + "&nbsp;&nbsp;\"galleryId\" : &lt;string&gt;,\n"
                      + "&nbsp;&nbsp;\"term\" : {\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;\"operator\" : \"equalValue\",\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;\"field\" : \"Keywords\",\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;\"values\" : [\"dog\"],\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;\"subqueries\" : [\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\"operator\" : \"startsWithValue\","
                      + " ...},\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;{\"operator\" :"
                      + " \"greaterThanValue\",...}\n"
                      + "&nbsp;&nbsp;&nbsp;&nbsp;]\n"
                      + "&nbsp;&nbsp;}\n"
                      + "}</pre>\n",
              schema =
                  @Schema(
                      type = "string",
                      example =
                          "{\"term\":{\"operator\":\"assetsById\",values:[\"12132\"]}}"),
              required = true)
          @QueryParam("query")
          JSONObject jsonQuery,
      @Parameter(
              description = "perform the operation asynchronously (or not)",
              required = false)
          @QueryParam("async")
          Boolean async,
      @Parameter(
              description =
                  "JSON object. Example:<br/><pre>{\n"
                      + "&nbsp;&nbsp;\"outputFileFormat\" : \"JPEG\",\n"
                      + "&nbsp;&nbsp;\"colorMode\" : \"RGB|CMYK|Grayscale\",\n"
                      + "&nbsp;&nbsp;\"resizeWidth\" : 512,\n"
                      + "&nbsp;&nbsp;\"resizeHeight\" : 600,\n"
                      + "&nbsp;&nbsp;\"compressionQuality\" : &lt;1-100&gt;,\n"
                      + "&nbsp;&nbsp;\"source\" : \"&lt;preview|original&gt;\",\n"
                      + "&nbsp;&nbsp;\"videoFrameTime\" : 3,\n"
                      + "&nbsp;&nbsp;\"resolution\" : 72,\n"
                      + "&nbsp;&nbsp;\"compressionType\" : \"None|Zip|JPEG|LZW\",\n"
                      + "&nbsp;&nbsp;\"endian\" : \"big|little\"\n"
                      + "}</pre>",
              required = true,
              schema = @Schema(type = "string", example = "{\"outputFileFormat\":\"JPEG\"}"))
          @QueryParam("imageOptions")
          JSONObject imageOptions) {
    GetAssetDerivatives method =
        new GetAssetDerivatives(
            sessionId, catalogId, new JsonObjectToAssetQuery().map(jsonQuery), imageOptions);
    method.async = Boolean.TRUE.equals(async);
    return RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
  }

  /**
   * The Range header is passed through as a raw string, null when absent. GetAssetContent builds
   * the full Response, which IdentityMapper returns untouched, so status and headers for partial
   * content come from there.
   */
  @GET
  @Path("/catalog/{catalog_id}/asset/{asset_id}/_content")
  @Operation(
      tags = "asset",
      summary = "Stream the contents of an asset",
      description = "Get the content of the asset. HTTP Range headers are supported.")
  public Response streamAssetContent(
      @Parameter(description = "session id", required = true) @QueryParam("session")
          String sessionId,
      @Parameter(description = "catalog id", required = true) @PathParam("catalog_id")
          String catalogId,
      @Parameter(description = "asset id", required = true) @PathParam("asset_id")
          String assetId,
      @HeaderParam("range") String range) {
    return new InvocableMethodWrapper<Response>()
        .execute(
            new GetAssetContent(sessionId, catalogId, assetId, range),
            new IdentityMapper<Response>());
  }

  @POST
  @Path("/auth/logout")
  @Consumes(MediaType.APPLICATION_JSON)
  @Operation(
      tags = "authentication",
      summary = "Log out of the asset service",
      description = "Invalidate a currently active session",
      responses =
          @ApiResponse(
              responseCode = "401",
              description = "InvalidCredentials",
              content =
                  @Content(
                      mediaType = MediaType.APPLICATION_JSON,
                      schema = @Schema(implementation = RestApiModels.ErrorResponse.class))))
  public void logout(
      @Parameter(description = "session id", required = true) @QueryParam("session")
          String sessionId) {

    // Ends the session named by the session parameter; nothing is returned, so success answers
    // 204.
    new InvocableMethodWrapper<Void>().execute(new Logout(sessionId), null);
  }

  /**
   * Returns the thumbnail bytes unchanged as an image/jpeg body. version is optional, and when it
   * is absent GetAssetThumbnail receives null.
   */
  @GET
  @Path("/catalog/{catalog_id}/asset/{asset_id}/thumbnail")
  @Produces({"image/jpeg"})
  @Operation(
      tags = "asset",
      summary = "Get thumbnail image for specified asset",
      description = "Get thumbnail image for specified asset",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "The thumbnail content"),
        @ApiResponse(
            responseCode = "401",
            description = "InvalidCredentials",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "404",
            description = "ItemNotFound",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "500",
            description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class)))
      })
  public byte[] assetThumbnail(
      @Parameter(required = true) @QueryParam("session") String sessionId,
      @Parameter(required = false) @QueryParam("version") String versionId,
      @Parameter(required = true) @PathParam("catalog_id") String catalogId,
      @Parameter(required = true) @PathParam("asset_id") String assetId) {
    return new InvocableMethodWrapper<byte[]>()
        .execute(
            new GetAssetThumbnail(sessionId, catalogId, assetId, versionId),
            new IdentityMapper<byte[]>());
  }

  /**
   * Hidden POST alias that takes no body and delegates to assetThumbnail with the same parameters.
   */
  @Hidden
  @POST
  @Path("/catalog/{catalog_id}/asset/{asset_id}/thumbnail")
  @Produces({"image/jpeg"})
  @Consumes(MediaType.APPLICATION_JSON)
  public byte[] assetThumbnailPost(
      @QueryParam("session") String sessionId,
      @QueryParam("version") String versionId,
      @PathParam("catalog_id") String catalogId,
      @PathParam("asset_id") String assetId) {

    return this.assetThumbnail(sessionId, versionId, catalogId, assetId);
  }

  /**
   * Serves either a tile or a whole preview from one path. If any query parameter other than
   * session is named scene or bounds, the request is handled as a tile request; otherwise a
   * preview is returned.
   */
  @GET
  @Path("/catalog/{catalog_id}/asset/{asset_id}/preview")
  @Produces({"application/octet-stream"})
  @Operation(
      tags = "asset",
      summary = "Retrieve preview image for the specified asset",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "The preview content"),
        @ApiResponse(
            responseCode = "401",
            description = "InvalidCredentials",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "404",
            description = "ItemNotFound",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "500",
            description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class)))
      })
  public byte[] assetPreview(
      @Parameter(required = true) @QueryParam("session") String sessionId,
      @Parameter(hidden = true) @Context UriInfo uriInfo,
      @Parameter(required = true) @PathParam("catalog_id") String catalogId,
      @Parameter(required = true) @PathParam("asset_id") String assetId) {

    // if the request contains `scene` or `bounds` query parameters,
    // this is a tile request, otherwise just a preview request
    if (uriInfo != null) {
      // Every query parameter except session is copied with getFirst, so only the first value of a
      // repeated key is kept: ?session=s&scene=2&scene=3&level=1 yields {scene=2, level=1}.
      MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
      Map<String, String> tileQuery = new HashMap<>();

      for (String key : queryParams.keySet()) {
        if (!key.equals("session")) {
          tileQuery.put(key, queryParams.getFirst(key));
        }
      }

      // The whole copied map, not just scene and bounds, goes to GetAssetTile; its null third
      // argument is passed as is.
      if (tileQuery.containsKey("scene") || tileQuery.containsKey("bounds")) {
        return (new InvocableMethodWrapper<byte[]>())
            .execute(
                new GetAssetTile(sessionId, catalogId, null, assetId, tileQuery),
                new IdentityMapper<byte[]>());
      }
    }

    // Without tile parameters, or when uriInfo is null as in assetPreviewPost, GetAssetPreview
    // returns Base64 text that Base64StringToByteArray decodes to raw bytes. The 0 argument is
    // fixed for this route.
    return (new InvocableMethodWrapper<byte[]>())
        .execute(
            new GetAssetPreview(sessionId, catalogId, 0, assetId),
            new Base64StringToByteArray());
  }

  /**
   * Deprecated hidden POST alias that passes null for uriInfo, so it always takes the plain
   * preview branch and never returns a tile.
   */
  @Hidden
  @POST
  @Path("/catalog/{catalog_id}/asset/{asset_id}/preview")
  @Produces({"application/octet-stream"})
  @Deprecated
  public byte[] assetPreviewPost(
      @QueryParam("session") String sessionId,
      @PathParam("catalog_id") String catalogId,
      @PathParam("asset_id") String assetId) {

    return this.assetPreview(sessionId, null, catalogId, assetId);
  }

  @GET
  @Path("/catalog/")
  @Produces("application/json")
  @Operation(
      tags = "catalog",
      summary = "Retrieve a list of catalogs",
      description =
          "Retrieves a list of all catalogs for which the currently logged in user has"
              + " access/visibility.",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "List of catalogs",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    array = @ArraySchema(schema = @Schema(implementation = Catalog.class)))),
        @ApiResponse(
            responseCode = "401",
            description = "InvalidCredentials",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = RestApiModels.ErrorResponse.class))),
        @ApiResponse(
            responseCode = "500",
            description = "LicenseCountExceeded, UnexpectedError, OperationTimedOut",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema =
                        @Schema(implementation = RestApiModels.ErrorResponse.class)))
      })
  public JSONArray getCatalogs(
      @Parameter(required = true) @QueryParam("session") String sessionId) {
    // Lists the catalogs visible to the session's user, per the operation description, converted
    // by CatalogsToJSONArray.
    return (new InvocableMethodWrapper<JSONArray>())
        .execute(new GetCatalogs(sessionId), new CatalogsToJSONArray());
  }

	/**
	 * Hidden POST alias with no body that delegates to getCatalogs.
	 */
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
		// The wrapper is created with a bare diamond and no target type, so execute returns Object
		// and the result is cast back to JSONArray; many later methods use the same pattern.
		return (JSONArray) new InvocableMethodWrapper<>().execute(
        		new GetCatalogPermissions(sessionId),new CatalogPermissionsSetToJSONArray()
        	);
	}

	@Hidden
	@POST
	@Path("/catalog/permissions")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getCatalogPermissionsPost(@QueryParam("session") String sessionId) {
		// POST alias that delegates to getCatalogPermissions with the same session.
		return getCatalogPermissions(sessionId);
	}

    /**
     * Returns the requested catalog property groups in one object. property_list is split on
     * commas, and each token must exactly match a CatalogProperties.Property constant name:
     * "catalogingOptions,exclusionInfo" becomes two properties, while "ingestconfig" fails valueOf
     * and answers InvalidParameters with the exception's message.
     */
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

		// With a null list the token array stays empty, and GetCatalogProperties receives a
		// zero-length properties array.
		String [] propertyTokens = new String[0];
		if ( propertyList != null ) {
			propertyTokens = propertyList.split(",");
		}
		CatalogProperties.Property [] properties = new CatalogProperties.Property [propertyTokens.length];

		try {
			int i=0;
			for ( String token : propertyTokens ) {
				// Tokens are not trimmed, so "catalogingOptions, exclusionInfo" fails on the
				// leading space of its second token.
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
		// Hidden endpoint; nothing is returned, so success answers 204.
		new InvocableMethodWrapper<>().execute(
        		new RestoreDefaultCatalogFileTypes(sessionId, catalogId), null
        	);
	}

	/**
	 * Downloads originals of assets listed by id. Options start from
	 * RestUtils.getOriginalOnlyOptions, and the forCheckout setting is added only when that
	 * parameter was sent, so an absent parameter leaves the option unset rather than false.
	 */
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
        // The setting is stored under TaskSetting.forCheckout's name with the Boolean as given,
        // true or false.
        if (forCheckout != null) {
            options.put(TaskSetting.forCheckout.toString(), forCheckout);
        }
        GetAssetDerivatives method = new GetAssetDerivatives(sessionId, catalogId, assetIds, options);
        method.async = Boolean.TRUE.equals(async);
        // exactBinary is another public field of GetAssetDerivatives; like async, it is true only
        // when the query parameter is exactly true.
        method.exactBinary = Boolean.TRUE.equals(exactBinary);
        return RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
    }

    /**
     * Query-based variant of getOriginalsByIds. The query JSON from the query string becomes an
     * AssetQuery, and the options are the original-only set with no forCheckout or exactBinary
     * setting.
     */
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

    /**
     * Deletes the assets matched by the query in the body and returns the removal result mapped by
     * RemoveAssetsResultToJSONObject.
     */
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

        // Without a query object the request fails with InvalidParameters before any deletion is
        // attempted.
        if (query == null) {
            throw new RestFault(FaultCode.InvalidParameters, "removeAssets request must contain query key");
        }
        // deleteContent defaults to false when absent; the trailing true is a flag of
        // RemoveAssetsFromCatalog fixed for this route.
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
        // Delegates with the same body, so the query requirement and the deleteContent default are
        // identical on this POST route.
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

		// Unlike most endpoints, this does not go through InvocableMethodWrapper. It resolves the
		// session itself and asks AsyncJobManager for job ids under the lower-cased user name, so
		// the list covers the user's jobs rather than only this session's.
		SessionFactory.Session session = SessionFactory.getInstance().getSession( sessionId );
		// The id array is wrapped in a list so StringCollectionToJSONArray can convert it to a
		// JSON array of strings.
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

		// Uses the same direct session lookup as getJobIDs; the job is looked up under the
		// lower-cased user name, and the Attribute array is converted to a JSON array by
		// AttributesToJSONArray.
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

		// The query is optional; when absent, RunJob receives a null AssetQuery.
		JSONObject jsonQuery = json.optJSONObject("query");
		AssetQuery query = null;
		if (jsonQuery != null)
			query = new JsonObjectToAssetQuery().map(jsonQuery);

		JSONObject jsonJob = json.optJSONObject("job");
		Job job;
		// The job object is required; without it the request fails with InvalidParameters before
		// anything runs.
		if (jsonJob != null) {
			job = new JsonObjectToJob().map( jsonJob );
		}
		else {
			throw new RestFault(FaultCode.InvalidParameters, "json object is missing a required field: job");
		}

		// The catalog comes from the catalog query parameter, not from a path segment. The new job
		// id is wrapped by SingleValueMapper keyed by "jobId" and returned as a String.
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

        // job_ids is split on commas with no trimming: "12,15" gives ["12","15"], while "12, 15"
        // gives ["12"," 15"].
        return (JSONArray) new InvocableMethodWrapper<>().execute(
            new GetStatusForJobs(sessionId, jobIds.split(",") ),
			new JobStatusArrayToJSONArray()
		);
    }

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
		// Overload of getJobStatus on a different path; Java tells the two apart by parameter
		// count and JAX-RS by path. This one returns the statuses of all of the user's jobs.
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
		// An absent delete_jobs means true, so jobs are cancelled and deleted unless the client
		// sends delete_jobs=false.
		if (deleteJobs == null)
			deleteJobs = Boolean.TRUE;

		// Job ids are split on commas exactly as in getJobStatus, with no trimming; nothing is
		// returned, so success answers 204.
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
		// source, start and range are passed through as raw strings, null when absent. GetVideo
		// builds the Response itself, and IdentityMapper returns it untouched.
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
		// A null or empty list returns {} without calling the backend.
		if ((propertyList == null) || propertyList.isEmpty())
			return new JSONObject();

		String[] tokens = propertyList.split(",");
		// A set, so duplicate tokens collapse: "X,X" asks for one property.
		Set<ServerProperties.PropertyType> propertyTypes = new HashSet<>();

		for (String token : tokens)
		{
			try
			{
				propertyTypes.add(ServerProperties.PropertyType.valueOf(token));
			}
			catch (Exception e)
			{
				// The offending token itself becomes the fault message, and one bad token fails
				// the whole request before any lookup.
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
		// The feature names come back as a Set and are copied into a JSONArray in the order that
		// Set iterates.
		Set<String> results = (Set<String>) new InvocableMethodWrapper<>()
				.execute(new GetServerFeatures(sessionId), new IdentityMapper<>());
		return new JSONArray(results);
	}

	@Hidden
	@GET
	@Path("/server/system-information")
	public JSONObject getSystemInformation(@QueryParam("session") String sessionId)
	{
		// Hidden endpoint; the system information object is converted by
		// SystemInformationToJSONObject.
		return (JSONObject) new InvocableMethodWrapper<>()
				.execute(new GetServerSystemInformation(sessionId), new SystemInformationToJSONObject());
	}

	@Hidden
	@POST
	@Path("/server/browse-filesystem")
	public JSONArray getServerFolderContent(@QueryParam("session") String sessionId, JSONObject body) throws JSONException
	{
		// path defaults to an empty string when absent, showFiles to true and showHidden to false.
		String path = body.optString("path");
		boolean showFiles = body.optBoolean("showFiles", true);
		boolean showHidden = body.optBoolean("showHidden", false);
		String[] suffixes = null;
		JSONArray jsonSuffixes = body.optJSONArray("suffixes");

		if (jsonSuffixes != null)
		{
			// Each suffix is converted with toString, so non-string entries are kept as text:
			// [1,"jpg"] gives {"1","jpg"}. Without a suffixes key the array stays null.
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
								// A null set from the backend maps to a null result instead of an
								// empty array.
								if (sfso == null)
									return null;

								JSONArray result = new JSONArray();
								FileSystemObjectToJSONObject mapper = new FileSystemObjectToJSONObject();

								// Each FileSystemObject is mapped on its own and appended in the
								// set's iteration order.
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
		// Hidden endpoint; the catalog id, template name and session all come from query
		// parameters, and nothing is returned.
		CreateCatalogTemplate method = new CreateCatalogTemplate(sessionId, catalogId, name);

		new InvocableMethodWrapper<>().execute(method, null);
	}

	@Hidden
	@DELETE
	@Path("/catalog-template/{template_id}")
	public void deleteCatalogTemplate(@QueryParam("session") String sessionId, @PathParam("template_id") String templateId)
	{
		// Hidden endpoint that deletes the template named by the path id.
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
		// Hidden endpoint; the new name comes from the newName query parameter.
		RenameCatalogTemplate method = new RenameCatalogTemplate(sessionId, templateId, newName);

		new InvocableMethodWrapper<>().execute(method, null);
	}

	/**
	 * Hidden endpoint with no session parameter. The path is checked by the path validator before
	 * it reaches NativeAgent, and any error from the native lookup becomes UnexpectedError with
	 * its message.
	 */
	@Hidden
	@GET
	@Path("/server/bestInternalPath")
	public String bestInternalPath(@QueryParam("path") String path) throws RestFault
	{
		String internalPath = "";

		// An invalid path fails here with the fixed message "invalid path", so NativeAgent only
		// ever sees paths that passed the validator.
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
		// Hidden endpoint; the change status list is converted by ChangeStatusToJSONArray.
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
		// criteria is an optional JSON object string whose top-level values are flattened to
		// strings: {"a":1,"b":"x"} becomes {a=1, b=x}. Malformed JSON is only logged, so the
		// report still runs with an empty criteria map.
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

					// A failure while reading one key is skipped without logging, and the
					// remaining keys are still copied.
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

		// Usage is logged before the report is built, so it is recorded even if the report later
		// fails.
		UsageUtils.logNetPublishReport("netPublishUsageReport", siteId, startingDate, endingDate, locale, includeHeader);

		NetpublishUsageReport method = new NetpublishUsageReport(sessionId, siteId, startingDate, endingDate, locale, criteriaMap, includeHeader, format);

		// The report Response comes from NetpublishUsageReport, and IdentityMapper returns it
		// untouched, including its content type for the requested format.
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
		// Same pattern as the usage report: usage is logged first, then the report Response is
		// returned unchanged.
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
		// maxRows is a boxed Integer, so an absent parameter reaches the report as null;
		// includeHeader is primitive and defaults to false.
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
		// Shares getPopularAssetReport with mostPreviewedAssetReport; only the usage type differs,
		// download here.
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
		// Same as mostDownloadedAssetReport with the preview usage type.
		return getPopularAssetReport(sessionId, catalogId, catalogName, startingDate, endingDate, locale, includeHeader, format, ReportPopularAssets.AssetUsageType.preview);
	}

	/**
	 * Common body of the two popular-asset reports. The usage type decides whether downloads or
	 * previews are ranked, and every other argument is passed through unchanged.
	 */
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
		// Search-term report; all arguments are passed through, and the Response is returned
		// unchanged.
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
		// bySizeOnDisk is a primitive boolean, so an absent parameter means false.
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
		// asset-downloads, asset-deletions and asset-uploads all go through getAuditReport and
		// differ only in the ReportType.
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

	/**
	 * Common body of the three audit reports. The ReportType picks the audit data, and the
	 * resulting Response is returned untouched.
	 */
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
		// This Checkout constructor takes the whole JSON body, while checkOutAsset below uses the
		// one that takes a single asset id. Both results are maps copied into a JSONObject.
		Checkout method = new Checkout(sessionId, catalogId, json);
		Map<String, Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		return new JSONObject(results);
	}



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
		// Checks out a single asset named in the path, unlike checkout above, which reads its
		// input from the body.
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

		// values must be a JSON array of asset ids; a missing or non-array key fails with
		// InvalidParameters before RevertCheckout is built.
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

	/**
	 * Checks in assets. The asset id list comes either from a plain JSON body or, in a multipart
	 * request, from a form field named root, with file parts keyed by field name. The response is
	 * JSON when the Accept header (or accept-types) mentions application/json, and pretty-printed
	 * text/json otherwise.
	 */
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
		// File parts keyed by their form field name; a second part with the same name replaces the
		// first.
		Map<String, FileItem> idToContent = new HashMap<String, FileItem>();
		String contentType = servletRequest.getContentType();
		// startsWith lets values such as "multipart/form-data; boundary=xyz" match.
		if (contentType.startsWith(MediaType.MULTIPART_FORM_DATA)) {
			try {
				// With commons-fileupload, parts up to 10240 bytes (1024*10) stay in memory and
				// larger ones are written to the work folder.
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
		        			// Only the form field named root is parsed as JSON; other text fields
		        			// are ignored, and a multipart request without root leaves json null.
		        			String content = item.getString("UTF-8");
				        	json = new JSONObject(content);
		        		}
		        	}
		        }
			}
			catch (Exception e) {
				String kMessage = "error retrieving form data";
				log.error(kMessage, e);
				// The cause is logged, but the client sees only a generic InvalidParameters
				// message.
				throw new RestFault(FaultCode.InvalidParameters, "error retrieving form data");
			}
		}
		else {
			try {
				// For non-multipart requests the raw body is read as UTF-8 and must be a single
				// JSON object.
				json = new JSONObject(IOUtils.toString(servletRequest.getInputStream(), "UTF-8"));
			}
			catch (Exception e) {
				throw new RestFault(FaultCode.InvalidParameters, "no valid json object found in body");
			}
		}

		try {
			// A null json, from a multipart request without root, also lands in this catch and
			// yields the same asset id array fault.
			JSONArray jsonArray = json.getJSONArray("values");
			assetIds = new JsonArrayToStringArray().map(jsonArray);
		}
		catch (Exception e) {
			throw new RestFault(FaultCode.InvalidParameters, "asset id array not found");
		}
		
		// The map of uploaded parts and the optional comment go to Checkin together with the ids,
		// so each file part's field name is what links it to its content.
		method = new Checkin(sessionId, catalogId, assetIds, idToContent, comment);
		@SuppressWarnings("unchecked")
		Map<String,Object> results = (Map<String, Object>) new InvocableMethodWrapper<>().execute(method, new IdentityMapper<>());
		JSONObject o = new JSONObject(results);
		String accept = servletRequest.getHeader("Accept");
		if (accept == null) {
			// accept-types is consulted only when the Accept header is absent.
			accept = servletRequest.getHeader("accept-types");
		}
		Response r = null;
		// contains rather than equals, so "application/json, text/plain" also selects the JSON
		// response.
		if (accept != null && accept.contains(MediaType.APPLICATION_JSON)) {
			r = Response.ok(o, MediaType.APPLICATION_JSON_TYPE).build();
		}
		else {
			String body = null;
			try {
				// toString(4) indents the text by four spaces per nesting level; the body is then
				// sent as text/json.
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

	/**
	 * Locks the assets listed in the body by delegating to lockUnlockImpl with isLock true. Per
	 * the description, assets that cannot be locked are reported per id in the result object
	 * rather than failing the request.
	 */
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

	/**
	 * Unlocks the listed assets through lockUnlockImpl with isLock false; the request and response
	 * shapes match the lock endpoint.
	 */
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

	/**
	 * Shared body of lock and unlock. values must be a JSON array of asset ids, mapped to
	 * String[]; a missing array fails with InvalidParameters. The backend's result map becomes the
	 * returned JSON object.
	 */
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
		// isLock is the only difference between the two routes.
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
		// Lists versions of one asset. IdentityMapper leaves the list unchanged inside execute,
		// and AssetVersionSummaryListToJSONObject is then applied here directly.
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
		// AssetVersionDiffMapper shapes the difference between the two version ids as a Map, which
		// is then copied into a JSONObject.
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
		// true answers 204 No Content and false answers 404 Not Found, with no body in either
		// case, so callers read only the status code.
		boolean result = (Boolean) new InvocableMethodWrapper<>().execute(new HasInterimVersion(sessionId, catalogId, assetId), new IdentityMapper<>());
		int httpResult = result ? Response.Status.NO_CONTENT.getStatusCode() : Response.Status.NOT_FOUND.getStatusCode();
		return Response.status(httpResult).build();
	}

	/**
	 * Both the trigger and the action are read from the same body. A DamEspException from either
	 * mapper becomes a RestFault with the same fault code and message, while other exceptions
	 * leave through the declared throws Exception.
	 */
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
		// Only reached once both mappings succeeded; nothing is returned.
		new InvocableMethodWrapper<>().execute(m, null);
	}

	/**
	 * Mirrors addActionToTrigger with RemoveActionFromTrigger, using the same body format and the
	 * same fault handling.
	 */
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
		// POST alias that delegates with the same body.
		removeActionFromTrigger(sessionId, body);
	}
	
	@Hidden // do not expose to public api
	@GET
	@Path("/trigger/{trigger_name}/actions")
	public JSONObject getActionsForTrigger( 
			@QueryParam("session") String sessionId,
			@PathParam("trigger_name") String triggerName ) throws Exception {
		// The actions come back as a JSONObject and are returned unchanged.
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
		// The body is mapped to a Gallery before the call, and the created gallery is returned as
		// JSON by GalleryToJsonObject.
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
		// Deletes the gallery named by the path id; nothing is returned, so success answers 204.
		new InvocableMethodWrapper<>().execute(
				new DeleteGallery(sessionId, catalogId, galleryId), 
				null);
	}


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
		// The path holds no gallery id, so whatever identifies the gallery is read from the body
		// by JsonObjectToGallery.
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
		// The whole body is the asset query, as in getAssets, so a plain id list and a complex
		// query are both accepted. The trailing true is a flag of AddItemsToGallery.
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
		// Same body format as addItemsToGallery; the matched assets are removed from the gallery
		// instead.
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
		// relative_path is optional; when absent, SynchronizeFolder receives null.
		SynchronizeFolder m = new SynchronizeFolder(sessionId, catalogId, watchFolderId, relativePath);
		new InvocableMethodWrapper<>().execute( m, null);
	}


	@GET
	@Path("/catalog/{catalog_id}/watchfolder/{watchfolder_id}/_details")
	@Operation(tags = { "catalog", "watchfolder" })
	public JSONObject getDetailsForWatchFolder(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("watchfolder_id") String watchFolderId)
		throws Exception
	{
		// The Attribute data from the backend becomes a single JSON object through
		// AttributesToJSONObject.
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
		// getString throws JSONException when relativePath is missing; that leaves through the
		// declared throws Exception rather than as a RestFault.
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
		// DELETE route that delegates with the same body to the PUT-mapped deleteSubfolder.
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
		// relativePath is required exactly as in createSubfolder. The deletion result is mapped by
		// RemoveAssetsResultToJSONObject, the same mapper removeAssets uses.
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
		// All four keys are required, and getString fails on the first missing one. Only one
		// catalog id is passed, so both source and destination are resolved in the catalog from
		// the path.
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
		// The stored file keeps the client's original filename from the content disposition, and
		// the path form field names the destination folder.
		String destFilename = fileDetail.getFileName();
		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.filename = destFilename;
		params.destinationFolder = uploadPath;
		// ingestFields is passed on as its JSON text, or null when the part is absent.
		params.ingestFields = ingestFields == null ? null : ingestFields.toString();
		String assetId = (String) new InvocableMethodWrapper<>()
				.execute(new UploadAssetContent(sessionId, catalogId, params, null, uploadedInputStream),
						new IdentityMapper<>());
		// The response is built by concatenating the id into a JSON string: id 5001 gives
		// {"assetId":"5001"}.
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
		// An explicit filename form field takes precedence over the uploaded file's own name:
		// filename=cover.jpg stores the upload as cover.jpg whatever the client's file was called.
		destFilename = (destFilename != null) ? destFilename : fileDetail.getFileName();
		UploadAssetContent.UploadParameters params = new UploadAssetContent.UploadParameters();
		params.filename = destFilename;
		// Unlike uploadFile, the destination is a watch folder id plus a path relative to it, set
		// on different UploadParameters fields.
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
		// Hidden endpoint; the JSONArray from the backend is returned unchanged.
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
		// asset_ids and the filter values stay raw strings for the backend. The result is a map of
		// string maps, converted straight into nested JSON objects.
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
		// Both URLs are required keys of the body, and getString fails if either is missing; they
		// are passed to the backend with the other filters.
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
		// Hidden endpoint; the account settings JSONObject is returned unchanged.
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
		// The body is handed to the backend as a JSONObject without mapping; nothing is returned.
		new InvocableMethodWrapper<>().execute(new SetFadelAccount(sessionId, json), null);
	}


	@Hidden
	@GET
	@Path( "/catalog/{catalog_id}/script" )
	@Produces( {MediaType.APPLICATION_JSON} )
	public JSONArray getScripts(@QueryParam("session") String sessionId, @PathParam( "catalog_id" ) String catalogId)
	{
		// Hidden endpoint; the script set is converted by ServerScriptSetToJSONArray.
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
		// Needs no session. The extension array from MediaTypes is wrapped in a list and converted
		// to a JSON array of strings.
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
		// Same as getVideoExtensions, using the audio extension list.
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
		// taskType is null when the type query parameter is omitted and is passed through as is.
		return (JSONArray)
			new InvocableMethodWrapper<JSONArray>().execute(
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
		// The catalog id from the path replaces any catalog id in the body, so a preset is always
		// created in the catalog named by the URL.
		task.setCatalogId(catalogId);

		return (JSONObject)
			new InvocableMethodWrapper<JSONObject>().execute(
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
		// Both ids come from the path and override any in the body; no result is returned to the
		// client.
		task.setTaskId(taskId);

		new InvocableMethodWrapper<JSONObject>().execute(new UpdateTaskPreset(sessionId, task),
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
		// Deleting needs only the two ids, so a bare Task carries them.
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
		// Body parse errors are reported as InvalidParameters with the parser's message, and the
		// new list's id is returned as {"id": ...}.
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
			// jettison's put returns the same JSONObject, so the object can be built and returned
			// in one expression.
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
		// Deletes the field list named in the path; nothing is returned.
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
			// The path id replaces any id in the body. It is set inside the same try block, so a
			// failure there is also reported as InvalidParameters.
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
		// A null id asks GetFieldLists for lists without picking one; getAll is a primitive
		// boolean and is false when absent.
		return (JSONArray)
				new InvocableMethodWrapper<JSONArray>().execute(
						new GetFieldLists(sessionId, catalogId, null, getAllFieldLists), new FieldListsToJSONArray());
	}


	@Hidden
	@GET
	@Path("/catalog/{catalog_id}/fieldlist/{fieldListId}")
	public JSONObject getFieldListById( @QueryParam("session") String sessionId,
										 @PathParam("catalog_id") String catalogId,
										 @PathParam("fieldListId") String fieldListId )
	{
		// 1 > length is true only for an empty string, so both null and "" are rejected before any
		// backend call.
		if (null == fieldListId || 1 > fieldListId.length())
		{
			throw new RestFault(FaultCode.InvalidParameters, "fieldList id cannot be null or empty.");
		}

		JSONArray r = (JSONArray)
				new InvocableMethodWrapper<JSONArray>().execute(
						new GetFieldLists(sessionId, catalogId, fieldListId, false),
						new FieldListsToJSONArray());

		try
		{
			// Only the first element is returned; an empty result makes getJSONObject(0) throw,
			// which becomes UnexpectedError.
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
		// Hidden endpoint; the usage entries are converted by FieldListUsesToJSONArray.
		return (JSONArray)
				new InvocableMethodWrapper<JSONArray>().execute(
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
			// Parse errors become InvalidParameters with the parser's message, and nothing is
			// returned on success.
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
		// Needs no session, so clients can fetch these settings before login; the result is shaped
		// by BrandingSettingsToJSONObject.
		return (JSONObject)
				new InvocableMethodWrapper<JSONObject>().execute(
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
		// toJson is the settings-to-JSON direction of CatalogViewSettingsMapper; the settings
		// belong to the session's user in the catalog.
		return (JSONObject)
				new InvocableMethodWrapper<JSONObject>().execute(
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
			// fromJson is the opposite direction. A parse failure becomes InvalidParameters with
			// the message, before SetUserViewSettings is called.
			settings = new CatalogViewSettingsMapper.fromJson().map(json);
		}
		catch (Exception e)
		{
			throw new RestFault(FaultCode.InvalidParameters, "Error parsing request body: " + e.getMessage());
		}

		new InvocableMethodWrapper<CatalogViewSettings>().execute(
				new SetUserViewSettings(sessionId, catalogId, settings), null);
	}



	/**
	 * ids is a repeated query parameter collected into a list: ?ids=4&ids=9 gives ["4","9"].
	 * Success returns 200 with an empty string body instead of 204.
	 */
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
		// optJSONArray yields null when nestedValues is absent, and that null is handed to the
		// mapper. Mapping failures are logged at debug level and reported as invalid json data.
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

		// parentId is optional and null when absent; the new values come back as a list for the
		// JSON provider to serialize.
		return (List<NestedValue>)
			new InvocableMethodWrapper<List<NestedValue>>().execute(
						new AddNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, newValues, parentId), new IdentityMapper<List<NestedValue>>());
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
		// Either array may be absent, and the matching argument is then null, so a body with only
		// addPredefinedValues adds values without removing any.
		String[] addValues = null;
		String[] removeValues = null;

		try
		{
			// One mapper instance converts both arrays, and any failure in either one rejects the
			// whole request as invalid json data.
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
		// sinceDate is passed as the raw string of seconds since 1970. The catalog id is a query
		// parameter here, not a path segment, and the JSONArray is returned unchanged.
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
			// A mapping failure is logged at debug level and reported as badly formed event data
			// before PostRtiEvent is built.
			event = new JsonObjectToRtiEvent().map(jsonEvent);
		}
		catch (Exception e)
		{
			log.debug("failed marshalling", e);
			throw new RestFault(FaultCode.InvalidParameters, "badly formed event data");
		}

		// IdentityMapper<Void> is passed instead of null; the call still returns nothing to the
		// client.
		new InvocableMethodWrapper<Void>().execute(
				new PostRtiEvent(sessionId, event), new IdentityMapper<Void>());
	}



	@Hidden
	@POST
	@Path("/_usageReport")
	public void runUsageReport(@QueryParam("session") String sessionId)
	{
		// Hidden endpoint that triggers the usage report run; nothing is returned.
		new InvocableMethodWrapper<Void>().execute(
				new RunUsageReport(sessionId), new IdentityMapper<Void>());
	}



	@Hidden
	@GET
	@Path("/media-engine/get-information")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getMediaEngineInformation(@QueryParam("session") String sessionId,
			                                     @QueryParam("address") String address,
				                                 @QueryParam("port") String port)
	{
		// Builds a MediaEngine describing only address and port from the query parameters, then
		// asks GetMediaEngineInfo about it.
		MediaEngine me = new MediaEngine();
		me.setAddress(address);
		// A missing or non-numeric port is caught and ignored, leaving the port unset on the
		// MediaEngine; the address is used as given, even when null.
		try { me.setPort(new Integer(port)); } catch (Exception e) { }

		return (JSONObject)
			new InvocableMethodWrapper<JSONObject>().execute(
					new GetMediaEngineInfo(sessionId, me),
					new MediaEngineInformationToJSONObject());
	}


}
