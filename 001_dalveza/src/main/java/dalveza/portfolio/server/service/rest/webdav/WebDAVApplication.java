/*
 * Serves vault catalogs over a read-only WebDAV interface built on JAX-RS: OPTIONS advertises
 * class 1 DAV, PROPFIND describes catalogs, folders and assets as Multi-Status XML, GET streams an
 * asset's bytes with optional byte ranges, and PUT is refused. GET and PROPFIND requests resolve
 * the caller's existing regular session from the security principal and map the catalog name to
 * its id through the catalog cache. They then turn the slash-separated WebDAV path into a
 * colon-separated path. That path is used both to query assets by their "Path" or "Directory Path"
 * field and to walk the catalog's vault folder tree. Downloads acquire a file from the vault and
 * hand it, with open blobs, to a streaming entity that closes the blobs and releases the cached
 * file once the body has been written.
 */
package dalveza.portfolio.server.service.rest.webdav;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetWatchFolders;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.VaultDiskCache;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.server.vault.VaultUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.ByteRange;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DataBlob;
import dalveza.portfolio.util.DateUtils;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Providers;

import net.java.dev.webdav.jaxrs.ResponseStatus;
import net.java.dev.webdav.jaxrs.methods.PROPFIND;
import net.java.dev.webdav.jaxrs.xml.elements.HRef;
import net.java.dev.webdav.jaxrs.xml.elements.MultiStatus;
import net.java.dev.webdav.jaxrs.xml.elements.Prop;
import net.java.dev.webdav.jaxrs.xml.elements.PropFind;
import net.java.dev.webdav.jaxrs.xml.elements.PropStat;
import net.java.dev.webdav.jaxrs.xml.elements.Status;
import net.java.dev.webdav.jaxrs.xml.properties.CreationDate;
import net.java.dev.webdav.jaxrs.xml.properties.DisplayName;
import net.java.dev.webdav.jaxrs.xml.properties.GetContentLength;
import net.java.dev.webdav.jaxrs.xml.properties.GetContentType;
import net.java.dev.webdav.jaxrs.xml.properties.GetLastModified;
import net.java.dev.webdav.jaxrs.xml.properties.ResourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hidden from the generated OpenAPI description; routes are rooted at "/", so the first path
 * segment is always taken as a catalog name.
 */
@Hidden
@Path("/")
public class WebDAVApplication extends Application
{
    private static final Logger log = LoggerFactory.getLogger(WebDAVApplication.class);
    /**
     * Taken once when the class loads; every folder response reports this same instant as both its
     * creation date and its last-modified date.
     */
    private static final Date now = new Date();

    /**
     * Injected by the JAX-RS runtime; getSessionIdForPrincipal reads the authenticated user from
     * it.
     */
    @Context
    private SecurityContext security;

    /**
     * Used for whole-file and single-range downloads, for each multipart part header and for the
     * getcontenttype property of assets.
     */
    private static final String kContentType = "application/octet-stream";

    @OPTIONS
    @Path("/")
    public final Response options_root()
    {
        // Delegates so the server root and a catalog URL answer OPTIONS with identical headers.
        return options();
    }

    @OPTIONS
    @Path("/{catalog_name}")
    public final Response options()
    {
    	// "DAV: 1" claims class 1 compliance only, so clients should not expect locking;
    	// "MS-Author-Via: DAV" tells Microsoft clients to use WebDAV for authoring.
    	return Response.noContent()
                .header("DAV","1")
                .header("Accept","GET,PROPFIND,OPTIONS")
                .header("MS-Author-Via","DAV")
                .build();
    }

    @PUT
    @Path("/{catalog_name}/{path : .+}")
    public Response putFile(@PathParam("catalog_name") String catalogName,
                               @PathParam("path") String path)
    {
        // Every upload is answered 406 without reading the body, which keeps the share read-only.
        return Response.status(406).build();
    }

