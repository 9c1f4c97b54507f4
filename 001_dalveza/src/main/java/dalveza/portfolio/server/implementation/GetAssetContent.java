/*
 * Serves an asset's binary content as a JAX-RS Response and supports HTTP byte-range requests.
 * invoke validates the parameters and the session, loads the asset's extension and path fields,
 * and lets a user without the accessOriginals permission fetch only pdf assets unless
 * canDownloadAllContent is set. getResponseWithRangeSupport picks a vault-backed or file-backed
 * RangeWriter from the cached catalog info and gets the content size. It then parses the Range
 * header against that size and builds a 200, a single-range 206, a multipart 206 or a 416
 * response. The body is a StreamingOutput that hands the writing to the chosen writer. Failures in
 * invoke become HTTP status codes instead of propagating.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.ByteRange;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.HttpUtils;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAssetContent implements Invocable<Response> {

    private static final Logger log = LoggerFactory.getLogger(GetAssetContent.class);

    private String sessionId;
    private String catalogId;
    private String assetId;
    private String rangeHeader;
    /**
     * When true, the pdf-only rule in invoke is skipped for users without the accessOriginals
     * permission; it can only be turned on through setCanDownloadAllContent.
     */
    private boolean canDownloadAllContent = false;
    
    /**
     * Used as the type of a full body, of a single-range body and of each part of a multipart
     * body.
     */
    final static String kContentType = "application/octet-stream";

    public GetAssetContent(String session, String catalogId, String assetId, String rangeHeader) {
        this.sessionId = session;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.rangeHeader = rangeHeader; 
    }
    
    @Override
    public Response invoke() throws DamEspException {
        SessionFactory.Session session = null;
        try {
            ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
            ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
            session = ImplementationUtils.checkSessionId(sessionId, catalogId);
            ValidationUtils.checkNullOrEmptyParameter(assetId, "assetId");
        }
        catch (DamEspException e) {
            // Validation and session failures are returned as a bare status derived from the fault
            // code rather than thrown. This also means session is non-null whenever the second
            // block runs.
            return Response.status(HttpUtils.faultCodeToHttpStatus(e.getFaultCode())).build();
        }

        try {
            // Both fields are requested so the asset carries "Extension Win" for hasExtension and
            // "Path" for the file-backed branch of getResponseWithRangeSupport.
            Set<String> fieldNames = new HashSet<>();
            fieldNames.add("Extension Win");
            fieldNames.add("Path");
            Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, fieldNames);
            if (asset == null)
                throw new DamEspException(FaultCode.FileNotFound, "asset does not exist");
            // Access is refused only when all three hold. For example, a user without
            // accessOriginals asking for an asset whose extension is "TIF" gets
            // InsufficientPrivileges, while the same user gets a "PDF" asset, because the
            // comparison lowercases the asset's extension.
            if (!canDownloadAllContent &&
                !session.hasPermission(catalogId, UserPermission.accessOriginals) && 
                !hasExtension(asset, "pdf"))
                throw new DamEspException(FaultCode.InsufficientPrivileges, "user may not download non-pdf content");
            
            return getResponseWithRangeSupport(catalogId, asset);
        }
        catch (Exception e) {
            log.debug(e.getMessage(), e);
            // Every exception, including the DamEspExceptions thrown just above and any from
            // building the response, is reduced to a fault code and then to an HTTP status with no
            // body.
            FaultCode fc = DamEspException.damEspExceptionForException(e).getFaultCode();
            return Response.status(HttpUtils.faultCodeToHttpStatus(fc)).build();
        }
    }

    public void setCanDownloadAllContent(boolean v) {
        canDownloadAllContent = v;
    }
    
    /**
     * Only the asset's value is lowercased, so lcExtension must already be lowercase. When either
     * side is null, the result is true only if both are null, because == on two nulls is true.
     */
    private boolean hasExtension(Asset asset, String lcExtension) {
        String assetExt = asset.getSingleValueForName("Extension Win");
        if (assetExt != null && lcExtension != null)
            return lcExtension.equals(assetExt.toLowerCase());
        else
            return assetExt == lcExtension;
    }
    
    /**
     * Lets the response code stream whole content or ranges without knowing whether the bytes come
     * from a vault or a plain file.
     */
    private static abstract class RangeWriter {
        /**
         * Writes the given ranges; multipart headers are written before each part when there is more than one range.
         */
        public abstract void writeRanges(ByteRange[] byteRanges, String partSeparator, OutputStream out) throws Exception;
        
        /**
         * Writes the whole content.
         */
        public abstract void writeAll(OutputStream out) throws Exception;
    }

    private static class FileRangeWriter extends RangeWriter {
        
        private File sourceFile;
        
        public FileRangeWriter(File f) {
            sourceFile = f;
        }

        @Override
        public void writeRanges(ByteRange[] byteRanges, String partSeparator, OutputStream out) throws Exception {
            // One read-only RandomAccessFile serves every range in the request and is closed by
            // try-with-resources after the last one, even if a write fails.
            try (RandomAccessFile raf = new RandomAccessFile(sourceFile, "r")) {
                for (ByteRange range : byteRanges) {
                    // Part headers are written only for multipart responses. A single range is
                    // sent as raw bytes because its range is described by the Content-Range header
                    // of the response.
                    if (byteRanges.length > 1) {
                        String headers = ImplementationUtils.makePartHeaders(range, partSeparator, kContentType);
                        out.write(headers.getBytes("UTF-8"));
                    }
                    writeByteRange(range, raf, out);
                }
            }
        }
        
        @Override
        public void writeAll(OutputStream out) throws Exception {
            try (FileInputStream fis = new FileInputStream(sourceFile)) {
                IOUtils.copy(fis, out);
            }
        }
    }

    private static class VaultRangeWriter extends RangeWriter {
        
        private String catalogId;
        private String assetId;
        
        public VaultRangeWriter(String catalogId, String assetId) {
            this.catalogId = catalogId;
            this.assetId = assetId;
        }

        @Override
        public void writeRanges(ByteRange[] byteRanges, String partSeparator, OutputStream out) throws Exception {
            // A vault is created once per call. Each range is then fetched with its start offset
            // and length instead of seeking in a local file.
            Vault vault = VaultFactory.createForCatalog(catalogId);
            
            for (ByteRange range : byteRanges) {
                if (byteRanges.length > 1) {
                    String headers = ImplementationUtils.makePartHeaders(range, partSeparator, kContentType);
                    out.write(headers.getBytes("UTF-8"));
                }
                vault.getAssetContent(assetId, null, range.first(), range.length(), out);
            }
        }
        
        @Override
        public void writeAll(OutputStream out) throws Exception {
            // A whole-content write creates its own vault instance, separate from the one used to
            // get the size.
            VaultFactory.createForCatalog(catalogId).getAssetContent(assetId, null, out);
        }
    }

    /**
     * Builds the content response, honoring the range header if one was given.
     */
    private Response getResponseWithRangeSupport(String catalogId, Asset asset) throws Exception
    {
        // Check the catalog to see if it is using a "vault"

        boolean isVault = Cache.getCachedCatalogInfo(catalogId).isVault();

        // The size has to be known before any Range header is parsed, because parseRangeHeader
        // needs the total length to resolve the ranges.
        long size = 0;
        RangeWriter rangeWriter;
        if (isVault) {
            size = VaultFactory.createForCatalog(catalogId).getAssetContentLength(assetId, null);
            rangeWriter = new VaultRangeWriter(catalogId, assetId);
        }
        else {
            // Get the path name from the asset
            Set<String> fieldNames = new HashSet<>();
            fieldNames.add("Path");
            // The stored path goes through resolvePath before use, so the value in the "Path"
            // field may not be usable as a file location on its own.
            String path = asset.getSingleValueForName("Path");
            path = ImplementationUtils.resolvePath(path);
            
            // Determine the size from the file
            File sourceFile = new File(path);
            try {
                // Reading the size here makes a missing or unreadable file fail with FileNotFound
                // before any response is built. Without it, the error would only surface while the
                // body is streaming, after the status was already chosen.
                size = Files.size(sourceFile.toPath());
            }
            catch (IOException e) {
                throw new DamEspException(FaultCode.FileNotFound, "no file found for asset or file is unreadable");
            }
            
            rangeWriter = new FileRangeWriter(sourceFile);
        }
        
        ByteRange[] ranges = null;
        if (null != rangeHeader) {
            try {
                // A header that fails to parse is logged and treated as if no range had been
                // requested, so the client gets a 200 with the whole content instead of an error.
                ranges = ByteRange.parseRangeHeader(rangeHeader, size);
            }
            catch (Exception e) {
                log.error("invalid range header [" + rangeHeader + "], returning all content");
                ranges = null;
            }
        }

        // Copied into a final variable so the anonymous StreamingOutput below can capture it.
        final ByteRange[] byteRanges = ranges;
        // A fresh random boundary is made for each response, so part separators differ between
        // requests. It is used only when there is more than one range.
        final String partSeparator = UUID.randomUUID().toString();
        Response.ResponseBuilder builder;

        if (null != byteRanges) {
            builder = Response.status(206); // Partial Content
            if (1 == byteRanges.length) {
                builder.type(kContentType);
                addCommonRangeResponseHeaders(builder);
                // For example, a request for bytes 0 to 99 of a 1000-byte asset gets
                // "Content-Range: bytes 0-99/1000". No Content-Length is set on range responses.
                builder.header("Content-Range", "bytes " + byteRanges[0].first() + "-" + byteRanges[0].last() + "/" + byteRanges[0].total());
            }
            else if (1 < byteRanges.length) {
                // The multipart type carries the boundary that writeRanges puts before each part.
                // The CORS and Accept-Ranges headers are not added on this path.
                builder.type("multipart/byteranges; boundary=" + partSeparator);
            }
            else {
                // A header that parsed to zero ranges gets 416 with no body; the streaming code
                // below is never built for it.
                return Response.status(416).build(); // Range Not Satisfiable
            }
        }
        else {
            builder = Response.status(Response.Status.OK);
            builder.type(kContentType);
            // Content-Length is set only for the whole-content response, where the size read above
            // is the exact body length.
            builder.header("Content-Length", "" + size);
            addCommonRangeResponseHeaders(builder);
        }

        // write runs later, when the container sends the body after invoke has returned. Errors
        // raised here can no longer change the status already chosen.
        StreamingOutput stream = new StreamingOutput() {

            @Override
            public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    if (null == byteRanges) {
                        // No ranges requested so just write all the content out
                        log.debug("no ranges requested");
                        rangeWriter.writeAll(out);
                    }
                    else if (byteRanges.length == 1) {
                        ByteRange range = byteRanges[0];
                        log.debug("got single range: first=" + range.first() + ", last=" + range.last());
                        rangeWriter.writeRanges(byteRanges, partSeparator, out);
                    }
                    else if (byteRanges.length > 1) {
                        log.debug("got multiple ranges");
                        byte[] multipartBreak;
                        rangeWriter.writeRanges(byteRanges, partSeparator, out);

                        // The closing boundary "--" + separator + "--" marks the end of the
                        // multipart body after all the parts.
                        multipartBreak = ("--" + partSeparator + "--").getBytes("UTF-8");
                        out.write(multipartBreak);
                    }
                    out.flush();
                }
                catch (IOException e) {
                    String msg = "IOException returning file content: ";
                    // The class is compared by name, so no servlet container class is needed at
                    // compile time. Client disconnects are logged at debug level and other I/O
                    // errors at error level, and both are rethrown.
                    if (e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException"))
                        log.debug(msg, e);
                    else
                        log.error(msg, e);
                    throw e;
                }
                catch (Exception e) {
                    log.error("Exception returning file content: ", e);
                    // Wrapped because StreamingOutput.write may throw only IOException or
                    // WebApplicationException.
                    throw new RuntimeException(e);
                }
            }

        };

        return builder.entity(stream).build();
    }

    /**
     * These let a cross-origin client send a Range header and read the range-related response
     * headers, and they advertise byte-range support.
     */
    private static void addCommonRangeResponseHeaders(Response.ResponseBuilder builder) {
        builder.header("Access-Control-Allow-Headers", "Range");
        builder.header("Access-Control-Expose-Headers", "Accept-Ranges, Content-Encoding, Content-Length, Content-Range");
        builder.header("Accept-Ranges", "bytes");
    }
    
    private static void writeByteRange(ByteRange range, RandomAccessFile raf, OutputStream out) throws IOException {
        // Copying goes through a 256 KiB buffer, so memory stays fixed however large the range is.
        final int kBufSize = 256*1024;
        byte[] buffer = new byte[kBufSize];
        // After seeking to the first byte, each pass reads the smaller of what is left and the
        // buffer size. A 600 KiB range is read as 256, 256 and 88 KiB. readFully throws if the
        // file ends before the range does.
        raf.seek(range.first());
        int chunkSize;
        long bytesLeftToRead = range.length();
        while (bytesLeftToRead > 0) {
            chunkSize = (int) Math.min(bytesLeftToRead, kBufSize);
            raf.readFully(buffer, 0, chunkSize);
            bytesLeftToRead -= chunkSize;
            out.write(buffer, 0, chunkSize);
        }
    }
}
