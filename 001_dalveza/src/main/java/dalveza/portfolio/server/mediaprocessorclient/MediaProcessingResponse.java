package dalveza.portfolio.server.mediaprocessorclient;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The media engine's answer to a {@link MediaProcessingRequest}: the components it made, by the
 * names the request gave them.
 *
 * <h2>Wire format</h2>
 *
 * The reply to {@code processFile} is the HTTP 200 body, a sequence of components, each
 * <pre>
 * &lt;component name&gt; LF
 * &lt;length in bytes, decimal&gt; LF
 * &lt;length bytes&gt;
 * </pre>
 * (a line may also end with CR LF). The engine sends each component it made, in any order, once;
 * a component it could not make it leaves out (or sends with length 0). An empty line where a name
 * is expected ends the reply. {@link MediaProcessor} reads the bytes of a Derivative as they are
 * (into the file of ClientDestinationPath, if set), those of the other components as UTF-8 text.
 * A status of 400 or more means the whole request failed.
 *
 * <h3>Metadata item lists</h3>
 * Metadata of the kinds EXIF, IPTC, Geo, Movie and MsOffice comes as UTF-8 XML:
 * <pre>
 * &lt;metadata&gt;
 *   &lt;item name="exif:ExposureTime" type="rational"&gt;1/250&lt;/item&gt;
 *   &lt;item name="exif:DateTimeOriginal" type="date_string"&gt;2010:05:12 10:20:30&lt;/item&gt;
 *   &lt;item name="exif:ISOSpeedRatings" type="integer"&gt;200&lt;/item&gt;
 *   &lt;item name="isSpherical" type="bool"&gt;true&lt;/item&gt;
 * &lt;/metadata&gt;
 * </pre>
 * An item's name is the tag of the metadata definition it is extracted for (catalog fields are
 * mapped to metadata by these tags); an item repeated holds the values of a multi-valued item.
 * {@code type} is one of {@link Metadata.eValueType}: {@code string} (the default), {@code date_string}
 * (a date as the file writes it), {@code date} (ISO 8601), {@code rational} ({@code n/d}),
 * {@code integer}, {@code real}, {@code bool} (true/false).
 *
 * <h3>XMP</h3>
 * XMP comes as the file's XMP packet. {@link #getXmpMetadata(String, List)} makes an item of each
 * simple property, named {@code prefix:Name} with the prefix the packet uses; array items give one
 * item each (of a language alternative only the x-default or else the first), the fields of a
 * structure are named {@code prefix:Struct/prefix:Field}. A value in XMP's date form
 * ({@code 2010-05-12T10:20:30+02:00}) is a date_string, one of the form {@code n/d} a rational.
 */
public class MediaProcessingResponse {

    private static final Logger log = LoggerFactory.getLogger(MediaProcessingResponse.class);

    /** getErrorCode: the engine answered with no component at all */
    public static final int kErrorNoComponents = 1;

    private static final String kRdfNs = "rdf:";