    @GET
    @Path("/{catalog_name}/{path : .+}")
    @Produces(kContentType)
    public Response getAsset(@PathParam("catalog_name") String catalogName,
                             @PathParam("path") String path,
                             @HeaderParam("range") String rangeHeader,
                             @HeaderParam(HttpHeaders.USER_AGENT) String userAgent) throws Exception
    {
        // Session lookup comes first, so an anonymous or logged-out caller fails with
        // InvalidCredentials before any catalog or asset work.
        final String sessionId = getSessionIdForPrincipal();
        Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfoByName(catalogName);
        if (catalogInfo == null) {
            throw new RestFault(FaultCode.InvalidParameters, "Nonexistent catalog");
        }
        final String catalogId = catalogInfo.catalogGuid;
        // The session is checked against the resolved catalog id before anything in that catalog
        // is queried.
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        // For example "Photos/a.jpg" becomes ":Photos:a.jpg", which must equal an asset's "Path"
        // field exactly.
        final Asset asset = getAssetAtPath(sessionId, catalogId, webDAVPathToPortfolioPath(path));
        if (asset == null) {
            throw new RestFault(FaultCode.FileNotFound, "Cannot find asset");
        }

        // Locked assets are refused with InsufficientPrivileges instead of being streamed.
        boolean isLocked = ImplementationUtils.checkIsLocked(catalogId, asset.getAssetId());
        if (isLocked) {
            throw new RestFault(FaultCode.InsufficientPrivileges, "Cannot download; asset is locked.");
        }

        // The returned file is released by WebDavStreamingOutput after the body is written.
        File file = VaultUtils.createSynchronizedAssetContents(catalogId, asset.getAssetId());
        ByteRange[] ranges = null;
        DataBlob[] blobs = null;
        Response.ResponseBuilder builder = null;
        // A fresh random boundary per response; it is only used when several ranges produce a
        // multipart body.
        String partSeparator = UUID.randomUUID().toString();
        try {
            long totalContentLength = file.length();
            // Shadows the class constant with the same value.
            String kContentType = "application/octet-stream";

            // A "Darwin" user agent marks a Mac client. For those clients the third parse argument
            // is false, and a range whose last byte reaches or passes the file length makes the
            // request unsatisfiable. For a 100-byte file, "bytes=0-100" has last 100 >= 100 and
            // gets 416.
            boolean isMacClient = userAgent != null && userAgent.contains("Darwin");
            // Mac clients get a 416 for ranges reaching past the end instead of the full content
            boolean badRange = false;
            if (null != rangeHeader) {
                try {
                    ranges = ByteRange.parseRangeHeader(rangeHeader, totalContentLength, !isMacClient);

                    // A header that parses to no ranges is treated as unsatisfiable and answered
                    // 416.
                    if (ranges == null || ranges.length == 0) {
                        badRange = true;
                    } else if (isMacClient) {
                        for (ByteRange range : ranges) {
                            if (range.last() >= totalContentLength) {
                                badRange = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("invalid range header [" + rangeHeader + "], returning all content");
                    ranges = null;
                }
            }

            // Each range gets its own RandomAccessFile, so every blob reads independently from its
            // own offset. One range gives 206 with a Content-Range such as "bytes 0-99/1000".
            // Several ranges give 206 with a multipart/byteranges type whose parts are written
            // later by WebDavStreamingOutput.
            if (!badRange && null != ranges) {
                blobs = new DataBlob[ranges.length];
                for (int i = 0; i < ranges.length; i++) {
                    blobs[i] = new DataBlob(new RandomAccessFile(file, "r"), ranges[i].first(), ranges[i].length());
                }
                builder = Response.status(Response.Status.PARTIAL_CONTENT);
                if (1 == ranges.length) {
                    builder.type(kContentType);
                    builder.header("Accept-Ranges", "bytes");
                    builder.header("Content-Range",
                            "bytes " + ranges[0].first() + '-' + ranges[0].last() + '/' + ranges[0].total());
                } else if (1 < ranges.length) {
                    builder.type("multipart/byteranges; boundary=" + partSeparator);
                }
            } else if (!badRange) {
                blobs = new DataBlob[1];
                blobs[0] = new DataBlob(new RandomAccessFile(file, "r"), 0, file.length());
                builder = Response.status(Response.Status.OK);
                builder.type(kContentType);
                builder.header("Accept-Ranges", "bytes");
            } else {
                // No entity is attached here because blobs stays null.
                builder = Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE);
            }
        } catch (Exception e) {
            // Blobs opened before the failure are closed before rethrowing; closeBlobs skips the
            // unfilled null slots of a partly built array.
            closeBlobs(blobs);
            throw e;
        }

        if (blobs != null) {
            // From here the streaming output owns the blobs and the cached file; nothing else
            // closes them on the success path.
            builder.entity(new WebDavStreamingOutput(file, blobs, ranges, partSeparator));
        }

        return builder.build();
    }


    /**
     * Runs when the container writes the response body, after getAsset has returned, so it keeps
     * the file and blobs alive until then.
     */
    private static class WebDavStreamingOutput implements StreamingOutput
    {
        private final File file;
        private final DataBlob[] blobs;
        private final ByteRange[] byteRanges;
        private final String partSeparator;

        public WebDavStreamingOutput(File file, DataBlob[] blobs, ByteRange[] ranges, String partSeparator) throws IOException
        {
            this.file = file;
            this.blobs = blobs;
            this.byteRanges = ranges;
            this.partSeparator = partSeparator;
        }

        @Override
        public void write(OutputStream os) throws IOException, WebApplicationException
        {
            try {
                try (OutputStream out = new BufferedOutputStream(os)) {

                    // A single blob is written raw. With several, each is preceded by its part
                    // headers and the body ends with the closing "--boundary--" line. An empty
                    // array writes nothing.
                    if (blobs.length == 1) {
                        blobs[0].write(out);
                    } else if (blobs.length > 1) {
                        for (int i = 0; i < byteRanges.length; i++) {
                            String headers = makePartHeaders(byteRanges[i], partSeparator);
                            out.write(headers.getBytes("UTF-8"));
                            blobs[i].write(out);
                        }
                        out.write(("--" + partSeparator + "--").getBytes("UTF-8"));
                    }
                }
            } catch (Exception e) {
                // Matched by simple class name, so a client that disconnects mid-download is only
                // logged at debug level; any other failure is wrapped as a DamEspException.
                if (e.getClass().getSimpleName().equals("ClientAbortException")) {
                    log.debug(e.toString());
                } else {
                    throw DamEspException.damEspExceptionForException(e);
                }
            } finally {
                // Runs on both success and failure, so blobs are closed and the cached file is
                // released however writing ends.
                closeBlobs(blobs);
                VaultDiskCache.releaseCachedFile(file);
            }
        }
    }

    /**
     * Tolerates a null array and null slots; a close failure is logged and ignored so the
     * remaining blobs still get closed.
     */
    private static void closeBlobs(DataBlob[] blobs)
    {
        if (blobs != null) {
            for (DataBlob blob : blobs) {
                if (blob != null) {
                    try {
                        blob.close();
                    } catch (IOException ioe) {
                        log.debug("Unable to close blob.", ioe);
                    }
                }
            }
        }
    }

    /**
     * Builds one part preamble, for example "--sep\r\nContent-Range: bytes
     * 0-99/1000\r\nContent-Type: application/octet-stream\r\n\r\n", with the blank line separating
     * headers from the part bytes.
     */
    private static String makePartHeaders(ByteRange range, String separator)
    {
        String result = "--" + separator + "\r\n";
        result += "Content-Range: bytes " + range.first() + "-" + range.last() + "/" + range.total() + "\r\n";
        // only a problem if we write a multi-part message with anything but the same type...force it
        result += HttpHeaders.CONTENT_TYPE + ": " + kContentType + "\r\n\r\n";
        return result;
    }


    /**
     * File names Finder and Spotlight probe at the top level; PROPFIND on a catalog segment with
     * one of these names fails at once instead of being looked up as a catalog.
     */
    private static Set<String> CATALOG_NAMES_TO_IGNORE = new HashSet<>();

    static {
        // these files are Apple specific (OSX, iOS,...)
        CATALOG_NAMES_TO_IGNORE.add(".DS_Store"); // Finder meta-data
        CATALOG_NAMES_TO_IGNORE.add(".metadata_never_index"); // Spotlight
        CATALOG_NAMES_TO_IGNORE.add("._.");// generic dot files
        CATALOG_NAMES_TO_IGNORE.add(".Spotlight-V100"); // Spotlight
    }


    @PROPFIND
    @Path("{catalog_name}")
    public final Response propfind(@PathParam("catalog_name") String catalogName,
                                   @Context UriInfo uriInfo,
                                   @DefaultValue("infinity") @HeaderParam("Depth") String depth,
                                   @Context Providers providers,
                                   InputStream entityStream,
                                   @HeaderParam("Content-Length") long contentLength,
                                   @Context HttpHeaders httpHeaders) throws Exception
    {
        log.debug("Responding to PROPFIND request with empty path");

        if (CATALOG_NAMES_TO_IGNORE.contains(catalogName)) {
            throw new RestFault(FaultCode.InvalidParameters, "Ignoring catalog: " + catalogName);
        } else {
            // Delegates with an empty path, which webDAVPathToPortfolioPath turns into ":", the
            // catalog root that subfolderExists accepts without consulting the folder tree.
            return propfind(catalogName, "", uriInfo, depth, providers, entityStream, contentLength, httpHeaders);
        }
    }


    /**
     * Describes the server root as a collection. For any Depth other than "0", including the
     * default "infinity", one child collection is added per catalog in the session, so the listing
     * is only one level deep.
     */
    @PROPFIND
    @Path("/")
    public final Response propfind_root(@Context UriInfo uriInfo,
                                        @DefaultValue("infinity") @HeaderParam("Depth") String depth,
                                        @Context Providers providers,
                                        InputStream entityStream,
                                        @HeaderParam("Content-Length") long contentLength,
                                        @Context HttpHeaders httpHeaders) throws Exception
    {
        final String sessionId = getSessionIdForPrincipal();

        // The null path only appears in the debug log of the parsed request.
        final Prop requestedProperties = getRequestedProperties(null, contentLength, providers, entityStream, httpHeaders);

        net.java.dev.webdav.jaxrs.xml.elements.Response folder = responseForFolder(new HRef(uriInfo.getRequestUri()), requestedProperties);

        Response response;

        if (depth.equals("0")) {
            response = responseWithEntity(folder);
        } else {
            Collection<net.java.dev.webdav.jaxrs.xml.elements.Response> responses = new LinkedList<>(Collections.singletonList(folder));

            SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
            Set<String> catalogIds = session.listCatalogIds();

            for (String catalogId : catalogIds) {
                // Catalogs not stored in the vault, or missing from the catalog cache, are left
                // out of the listing.
                if (!StorageUtil.isVaultCatalog(catalogId)) continue;

                Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
                if (catalogInfo == null) continue;

                // Each catalog's href is the request URI plus its catalog name, which is the
                // segment the catalog-level routes expect.
                net.java.dev.webdav.jaxrs.xml.elements.Response subfolder = responseForFolder(new HRef(uriInfo.getRequestUriBuilder().path(catalogInfo.catalogName).build()), requestedProperties);
                responses.add(subfolder);
            }

            response = responseWithEntity(responses.toArray(new net.java.dev.webdav.jaxrs.xml.elements.Response[responses.size()]));
        }

        return response;
    }


    /**
     * Resolves the path in a fixed order: an asset with that exact Path wins, then a folder in the
     * vault tree, otherwise 404 with no body.
     */
    @PROPFIND
    @Path("{catalog_name}/{path : .+}")
    public final Response propfind(@PathParam("catalog_name") String catalogName,
                                   @PathParam("path") String path,
                                   @Context UriInfo uriInfo,
                                   @DefaultValue("infinity") @HeaderParam("Depth") String depth,
                                   @Context Providers providers,
                                   InputStream entityStream,
                                   @HeaderParam("Content-Length") long contentLength,
                                   @Context HttpHeaders httpHeaders) throws Exception
    {
        final String sessionId = getSessionIdForPrincipal();
        Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfoByName(catalogName);
        if (catalogInfo == null) {
            throw new RestFault(FaultCode.InvalidParameters, "Nonexistent Catalog Name: " + catalogName);
        }
        final String catalogId = catalogInfo.catalogGuid;
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        final String portfolioPath = webDAVPathToPortfolioPath(path);
        final Prop requestedProperties = getRequestedProperties(portfolioPath, contentLength, providers, entityStream, httpHeaders);

        Response response;

        // First, we will see if it's an asset.
        log.debug("Checking if '" + portfolioPath + "' is an asset");
        final Asset queriedAsset = getAssetAtPath(sessionId, catalogId, portfolioPath);
        if (queriedAsset != null) {
            log.debug("'" + portfolioPath + "' is an asset");
            // check if it has unembedded metadata changes with a stale SIZE...
            // not much we can do here to make the stale META data match.
            // Just make the size match so it appears correct.
            if ("true".equals(queriedAsset.getSingleValueForName("com.dalveza.portfolio.hasUnembeddedMetadataChanges"))) {
                File file = null;
                try {
                    file = VaultDiskCache.acquireCachedFile(catalogInfo.catalogGuid, queriedAsset, null);
                    (new MetadataEmbedder()).embed(
                            catalogId,
                            file.getPath(),
                            queriedAsset,
                            new DB().getMetadataMappings(Cache.getCachedCatalogInfo(catalogId).internalId)
                    );
                    queriedAsset.setSingleValueForName("File Size", String.valueOf(file.length()));
                } catch (Exception e) {
                    log.error("unable to compute real size of asset " + queriedAsset.getAssetId(), e);
                } finally {
                    // Runs whether or not embedding succeeded, and the cached file is released
                    // only if it was acquired.
                    DB.clearHandle();
                    if(file != null) {
                    VaultDiskCache.releaseCachedFile(file);
                    }
                }
            }

            response = responseWithEntity(responseForAsset(uriInfo, queriedAsset, requestedProperties));

            // Next, we will see if it's a subfolder
        } else if (subfolderExists(catalogId, portfolioPath)) {
            net.java.dev.webdav.jaxrs.xml.elements.Response folder = responseForFolder(new HRef(uriInfo.getRequestUri()), requestedProperties);

            // Depth "0" returns just the folder itself.
            if (depth.equals("0")) {
                response = responseWithEntity(folder);
                log.debug("Responding to DEPTH_0 query for '" + portfolioPath + "'. It should be a folder");
            } else {
                // Any other Depth returns the folder, then the assets directly inside it, then its
                // immediate subfolders; deeper levels are never included.
                List<net.java.dev.webdav.jaxrs.xml.elements.Response> responses = new LinkedList<>(Collections.singletonList(folder));
                List<Asset> assets = listAssetsInDirectory(sessionId, catalogId, portfolioPath);
                for (Asset asset : assets) {
                    net.java.dev.webdav.jaxrs.xml.elements.Response file = responseForAsset(uriInfo, asset, requestedProperties);
                    responses.add(file);
                }
                Set<Folder> subfolders = getSubfoldersForToken(sessionId, catalogId, portfolioPath);
                for (Folder f : subfolders) {
                    net.java.dev.webdav.jaxrs.xml.elements.Response subfolder = responseForFolder(new HRef(uriInfo.getRequestUriBuilder().path(f.getName()).build()), requestedProperties);
                    responses.add(subfolder);
                }

                response = responseWithEntity(responses.toArray(new net.java.dev.webdav.jaxrs.xml.elements.Response[responses.size()]));
            }
            // Neither an asset nor a folder.
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }

        return response;
    }


    /**
     * Wraps the given entries in a 207 Multi-Status XML body.
     */
    private static Response responseWithEntity(net.java.dev.webdav.jaxrs.xml.elements.Response... responses)
    {
        return Response.status(ResponseStatus.MULTI_STATUS).entity(new MultiStatus(responses)).type(MediaType.APPLICATION_XML).build();
    }


    /**
     * Requested properties are matched to known ones by simple class name; unknown names are
     * dropped silently rather than reported. A request for DisplayName and a custom property
     * yields only DisplayName; a null request yields an empty list.
     */
    private static List<Object> getAvailableProperties(Prop requestedProperties, Map<String, Object> knownProperties)
    {
        List<Object> returnedProperties = new ArrayList<>();
        if (requestedProperties != null) {
            for (Object requestedProperty : requestedProperties.getProperties()) {
                Object o = knownProperties.get(requestedProperty.getClass().getSimpleName());
                if (o != null) returnedProperties.add(o);
            }
        }
        return returnedProperties;
    }


    /**
     * When nothing was requested, or none of the requested properties is known, all three folder
     * properties are returned under a single 200 propstat.
     */
    private static net.java.dev.webdav.jaxrs.xml.elements.Response responseForFolder(HRef hRef, Prop requestedProperties)
    {
        Map<String, Object> knownProperties = new HashMap<>();
        knownProperties.put(CreationDate.class.getSimpleName(), new CreationDate(now));
        knownProperties.put(GetLastModified.class.getSimpleName(), new GetLastModified(now));
        knownProperties.put(ResourceType.class.getSimpleName(), ResourceType.COLLECTION);

        List<Object> returnedProperties = getAvailableProperties(requestedProperties, knownProperties);

        if (returnedProperties.isEmpty())
            returnedProperties.addAll(knownProperties.values());

        return new net.java.dev.webdav.jaxrs.xml.elements.Response(hRef, null, null, null, new PropStat(new Prop(returnedProperties.toArray()), new Status(Response.Status.OK)));
    }


    /**
     * Property values come from the asset's fields, and the href is the request URI with the
     * asset's Filename appended. A missing or non-numeric "File Size" makes Long.valueOf throw
     * NumberFormatException.
     */
    private static net.java.dev.webdav.jaxrs.xml.elements.Response responseForAsset(UriInfo uriInfo, Asset asset, Prop requestedProperties)
    {
        final Map<String, Object> knownProperties = new HashMap<>();
        knownProperties.put(CreationDate.class.getSimpleName(), new CreationDate(DateUtils.stringToDate2(asset.getSingleValueForName("Created"))));
        knownProperties.put(GetLastModified.class.getSimpleName(), new GetLastModified(DateUtils.stringToDate2(asset.getSingleValueForName("Last Modified"))));
        knownProperties.put(GetContentType.class.getSimpleName(), new GetContentType(kContentType));
        knownProperties.put(DisplayName.class.getSimpleName(), new DisplayName(asset.getSingleValueForName("Filename")));
        knownProperties.put(GetContentLength.class.getSimpleName(), new GetContentLength(Long.valueOf(asset.getSingleValueForName("File Size"))));

        List<Object> returnedProperties = getAvailableProperties(requestedProperties, knownProperties);

        // Same fallback as for folders: an empty match returns every known asset property.
        if (returnedProperties.isEmpty())
            returnedProperties.addAll(knownProperties.values());

        return new net.java.dev.webdav.jaxrs.xml.elements.Response(new HRef(uriInfo.getRequestUriBuilder().path(asset.getSingleValueForName("Filename")).build()), null, null, null,
                new PropStat(new Prop(returnedProperties.toArray()), new Status(Response.Status.OK))
        );
    }


    /**
     * Covers the fields responseForAsset reads plus "Path" and the unembedded-metadata flag
     * checked in propfind.
     */
    private static String[] getListAssetsFieldNames()
    {
        return new String[] { "Filename", "Path", "File Size", "Created", "Last Modified", "com.dalveza.portfolio.hasUnembeddedMetadataChanges" };
    }

    private static AssetQueryResultOptions getAssetQueryResultOptions()
    {
        AssetQueryResultOptions aqResultOptions = new AssetQueryResultOptions();
        // Asks for pages of 10000 assets; listAssetsInDirectory reads only the assets of the
        // single result it gets back.
        aqResultOptions.setPageSize(10000);
        aqResultOptions.setFieldNames(getListAssetsFieldNames());
        return aqResultOptions;
    }


    private static Asset getAssetAtPath(String sessionId, String catalogId, String path) throws DamEspException
    {
        Asset asset = null;

        AssetQuery aq = new AssetQuery();
        AssetQueryTerm aqt = new AssetQueryTerm(QueryOperator.equalValue, "Path", new String[] {path }, null);
        aq.setQueryTerm(aqt);
        AssetQueryResultOptions resultOptions = getAssetQueryResultOptions();
        // Replaces the listing field names with every field defined for the catalog, so the
        // returned asset carries all metadata, including what the embedder uses.
        Set<String> fieldNames = Cache.getCachedCatalogInfo(catalogId).fieldDefinitionMap.keySet();
        resultOptions.setFieldNames(fieldNames.toArray(new String[fieldNames.size()]));
        AssetQueryResults results = (new GetAssets(sessionId, catalogId, aq, resultOptions)).invoke();

        // If several assets share the path only the first is used; none gives null, which callers
        // turn into a fault or a folder check.
        if(results.getTotalNumberOfAssets() > 0) {
            asset = results.getAssets()[0];
        }
        return asset;
    }


    private static List<Asset> listAssetsInDirectory(String sessionId, String catalogId, String directoryPath) throws DamEspException
    {
        String path = directoryPath;
        // Directory paths are matched with a trailing colon, so ":Photos" is queried as ":Photos:"
        // while the root ":" stays unchanged.
        if (!path.endsWith(":")) path += ':';

        AssetQuery aq = new AssetQuery();
        AssetQueryTerm aqt = new AssetQueryTerm(QueryOperator.equalValue, "Directory Path", new String[] { path }, null);
        aq.setQueryTerm(aqt);
        AssetQueryResults results = (new GetAssets(sessionId, catalogId, aq, getAssetQueryResultOptions())).invoke();

        return Arrays.asList(results.getAssets());
    }


    // converts a slash-separated WebDAV path into a colon-separated Portfolio path
    private static String webDAVPathToPortfolioPath(String webDAVPath)
    {
        // Always adds a leading colon: "Photos/2020/a.jpg" becomes ":Photos:2020:a.jpg" and ""
        // becomes ":".
        return ':' + webDAVPath.replace('/', ':');
    }


    /**
     * Takes the session id in apiKey. The path is walked one colon-separated part at a time from
     * the catalog's tree root, and the found folder's direct subfolders are returned.
     */
    private Set<Folder> getSubfoldersForToken(String apiKey, String catalogId, String path) throws DamEspException
    {
        Set<WatchFolder> watchFolders = (new GetWatchFolders(apiKey, catalogId)).invoke();
        // Iterator.next throws NoSuchElementException when the catalog has no watch folders; a
        // null first element returns an empty set.
        final WatchFolder currentWatchFolder = watchFolders.iterator().next();
        String relpath = path;
        if (!relpath.endsWith(":")) relpath += ':';
        Folder nextFolder;
        Set<Folder> outputFolders = new HashSet<>();
        if (currentWatchFolder == null) {
            return outputFolders;
        }
        // Splitting ":Photos:2020:" gives "", "Photos" and "2020"; empty parts are skipped, and
        // once a part is not found nextFolder stays null so the result is empty.
        final String[] parts = relpath.split(":");
        nextFolder = VaultFolderTree.getTreeForCatalog(catalogId).getFolderTree();
        for (String part : parts) {
            if ((null != nextFolder) && !part.isEmpty()) {
                nextFolder = getFolder(part, nextFolder);
            }
        }

        if (null != nextFolder) {
            final Folder[] subfolders = nextFolder.getSubfolders();
            if (subfolders != null) {
                outputFolders = new HashSet<Folder>(Arrays.asList(subfolders));
            }
        }

        return outputFolders;
    }


    /**
     * Exact, case-sensitive search of the direct subfolders only; returns null when there is no
     * match or no subfolder array.
     */
    private static Folder getFolder(String name, Folder nextFolder)
    {
        if (nextFolder.getSubfolders() == null) return null;

        for (Folder subby : nextFolder.getSubfolders()) {
            if (name.equals(subby.getName())) return subby;
        }
        return null;
    }


    /**
     * Reuses only an existing regular session for the principal's name and never creates one, so a
     * user without a session gets InvalidCredentials.
     */
    private String getSessionIdForPrincipal()
    {
        String result = null;

        String username = null;

        final Principal principal = security.getUserPrincipal();
        if (principal != null) {
            username = principal.getName();
        }
        if (username == null) {
            throw new RestFault(FaultCode.InvalidCredentials, "no username in context");
        }

        SessionFactory.Session session = SessionFactory.getInstance().getExistingSessionOfType(username, SessionFactory.SessionType.Regular);
        if (session != null) {
            result = session.getSessionId();
        } else {
            throw new RestFault(FaultCode.InvalidCredentials, "user is not logged in");
        }

        return result;
    }


    /**
     * Null or empty paths are false and ":" is always true. Otherwise every non-empty part must
     * name a child of the previous folder, so ":Photos:2020" needs "Photos" under the root and
     * "2020" under it. A catalog with no tree root is false.
     */
    private static boolean subfolderExists(String catalogId, String path)
    {
        boolean subfolderExists = false;
        if (path != null && !path.isEmpty()) {
            if (":".equals(path)) {
                subfolderExists = true;
            } else {
                Folder nextFolder = VaultFolderTree.getTreeForCatalog(catalogId).getFolderTree();
                if (nextFolder != null) {
                    subfolderExists = true;
                    for (String part : path.split(":")) {
                        if (!part.isEmpty()) {
                            nextFolder = getFolder(part, nextFolder);
                            if (nextFolder == null) {
                                subfolderExists = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return subfolderExists;
    }

    /**
     * The body is parsed only when Content-Length is positive. A request without that header, or
     * with an empty body, yields null, and the responses then fall back to all known properties.
     */
    private Prop getRequestedProperties(String portfolioPath, long contentLength, Providers providers, InputStream entityStream, HttpHeaders httpHeaders) throws Exception
    {
        Prop requestedProperties = null;
        if (contentLength > 0L) {
            // The body is read as XML through whichever PropFind reader the runtime has
            // registered, whatever content type the client declared.
            final MessageBodyReader<PropFind> reader = providers.getMessageBodyReader(PropFind.class,
                    PropFind.class,
                    new Annotation[0],
                    MediaType.APPLICATION_XML_TYPE
            );
            final PropFind entity = reader.readFrom(PropFind.class,
                    PropFind.class,
                    new Annotation[0],
                    MediaType.APPLICATION_XML_TYPE,
                    httpHeaders.getRequestHeaders(),
                    entityStream
            );
            requestedProperties = entity.getProp();
            log.debug("Received request for: " + requestedProperties + " for path: '" + portfolioPath + "'");
        }
        return requestedProperties;
    }


}
