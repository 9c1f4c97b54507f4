package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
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
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.LocalizableMessagesToJSONArray;
import dalveza.portfolio.util.CharacterEncodingUtils;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.MalformedInputException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpenAPIDefinition(
    servers = @Server(url = "/api"),
    info = @Info(
        title = "Portfolio REST API",
        version = "1.0",
        description =
            "Welcome to the Portfolio REST API reference. This documentation is for"
                + " developers who are creating applications that need to communicate with the"
                + " Portfolio Server.<br><br>If you have a Portfolio server instance available, you"
                + " can enter a url such as \"http://server-address:8090/api/openapi.json\"and test"
                + " the API using swagger's \"Try It Out\" feature.<br><br>"
                + "Some of the things that can be accomplished with the Portfolio API are:"
                + "<br>\u2022 Upload and add assets to a Portfolio catalog.<br>"
                + "\u2022 Retrieve thumbnails, previews, and asset metadata from a catalog.<br>"
                + "\u2022 Search for assets based on asset metadata.<br>"
                + "\u2022 Convert images and video to multiple formats.<br>"
                + "\u2022 Retrieve original or converted versions of cataloged assets.<br>"
                + "\u2022 Update asset metadata.<br>"
                + "\u2022 Add assets to and remove assets from galleries.<br>"
                + "\u2022 Retrieve galleries and folders.<br>"
                + "\u2022 Lock and unlock assets.<br><br>"))
@Path("/v1")
public class RestApiApplication extends Application {
  private static final Logger log = LoggerFactory.getLogger(RestApiApplication.class);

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

    if (in == null) {
      throw new RestFault(FaultCode.InvalidParameters, "no import data given");
    }

    AssetFault fault = null;

    File workfile = null;
    int lineCount = 0;

    // copy the uploaded text into a work file, counting its lines
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(in, CharacterEncodingUtils.utf8Decoder()))) {

      workfile =
          new File(
              GlobalSettingsManager.getWorkFolder(true)
                  + File.separator
                  + UUID.randomUUID().toString()
                  + ".txt");
      try (PrintWriter writer = new PrintWriter(workfile, "UTF-8")) {
        for (; ; ) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          lineCount++;
          writer.println(line);
        }
      }

    } catch (MalformedInputException e) {

      log.error(e.getMessage(), e);
      fault =
          new AssetFault(FaultCode.InvalidCharacterEncoding, "import data contained non-utf8 text");

    } catch (IOException e) {

      log.error(e.getMessage(), e);
      fault = new AssetFault(FaultCode.UnexpectedError, e.getMessage());
    }

    if (fault == null) {
      new InvocableMethodWrapper<Void>()
          .execute(
              new ImportData(
                  sessionId, catalogId, workfile, lineCount, originalFilename, jobDescription),
              null);
    }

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
    return new InvocableMethodWrapper<JSONArray>()
        .execute(new ListUsersForSite(sessionId, siteId), new IdentityMapper<JSONArray>());
  }

  @Hidden
  @GET
  @Path("/user")
  @Produces(MediaType.APPLICATION_JSON)
  public JSONArray listUsers(@QueryParam("session") String sessionId) {
    return new InvocableMethodWrapper<JSONArray>()
        .execute(new ListUsers(sessionId), new IdentityMapper<JSONArray>());
  }

  @Hidden
  @PUT
  @Path("/netpublish-admin/site/{site_id}/enableSiteAccess")
  @Consumes(MediaType.APPLICATION_JSON)
  public void enableSiteAccess(
      @PathParam("site_id") String siteId,
      @QueryParam("session") String sessionId,
      JSONArray listOfUserStatus) {

    Map<String, Boolean> userIdToStatus = new HashMap<>();

    try {
      for (int i = 0; i < listOfUserStatus.length(); i++) {
        JSONObject userStatus = listOfUserStatus.getJSONObject(i);
        userIdToStatus.put(userStatus.getString("id"), userStatus.getBoolean("enabled"));
      }
    } catch (JSONException e) {

      throw new RestFault(
          FaultCode.InvalidParameters,
          "json object had missing required fields or fields of wrong type");
    }

    new InvocableMethodWrapper<Void>()
        .execute(new EnableSiteAccess(sessionId, siteId, userIdToStatus), null);
  }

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
    method.async = Boolean.TRUE.equals(async);
    return RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
  }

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

    new InvocableMethodWrapper<Void>().execute(new Logout(sessionId), null);
  }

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
      MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
      Map<String, String> tileQuery = new HashMap<>();

      for (String key : queryParams.keySet()) {
        if (!key.equals("session")) {
          tileQuery.put(key, queryParams.getFirst(key));
        }
      }

      if (tileQuery.containsKey("scene") || tileQuery.containsKey("bounds")) {
        return (new InvocableMethodWrapper<byte[]>())
            .execute(
                new GetAssetTile(sessionId, catalogId, null, assetId, tileQuery),
                new IdentityMapper<byte[]>());
      }
    }

    return (new InvocableMethodWrapper<byte[]>())
        .execute(
            new GetAssetPreview(sessionId, catalogId, 0, assetId),
            new Base64StringToByteArray());
  }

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
    return (new InvocableMethodWrapper<JSONArray>())
        .execute(new GetCatalogs(sessionId), new CatalogsToJSONArray());
  }
}
