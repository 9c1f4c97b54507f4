/*
 * Client for an HTTP media engine: it describes the wanted outputs (derivatives, metadata, general
 * information) as named components, posts them as a multipart form, and parses the engine's
 * line-framed reply into a MediaProcessingResponse. A request runs from sendRequest through
 * handleInDesign (indd/indt files only) to sendRequestInner. That method picks an engine and calls
 * processFile, which builds the form prefix and hands it to FileProcessor. FileProcessor is a
 * FormDataRequester, so it writes the body and then reads each returned component. An engine taken
 * from MediaEngineManager must be released after use, and each file request starts a
 * TimeLimitEnforcer thread that may cut the connection. The same form helpers also serve the
 * hardware-information query, while startup initialization and batch processing use plain HTTP
 * requests.
 */
package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest.Component;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest.eComponentType;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.util.HttpURLConnectionWrapper;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaProcessor {

    private static final Logger log = LoggerFactory.getLogger(MediaProcessor.class);
    
    /**
     * Port of the engine on localhost, used by getLocalMediaEngine, initializeForServerStartup and
     * runProcessFile; it is public and not final, so assigning it changes all three.
     */
    public static int kDefaultMediaEnginePort = 40372;
    
    /**
     * Destination paths with this prefix go to preview creation in readIntoFile instead of being
     * written as plain files.
     */
    public static final String kPreviewScheme = "preview://";

    /**
     * Upper bound (1 MiB) on the copy buffer in readIntoOutputStream, so a huge component does not
     * allocate a buffer of its own size.
     */
    private static final int kMaxBufferSize = 1 * 1024 * 1024;
    
    /**
     * Bypasses the MediaEngineManager pool and always targets the built-in engine on localhost; no
     * engine is acquired, so none is released.
     */
    public static MediaProcessingResponse sendRequestToLocalMediaEngine(MediaProcessingRequest request) throws Exception {
        return sendRequest(request, true);
    }

    public static MediaProcessingResponse sendRequest(MediaProcessingRequest request) throws Exception {
        return sendRequest(request, false);
    }
    
    /**
     * The extension is lowercased first, so "Layout.INDD" also takes the handleInDesign path;
     * every other type goes straight to sendRequestInner.
     */
    private static MediaProcessingResponse sendRequest(MediaProcessingRequest request, boolean forceLocalMediaEngine) throws Exception {
        String ext = new PortfolioPath(request.path).getExtension().toLowerCase();
        if (ext.equals("indd") || ext.equals("indt")) {
            return handleInDesign(request, forceLocalMediaEngine);
        }
        return sendRequestInner(request, null, forceLocalMediaEngine);
    }
    
    /**
     * Built fresh on each call and never registered with MediaEngineManager, which is why
     * sendRequestInner skips releasing it.
     */
    private static MediaEngine getLocalMediaEngine(){
        MediaEngine result = new MediaEngine();
        result.setAddress("localhost");
        result.setPort(kDefaultMediaEnginePort);
        result.setType(MediaEngine.eType.BuiltIn.toString());
        return result;
    }
    
    /**
     * Runs processFile on the chosen engine, then, for each Derivative component that has no
     * usable file on disk, makes sure the response holds content, falling back to a file-type
     * icon. Exceptions are logged and rethrown unchanged.
     */
    private static MediaProcessingResponse sendRequestInner(MediaProcessingRequest mprequest, String forceFiletype, boolean useLocalMediaEngine) throws Exception {
        MediaProcessingResponse response = null;
        MediaEngine me = null;
        
        
        try {
            // An empty string is passed as the argument to getAvailableMediaEngine; whatever
            // engine comes back is released in the finally block.
            me = useLocalMediaEngine ? getLocalMediaEngine() : MediaEngineManager.getAvailableMediaEngine("");
            response = MediaProcessor.processFile(mprequest, mprequest.path == null ? null : new PortfolioPath(mprequest.path), me);
                 
            for (String componentName : mprequest.components.keySet()) {
                MediaProcessingRequest.Component comp = mprequest.components.get(componentName);
                String dest = comp.getParameterStringValue(Parameter.Destination);
                // The destination is resolved to a native path before the existence check below,
                // so a relative or logical path is tested where the engine would have written it.
                if (dest != null) dest = NativeAgent.resolvePath(dest);
                log.debug("sendRequestInner processing component " + componentName + ", of type " + comp.getType().toString());
                // Only derivatives are checked; the fallback applies when no destination was
                // given, it is empty, or the engine did not create the file.
                if (comp.getType() == eComponentType.Derivative
                        && (dest == null || dest.length() == 0 || (! new File(dest).exists()))) {
                    // no filesystem destination, or it was not created
                    MediaProcessingResponse.Component responseComp = response.getComponent(componentName);
                    if (responseComp == null || responseComp.content == null || responseComp.content.length == 0) {
                        log.debug("sendRequestInner setting icon for component " + componentName);
                        byte[] icon = IconManager.getIconForFile(mprequest.path);
                        // Without an icon the response is returned as it stands, and the remaining
                        // components are not examined.
                        if (icon == null || icon.length == 0) {
                            return response;
                        }
                        // Marks the response so callers can tell the derivative is a generic icon
                        // rather than a rendering of the file.
                        response.setIconOnly(true);
                        response.addComponent(componentName, icon);
                    } else {
                        log.debug("sendRequestInner found derivative in response content with length " + responseComp.content.length);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("error processing file " + mprequest.path, e);
            throw e;
        } finally {
            // Only pooled engines are released; the local engine object never came from the pool.
            if (! useLocalMediaEngine) {
                MediaEngineManager.releaseMediaEngine(me);
            }
        }
    }

    
    /**
     * For indd/indt files, asks the engine only for the document's XMP, extracts the embedded
     * Base64 thumbnail, and runs the requested derivatives and general information against that
     * JPEG instead of the original. The XMP text is then attached to the final response.
     */
    private static MediaProcessingResponse handleInDesign(MediaProcessingRequest req, boolean forceLocalMediaEngine) throws Exception {

        // With no components, or with a metadata modification, the thumbnail route does not apply
        // and the file is sent unchanged.
        if (req.components.size() == 0) {
            return sendRequestInner(req, "", forceLocalMediaEngine);
        }
        
        boolean isModifyingMetadata = false;
        
        for (String key : req.components.keySet()) {
           MediaProcessingRequest.Component component = req.components.get(key);
           if (component.getType().equals(eComponentType.ModifyMetadata)) {
               isModifyingMetadata = true;
               break;
           }
        }
            
        if (isModifyingMetadata) {
            return sendRequestInner(req, "", forceLocalMediaEngine);
        }
                
        // first request the XMP metadata of the InDesign file, which carries a JPEG thumbnail
        String kXmpCompName = "xmp";
        
        MediaProcessingResponse resp = null;
        // Same path and streaming choice as the caller's request, but the only component is XMP
        // metadata.
        MediaProcessingRequest inddReq = new MediaProcessingRequest(req.path, req.getStreamFileToExternalMediaEngine());

        Component comp = new Component(eComponentType.Metadata);
        inddReq.addComponent(kXmpCompName, comp);
        comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);

        resp = sendRequestInner(inddReq, "jpeg", forceLocalMediaEngine);

        // A non-zero error code from the engine ends processing with that response.
        if (resp.getErrorCode() != 0) {
            return resp;
        }

        MediaProcessingResponse.Component respcomp = resp.getComponent(kXmpCompName);

        if (respcomp == null) {
            return resp;
        }

        String xmp = respcomp.text;
        
        byte[] imageData = null;
        // Any parsing failure is treated like a missing thumbnail: the XMP-only response is
        // returned.
        try {
            imageData = getJpegImageData(xmp);
        } catch(Exception e) {}
        if (imageData == null) return resp;

        // The thumbnail bytes are sent as in-memory content typed "jpg"; processFile then posts
        // them as a "tmp.jpg" upload instead of a path.
        MediaProcessingRequest req2 = new MediaProcessingRequest(imageData, "jpg");

        String xmpCompName = "";
        // Derivative and GeneralInformation components carry over to the JPEG request under their
        // original names. The XMP component's name is only remembered, and any other metadata
        // component is dropped.
        for (String key : req.components.keySet()) {
            Component comp1 = req.components.get(key);
            if (comp1.getType() == eComponentType.Metadata) {
                Object metadataType = comp1.getParameterValue(Parameter.MetadataType);
                if (MediaProcessingRequest.eMetadataType.XMP.equals(metadataType)) xmpCompName = key;
            } else if (comp1.getType() == eComponentType.Derivative
                    || comp1.getType() == eComponentType.GeneralInformation) {
                req2.addComponent(key, comp1);
            }
        }

        MediaProcessingResponse resp2 = sendRequestInner(req2, "", forceLocalMediaEngine);

        if (resp2.getErrorCode() != 0) {
            return resp2;
        }

        // need to add the xmp original from the InDesign file
        resp2.addComponent(xmpCompName, xmp);

        return resp2;
    }
    
    /**
     * Locates the thumbnail image inside XMP text, using whatever prefixes the document bound to
     * the two namespaces, and decodes its Base64 payload. It returns null on any failure.
     */
    private static byte[] getJpegImageData(String xmp) {
        String kXmpNsAbbr = getNamespaceAbbreviation("http://ns.adobe.com/xap/1.0/", xmp);
        String kImageNsAbbr = getNamespaceAbbreviation("http://ns.adobe.com/xap/1.0/g/img/", xmp);

        String kThumbStart = "<" + kXmpNsAbbr + ":Thumbnails>";
        String kFormatStart = "<" + kImageNsAbbr + ":format>";
        String kFormatEnd = "</" + kImageNsAbbr + ":format>";

        String kImageStart = "<" + kImageNsAbbr + ":image>";
        String kImageStart2 = kImageNsAbbr + ":image=";
        String kImageEnd = "</" + kImageNsAbbr + ":image>";

        // Standard Base64 alphabet; '=' padding and whitespace are not in it, so the decoder below
        // skips them.
        String kBase64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        int imgPtr = 0;
        int p;
        int bits = 0;
        int n;
        int data = 0;
        boolean escape = false;
        char c;

        byte[] imgData = null;

        try {
            int thumbStart = xmp.indexOf(kThumbStart);
            // Without a Thumbnails element the format and image searches start at the beginning of
            // the text.
            if (thumbStart == -1) thumbStart = 0;

            int formatStart = xmp.indexOf(kFormatStart, thumbStart);
            int formatEnd = -1;
            // The format value is located and trimmed of spaces and tabs but not used afterwards.
            if (formatStart != -1) {
                formatStart += kFormatStart.length();
                while (formatStart < xmp.length()) {
                    c = xmp.charAt(formatStart); if (! (c == ' ' || c == '\t')) break; formatStart++;
                }
                formatEnd = xmp.indexOf(kFormatEnd, formatStart);
                if (formatEnd != -1) {
                    while (formatEnd > 0) {
                        c = xmp.charAt(formatEnd - 1);
                        if (! (c == ' ' || c == '\t')) break;
                        formatEnd--;
                    }
                }
                // we can't do anything with format right now, since there is only one option, which should be image/jpeg
            }

            int imageStart;
            int imageEnd = -1;

            imageStart = xmp.indexOf(kImageStart, thumbStart);
            if (imageStart != -1) {
                imageStart += kImageStart.length();
                imageEnd = xmp.indexOf(kImageEnd,imageStart);
            } else {
                // attribute form: the image data is enclosed in the quote character following '='
                imageStart = xmp.indexOf(kImageStart2,thumbStart);
                if (imageStart != -1) {
                    imageStart += kImageStart2.length();
                    char searchChar = xmp.charAt(imageStart);
                    imageStart++;
                    imageEnd = xmp.indexOf(searchChar, imageStart);
                }
            }


            // Either marker missing is reported as an exception, which the catch below turns into
            // a null result.
            if (imageStart == -1 || imageEnd == -1) {
                throw new Exception("imageStart is " + imageStart + ", imageEnd is " + imageEnd);
            }

            // decode the base64 image data, skipping XML entity references such as "&#xA;"
            imgData = new byte[3 * (imageEnd - imageStart) / 4];
            while (imageStart < imageEnd) {
                c = xmp.charAt(imageStart);
                imageStart++;
                // Characters from '&' through ';' form an entity such as a line-feed reference and
                // are skipped, so the line breaks in the XMP text do not corrupt the data.
                if (c == '&') {
                    escape = true;
                } else if (c == ';') {
                    escape = false;
                } else if (! escape) {
                    p = kBase64Table.indexOf(c);

                    if (p != -1) {
                        // Each digit adds 6 bits, and a byte is emitted once 8 are pending. For
                        // example, "/9j/" gives p = 63, 61, 35, 63: after '9' data = 4093 with 12
                        // bits, so 4093>>4 = 255 is written and 13 remains with 4 bits. 'j' makes
                        // 867 with 10 bits, so 216 is written and 3 remains. '/' makes 255 with 8
                        // bits, which is written. The output is 255, 216, 255.
                        data = (data << 6) + p;
                        bits = bits + 6;

                        if (bits >= 8) {
                            n = (data >> (bits - 8));
                            imgData[imgPtr++] = (byte)n;
                            // XOR removes the bits just written, leaving only the 'bits - 8' low
                            // bits pending so data stays small.
                            data ^= n << (bits - 8);
                            bits = bits - 8;
                        }
                    }
                }
            }
            // Keeps only the bytes actually decoded.
            imgData = Arrays.copyOf(imgData, imgPtr);
        } catch (Exception e) {
            imgData = null;
        }
        return imgData;
    }

    
    /**
     * Returns the prefix bound to a namespace URI, or null. For example, with xmlns:img="URI" in
     * the text, the search lands on the URI, and scanning back from there passes the quote and '='
     * and stops at ':', returning "img".
     */
    private static String getNamespaceAbbreviation(String ns, String xmp) {

        String result = null;

        int pos = 0;
        char c;

        // find the namespace URI as a quoted attribute value
        do {
            // A match counts only when a quote follows the URI. Because the first namespace URI
            // used by getJpegImageData is a prefix of the second, this stops the first search from
            // matching inside the second declaration.
            pos = xmp.indexOf(ns, pos);
            if (pos == -1) break;
            pos += ns.length();
            c = xmp.charAt(pos);
        } while (c != '\'' && c != '"');

        if (pos != -1) {
            // scan backwards for the prefix in "xmlns:prefix="
            pos = pos - ns.length();
            int startPos = 0;
            int kSearchLength = 50;
            if (pos > kSearchLength) startPos = pos - kSearchLength;

            int equalsPos = -1;

            char c1;

            // The first '=' seen going backwards is the one just before the quoted URI; the next
            // ':' ends the prefix.
            for (int i = pos ; i >= 0; i--) {
                c1 = xmp.charAt(i);
                if (c1 == '=') {
                    equalsPos = i;
                } else if (equalsPos != -1 && c1 == ':') {
                    result = xmp.substring(i + 1, equalsPos);
                    break;
                }
                if (i == startPos) break;
            }
        }

        return result;

    }

    
    /**
     * Reads exactly length bytes. read may return fewer bytes than asked, hence the loop, and a
     * stream that ends early raises "bad message".
     */
    private static byte[] readIntoMemory(InputStream is, int length) throws IOException {
        byte[] buf = new byte[length];
        int totalBytesRead = 0;
        int bytesRead = 0;
        while ((totalBytesRead < length) && (bytesRead = is.read(buf, totalBytesRead, length - totalBytesRead)) > 0) {
            totalBytesRead += bytesRead;
        }
        if (totalBytesRead != length) {
            throw new IOException("bad message");
        }
        return buf;
    }
    
    private static void readIntoFile(InputStream is, long length, String path) throws IOException {
        if (path.startsWith(kPreviewScheme)) {
            String[] parts = path.substring(kPreviewScheme.length()).split("/");
            try {
                if (ServerPreviewUtils.PreviewType.still.toString().equals(parts[2])) {
                    ServerPreviewUtils.createStillPreview(parts[0], parts[1], is, length);
                } else if (ServerPreviewUtils.PreviewType.video.toString().equals(parts[2])) {
                    ServerPreviewUtils.createVideoPreview(parts[0], parts[1], is, length);
                }
            } catch (IOException e) {
                throw e; 
            }
            catch (Exception e) {
                log.error("unable to write preview", e);
            }
        } else {
            try (OutputStream out = new FileOutputStream(path)) {
                readIntoOutputStream(is, length, out);
            } 
        }

    }
    
    /**
     * Copies exactly inputLength bytes in chunks of at most 1 MiB. For example, 3 MiB plus 10
     * bytes takes three full reads and one of 10. A null out discards the data, and an early end
     * of stream raises "bad message".
     */
    private static void readIntoOutputStream(InputStream is, long inputLength, OutputStream out) throws IOException {
        int kBufSize = inputLength < kMaxBufferSize ? (int)inputLength : kMaxBufferSize;
        int bytesRead = 0;
        long bytesToRead = inputLength;
        byte[] buf = new byte[kBufSize];

        while ((bytesToRead > 0) && (bytesRead = is.read(buf, 0, bytesToRead > kBufSize ? kBufSize : (int) bytesToRead)) > 0) {
            if (out != null) out.write(buf, 0, bytesRead);
            bytesToRead -= bytesRead;
        }
        if (bytesToRead != 0) {
            throw new IOException("bad message");
        }
    }

    /**
     * Consumes a component nobody will use, so the next component's header lines are read from the
     * right place.
     */
    private static void readAndDiscard(InputStream is, long length) throws IOException {
        readIntoOutputStream(is, length, null);
    }

    
    /**
     * These defaults hold until handleInput overwrites both fields from the engine's reply.
     */
    public static class HardwareInformation {
        public int numberOfHardwareThreads = 2;
        public int clockSpeedInMegaHertz = 2000;
    }
    
    /**
     * Queries an engine's hardware details and records in errorToken which stage failed (connect,
     * address or reply), so getHardwareInformation can report it as the exception message.
     */
    private static class HardwareInformationRequester extends FormDataRequester {
        public static final String CONNECT_TIMED_OUT = "CONNECT_TIMED_OUT"; // the server didn't even accept the connection
        public static final String CONNECT_REFUSED = "CONNECT_REFUSED";
        public static final String INVALID_ADDRESS = "INVALID_ADDRESS";
        public static final String INVALID_RESPONSE = "INVALID_RESPONSE"; // the server is not a media engine

        public HardwareInformation hi = new HardwareInformation();
        public String errorToken = null;

        public HardwareInformationRequester(String host, byte[] requestContents, String boundary) throws Exception {
            // Only the form parameters are sent; there is no file or media content.
            super(getMediaProcessorConnection(host, boundary), requestContents, null, null, boundary);
        }

        @Override
        protected void preConnect() throws IOException {
            super.preConnect();
            try{
                // Connecting explicitly before output lets connect failures be classified here
                // instead of surfacing later as generic write errors.
                conn.connect();
            }catch (SocketTimeoutException e) {
                errorToken = CONNECT_TIMED_OUT;
                throw e;
            }catch (ConnectException e) {
                errorToken = CONNECT_REFUSED;
                throw e;
            }catch (SocketException | UnknownHostException e) {
                errorToken = INVALID_ADDRESS;
                throw e;
            }
        }
        
        @Override
        protected void handleInput() throws Exception {
            // The reply is a first line that is skipped, a line holding the byte count, then that
            // many bytes of UTF-8 JSON.
            try(InputStream is = conn.getInputStream()) {
                MediaProcessor.readLine(is); // ignored
                int length = Integer.valueOf(MediaProcessor.readLine(is));
                byte[] bytes = MediaProcessor.readIntoMemory(is, length);
                JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                hi.numberOfHardwareThreads = json.getInt("number of hardware threads");
                hi.clockSpeedInMegaHertz = json.getInt("clock speed");
            } catch(JSONException e) {
                log.error("error parsing json while retrieving hardware information from media engine", e);
                errorToken = INVALID_RESPONSE;
                throw e;
            }
            catch (IOException e) {
                errorToken = INVALID_RESPONSE;
                throw e;
            }
        }

        /**
         * Any failure while writing the form is also reported as INVALID_RESPONSE.
         */
        @Override
        protected void handleOutput() throws IOException {
            try {
                super.handleOutput();
            } catch (Exception e) {
                errorToken = INVALID_RESPONSE;
                throw e;
            }
        }
    }

    /**
     * Sends a single "getHardwareInformation" action to the engine's address and port and returns
     * the parsed values.
     */
    public static HardwareInformation getHardwareInformation(MediaEngine me) throws Exception {
       
        String boundary = createNewBoundaryMarker();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeParameter(baos, boundary, "action", "getHardwareInformation");

        HardwareInformationRequester requester = new HardwareInformationRequester(me.getAddress() + ":" + me.getPort(), baos.toByteArray(), boundary);
        try {
            requester.sendHttpRequest();
        } catch (Exception e) {
            // The error token becomes the message of the new exception, with the original kept as
            // its cause.
            if(requester.errorToken != null){
               throw new Exception(requester.errorToken, e);
            }else{
                throw e;
            }
        } 
        
        return requester.hi;
    }

    
    /**
     * Sends a GET to the built-in engine's initializeForServerStartup endpoint; a status of 400 or
     * more is raised as an exception.
     */
    public static void initializeForServerStartup() throws Exception {
        String host = "localhost:" + kDefaultMediaEnginePort;
        String url = getMediaProcessorUrl(host) + "initializeForServerStartup";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.connect();
        if (conn.getResponseCode() >= 400) {
            throw new Exception("Unable to initialize builtin media engine. Response code " + conn.getResponseCode());
        }
    }
    
    
    /**
     * Writes CRLF, two dashes and the boundary: 4 bytes plus the boundary length, the figure
     * preConnect counts for the closing boundary.
     */
    private static void writeBoundary(OutputStream os, String boundary) throws IOException {
        byte[] tmp = ("\r\n--" + boundary).getBytes("UTF-8");
        os.write(tmp);
    }

    /**
     * A part is a boundary line, a Content-Disposition header naming the field, a blank line, then
     * the UTF-8 value; each part starts with CRLF, so the body opens with CRLF.
     */
    private static void writeParameter(OutputStream os, String boundary, String name, String value) throws IOException {
        byte[] tmp = null;
        writeBoundary(os, boundary);
        tmp = ("\r\nContent-Disposition: form-data; name=\"" + name  + "\"\r\n\r\n").getBytes("UTF-8");
        os.write(tmp, 0, tmp.length);
        tmp = value.getBytes("UTF-8");
        os.write(tmp, 0, tmp.length);
    }

    /**
     * Four dashes plus a UUID with its dashes removed, 36 characters in all.
     */
    private static String createNewBoundaryMarker() {
        return "----" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The body is the prebuilt form bytes, then the file or the in-memory media content if
     * present, then the closing boundary. Subclasses add handleInput to read the reply.
     */
    private abstract static class FormDataRequester extends HttpURLConnectionWrapper {

        // The HttpURLConnection must be set so that the following header is sent:
        // "Content-Type" -> "multipart/form-data; charset=utf-8; boundary=" + boundary, except boundary is a long random string

        // writeParameter can be used to write out non-binary data for form parameters
        
        private byte[] data; // some 8-bit encoding, e.g. "UTF-8"
        private File file;
        private byte[] mediaContent;
        private String boundary;
        
        public FormDataRequester(HttpURLConnection conn, 
                byte[] data, 
                File file, 
                byte[] mediaContent, 
                String boundary) 
        {
            super(conn);
            this.data = data;
            this.file = file;
            this.mediaContent = mediaContent;
            this.boundary = boundary;
        }
        
        @Override
        protected void preConnect() throws IOException
        {
            // For example, with the 36-character boundary, 500 bytes of form data and a 1000-byte
            // file: 500 + 40 + 1002 = 1542. When a file is set it is counted and any media content
            // is ignored, matching handleOutput.
            long contentLength = data.length + (4 + boundary.length());
            if (file != null) {
                contentLength += (file.length() + 2);
            } else if (mediaContent != null) {
                contentLength += (mediaContent.length + 2);
            }

            conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
        }
        
        @Override
        protected void handleOutput() throws IOException 
        {
                OutputStream os = null;
                os = conn.getOutputStream();
                os.write(data); // some 8-bit encoding, e.g. "UTF-8"

                // The file is copied in 128 KiB chunks, so its size does not limit memory use.
                if (file != null) {
                    InputStream assetData = new FileInputStream(file);
                    try{
                        byte[] buf = new byte[128*1024];
                        int nread;
                        while ((nread = assetData.read(buf)) > 0) {
                            os.write(buf, 0, nread);
                        }
                    }finally{
                        assetData.close();
                    }
                } else if (mediaContent != null) {
                    os.write(mediaContent);
                }
                 // The closing boundary ends the open part, and the "--" after it marks the end of
                 // the form.
                 writeBoundary(os, boundary);
                os.write("--".getBytes("UTF-8"));
                os.flush();
        }

    }


    /**
     * Watches one request: a daemon thread started in the constructor disconnects the connection
     * once kTimeLimit (30 minutes) passes, unless the watch has been disabled by then.
     */
    private static class TimeLimitEnforcer implements Runnable, AutoCloseable {
        private static int kTimeLimit = 1800000;  // time in milliseconds to wait for media engine to finish processing.  half an hour should be enough.
        private boolean enabled;

        private HttpURLConnection conn;
        
        /**
         * True when any Derivative asks for a format whose extension MediaTypes treats as video or
         * audio.
         */
        private boolean containsVideoClip(MediaProcessingRequest request) {
            boolean result = false;
            for (Map.Entry<String, Component> entry : request.components.entrySet()) {
                MediaProcessingRequest.Component comp = entry.getValue();
                if (comp.getType() != MediaProcessingRequest.eComponentType.Derivative) continue;
                String format = comp.getParameterStringValue(Parameter.DerivativeFormat);
                if (MediaTypes.isVideoExtension(format) || MediaTypes.isAudioExtension(format)) {
                    result = true;
                    break;
                }
            }
            return result;
        }
        
        public TimeLimitEnforcer(MediaProcessingRequest request, HttpURLConnection conn) {
            // we don't enforce time limits on video or audio clips since they can be of unknown length and requested quality.
            enabled = ! containsVideoClip(request);
            this.conn = conn;
            // Daemon status means a pending watch never keeps the JVM alive.
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();            
        }
        
        public synchronized boolean isEnabled() {
            return enabled;
        }

        public synchronized void setEnabled(boolean value) {
            enabled = value;
        }

        @Override
        public void run() {
            // The enabled flag is checked once per second, so after close the thread ends within
            // about a second without touching the connection.
            int kWaitIncrement = 1000;
            int timeRemaining = kTimeLimit;
            try {
                while (timeRemaining > 0 && enabled) {
                    Thread.sleep(kWaitIncrement);
                    timeRemaining -= kWaitIncrement;
                }
                // Disconnecting drops the connection that handleInput is waiting on, so that wait
                // ends with an error.
                if (isEnabled()) {
                    log.warn("Time limit reached, interrupting media processing thread.");
                    conn.disconnect();
                }
            } catch (Exception e) { }
        }
        
        @Override
        public void close() {
            setEnabled(false);
        }

    }
    
    /**
     * Posts one processFile form and fills the shared MediaProcessingResponse from the reply. Each
     * component arrives as a name line, a length line and that many bytes.
     */
    private static class FileProcessor extends FormDataRequester
    {

        private MediaProcessingRequest mprequest;
        private MediaProcessingResponse mpresponse;

        public FileProcessor(String host, String boundary, byte[] data, File file, MediaProcessingRequest mprequest, MediaProcessingResponse mpresponse) throws Exception {
            super(getMediaProcessorConnection(host,boundary), data, file, mprequest.mediaContent, boundary);
            this.mprequest = mprequest;
            this.mpresponse = mpresponse;
        }

        @Override
        protected void handleInput() throws IOException {
            
            // The watch covers only the wait for the reply to begin; once getInputStream returns
            // it is disabled, so reading large components is never cut short. The
            // try-with-resources disables it again on any exit.
            try (TimeLimitEnforcer timeLimitEnforcer = new TimeLimitEnforcer(mprequest,conn)) {
                try (InputStream is = conn.getInputStream()) {
                    timeLimitEnforcer.setEnabled(false);
                    // At most one entry per requested component is read; an empty name line ends
                    // the reply early.
                    for (int i = 0; i < mprequest.components.size(); i++) {
                        String componentName = readLine(is);
                        if (componentName.isEmpty()) {
                            break;
                        }
                        long componentLength = 0;
                        String sLength = readLine(is);
                        try {
                            componentLength = Long.valueOf(sLength);
                        } catch (Exception e) {
                            log.error("unable to parse component length (" + sLength + ")", e);
                            // An unparsable length leaves the stream position unknown, so reading
                            // stops and the components already collected are kept.
                            break;
                        }
                        // A zero length means the engine produced nothing for that component, and
                        // nothing is added to the response.
                        if (componentLength > 0) {
                            Component requestComponent = mprequest.components.get(componentName);
                            if (requestComponent == null) {
                                // the mediaengine should not return a component that was not requested
                                log.error("unrecognized component '" + componentName + "' returned by media processor");
                                readAndDiscard(is, componentLength);
                            } else {
                                // With a client destination path the data goes straight to disk or
                                // to preview creation, and the response records the file instead
                                // of the bytes.
                                String destinationPath = requestComponent.getParameterStringValue(Parameter.ClientDestinationPath);
                                if (destinationPath != null) {
                                    // destination path specified, read into file
                                    readIntoFile(is, componentLength, destinationPath);
                                    mpresponse.addComponent(componentName, new File(destinationPath));
                                } else {
                                    // Lengths above Integer.MAX_VALUE cannot fit in an array, so
                                    // such components are skipped but still read off the stream.
                                    if (componentLength > Integer.MAX_VALUE) {
                                        // can't read this into memory because it's way too big
                                        log.error("returned component size for '" + componentName + "' is too big to read into memory.");
                                        readAndDiscard(is, componentLength);
                                        continue;
                                    }
                                    byte[] buf = readIntoMemory(is, (int) componentLength);
                                    // no destination, process the component content based on its type
                                    if (requestComponent.getType() == MediaProcessingRequest.eComponentType.Derivative) {
                                        mpresponse.addComponent(componentName, buf);
                                    } else {
                                        // this *should* be text
                                        if (buf != null) {
                                            mpresponse.addComponent(componentName, new String(buf, "UTF-8"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        }
    }

    /**
     * Adds a filename parameter, then opens a "Filedata" part with octet-stream headers and leaves
     * its body open. The raw bytes that FormDataRequester writes next become that body.
     */
    private static void writeBeginningOfFileContents(String filename, String boundary, OutputStream out) throws IOException {
        writeParameter(out, boundary, "filename", filename);
        byte[] tmp = ("\r\n--" + boundary).getBytes("UTF-8");
        out.write(tmp, 0, tmp.length);
        tmp = ("\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\""+ filename + "\"").getBytes("UTF-8");
        out.write(tmp, 0, tmp.length);
        tmp = "\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8");
        out.write(tmp, 0, tmp.length);
    }    

    /**
     * Creates a batch on a pooled engine with PUT, uploads each file by name into it, then runs it
     * with a GET and streams the result into destination. The engine is released even when a step
     * fails.
     */
    public static void processBatch(List<File> files, String jsonInput, OutputStream destination) throws Exception {
        
        MediaEngine me = MediaEngineManager.getAvailableMediaEngine("");
        
        try {
            String host = me.getAddress() + ":" + me.getPort();
            String baseUrl = MediaProcessor.getMediaProcessorUrl(host);
            
            HttpURLConnection conn = (HttpURLConnection)new URL(baseUrl + "batch").openConnection();
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Accept-Types", "text/*");
            conn.connect();
            if (conn.getResponseCode() >= 400) {
                throw new Exception(conn.getResponseCode() + ": " + conn.getResponseMessage());
            }
            // The creation reply is JSON whose "id" names the batch in all later URLs.
            JSONObject json = new JSONObject(readContentAsString(conn));
            String batchId = json.getString("id");
            conn.disconnect();
            
            String kBatchURL = baseUrl + "batch" + "/" + batchId;

            for (File f : files) {
                // The file name is URL-encoded, so spaces or slashes stay within one path segment.
                conn = (HttpURLConnection)new URL(kBatchURL + "/" + URLEncoder.encode(f.getName(), "UTF-8")).openConnection();
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "image/jpeg");
                conn.setDoOutput(true);
                // Fixed-length streaming sends the file without buffering it in memory first, and
                // the byte count written must equal f.length().
                conn.setFixedLengthStreamingMode(f.length());
                conn.connect();
                try (OutputStream os = conn.getOutputStream()) {
                    writeFileToOutputStream(f, os);
                    os.flush();
                }
                if (conn.getResponseCode() >= 400) {
                    throw new Exception(conn.getResponseCode() + ": " + conn.getResponseMessage());
                }
            }
            
            // The job description travels Base64-encoded as the query string of the GET.
            conn = (HttpURLConnection)new URL(kBatchURL + "?" + Base64.encodeBase64String(jsonInput.getBytes("UTF-8"))).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            try (InputStream in = conn.getInputStream()) {
                // This is -1 when the server sends no length, in which case the copy below runs to
                // end of stream.
                long resultLength = conn.getContentLengthLong();
                writeInputStreamToOutputStream(in, resultLength, destination);
            }
            
            
        } finally {
            MediaEngineManager.releaseMediaEngine(me);            
        }
        
    }
    
    /**
     * Buffers the whole reply in memory and decodes it as UTF-8.
     */
    private static String readContentAsString(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        readContent(conn, baos);
        return new String(baos.toByteArray(), "UTF-8");
    }

    private static void readContent(HttpURLConnection conn, OutputStream os) throws IOException {
        int length = conn.getContentLength();
        try (InputStream is = conn.getInputStream()) {
            writeInputStreamToOutputStream(is, length, os);
        }
    }

    /**
     * Copies until end of stream or until inputStreamLength bytes have been read. A length of 0
     * copies nothing, and -1 never matches the running total, so everything up to end of stream is
     * copied.
     */
    private static void writeInputStreamToOutputStream(InputStream in, long inputStreamLength, OutputStream destination) throws IOException {
        if (inputStreamLength == 0) return;
        byte[] buffer = new byte[32768];
        long totalBytesRead = 0;
        while (true) {
            int nBytes = in.read(buffer);
            if (nBytes <= 0) {
                break;
            }
            totalBytesRead += nBytes;
            destination.write(buffer, 0, nBytes);
            if (totalBytesRead == inputStreamLength) {
                break;
            }
        }
    }

    
    /**
     * Copies the whole file in 32 KiB chunks; the caller owns and closes out.
     */
    private static void writeFileToOutputStream(File f, OutputStream out) throws IOException {
        byte[] buffer = new byte[32768];
        try (InputStream is = new FileInputStream(f)) {
            while (true) {
                int nBytes = is.read(buffer);
                if (nBytes <= 0) {
                    break;
                }
                out.write(buffer, 0, nBytes);
            }
        }
    }
    
    private static String getMediaProcessorUrl(String host) {
        return "http://" + host + "/portfolio-media-processor/MediaProcessor/";
    }
    /**
     * Prepares a multipart POST with a 10-second connect timeout. No read timeout is set here, so
     * long processing is bounded only by TimeLimitEnforcer.
     */
    private static HttpURLConnection getMediaProcessorConnection(String host, String boundary) throws Exception 
    {
        URL url = new URL(getMediaProcessorUrl(host));
        
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setDoOutput(true); // we're sending
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary=" + boundary);
        // "Connection: close" stops the connection being reused after the reply is read.
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Accept-Types", "text/*");
        return conn;
    }
    
    /**
     * Builds the form (action, server home, components as XML, and the source) and sends it
     * through FileProcessor, which fills the response returned here.
     */
    private static MediaProcessingResponse processFile(MediaProcessingRequest mprequest, PortfolioPath filePath, MediaEngine me) throws Exception {
        String boundary = createNewBoundaryMarker();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeParameter(baos, boundary, "action", "processFile");
        writeParameter(baos, boundary, "server-home", Manifest.getServerHome().getAbsolutePath());
        writeParameter(baos, boundary, "components", mprequest.toXml());
        
        // the built-in media engine reads the file by path, external ones may get it streamed
        File fileToUpload = null;
        // Only a non-built-in engine gets the file streamed, and only when the request asks for
        // it. Otherwise the engine receives the path, or the in-memory content when there is some.
        boolean shouldStream = mprequest.getStreamFileToExternalMediaEngine() && ! MediaEngine.eType.BuiltIn.toString().equals(me.getType()); 
        
        if (shouldStream) {
           writeBeginningOfFileContents(filePath.getName(), boundary, baos);
           fileToUpload = new File(NativeAgent.resolvePath(filePath.toString()));
        } else if (mprequest.mediaContent != null) {
            // In-memory content is labelled "tmp." plus its stream type, for example "tmp.jpg" for
            // the thumbnail sent by handleInDesign.
            String filename = "tmp." + mprequest.streamType;
            writeBeginningOfFileContents(filename, boundary, baos);
        } else {
            writeParameter(baos, boundary, "path", filePath.toString());
        }

        MediaProcessingResponse response = new MediaProcessingResponse();
        String host = me.getAddress() + ":" + me.getPort();
        
        FileProcessor fp = new FileProcessor(host, boundary, baos.toByteArray(), fileToUpload, mprequest, response);
        // Blocks until every returned component has been read or the connection fails.
        fp.sendHttpRequest();
        

        return response;

    }
    
    
    
    /**
     * Manual check against the engine on localhost. It requests a thumbnail, a preview (MP4 when
     * the extension supports transcoding, else JPEG), general information and three kinds of
     * metadata, then prints what came back.
     */
    private static void runProcessFile(String path, boolean streamContents) throws Exception {
        int kTestThumbnailSize = 256;
        int kTestPreviewSize = 4000;
        int kTestVideoSize = 1280;
        int kTestVideoDuration = 180;
        
        MediaProcessingRequest request = new MediaProcessingRequest(path, streamContents);
        
        MediaProcessingRequest.Component rcomp = null;
        
        rcomp = new Component(MediaProcessingRequest.eComponentType.Derivative);
        request.addComponent("thumbnail", rcomp);
        rcomp.setParameter(Parameter.DerivativeFormat, "JPEG");
        rcomp.setParameter(Parameter.Colorspace, "RGB");
        rcomp.setParameter(Parameter.MaxDimensionX, String.valueOf(kTestThumbnailSize));
        rcomp.setParameter(Parameter.MaxDimensionY, String.valueOf(kTestThumbnailSize));
    
        
        rcomp = new Component(MediaProcessingRequest.eComponentType.Derivative);
        request.addComponent("preview", rcomp);
        String ext = new PortfolioPath(path).getExtension().toLowerCase();
        if (MediaTypes.isExtensionSupportedForTranscode(ext)) {
            rcomp.setParameter(Parameter.DerivativeFormat, "MP4");
        } else {
            rcomp.setParameter(Parameter.DerivativeFormat, "JPEG");
        }
        rcomp.setParameter(Parameter.Colorspace, "RGB");
        rcomp.setParameter(Parameter.MaxDimensionX, String.valueOf(kTestPreviewSize));
        rcomp.setParameter(Parameter.MaxDimensionY, String.valueOf(kTestPreviewSize));
        rcomp.setParameter(Parameter.MaxVideoDimensionX,String.valueOf(kTestVideoSize));
        rcomp.setParameter(Parameter.MaxVideoDimensionY,String.valueOf(kTestVideoSize));
        rcomp.setParameter(Parameter.MaxDuration, String.valueOf(kTestVideoDuration));
    
        rcomp = new Component(MediaProcessingRequest.eComponentType.GeneralInformation);
        request.addComponent("general info", rcomp);
    
        
        rcomp = new Component(MediaProcessingRequest.eComponentType.Metadata);
        request.addComponent("xmp", rcomp);
        rcomp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);
        
        rcomp = new Component(MediaProcessingRequest.eComponentType.Metadata);
        request.addComponent("exif", rcomp);
        rcomp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.EXIF);
        
        rcomp = new Component(MediaProcessingRequest.eComponentType.Metadata);
        request.addComponent("movie-metadata", rcomp);
        rcomp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.Movie);
        
        // No engine type is set on this object, unlike getLocalMediaEngine.
        MediaEngine me = new MediaEngine();
        me.setAddress("localhost");
        me.setPort(kDefaultMediaEnginePort);
        
        MediaProcessingResponse response = MediaProcessor.processFile(request, new PortfolioPath(request.path), me);

        MediaProcessingResponse.Component thumbnail = response.getComponent("thumbnail");
        System.out.println("thumbnail length: " + thumbnail.content.length);
        
        MediaProcessingResponse.Component preview = response.getComponent("preview");
        System.out.println("preview length: " + preview.content.length);
        
        MediaProcessingResponse.Component info = response.getComponent("general info");
        System.out.println("general info: " + info.text);
        
        MediaProcessingResponse.Component xmp = response.getComponent("xmp");
        if (xmp != null) System.out.println("xmp: " + xmp.text);
        
        MediaProcessingResponse.Component exif = response.getComponent("exif");
        if (exif != null) System.out.println("exif: " + exif.text);
        
        MediaProcessingResponse.Component movie = response.getComponent("movie-metadata");
        if (movie != null) System.out.println("movie:" + movie.text);
        
    }
    
    /**
     * Sets test preferences first, then processes one fixed file with streaming on.
     */
    public static void main(String[] args) throws Exception {
        PortfolioPreferencesInitializer.initForTesting();
        runProcessFile("/Users/tester/Documents/Original.tif", true);
    }

    /**
     * Reads one header line byte by byte, each byte taken as one character, so non-ASCII text is
     * not decoded as UTF-8. It stops at end of stream, at a zero byte or at '\n', and drops any
     * '\r', so "42\r\n" returns "42".
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int b = in.read();
            if (b <= 0 || (char) b == '\n') break;
            if (((char) b) != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

}