    private static final Pattern kXmpDate = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})?)?");

    private static final Pattern kRational = Pattern.compile("-?\\d+/\\d+");

    /**
     * A component the engine made: the bytes of a derivative, the text of the others, or the file
     * the bytes were written to.
     */
    public static class Component {
        public byte[] content;
        public String text;
        public File file;
    }

    private Map<String, Component> components = new LinkedHashMap<String, Component>();

    private boolean iconOnly;

    public MediaProcessingResponse() {
    }

    public Component getComponent(String name) {
        return components.get(name);
    }

    public void addComponent(String name, byte[] content) {
        ensureComponent(name).content = content;
    }

    public void addComponent(String name, String text) {
        ensureComponent(name).text = text;
    }

    public void addComponent(String name, File file) {
        ensureComponent(name).file = file;
    }

    private Component ensureComponent(String name) {
        Component c = components.get(name);
        if (c == null) {
            c = new Component();
            components.put(name, c);
        }
        return c;
    }

    /**
     * @return 0, or kErrorNoComponents when the engine returned nothing for any component
     */
    public int getErrorCode() {
        return components.isEmpty() ? kErrorNoComponents : 0;
    }

    /**
     * @return whether the derivatives are only the icon of the file type, because the engine could
     *         not make them
     */
    public boolean getIconOnly() {
        return iconOnly;
    }

    public void setIconOnly(boolean iconOnly) {
        this.iconOnly = iconOnly;
    }

    /**
     * Adds the items of an XMP packet to the list.
     */
    public void getXmpMetadata(String xmp, List<Metadata> result) {
        Document doc = parse(xmp);
        if (doc == null) {
            return;
        }
        NodeList descriptions = doc.getElementsByTagName(kRdfNs + "Description");
        for (int i = 0; i < descriptions.getLength(); i++) {
            Element description = (Element) descriptions.item(i);
            // descriptions nested in a property are structures, read with that property
            if (isTopLevelDescription(description)) {
                addResourceProperties(description, "", result);
            }
        }
    }

    public void getExifMetadata(String text, List<Metadata> result) {
        getItems(text, result);
    }

    public void getIptcMetadata(String text, List<Metadata> result) {
        getItems(text, result);
    }

    public void getGeoMetadata(String text, List<Metadata> result) {
        getItems(text, result);
    }

    public void getMovieMetadata(String text, List<Metadata> result) {
        getItems(text, result);
    }

    public void getOfficeMetadata(String text, List<Metadata> result) {
        getItems(text, result);
    }

    private static void getItems(String text, List<Metadata> result) {
        Document doc = parse(text);
        if (doc == null) {
            return;
        }
        NodeList items = doc.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String name = item.getAttribute("name");
            String type = item.getAttribute("type");
            String value = item.getTextContent();
            if (name.isEmpty()) {
                continue;
            }
            try {
                result.add(Metadata.fromText(name, value, type.isEmpty() ? Metadata.eValueType.string : Metadata.eValueType.valueOf(type)));
            } catch (IllegalArgumentException e) {
                log.warn("skipping metadata item " + name + " with unreadable value '" + value + "' of type " + type);
            }
        }
    }

    private static Document parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            log.error("unable to parse metadata returned by the media engine", e);
            return null;
        }
    }

    private static boolean isTopLevelDescription(Element description) {
        Node parent = description.getParentNode();
        return parent != null && isRdf(parent, "RDF");
    }

    private static boolean isRdf(Node n, String localName) {
        return (kRdfNs + localName).equals(n.getNodeName());
    }

    // the properties of a resource: non-rdf attributes and child elements
    private static void addResourceProperties(Element resource, String namePrefix, List<Metadata> result) {
        NamedNodeMap attributes = resource.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            if (name.startsWith("xmlns") || name.startsWith(kRdfNs) || name.startsWith("xml:") || name.indexOf(':') < 0) {
                continue;
            }
            result.add(xmpValue(namePrefix + name, attribute.getNodeValue()));
        }
        for (Node n = resource.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                addProperty((Element) n, namePrefix + n.getNodeName(), result);
            }
        }
    }

    private static void addProperty(Element property, String name, List<Metadata> result) {
        if (property.hasAttribute(kRdfNs + "resource")) {
            result.add(xmpValue(name, property.getAttribute(kRdfNs + "resource")));
            return;
        }
        if ("Resource".equals(property.getAttribute(kRdfNs + "parseType"))) {
            addResourceProperties(property, name + "/", result);
            return;
        }
        Element child = firstChildElement(property);
        if (child == null) {
            if (hasPropertyAttributes(property)) {
                // a structure written in attributes
                addResourceProperties(property, name + "/", result);
            } else {
                result.add(xmpValue(name, property.getTextContent()));
            }
        } else if (isRdf(child, "Bag") || isRdf(child, "Seq")) {
            for (Element li : childElements(child)) {
                addProperty(li, name, result);
            }
        } else if (isRdf(child, "Alt")) {
            List<Element> items = childElements(child);
            Element chosen = items.isEmpty() ? null : items.get(0);
            for (Element li : items) {
                if ("x-default".equals(li.getAttribute("xml:lang"))) {
                    chosen = li;
                    break;
                }
            }
            if (chosen != null) {
                addProperty(chosen, name, result);
            }
        } else if (isRdf(child, "Description")) {
            addResourceProperties(child, name + "/", result);
        } else if (isRdf(child, "value")) {
            // a qualified value
            result.add(xmpValue(name, child.getTextContent()));
        } else {
            addResourceProperties(property, name + "/", result);
        }
    }

    private static boolean hasPropertyAttributes(Element e) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!name.startsWith("xmlns") && !name.startsWith(kRdfNs) && !name.startsWith("xml:") && name.indexOf(':') > 0) {
                return true;
            }
        }
        return false;
    }

    private static Element firstChildElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> childElements(Element e) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Metadata xmpValue(String name, String value) {
        String v = value.trim();
        if (kXmpDate.matcher(v).matches()) {
            return new Metadata(name, v, true);
        }
        if (kRational.matcher(v).matches()) {
            return Metadata.fromText(name, v, Metadata.eValueType.rational);
        }
        return new Metadata(name, value, false);
    }
}
