package dalveza.portfolio.server.mediaprocessorclient;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The general information the media engine gives about a file (component type GeneralInformation),
 * as UTF-8 XML:
 * <pre>
 * &lt;info&gt;
 *   &lt;width&gt;4000&lt;/width&gt;
 *   &lt;height&gt;3000&lt;/height&gt;
 *   &lt;hres&gt;300&lt;/hres&gt;
 *   &lt;vres&gt;300&lt;/vres&gt;
 *   &lt;bitDepth&gt;8&lt;/bitDepth&gt;
 *   &lt;numberOfBands&gt;3&lt;/numberOfBands&gt;
 *   &lt;nimages&gt;1&lt;/nimages&gt;
 *   &lt;colorspace&gt;RGB&lt;/colorspace&gt;
 * &lt;/info&gt;
 * </pre>
 * Width and height are in pixels, hres and vres in pixels per inch (a fraction is rounded), bitDepth
 * is per band, nimages the number of pages or images in the file. colorspace is one of BlackWhite,
 * Grayscale, RGB, CMYK, YUV, LAB, YCCK, CFA, Linear, Multispectral. A missing element leaves 0 (null
 * for colorspace).
 */
public class GeneralInfo {

    public int width;
    public int height;
    public int hres;
    public int vres;
    public int bitDepth;
    public int numberOfBands;
    public int nimages;
    public String colorspace;

    public GeneralInfo() {
    }

    /**
     * Reads the values from the XML.
     *
     * @throws Exception if the XML cannot be read, or a number is no number
     */
    public void fromXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        Element root = doc.getDocumentElement();
        width = readInt(root, "width");
        height = readInt(root, "height");
        hres = readInt(root, "hres");
        vres = readInt(root, "vres");
        bitDepth = readInt(root, "bitDepth");
        numberOfBands = readInt(root, "numberOfBands");
        nimages = readInt(root, "nimages");
        colorspace = readText(root, "colorspace");
    }

    private static String readText(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static int readInt(Element root, String name) {
        String s = readText(root, name);
        return (s == null || s.isEmpty()) ? 0 : (int) Math.round(Double.parseDouble(s));
    }
}
