/*
 * Serves anonymous REST endpoints under /v1/netpublish that let visitors of a published site
 * search, preview and download that site's catalog assets. Most endpoints first resolve the site
 * from its URL name and session through SiteManager and reject disabled or expired sites. They
 * then build an implementation method object for the site's catalog and gallery and run it through
 * InvocableMethodWrapper, whose mapper shapes the result. Watermark settings, stored as JSON in
 * the site's "watermark" property, are translated through two static lookup tables filled at class
 * load: into media-processor parameters for previews, or into derivative task settings for
 * downloads. Derivative and original downloads go through invokeGetAssetDerivatives, which also
 * records a download event when the site retains report data.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.CancelJobs;
import dalveza.portfolio.server.implementation.GetAssetContent;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetAssetOriginal;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssetThumbnail;
import dalveza.portfolio.server.implementation.GetAssetTile;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.GetVideo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.NetpublishAuthorize;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryResultsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldDefinitionsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQueryResultOptions;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.MediaUtils;
import dalveza.portfolio.util.PortfolioPath;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS application for netpublishing (anonymous)
 */

@Path("/v1/netpublish")
@Hidden
public class NetPublishApplication extends Application {

	private static final Logger log = LoggerFactory.getLogger(NetPublishApplication.class);

	private static final String JPEG_MIME_TYPE = "image/jpeg";

	// preview
	/**
	 * returns a thumbnail size jpeg
	 * @return jpeg image data as a byte array
	 */
	@GET
	@Path("/{url_name}/asset/{asset_id}/thumbnail")
	@Produces (JPEG_MIME_TYPE)
	public byte [] assetThumbnail (@QueryParam("session")	final String sessionId,
	                               @PathParam("url_name")	final String urlName,
	                               @PathParam("asset_id")	final String assetId)
	                                                      throws DamEspException, JSONException
	{
		// checkSiteEnabled throws before any asset work, so a disabled or expired site never
		// reaches GetAssetThumbnail.
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);		
		checkSiteEnabled(site);

		// Passes the site's catalog id and the gallery id from the site's stored asset query.
		// Unlike assetPreview, the result is mapped with IdentityMapper rather than
		// Base64StringToByteArray.
		GetAssetThumbnail m=new GetAssetThumbnail(ImplementationUtils.SKELETON_KEY,site.getCatalogId(),
		                                          assetId,null,site.getAssetQuery().getGalleryId());
        
