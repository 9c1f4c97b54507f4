package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes metadata into files as XMP. The values come from an asset's fields, through the catalog's
 * embed mappings (field to metadata definition), or from a client's JSON. The packet is built here
 * and written by the built-in media engine, which merges it into the file in place (a
 * ModifyMetadata component, see MediaProcessingRequest).
 *
 * <p>A metadata definition's tag names the XMP property, {@code prefix:Name}; a field of a structure
 * is tagged with its path, {@code prefix:Struct/prefix:Field}. A prefix must be one of the standard
 * XMP namespaces or a registered custom one. The definition's data and multi-value types give the
 * form: LangAlt an rdf:Alt with an x-default item, Ordered an rdf:Seq, Unordered an rdf:Bag, others
 * a simple value (the values of a multi-valued field joined by ", "). A mapped field the asset holds
 * without a value removes the property from the file; fields the asset was read without are left out.
 */
public class MetadataEmbedder {

    private static final Logger log = LoggerFactory.getLogger(MetadataEmbedder.class);

    private static final String kComponentName = "xmp";

    private static final String kRdfNamespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /** the file types whose formats hold XMP that the media engine writes */
    private static final Set<String> kSupportedExtensions = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "jpe", "tif", "tiff", "png", "gif", "psd", "psb", "pdf", "ai", "eps", "indd", "dng",
            "mp3", "wav", "aif", "aiff", "avi", "mov", "mp4", "m4v", "m4a"));

    /** prefix -> namespace URI of the standard XMP namespaces, and of the custom ones registered */
    private static final Map<String, String> namespaces = new ConcurrentHashMap<String, String>();

    static {
        namespaces.put("dc", "http://purl.org/dc/elements/1.1/");
        namespaces.put("xmp", "http://ns.adobe.com/xap/1.0/");
        namespaces.put("xap", "http://ns.adobe.com/xap/1.0/");
        namespaces.put("xmpRights", "http://ns.adobe.com/xap/1.0/rights/");
        namespaces.put("xmpMM", "http://ns.adobe.com/xap/1.0/mm/");
        namespaces.put("xmpBJ", "http://ns.adobe.com/xap/1.0/bj/");
        namespaces.put("xmpTPg", "http://ns.adobe.com/xap/1.0/t/pg/");
        namespaces.put("xmpDM", "http://ns.adobe.com/xmp/1.0/DynamicMedia/");
        namespaces.put("xmpidq", "http://ns.adobe.com/xmp/Identifier/qual/1.0/");
        namespaces.put("pdf", "http://ns.adobe.com/pdf/1.3/");
        namespaces.put("photoshop", "http://ns.adobe.com/photoshop/1.0/");
        namespaces.put("crs", "http://ns.adobe.com/camera-raw-settings/1.0/");
        namespaces.put("lr", "http://ns.adobe.com/lightroom/1.0/");
        namespaces.put("tiff", "http://ns.adobe.com/tiff/1.0/");
        namespaces.put("exif", "http://ns.adobe.com/exif/1.0/");
        namespaces.put("exifEX", "http://cipa.jp/exif/1.0/");
        namespaces.put("aux", "http://ns.adobe.com/exif/1.0/aux/");
        namespaces.put("Iptc4xmpCore", "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/");
        namespaces.put("Iptc4xmpExt", "http://iptc.org/std/Iptc4xmpExt/2008-02-29/");
        namespaces.put("plus", "http://ns.useplus.org/ldf/xmp/1.0/");
        namespaces.put("GPano", "http://ns.google.com/photos/1.0/panorama/");
        namespaces.put("stEvt", "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#");
        namespaces.put("stRef", "http://ns.adobe.com/xap/1.0/sType/ResourceRef#");
    }

    public MetadataEmbedder() {
    }

    /**
     * Registers the custom namespaces stored in the database; called at server start-up.
     */
    public static void initializeCustomNamespaces() throws DamEspException {
        try {
            for (NamespaceDefinition def : new DB().getCustomXmpNamespaceDefinitions()) {
                registerCustomNamespace(def);
            }
        } finally {
            DB.clearHandle();
        }
    }

    /**
     * Lets tags in the namespace's preferred abbreviation be embedded.
     */
    public static void registerCustomNamespace(NamespaceDefinition def) {
        namespaces.put(def.getPreferredAbbreviation(), def.getNamespace());
    }

    /**
     * @return whether metadata can be embedded into a file of this path's type
     */
    public static boolean isSupportedFileType(String path) {
        return kSupportedExtensions.contains(new PortfolioPath(path).getExtension().toLowerCase());
    }

    /**
     * Writes the asset's values of the fields that have embed mappings into the file. Files of an
     * unsupported type are left as they are.
     *
     * @param path the file's path as the server stores it
     * @param mappings the catalog's metadata mappings (those that are not embed mappings are ignored)
     * @throws DamEspException if the catalog or the definitions cannot be read, or the media engine fails
     */
    public void embed(String catalogId, String path, Asset asset, List<MetadataMapping> mappings) throws DamEspException {
        if (!isSupportedFileType(path)) {
            log.debug("not embedding metadata into " + path + ", unsupported file type");
            return;
        }

        Map<String, FieldDefinition> fieldsById = new HashMap<String, FieldDefinition>();
        for (FieldDefinition fd : Cache.getCachedCatalogInfo(catalogId).fieldDefinitionMap.values()) {
            fieldsById.put(fd.getId(), fd);
        }
        Map<String, MetadataDefinition> definitionsById = new HashMap<String, MetadataDefinition>();
        for (MetadataDefinition md : getMetadataDefinitions()) {
            definitionsById.put(md.getId(), md);
        }

        List<MetadataMapping> embedMappings = new ArrayList<MetadataMapping>();
        for (MetadataMapping mapping : mappings) {
            if (MetadataMappingType.embed == mapping.getType()) {
                embedMappings.add(mapping);
            }
        }
        Collections.sort(embedMappings, new Comparator<MetadataMapping>() {
            @Override
            public int compare(MetadataMapping m1, MetadataMapping m2) {
                return Integer.compare(m1.getPriority(), m2.getPriority());
            }
        });

        // tag -> property; of several fields mapped to one tag, the first (by priority) with values wins
        Map<String, XmpProperty> properties = new LinkedHashMap<String, XmpProperty>();
        for (MetadataMapping mapping : embedMappings) {
            MetadataDefinition md = definitionsById.get(mapping.getMetadataDefinitionId());
            FieldDefinition fd = fieldsById.get(mapping.getFieldDefinitionId());
            if (md == null || fd == null || !md.getCanEmbed()) {
                continue;
            }
            XmpProperty existing = properties.get(md.getTag());
            if (existing != null && !existing.values.isEmpty()) {
                continue;
            }
            String[] values = asset.getMultiValuesForName(fd.getSystemName());
            if (values == null) {
                // the asset was read without this field: the file keeps what it has
                continue;
            }
            properties.put(md.getTag(), new XmpProperty(md.getTag(), md, Arrays.asList(values)));
        }

        if (properties.isEmpty()) {
            return;
        }

        try {
            writeXmp(path, new ArrayList<XmpProperty>(properties.values()));
        } catch (Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to embed metadata into " + path, e);
        }
    }

    /**
     * Writes metadata a client sent with a file into it: each key of the JSON is a tag, its value a
     * text or an array of texts. Files of an unsupported type are left as they are.
     *
     * @throws IOException if the media engine fails
     */
    public void embedXmpToUncatalogedFile(File file, JSONObject metadata) throws IOException {
        if (!isSupportedFileType(file.getName())) {
            log.debug("not embedding metadata into " + file + ", unsupported file type");
            return;
        }
        try {
            Map<String, MetadataDefinition> definitionsByTag = new HashMap<String, MetadataDefinition>();
            for (MetadataDefinition md : getMetadataDefinitions()) {
                definitionsByTag.put(md.getTag(), md);
            }

            List<XmpProperty> properties = new ArrayList<XmpProperty>();
            for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                String tag = keys.next();
                Object value = metadata.get(tag);
                List<String> values = new ArrayList<String>();
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        values.add(array.get(i).toString());
                    }
                } else if (value != JSONObject.NULL) {
                    values.add(value.toString());
                }
                XmpProperty p = new XmpProperty(tag, definitionsByTag.get(tag), values);
                if (p.definition == null && value instanceof JSONArray) {
                    p.arrayType = "Bag";
                }
                properties.add(p);
            }

            if (!properties.isEmpty()) {
                writeXmp(file.getAbsolutePath(), properties);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("unable to embed metadata into " + file, e);
        }
    }

    private static List<MetadataDefinition> getMetadataDefinitions() throws DamEspException {
        try {
            return new DB().getMetadataDefinitions();
        } catch (Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to get metadata definitions", e);
        } finally {
            DB.clearHandle();
        }
    }

    static void writeXmp(String path, List<XmpProperty> properties) throws Exception {
        String packet = makeXmpPacket(properties);
        if (packet == null) {
            return;
        }
        MediaProcessingRequest request = new MediaProcessingRequest(path, false);
        MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.ModifyMetadata);
        comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);
        comp.setParameter(Parameter.MetadataContent, packet);
        request.addComponent(kComponentName, comp);

        MediaProcessingResponse response = MediaProcessor.sendRequestToLocalMediaEngine(request);
        if (response.getComponent(kComponentName) == null) {
            throw new Exception("the media engine did not write the metadata");
        }
    }

    /**
     * A property to write: its tag and values, and its form.
     */
    static class XmpProperty {
        final String tag;
        final MetadataDefinition definition;
        final List<String> values;
        /** Alt, Seq, Bag, or null for a simple value */
        String arrayType;

        XmpProperty(String tag, MetadataDefinition definition, List<String> values) {
            this.tag = tag;
            this.definition = definition;
            this.values = new ArrayList<String>();
            if (values != null) {
                for (String v : values) {
                    if (v != null && !v.isEmpty()) {
                        this.values.add(definition != null && DataType.Boolean == definition.getDataType() ? xmpBoolean(v) : v);
                    }
                }
            }
            if (definition != null) {
                if (DataType.LangAlt == definition.getDataType()) {
                    arrayType = "Alt";
                } else if (MultiValueType.Ordered == definition.getMultiValueType()) {
                    arrayType = "Seq";
                } else if (MultiValueType.Unordered == definition.getMultiValueType()) {
                    arrayType = "Bag";
                }
            }
        }

        private static String xmpBoolean(String v) {
            return Boolean.parseBoolean(v) ? "True" : "False";
        }
    }

    // a node of the property tree: a structure (children) or a property (value)
    private static class Node {
        XmpProperty property;
        Map<String, Node> children = new LinkedHashMap<String, Node>();
    }

    /**
     * @return the XMP packet of the properties, or null if none of them is in a known namespace
     */
    static String makeXmpPacket(List<XmpProperty> properties) {
        Node root = new Node();
        Map<String, String> usedNamespaces = new TreeMap<String, String>();
        for (XmpProperty p : properties) {
            String[] path = p.tag.split("/");
            Map<String, String> propertyNamespaces = new HashMap<String, String>();
            boolean known = true;
            for (String name : path) {
                int colon = name.indexOf(':');
                String uri = colon > 0 ? namespaces.get(name.substring(0, colon)) : null;
                if (uri == null) {
                    known = false;
                    break;
                }
                propertyNamespaces.put(name.substring(0, colon), uri);
            }
            if (!known) {
                log.warn("not embedding " + p.tag + ": not a property of a known XMP namespace");
                continue;
            }
            usedNamespaces.putAll(propertyNamespaces);
            Node node = root;
            for (String name : path) {
                Node child = node.children.get(name);
                if (child == null) {
                    child = new Node();
                    node.children.put(name, child);
                }
                node = child;
            }
            node.property = p;
        }
        if (root.children.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        sb.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n");
        sb.append(" <rdf:RDF xmlns:rdf=\"").append(kRdfNamespace).append("\">\n");
        sb.append("  <rdf:Description rdf:about=\"\"");
        for (Map.Entry<String, String> ns : usedNamespaces.entrySet()) {
            sb.append("\n    xmlns:").append(ns.getKey()).append("=\"").append(MediaProcessingRequest.escapeXml(ns.getValue())).append("\"");
        }
        sb.append(">\n");
        for (Map.Entry<String, Node> entry : root.children.entrySet()) {
            appendNode(entry.getKey(), entry.getValue(), "   ", sb);
        }
        sb.append("  </rdf:Description>\n");
        sb.append(" </rdf:RDF>\n");
        sb.append("</x:xmpmeta>\n");
        sb.append("<?xpacket end=\"w\"?>");
        return sb.toString();
    }

    private static void appendNode(String name, Node node, String indent, StringBuilder sb) {
        if (!node.children.isEmpty()) {
            sb.append(indent).append('<').append(name).append(" rdf:parseType=\"Resource\">\n");
            for (Map.Entry<String, Node> entry : node.children.entrySet()) {
                appendNode(entry.getKey(), entry.getValue(), indent + " ", sb);
            }
            sb.append(indent).append("</").append(name).append(">\n");
            return;
        }
        XmpProperty p = node.property;
        if (p.arrayType == null) {
            String value = p.values.isEmpty() ? "" : String.join(", ", p.values);
            sb.append(indent).append('<').append(name).append('>').append(MediaProcessingRequest.escapeXml(value)).append("</").append(name).append(">\n");
            return;
        }
        sb.append(indent).append('<').append(name).append(">\n");
        sb.append(indent).append(" <rdf:").append(p.arrayType).append(">\n");
        if ("Alt".equals(p.arrayType)) {
            if (!p.values.isEmpty()) {
                sb.append(indent).append("  <rdf:li xml:lang=\"x-default\">").append(MediaProcessingRequest.escapeXml(String.join(", ", p.values))).append("</rdf:li>\n");
            }
        } else {
            for (String v : p.values) {
                sb.append(indent).append("  <rdf:li>").append(MediaProcessingRequest.escapeXml(v)).append("</rdf:li>\n");
            }
        }
        sb.append(indent).append(" </rdf:").append(p.arrayType).append(">\n");
        sb.append(indent).append("</").append(name).append(">\n");
    }
}
