package dalveza.portfolio.server.mediaprocessorclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the media engine: the media to process (a file by its path, or content in memory)
 * and the named components to make from it. {@link MediaProcessor} sends it; the engine answers
 * with a {@link MediaProcessingResponse}.
 *
 * <h2>Wire format</h2>
 *
 * The engine listens at {@code http://<address>:<port>/portfolio-media-processor/MediaProcessor/}
 * (the built-in engine at localhost:40372).
 *
 * <h3>processFile</h3>
 * An HTTP POST to that URL, {@code Content-Type: multipart/form-data; charset=utf-8; boundary=B},
 * with a Content-Length. Each part is introduced by {@code CRLF--B} (so the body starts with CRLF),
 * has a {@code Content-Disposition: form-data; name="..."} header line, a blank line and the value;
 * the body ends with {@code CRLF--B--}. The parts, in this order:
 * <ol>
 * <li>{@code action}: {@code processFile}</li>
 * <li>{@code server-home}: the absolute path of the server's home folder</li>
 * <li>{@code components}: the components, UTF-8 XML as {@link #toXml()} writes it (below)</li>
 * <li>the media, one of:
 *   <ul>
 *   <li>{@code path}: the path of the file as the server stores it (a native path, or one the native
 *   agent resolves, see NativeAgent.resolvePath); the engine reads the file itself. Sent to the
 *   built-in engine, and to external engines when the request is not streamed.</li>
 *   <li>{@code filename}: a file name, followed by the part {@code Filedata} with
 *   {@code filename="<name>"} and {@code Content-Type: application/octet-stream}, holding the raw bytes.
 *   Used for content in memory (name {@code tmp.<streamType>}) and for files streamed to an external
 *   engine (the file's own name). The extension of the name tells the engine the type of the media.</li>
 *   </ul></li>
 * </ol>
 *
 * The components XML:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;components&gt;
 *   &lt;component name="thumbnail" type="Derivative"&gt;
 *     &lt;parameter name="DerivativeFormat"&gt;JPEG&lt;/parameter&gt;
 *     &lt;parameter name="MaxDimensionX"&gt;256&lt;/parameter&gt;
 *   &lt;/component&gt;
 *   &lt;component name="xmp" type="Metadata"&gt;
 *     &lt;parameter name="MetadataType"&gt;XMP&lt;/parameter&gt;
 *   &lt;/component&gt;
 * &lt;/components&gt;
 * </pre>
 * Components come in the order they were added, parameters in the order they were set (a parameter
 * set twice keeps its first place and its last value). {@code type} is an {@link eComponentType}
 * name, a parameter's {@code name} a {@link Parameter} name, and its text the value as text: booleans
 * {@code true}/{@code false}, numbers as Java writes them (they may carry a fraction: {@code 800.0},
 * {@code 0.5}), enums by name, paths as the server stores them. Component names are chosen by the
 * client and only echoed by the engine.
 *
 * <p>The reply is described in {@link MediaProcessingResponse}.
 *
 * <h3>Components</h3>
 * <ul>
 * <li>{@code Derivative}: an image (or, for {@code DerivativeFormat} MP4 and other video or audio
 * formats, a transcoded clip) made from the media. The engine answers with its bytes, unless
 * {@code Destination} is set: then it writes the file there itself and answers with length 0.</li>
 * <li>{@code Metadata}: the metadata of the kind {@code MetadataType} names ({@link eMetadataType}):
 * for XMP the file's XMP packet as it is, for DocText the document's plain text, for the others the
 * item list of {@link MediaProcessingResponse}.</li>
 * <li>{@code GeneralInformation}: dimensions, resolution, colour space and so on, as {@link GeneralInfo}
 * reads them.</li>
 * <li>{@code ModifyMetadata}: writes metadata into the file in place. {@code MetadataType} is XMP and
 * {@code MetadataContent} an XMP packet; each property of the packet replaces the file's property of
 * the same name, a property with an empty value (empty text, or an array without items) removes the
 * file's property, and properties not in the packet stay as they are. The engine answers with the
 * file's XMP packet after the change; no answer for the component means it failed.</li>
 * </ul>
 *
 * <h3>Parameters</h3>
 * <ul>
 * <li>{@code Destination}: a path (as the server stores it) at which the engine itself writes the derivative.</li>
 * <li>{@code ClientDestinationPath}: where the client stores the bytes returned for the component (a
 * file, or {@code preview://<catalog>/<asset>/still|video}); the engine just returns the bytes.</li>
 * <li>{@code ServerHome}: the server's home folder.</li>
 * <li>{@code MetadataType}: an {@link eMetadataType} name. {@code MetadataContent}: see ModifyMetadata.
 * {@code ExtractQuickly}: the engine may stop looking for XMP at the first packet it finds.</li>
 * <li>{@code DerivativeFormat}: the output format by name or extension (JPEG, PNG, TIFF, GIF, BMP, PSD,
 * PDF, MP4, ...). {@code Colorspace}: RGB, CMYK, Grayscale, ... {@code SaveMetadata}: copy the
 * source's metadata into the derivative.</li>
 * <li>{@code MaxDimensionX}, {@code MaxDimensionY}: the box the image is fitted into, in pixels, or
 * in {@code DimensionUnits} (inches) at {@code Resolution}; {@code MaxVideoDimensionX},
 * {@code MaxVideoDimensionY}: the same for video frames; {@code MaxDuration}: seconds of a clip, 0 for
 * all of it. {@code Resolution}: pixels per inch of the derivative. {@code Upscale}: whether smaller
 * images are enlarged to the box. {@code ResizeType}: percent, fitWithin or expandCrop
 * (also "fit-within", "expand/crop"); {@code ResizePercent}: a whole percentage. {@code CropWidth},
 * {@code CropHeight}, {@code CropX}, {@code CropY}: a crop rectangle; with {@code CropToFit} the image
 * is scaled to cover CropWidth x CropHeight and cut to it. {@code SphericalPercentEnlarge}: how much
 * unprojected spherical images are enlarged (0.5 = 50%).</li>
 * <li>{@code JpegQuality}: 0..100. {@code AlwaysColorCorrect}, {@code StripColorProfile},
 * {@code ApplyDynamicRangeStretch}, {@code RetainTransparency}, {@code ShouldRemoveAlpha},
 * {@code BigEndianTiff}, {@code DngEmbedRaw}: true/false. {@code Colors}: the number of palette
 * colours. {@code CompressionType}: the TIFF compression. {@code DngJpegPreview},
 * {@code DngCameraRawVersion}: DNG options. {@code SidCompressionRatio}: the MrSID compression ratio.</li>
 * <li>{@code WatermarkType} (text or image), {@code Watermark} (the text, or the image's path),
 * {@code WatermarkTransparency} (percent), {@code WatermarkFont}, {@code WatermarkFontSize},
 * {@code WatermarkFontStyle}, {@code WatermarkColor}, {@code WatermarkPosition},
 * {@code WatermarkIsTiled}, {@code WatermarkTileSpacing}: a watermark put onto the derivative.</li>
 * </ul>
 *
 * <h3>Other calls</h3>
 * <ul>
 * <li>{@code getHardwareInformation}: a POST as above with the single part {@code action}. The reply: a
 * line (ignored), a line with a length, and that many bytes of UTF-8 JSON
 * {@code {"number of hardware threads": 8, "clock speed": 2400}} (clock speed in MHz).</li>
 * <li>{@code GET .../MediaProcessor/initializeForServerStartup}: answers 2xx once the engine is ready.</li>
 * <li>Batches (contact sheets): {@code PUT .../MediaProcessor/batch} answers JSON {@code {"id": "<batch>"}};
 * {@code PUT .../batch/<batch>/<URL-encoded file name>} uploads a file (the body); {@code GET
 * .../batch/<batch>?<Base64 of a JSON task>} (e.g. {@code {"fo":"t.fo","task":"makePDF"}}: render the
 * uploaded XSL-FO file with the uploaded images to PDF) answers the result as the body, with its
 * Content-Length.</li>
 * </ul>
 */
public class MediaProcessingRequest {

    /**
     * The kinds of component the engine makes.
     */
    public enum eComponentType {
        Derivative,
        Metadata,
        GeneralInformation,
        ModifyMetadata
    }

    /**
     * The kinds of metadata, the values of {@link Parameter#MetadataType}.
     */
    public enum eMetadataType {
        XMP,
        EXIF,
        IPTC,
        Movie,
        Geo,
        MsOffice,
        DocText
    }

    /**
     * A component to make: its type and parameters.
     */
    public static class Component {
        private eComponentType type;
        private Map<Parameter, Object> parameters = new LinkedHashMap<Parameter, Object>();

        public Component(eComponentType type) {
            this.type = type;
        }

        public eComponentType getType() {
            return type;
        }

        /**
         * Sets a parameter; it is sent as the text of the value.
         */
        public void setParameter(Parameter parameter, Object value) {
            parameters.put(parameter, value);
        }

        /**
         * @return the value the parameter was set to, or null
         */
        public Object getParameterValue(Parameter parameter) {
            return parameters.get(parameter);
        }

        /**
         * @return the text of the parameter's value, or null if it is not set
         */
        public String getParameterStringValue(Parameter parameter) {
            Object value = parameters.get(parameter);
            return value == null ? null : value.toString();
        }

        private void appendXml(String name, StringBuilder sb) {
            sb.append("  <component name=\"").append(escapeXml(name)).append("\" type=\"").append(type).append("\">\n");
            for (Map.Entry<Parameter, Object> entry : parameters.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                sb.append("    <parameter name=\"").append(entry.getKey()).append("\">");
                sb.append(escapeXml(entry.getValue().toString()));
                sb.append("</parameter>\n");
            }
            sb.append("  </component>\n");
        }
    }

    /** the path of the file, as the server stores it; null for content in memory */
    public String path;

    /** the media itself, or null when it is read from path */
    public byte[] mediaContent;

    /** the type (extension) of mediaContent, e.g. "jpg" */
    public String streamType;

    /** the components to make, by name, in the order they were added */
    public Map<String, Component> components = new LinkedHashMap<String, Component>();

    private boolean streamFileToExternalMediaEngine;

    /**
     * A request for the file at the path.
     *
     * @param streamFileToExternalMediaEngine whether the file is sent along to an external engine
     *        (which may not reach the path); the built-in engine always reads it by path
     */
    public MediaProcessingRequest(String path, boolean streamFileToExternalMediaEngine) {
        this.path = path;
        this.streamFileToExternalMediaEngine = streamFileToExternalMediaEngine;
    }

    /**
     * A request for media in memory, of the given type (extension).
     */
    public MediaProcessingRequest(byte[] mediaContent, String streamType) {
        this.mediaContent = mediaContent;
        this.streamType = streamType;
    }

    public boolean getStreamFileToExternalMediaEngine() {
        return streamFileToExternalMediaEngine;
    }

    public void addComponent(String name, Component component) {
        components.put(name, component);
    }

    /**
     * @return the components as the XML of the request's {@code components} part
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<components>\n");
        for (Map.Entry<String, Component> entry : components.entrySet()) {
            entry.getValue().appendXml(entry.getKey(), sb);
        }
        sb.append("</components>\n");
        return sb.toString();
    }

    /** XML text or attribute value; carriage returns are kept as references, since XML parsers drop them. */
    public static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