        // The byte array returned here becomes the image/jpeg response body.
        return new InvocableMethodWrapper<byte[]>().execute(m,new IdentityMapper<byte[]>());
	}

	/**
	 * Returns null for a null array, and otherwise a new set in which duplicate values collapse;
	 * for example {"Path"} becomes a one-element set. assetPreview uses it to name the only field
	 * to load from the search index.
	 */
	private static Set<String> toSet (final String [] values)
	{
		if (values == null)
            return null;

        Set<String> result = new HashSet<String>();
        for (String s : values)
            result.add(s);
        
		return result;  
	}
	
    /**
     * Parses the site's "watermark" property into a new JSONObject on every call, so callers may
     * edit the result (assetPreview removes "isTiled") without touching the stored property. The
     * document is kept only when its "scope" is exactly "all" and the media engine license check
     * passes; otherwise the method returns null. A property that is not valid JSON throws
     * JSONException to the caller. For example, {"scope":"all","content":"x"} is returned, while
     * {"scope":"page"} yields null.
     */
    private static JSONObject getWatermarkDocIfWatermarkingIsEnabled (NetPublishSite site) throws JSONException
    {
        JSONObject result = null;
        String watermarkDoc = (String) site.getSiteProperties().get("watermark");
        if (watermarkDoc != null)
        {
            result = new JSONObject(watermarkDoc);
            
            // A missing scope or any scope other than "all" ends in the default branch and yields
            // null.
            String scope = result.optString("scope");
            if (scope == null)
            {
                result = null;
            }
            else switch (scope)
            {
                case "all":
                    // valid scope
                    break;                
                default:
                    result = null;
            }                        
        }
        
        // The license is consulted only after a valid document was found, so sites without
        // watermarks skip the check.
        if (result != null && !isLicensedForWaterMarking())
        {
            result = null;
        }
        
        return result;
    }
    
	/**
	 * returns a preview size jpeg
	 * @return jpeg image data as a byte array
	 */
	@GET
	@Path("/{url_name}/asset/{asset_id}/preview")
	@Produces (JPEG_MIME_TYPE)
	public byte [] assetPreview (@QueryParam("session")	final String sessionId,
	                             @Context UriInfo uriInfo,
	                             @PathParam("url_name")	final String urlName,
	                             @PathParam("asset_id")	final String assetId)
	                                                    throws DamEspException, JSONException, SerialNumberException
	{
        NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
        checkSiteEnabled(site);
        
        // Every query parameter except "session" counts as a tile parameter, and only the first
        // value of each key is kept. For example, ?session=s&x=1&x=2 gives the tile query {x:"1"}.
        // With no other parameters, the full preview path is used.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        Map<String,String> tileQuery = new HashMap<String,String>();
        for (String key : queryParams.keySet())
        {
            if (key.equals("session")) continue;
            tileQuery.put(key, queryParams.getFirst(key));
        }

        byte[] preview;
        // A plain preview comes back as a string decoded by Base64StringToByteArray, while a tile
        // comes back as bytes and passes through IdentityMapper.
        if (tileQuery.isEmpty())
        {
            GetAssetPreview m = new GetAssetPreview(ImplementationUtils.SKELETON_KEY,site.getCatalogId(),
                                                    site.getAssetQuery().getGalleryId(),0,assetId);

            preview = new InvocableMethodWrapper<byte[]>().execute(m,new Base64StringToByteArray());
        }
        else
        {
            GetAssetTile m = new GetAssetTile(ImplementationUtils.SKELETON_KEY,site.getCatalogId(),site.getAssetQuery().getGalleryId(),assetId,tileQuery);
            preview = new InvocableMethodWrapper<byte[]>().execute(m,new IdentityMapper<byte[]>());
        }

        JSONObject watermark = getWatermarkDocIfWatermarkingIsEnabled(site);
        // Watermarking runs only with an active watermark document and a non-empty image, so an
        // empty result is returned as is.
        if (watermark != null && preview.length > 0)
        {
            if (!tileQuery.isEmpty())
            {
                // For tile requests the "isTiled" key is dropped, so
                // watermarkSettingsToParameterMap passes no WatermarkIsTiled parameter when
                // watermarking a single tile.
                watermark.remove("isTiled");
            }
            String extension = null;
            // Loads only the Path field to find the file extension. If the asset or its path is
            // missing, extension stays null and that null is what gets passed to
            // isUnsupportedDerivativeExtension.
            Asset asset = ElasticSearchServer.getAssetById(site.getCatalogId(), assetId, toSet(new String[] { "Path" }), null);
            if (asset != null)
            {
                String path = asset.getSingleValueForName("Path");
                if (path != null)
                {
                    extension = new PortfolioPath(path).getExtension();
                }
            }
            if(!MediaTypes.isUnsupportedDerivativeExtension(extension))
            {
                try {
                    // Any failure is logged and raised as an UnexpectedError RestFault, so the
                    // client receives an error instead of the unwatermarked image.
                    preview = MediaUtils.applyWatermark(watermarkSettingsToParameterMap(watermark), preview, "JPEG");
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new RestFault(FaultCode.UnexpectedError, "unable to watermark preview");
                }
            }
        }
        return preview;
	}

	/**
	 * Maps each site watermark JSON key to the media-processor Parameter used on the preview path.
	 * It is filled by the static block below.
	 */
	static Map<String, Parameter> siteWatermarkSettingToParameter = new HashMap<String, Parameter>();

	/**
	 * Maps the same site watermark keys to the TaskSetting names used in derivative image options
	 * on the download path.
	 */
	static Map<String, TaskSetting> siteWatermarkSettingToTaskSetting = new HashMap<String, TaskSetting>();

	/**
	 * These words, when given as the watermark "font", are treated as style names by
	 * getRealFontName and getFontStyle.
	 */
	private static final String kStyleNormal = "normal";
	private static final String kStyleItalic = "italic";
	private static final String kStyleBold = "bold";

	/**
	 * Registers nine keys in both tables. A key in the site document that is not listed here, such
	 * as "scope", is ignored by both translators; "fontStyle" is not registered either.
	 */
	static 
	{
		associateWatermarkSettingKey ("type", Parameter.WatermarkType, TaskSetting.watermarkType);
		associateWatermarkSettingKey ("content", Parameter.Watermark, TaskSetting.watermark);
		associateWatermarkSettingKey ("transparency", Parameter.WatermarkTransparency, TaskSetting.watermarkTransparency);
		associateWatermarkSettingKey ("font", Parameter.WatermarkFont, TaskSetting.watermarkFont);
		associateWatermarkSettingKey ("fontSize", Parameter.WatermarkFontSize, TaskSetting.watermarkFontSize);
		associateWatermarkSettingKey ("color", Parameter.WatermarkColor, TaskSetting.watermarkColor);
		associateWatermarkSettingKey ("position", Parameter.WatermarkPosition, TaskSetting.watermarkPosition);
		associateWatermarkSettingKey ("isTiled", Parameter.WatermarkIsTiled, TaskSetting.watermarkIsTiled);
		associateWatermarkSettingKey ("tileSpacing", Parameter.WatermarkTileSpacing, TaskSetting.watermarkTileSpacing);		
	}

	/**
	 * Writes the key into both tables together, so the preview and download translations always
	 * cover the same site keys.
	 */
	private static void associateWatermarkSettingKey(String key, Parameter param, TaskSetting taskSetting) {
		siteWatermarkSettingToParameter.put(key, param);
		siteWatermarkSettingToTaskSetting.put(key, taskSetting);
	}

	/**
	 * Copies each registered key with a non-null value into the result as a string, and drops
	 * unknown keys. It then rewrites the font: a style word such as "bold" becomes the fixed font
	 * from getRealFontName, with WatermarkFontStyle "bold". For example,
	 * {"scope":"all","font":"bold","fontSize":24} gives WatermarkFontSize "24", the fixed font
	 * name and style "bold".
	 */
	private static Map<Parameter,String> watermarkSettingsToParameterMap(JSONObject watermark)
	       throws JSONException
	{
		Map<Parameter,String> result = new HashMap<Parameter,String>();
		for (Iterator<?> iter = watermark.keys(); iter.hasNext(); ) {
			Object key = iter.next();
			Parameter parameter = siteWatermarkSettingToParameter.get(key);
			Object value = watermark.opt(key.toString());
			if (parameter != null && value != null) {
				result.put(parameter, value.toString());
			}
		}

		String fontName = result.get(Parameter.WatermarkFont);
		// With the registrations in the static block, no site key maps to WatermarkFontStyle, so
		// this lookup finds nothing and getFontStyle falls back to the font name or "normal".
		String fontStyle = result.get(Parameter.WatermarkFontStyle);
		if (fontName != null) {
			result.put(Parameter.WatermarkFont, getRealFontName(fontName));
			result.put(Parameter.WatermarkFontStyle, getFontStyle(fontStyle, fontName));
		}

		return result;
	}

	// original
	@Deprecated
	@GET
	@Path("/{url_name}/asset/{asset_id}/original")
	public Response assetOriginal (@QueryParam("session")	final String sessionId,
								   @PathParam("url_name")	final String urlName,
				                   @PathParam("asset_id")	final String assetId,
				                   @HeaderParam("np-user")  final String username)
				            throws DamEspException, JSONException
	{
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);		

		// Boolean.parseBoolean accepts "true" in any letter case; a missing property parses as
		// false and the request is rejected.
		boolean allowDownloads = Boolean.parseBoolean((String) site.getSiteProperties().get("allowDownloads"));
		if (!allowDownloads)
		{
			throw new DamEspException(FaultCode.InsufficientPrivileges, urlName + " does not allow downloads.");
		}

		boolean allowOriginals = false;
		// A missing allowedDownloadType permits originals; a present value must equal the name of
		// the "all" enum constant. canRetrieveContent, by contrast, requires the property to be
		// present.
		String allowedDownloadType = (String) site.getSiteProperties().get("allowedDownloadType");
		if (allowedDownloadType != null)
		{
			allowOriginals = allowedDownloadType.equals(RestConstants.allowedDownloadType.all.toString());
		}
		else
		{
			allowOriginals = true;
		}

		if (!allowOriginals)
		{
			throw new DamEspException(FaultCode.InsufficientPrivileges, urlName + " does not allow downloading originals.");
		}

		GetAssetOriginal m=new GetAssetOriginal(ImplementationUtils.SKELETON_KEY,site.getCatalogId(),
		                                        site.getAssetQuery().getGalleryId(),assetId);
        // The original file is resolved first even when a watermarked derivative is served
        // instead, because its extension decides which path is taken.
        final File file = new InvocableMethodWrapper<File>().execute(m,new IdentityMapper<File>());

        JSONObject imageOptions = new JSONObject();

        // With an active watermark and a supported file type, a watermarked derivative replaces
        // the raw file. applySiteWatermark has already set processImageFilesOnly to true in
        // imageOptions, and the session id is appended to the key for this call.
        if (applySiteWatermark(site, imageOptions, true))
        {
            String extension = new PortfolioPath(file.getAbsolutePath()).getExtension().toLowerCase();
            if (!MediaTypes.isUnsupportedDerivativeExtension(extension))
            {
                GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY+sessionId,site.getCatalogId(),
                                                                     assetId,imageOptions);
                return invokeGetAssetDerivatives(method, site, username);
            }
        }

		// The raw file is copied only when the JAX-RS runtime writes the response body. The
		// buffered wrapper is flushed but not closed, so the container's stream stays open.
		StreamingOutput stream = new StreamingOutput()
        {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException
            {
				OutputStream out = new BufferedOutputStream(os);
				Files.copy(file.toPath(), out);
				out.flush();
			}
		};

		// Builds a one-asset list holding only the id and filename, the two fields
		// logNetPublishDownload reads, so raw downloads are logged in the same shape as derivative
		// downloads.
		List<Asset> assetList = new ArrayList<Asset>();
		Asset asset = new Asset();
		assetList.add(asset);
		asset.setSingleValueForName("Filename", file.getName());
		asset.setAssetId(assetId);

		logNetPublishDownload(site, assetList, username);

        // Sent as an octet-stream attachment named after the original file.
        return Response.ok(stream)
                    .type(MediaType.APPLICATION_OCTET_STREAM_TYPE) 
                    .header("Content-Transfer-Encoding", "binary")
                    .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
                    .build();
	}

	/**
	 * GET form of the asset search. The optional "query" parameter is parsed as JSON, and an
	 * unparsable value raises InvalidParameters. An absent parameter passes null, which makes
	 * getAssetsPost use its defaults.
	 */
	@GET
	@Path("{url_name}/asset/")
	@Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAssets
    (
		@QueryParam("session") final String sessionId,
		@PathParam("url_name") final String urlName,
		@QueryParam("query") final String queryParam
	) throws DamEspException
	{
		JSONObject json = null;
		if (queryParam != null)
		{
            try
			{
				json = new JSONObject(queryParam);
			}
			catch (Exception e)
			{ throw new DamEspException(FaultCode.InvalidParameters,
										"query parameter did not exist or contained invalid json: " + queryParam, e);
			}
		}

		return getAssetsPost (sessionId, urlName, json);
	}

    @POST
	@Path("{url_name}/asset/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
    public JSONObject getAssetsPost
    (
		@QueryParam("session") final String sessionId,
		@PathParam("url_name") final String urlName,
        JSONObject json
	) throws DamEspException
	{
        NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

        // With no body, the result options default to the Filename field, 50 results per page,
        // starting at index 0, and the AssetQuery below stays empty.
        AssetQueryResultOptions options = null;
        if (json == null)
        {
            options = new AssetQueryResultOptions();
            options.setFieldNames(new String[]{"Filename"});
            options.setPageSize(50);
            options.setStartingIndex(0);
        }
        else
        {
            options = new JsonObjectToAssetQueryResultOptions().map(json);
        }

		AssetQuery query = new AssetQuery();

        // The site's gallery id is written into the client's JSON before mapping, so it replaces
        // any gallery the client sent. A failure to write it is only logged.
        if (json != null)
        {
            try
            {
                AssetQuery siteAssetQuery = site.getAssetQuery();
                if (null != siteAssetQuery)
                {
                    json.put("galleryId", siteAssetQuery.getGalleryId());
                }
            }
            catch (JSONException e)
            {
                log.error("Failed to set Gallery ID:" + e);
            }
            query = new JsonObjectToAssetQuery().map(json);
        }

		// Runs on both the null-body and JSON paths. It rejects a missing site or site query and
		// forces the site's gallery onto the query again.
		sanitizeAssetQuery(site, query);
		// The options are passed to the result mapper as well, so the JSON output follows the
		// requested fields and paging.
		return new InvocableMethodWrapper<JSONObject>().execute(new GetAssets(ImplementationUtils.SKELETON_KEY,
		                site.getCatalogId(), query, options, true).setIsNetpublish(true),
		                new AssetQueryResultsToJSONObject(site.getCatalogId(), options));
	}

    @GET
	@Path("{url_name}/completion/")
    @Produces (MediaType.APPLICATION_JSON)
    public JSONArray getCompletionTerms(@QueryParam("session") final String sessionId,
                                        @PathParam("url_name") final String urlName,
                                        @QueryParam("term") final String term ) throws DamEspException
    {
        NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		// When the site does not enable search suggestions, an empty array is returned instead of
		// an error.
		if (site.getBooleanProperty("suggestSearchTerms"))
		{
			return new InvocableMethodWrapper<JSONArray>().execute(new GetCompletionTerms(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), term), new StringCollectionToJSONArray());
		}
		else
		{
			return new JSONArray ();
		}
    }
    
    @GET
	@Path("{url_name}/server/_features")
    public JSONArray getServerFeatures(@QueryParam("session") final String sessionId,
                                        @PathParam("url_name") final String urlName
                                        ) throws DamEspException
    {
        NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
        checkSiteEnabled(site);
        
        // The feature list comes from a server-wide call with no site or catalog argument; the
        // site only has to be enabled.
        Set<String> features = new InvocableMethodWrapper<Set<String>>().execute(new GetServerFeatures(ImplementationUtils.SKELETON_KEY), new IdentityMapper<Set<String>>());
        
        return new JSONArray(features);
    }

	@POST
	@Path("/{site_name}/auth/login")
	@Consumes(MediaType.APPLICATION_JSON)
	public void authorize (@QueryParam("session") final String sessionId,
						   @PathParam("site_name") final String siteName,
						   final JSONObject json )
		throws DamEspException, JSONException
	{
		NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);		
		checkSiteEnabled(site);

		// Missing fields fall back to optString's default. The credentials are checked against
		// this site's id, and the method's result is discarded, so success returns no body.
		String userName = json.optString("userName");
        String encryptedPassword = json.optString("encryptedPassword");

        new InvocableMethodWrapper<JSONObject>().execute(new NetpublishAuthorize(userName, encryptedPassword, site.getSiteId()), null);
	}
	
    /**
     * Any exception from the license check counts as unlicensed, which turns watermarking off.
     */
    private static boolean isLicensedForWaterMarking()
    {
        boolean isLicensed = false;

        try
        {
            isLicensed = LicenseUtils.isLicensedForMediaEngine();
        }
        catch (Exception e)
        {
            // unlicensed
        }

        return isLicensed;
    }

    /**
     * Returns false and leaves imageOptions untouched when no watermark document is active.
     * Otherwise it copies the watermark settings in and sets processImageFilesOnly to toOriginal.
     * Any failure, including an unparsable watermark property, becomes an UnexpectedError
     * RestFault.
     */
    private static boolean applySiteWatermark(NetPublishSite site, JSONObject imageOptions, boolean toOriginal)
    {
        boolean result = false;

        try
        {
            JSONObject watermark = getWatermarkDocIfWatermarkingIsEnabled(site);
            if (watermark != null)
            {
                result = true;
                applySiteWatermarkOptionsToImageOptions(watermark, imageOptions);
                imageOptions.put(TaskSetting.processImageFilesOnly.toString(), toOriginal);
            }
        }
        catch (Exception e)
        {
            throw new RestFault(FaultCode.UnexpectedError, "unable to apply site watermark options to image options");
        }

        return result;
    }

	/**
	 * A null imageOptions becomes a new object. Because processImageFilesOnly is written after
	 * applySiteWatermark, its final value is true even though the watermark step wrote false.
	 */
	private static JSONObject preprocessImageOptions(NetPublishSite site, JSONObject imageOptions)
	{
		if (imageOptions == null)
		{
			imageOptions = new JSONObject();
		}

		applySiteWatermark (site, imageOptions, false);

		try
		{
		    imageOptions.put(TaskSetting.processImageFilesOnly.toString(), true);
		    return imageOptions;
		}
		catch (Exception e)
		{
		    throw new RestFault(FaultCode.UnexpectedError, "unable to add processImageFilesOnly setting to image options");
		}
	}

	/**
	 * Full-content download is allowed only when canRetrieveContent passes, and the client's Range
	 * header is passed through to GetAssetContent. DamEspException is rethrown as a RestFault
	 * carrying the same code and message.
	 */
	@GET
	@Path("/{site_name}/asset/{asset_id}/_content")
	public Response getAssetContent(@QueryParam("session") final String sessionId,
									@PathParam("site_name") final String siteName,
									@PathParam("asset_id") final String assetId,
									@HeaderParam("range") final String range)
	{
		try
		{
			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);

			GetAssetContent method = new GetAssetContent(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), assetId, range);
			method.setCanDownloadAllContent(canRetrieveContent(site));

			return (Response) new InvocableMethodWrapper<Response>().execute (method, new IdentityMapper<Response>());
		}
		catch (DamEspException e) {
			// change to a jax-rs fault which will pass the message to the client
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * Asset ids arrive comma-separated, for example "a1,a2", and are wrapped in a query filtered
	 * by the site's gallery. async is true only when it is explicitly given as true; an absent
	 * value means false.
	 */
	@GET
	@Path("/{site_name}/asset/{asset_ids}/_derivative")
	public Response getDerivativesByIds(@QueryParam("session") final String sessionId,
	                                    @PathParam("site_name") final String siteName,
	                                    @PathParam("asset_ids") final String assetIds,
	                                    @QueryParam("async")	  final Boolean async,
	                                    @QueryParam("imageOptions") JSONObject imageOptions,
	                                    @HeaderParam("np-user") final String username)
	{
		try
		{
			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);
			imageOptions = preprocessImageOptions(site, imageOptions);

			GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId,
					site.getCatalogId(), ElasticSearchServer.getAssetQueryByIdFilteredByGallery(assetIds.split(","), site.getAssetQuery().getGalleryId()), imageOptions);

			method.async = Boolean.TRUE.equals(async);

			return invokeGetAssetDerivatives(method, site, username);
		}
		catch (DamEspException e) {
			// change to a jax-rs fault which will pass the message to the client
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * Records a download event only when the site's retainReportData property is present and is
	 * not exactly "false"; for example, "yes" or "FALSE" still log. The event holds the site id,
	 * catalog id, type and timestamp, plus the username decoded from Base64 as UTF-8. A failed
	 * decode is logged and the username is left out. Assets without both an id and a filename are
	 * skipped, and a failure to write the event is only logged, so the download itself still
	 * succeeds.
	 */
	private static void logNetPublishDownload(NetPublishSite site, List<Asset> assets, final String username)
	{
		String property = null;
		Map<String, String> siteProperties = site.getSiteProperties();
		if (siteProperties != null)
		{
			property = siteProperties.get("retainReportData");
		}

		if (property == null || property.equals(Boolean.FALSE.toString()))
		{
			// Site setting to retain report data is turned OFF 
			return;
		}		
		
		ObjectNode json = new ObjectMapper().createObjectNode();
		json.put("site_id", site.getSiteId());
		json.put("catalog_id", site.getCatalogId());
		json.put("type", "netpublish,download");
		json.put("timestamp", DateUtils.dateToString(new Date(), false));

		ArrayNode assetsArray = new ObjectMapper().createArrayNode();

		// The array is attached before it is filled; Jackson stores the node by reference, so the
		// assets added below still appear in the event.
		json.set("assets", assetsArray);

		String decodedUsername = username;
		if (decodedUsername != null)
		{
			try
			{
				byte[] bytes = Base64.decodeBase64(decodedUsername);
				decodedUsername = new String(bytes, "UTF-8");
				json.put("username", decodedUsername);
			}
			catch (Exception e)
			{
				log.error("unable to decode username from " + decodedUsername, e);
			}
		}

		for (Asset asset : assets)
		{
			String assetId = asset.getAssetId();
			String filename = asset.getSingleValueForName("Filename");

			if (null != assetId && null != filename)
			{
				ObjectNode jsonAsset = new ObjectMapper().createObjectNode();
				jsonAsset.put("asset_id", assetId);
				jsonAsset.put("filename", filename);
				assetsArray.add(jsonAsset);
			}
		}

		try
		{
			ElasticSearchServer.addLogEvent(json);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * setCollectAssetData is called before the invocation so that getAssetData holds the
	 * downloaded assets for the log entry. If Base64 decoding fails, the still-encoded value is
	 * passed as the anonymous username.
	 */
	private static Response invokeGetAssetDerivatives(GetAssetDerivatives method, NetPublishSite site, final String username)
	{
		method.setCollectAssetData(true);

		String decodedUsername = username;
		if (decodedUsername != null)
		{
			try
			{
				decodedUsername = new String(Base64.decodeBase64(decodedUsername), "UTF-8");
			}
			catch (Exception e)
			{
				log.error("Unable to decode netpublish username", e);
			}
		}

		method.setAnonymousUsername(decodedUsername);

		Response result = RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
		// logNetPublishDownload decodes the username itself
		logNetPublishDownload(site, method.getAssetData(), username);
		return result;
	}

	/**
	 * The client query is mapped from JSON, and its gallery id is then overwritten with the
	 * site's, which limits results to the published gallery.
	 */
	@GET
	@Path("/{site_name}/asset/_derivative")
	public Response getDerivatives(@QueryParam("session") final String sessionId,
	                               @PathParam("site_name") final String siteName,
	                               @QueryParam("query") JSONObject jsonQuery,
	                               @QueryParam("async")	  final Boolean async,
	                               @QueryParam("imageOptions") JSONObject imageOptions,
	                               @HeaderParam("np-user") final String username)
	{
		try
		{
			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);
			imageOptions = preprocessImageOptions(site, imageOptions);

			AssetQuery assetQuery = new JsonObjectToAssetQuery().map(jsonQuery);
			assetQuery.setGalleryId(site.getAssetQuery().getGalleryId());

			GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY+sessionId,site.getCatalogId(),
																 assetQuery, imageOptions);
			method.async = Boolean.TRUE.equals(async);

			return invokeGetAssetDerivatives(method, site, username);
		}
		catch (DamEspException e) {
			// change to a jax-rs fault which will pass the message to the client
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * Starts from the original-only options. When a watermark is active,
	 * applySiteWatermarkOptionsToImageOptions sets originalOnly to false, so watermarked
	 * renditions are produced instead of raw originals.
	 */
	@GET
	@Path("/{site_name}/asset/{asset_ids}/_original")
	public Response getOriginalsByIds(@QueryParam("session") final String sessionId,
									  @PathParam("site_name") final String siteName,
									  @PathParam("asset_ids") final String assetIds,
									  @QueryParam("async")	  final Boolean async,
									  @HeaderParam("np-user") final String username)
	{
		NetPublishSite site = getEnabledSite(siteName, sessionId);		

		try
		{
			JSONObject imageOptions = RestUtils.getOriginalOnlyOptions();
			applySiteWatermark(site, imageOptions, true);
			AssetQuery assetQuery = ElasticSearchServer.getAssetQueryByIdFilteredByGallery(assetIds.split(","), site.getAssetQuery().getGalleryId());
			GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY+sessionId,site.getCatalogId(),
			                                                     assetQuery, imageOptions);
			method.async = Boolean.TRUE.equals(async);

			return invokeGetAssetDerivatives(method, site, username);
		}
		catch (DamEspException e) {
			// change to a jax-rs fault which will pass the message to the client
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * Same flow as getOriginalsByIds, but it selects assets with a client JSON query whose gallery
	 * id is replaced by the site's.
	 */
	@GET
	@Path("/{site_name}/asset/_original")
	public Response getOriginals(@QueryParam("session") final String sessionId,
								 @PathParam("site_name") final String siteName,
								 @QueryParam("query") JSONObject jsonQuery,
								 @QueryParam("async")	  final Boolean async,
								 @HeaderParam("np-user") final String username)
	{
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		JSONObject imageOptions = RestUtils.getOriginalOnlyOptions();
		applySiteWatermark(site, imageOptions, true);

		AssetQuery assetQuery = new JsonObjectToAssetQuery().map(jsonQuery);
		assetQuery.setGalleryId(site.getAssetQuery().getGalleryId());
		
		GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY+sessionId,site.getCatalogId(),
															 assetQuery, imageOptions);
		method.async = Boolean.TRUE.equals(async);

		return invokeGetAssetDerivatives(method, site, username);
	}

	/**
	 * Replaces a style word ("italic", "normal" or "bold") with a fixed font name, and returns any
	 * other name unchanged; for example, "Arial" stays "Arial". Callers check for null first,
	 * because switching on a null String throws NullPointerException.
	 */
	private static String getRealFontName(String fontName) {
		String result = fontName;
		switch (fontName) {
			case kStyleItalic:
			case kStyleNormal:
			case kStyleBold:
				result = "Journal Sans";
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * When the font name is a style word, that word becomes the style; otherwise the given style
	 * is kept and null becomes "normal". For example, ("Arial", null) gives "normal", and (null,
	 * "italic") gives "italic".
	 */
	private static String getFontStyle(String fontStyle, String fontName) {
		String result = fontStyle;
		switch (fontName) {
			case kStyleItalic:
			case kStyleNormal:
			case kStyleBold:
				result = fontName;
				break;
			default:
				break;
		}
		if (result == null) {
			result = kStyleNormal;
		}
		return result;
	}

	/**
	 * Writes each registered watermark key into imageOptions under its TaskSetting name,
	 * overwriting any client value with the same name. It then forces originalOnly to false and
	 * rewrites the font and style pair in the same way as watermarkSettingsToParameterMap.
	 */
	private static void applySiteWatermarkOptionsToImageOptions(JSONObject watermark, JSONObject imageOptions)
		throws JSONException
	{
		for (Iterator<?> iter = watermark.keys(); iter.hasNext(); )
		{
			Object key = iter.next();
			TaskSetting ts = siteWatermarkSettingToTaskSetting.get(key);
			Object value = watermark.opt(key.toString());

			if (ts != null && value != null)
			{
				imageOptions.put(ts.toString(), value.toString());
			}
		}

		imageOptions.put(TaskSetting.originalOnly.toString(), false);

		String fontName = imageOptions.optString(TaskSetting.watermarkFont.toString(), null);
		String fontStyle = imageOptions.optString(TaskSetting.watermarkFontStyle.toString(), null);
		if (fontName != null)
		{
			imageOptions.put(TaskSetting.watermarkFont.toString(), getRealFontName(fontName));
			imageOptions.put(TaskSetting.watermarkFontStyle.toString(), getFontStyle(fontStyle, fontName));
		}
	}

	/**
	 * Does not look up a site. The session id is appended to the key, and the comma-separated job
	 * ids are split into an array.
	 */
	@GET
	@Path("/job/{job_ids}/_status")
	public JSONArray getJobStatus(@QueryParam("session") final String sessionId,
							 @PathParam("job_ids") final String jobIds)
	{
		GetStatusForJobs method = new GetStatusForJobs(ImplementationUtils.SKELETON_KEY+sessionId,jobIds.split(","));
		return new InvocableMethodWrapper<JSONArray>().execute(method,new JobStatusArrayToJSONArray());
	}

	@PUT
	@Path("/job/{job_ids}/_cancel")
	public JSONArray cancelJobs(@QueryParam("session") final String sessionId,
								@PathParam("job_ids") final String jobIds)
	{
		// The cancellation result is discarded and the response has no body.
		CancelJobs method = new CancelJobs(ImplementationUtils.SKELETON_KEY+sessionId,jobIds.split(","), true);
		new InvocableMethodWrapper<Void>().execute(method, null);
		return null; 
	}

	@GET
	@Path("{url_name}/asset/{asset_id}/video")
	public Response getVideo(@QueryParam("session") final String sessionId,
							 @PathParam("url_name") final String siteName,
							 @PathParam("asset_id") final String assetId,
							 @QueryParam("t") final String startTime,
							 @HeaderParam("range") final String range)
	{
		// Site errors are raised as a RestFault before the try block. Any failure inside it
		// becomes a bare 500 response, with the details only in the log.
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		GetVideo m;
		Response resp;
		try
		{
			m = new GetVideo(ImplementationUtils.SKELETON_KEY+sessionId, site.getCatalogId(), assetId, null, startTime, range);
			resp = (Response) new InvocableMethodWrapper<Object>().execute(m, new IdentityMapper<Object>());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			resp = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return resp;
	}

	@GET
	@Path("/{url_name}/field_definition")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getFieldDefinitions(@QueryParam("session") final String sessionId,
										 @PathParam("url_name") final String siteName,
										 @QueryParam("fieldNames") JSONArray fieldNames,
										 @QueryParam("predefined_values") Boolean getPredefinedValues,
										 @QueryParam("flatten_predefined") Boolean flattenPredefined)
	{
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		// Without fieldNames, a null array is passed to GetFieldDefinitions. Predefined values are
		// requested only when predefined_values is explicitly true.
		String[] fieldNameArray = null;
		if (fieldNames != null)
		{
			fieldNameArray = RestUtils.jsonArrayOfStringsToList(fieldNames).toArray(new String[]{});
		}

		GetFieldDefinitions getFieldDefs = new GetFieldDefinitions (ImplementationUtils.SKELETON_KEY+sessionId, site.getCatalogId(), fieldNameArray, Boolean.TRUE.equals(getPredefinedValues));
		JSONArray fieldDefsJSONArray = new InvocableMethodWrapper<JSONArray>().execute(getFieldDefs, new FieldDefinitionsToJSONArray());

		// A failure while flattening is only logged, and the definitions are returned unflattened.
		if (Boolean.TRUE.equals(flattenPredefined))
		{
			try
			{
				addFlatPDLValuesToFieldDefs(fieldDefsJSONArray);
			}
			catch (JSONException e)
			{
				log.error("Error flattening PDL values for GET field_definition");
			}
		}

		return fieldDefsJSONArray;
	}

	/**
	 * Changes the array in place. Each definition with a non-empty nestedPredefinedValues array
	 * gets predefinedValues replaced by the depth-first flattened values; other definitions are
	 * left unchanged. For example, [{value:"A",children:[{value:"B"}]},{value:"C"}] gives
	 * ["A","B","C"].
	 */
	public static void addFlatPDLValuesToFieldDefs(JSONArray fieldDefsJSONArray) throws JSONException
	{
		for (int i=0; i < fieldDefsJSONArray.length(); i++)
		{
			JSONObject currentFieldDef = fieldDefsJSONArray.getJSONObject(i);
			List<String> flatPDLValues = new ArrayList<String>();

			if (currentFieldDef.optJSONArray("nestedPredefinedValues") != null)
			{
				JSONArray currentNestedPDLValues = currentFieldDef.optJSONArray("nestedPredefinedValues");

				if (currentNestedPDLValues.length() > 0)
				{
					flatPDLValues.addAll(flattenPDLValues(currentNestedPDLValues));
					currentFieldDef.put("predefinedValues", flatPDLValues);
				}
			}
		}
	}

	/**
	 * Lists each node's value before its children's values, recursing through "children".
	 * Duplicate values are kept, and an entry without "value" makes getString throw JSONException.
	 */
	private static List<String> flattenPDLValues(JSONArray nestedPDLValues) throws JSONException
	{
		List<String> flatPDLValues = new ArrayList<String>();

		for (int j=0; j < nestedPDLValues.length(); j++)
		{
			JSONObject currentObject = nestedPDLValues.getJSONObject(j);
			String value = currentObject.getString("value");
			flatPDLValues.add(value);
            
			if (currentObject.optJSONArray("children") != null)
			{
				List<String> flatChildren = flattenPDLValues(currentObject.optJSONArray("children"));
				flatPDLValues.addAll(flatChildren);
			}
		}

		return flatPDLValues;
	}

	/**
	 * Lets endpoints that declare no checked exceptions resolve and check a site, by converting
	 * DamEspException into a RestFault with the same code and message.
	 */
	private static NetPublishSite getEnabledSite(String siteName, String sessionId) {
		try
		{
			NetPublishSite result = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(result);
			return result;
		}
		catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * Disabled is checked before expiry, so a site that is both disabled and expired reports
	 * "disabled".
	 */
	private static void checkSiteEnabled(NetPublishSite site) throws DamEspException {
		if (!site.getEnabled())
			throw new DamEspException(FaultCode.NotAllowed, "site " + site.getUrlName() + " is disabled");
			
		if (site.expired())
			throw new DamEspException(FaultCode.NotAllowed, "site " + site.getUrlName() + " is expired.");		
	}

	/**
	 * Both properties must match exactly: allowDownloads must be "true" and allowedDownloadType
	 * must be the "all" name. A missing value for either one gives false.
	 */
	private boolean canRetrieveContent(NetPublishSite site) throws DamEspException {
		Map<String, String> siteProps = site.getSiteProperties();
		return Boolean.TRUE.toString().equals(siteProps.get("allowDownloads")) &&
				RestConstants.allowedDownloadType.all.toString().equals(siteProps.get("allowedDownloadType")) ;
	}

	/**
	 * Overwrites the query's gallery with the site's gallery when the site has one. If the site's
	 * gallery id is null, any gallery already on the client's query is kept.
	 */
	private static void sanitizeAssetQuery(NetPublishSite site, AssetQuery query) throws DamEspException
	{
		if (null == site)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving site information.");
		}

		if (null == query)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "query cannot be null");
		}

		AssetQuery siteQuery = site.getAssetQuery();
		if (null == siteQuery)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving site information.");
		}

		if (null != siteQuery.getGalleryId())
		{
			query.setGalleryId(siteQuery.getGalleryId());
		}
	}
}
