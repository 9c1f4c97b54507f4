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

	public static class PublicKeyResponse {
		public String modulusBase16;
		public String exponent;
	}
	
	  private static final Logger log = LoggerFactory.getLogger( RestApiApplication.class );

	  private static final String JPEG_MIME_TYPE = "image/jpeg";

	  // Tag names
	  private static final String ASSET = "asset";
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
	    String userName = json.optString("userName");
	    String encryptedPassword = json.optString("encryptedPassword");

		String result = new InvocableMethodWrapper<String>().execute(
			            // Implementation backend
			            new Login(userName, encryptedPassword, true),
			            // Result data mapping
			            new SingleValueMapper("session")
			        );
		    
		    RTI_Utils.sendEventsForLogin( userAgent, portfolioLocale );
		    return result;
		  }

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
		  
	    AssetQueryResultOptions options = new JsonObjectToAssetQueryResultOptions().map(json);
	    AssetQuery query = new JsonObjectToAssetQuery().map(json);
		  
	    return new InvocableMethodWrapper<JSONObject>().execute( 
	    		new GetAssets(sessionId, catalogId, query, options, true),
	    		new AssetQueryResultsToJSONObject(catalogId, options)
	    		);
	    
	  }
	  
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
		  
		  return new InvocableMethodWrapper<JSONArray>().execute( 
		    		new GetWatchFolders(sessionId, catalogId),
		    		new WatchFoldersToJSONArray()
		    		);
	  }
	  
	  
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
	    
		  JSONMapper<JSONObject, WatchFolder> mapper = new JsonObjectToWatchFolder();
	      WatchFolder watchFolder = mapper.map(json);
		  
		  return new InvocableMethodWrapper<JSONObject>().execute( 
				  										new AddWatchFolder(sessionId, catalogId, watchFolder, createFolderOnDisk, combineChildFolders), 
				  										new WatchFolderToJSONObject()
				  										);
	  }
	  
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
	      watchFolder.setWatchFolderId( watchfolderId );
	      
		  new InvocableMethodWrapper<Void>().execute(
				  	 new UpdateWatchFolder(sessionId, catalogId, watchFolder), 
				  	 null
				  	 );
	  }

	  @Hidden
	  @PUT
	  @Path("/catalog/{catalog_id}/smart-keywords-settings")
	  @Consumes(MediaType.APPLICATION_JSON)
	  public void updateSmartKeywordsSettings(@PathParam("catalog_id") String catalogId,
	                                          @QueryParam("session") String sessionId,
	                                          JSONObject json) {
	    SmartKeywordsSettings settings;
		try {
			settings = new SmartKeywordsSettingsJsonMapper.FromJson().map( json );
		} catch (Exception e) {
			throw new RestFault( FaultCode.UnexpectedError, e.getMessage() );
		}
	    new InvocableMethodWrapper<Void>().execute(
	    		new UpdateSmartKeywordsSettings(sessionId, catalogId, settings),
	    		null
	    		);
	  }

	}
