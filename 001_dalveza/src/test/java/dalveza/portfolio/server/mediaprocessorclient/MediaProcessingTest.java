/*
 * Checks the media processor client's XML in both directions. MediaProcessingRequest.toXml is
 * parsed back with the JDK DOM parser, and MediaProcessingResponse is fed components and metadata
 * XML to see what it keeps, how it types it and what it drops. The cases cover parameter order and
 * escaping, missing and unparsable values, GeneralInfo read from an info component, and the EXIF,
 * movie and XMP item lists.
 */
package dalveza.portfolio.server.mediaprocessorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MediaProcessingTest {

	@Test
	public void requestXmlKeepsOrderValuesAndSpecialCharacters() throws Exception {
		MediaProcessingRequest request = new MediaProcessingRequest("/images/a.tif", true);
		MediaProcessingRequest.Component thumb = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
		// The component is added before its parameters are set, and they still appear in the XML,
		// so toXml reads the component at serialization time.
		request.addComponent("thumb & more", thumb);
		thumb.setParameter(Parameter.MaxDimensionX, 256);
		thumb.setParameter(Parameter.Upscale, false);
		thumb.setParameter(Parameter.SphericalPercentEnlarge, .5);
		// When parsed, XML turns a raw CR LF into LF. The exact text read back therefore shows
		// that toXml writes the carriage return as a character reference, and escapes the angle
		// brackets and quotes as well.
		thumb.setParameter(Parameter.Watermark, "a<b>\r\n\"c\"");
		thumb.setParameter(Parameter.MaxDuration, null);
		MediaProcessingRequest.Component xmp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
		request.addComponent("xmp", xmp);
		xmp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);

		Element root = parse(request.toXml()).getDocumentElement();
		NodeList components = root.getElementsByTagName("component");
		assertEquals(2, components.getLength());
		Element c0 = (Element) components.item(0);
		assertEquals("thumb & more", c0.getAttribute("name"));
		assertEquals("Derivative", c0.getAttribute("type"));
		NodeList params = c0.getElementsByTagName("parameter");
		assertEquals(4, params.getLength()); // the null value is not sent
		// Parameters come out in the order they were set: MaxDimensionX, Upscale,
		// SphericalPercentEnlarge, Watermark.
		assertEquals("MaxDimensionX", ((Element) params.item(0)).getAttribute("name"));
		assertEquals("256", params.item(0).getTextContent());
		assertEquals("false", params.item(1).getTextContent());
		// The double .5 is written as 0.5, and the boolean as false.
		assertEquals("0.5", params.item(2).getTextContent());
		assertEquals("a<b>\r\n\"c\"", params.item(3).getTextContent());
		Element c1 = (Element) components.item(1);
		assertEquals("Metadata", c1.getAttribute("type"));
		assertEquals("XMP", c1.getElementsByTagName("parameter").item(0).getTextContent());
		// The stored value comes back as the enum itself, not its text.
		assertEquals(MediaProcessingRequest.eMetadataType.XMP, xmp.getParameterValue(Parameter.MetadataType));
	}

	@Test
	public void replyComponentsAreReadBack() throws Exception {
		MediaProcessingResponse response = new MediaProcessingResponse();
		// A response with no components reports kErrorNoComponents. Once components are added, the
		// code becomes 0.
		assertEquals(MediaProcessingResponse.kErrorNoComponents, response.getErrorCode());

		response.addComponent("thumbnail", new byte[] {1, 2, 3});
		response.addComponent("info", "<info><width>4000</width><height>3000</height><hres>299.9</hres>"
				+ "<numberOfBands>3</numberOfBands><nimages>2</nimages><colorspace>RGB</colorspace></info>");
		assertEquals(0, response.getErrorCode());
		// A binary component keeps its bytes in content and a text component its string in text.
		// An unknown name gives null.
		assertEquals(3, response.getComponent("thumbnail").content.length);
		assertNull(response.getComponent("preview"));

		GeneralInfo info = new GeneralInfo();
		info.fromXml(response.getComponent("info").text);
		assertEquals(4000, info.width);
		// An hres of 299.9 becomes 300, rounded up rather than cut to 299. vres is absent from the
		// XML and stays 0.
		assertEquals(300, info.hres);
		assertEquals(0, info.vres);
		assertEquals(2, info.nimages);
		assertEquals("RGB", info.colorspace);
	}

	@Test
	public void itemListsAreTypedAndUnreadableItemsSkipped() {
		List<Metadata> items = new ArrayList<Metadata>();
		new MediaProcessingResponse().getExifMetadata("<metadata>"
				+ "<item name=\"exif:ExposureTime\" type=\"rational\">1/250</item>"
				+ "<item name=\"exif:DateTimeOriginal\" type=\"date\">2010:05:12 10:20:30</item>"
				+ "<item name=\"exif:ISOSpeedRatings\" type=\"integer\">two hundred</item>"
				+ "<item name=\"isSpherical\" type=\"bool\">true</item>"
				+ "<item name=\"exif:Make\">Nikon</item>"
				+ "</metadata>", items);
		// Five items give four: the integer item with the text "two hundred" cannot be parsed and
		// is skipped, and the untyped Make item becomes a string.
		assertEquals(4, items.size());
		assertEquals(Metadata.eValueType.rational, items.get(0).getType());
		assertEquals("1/250", items.get(0).getValue().toString());
		// 1/250 is kept as a rational, and its double value is 1 ÷ 250 = 0.004.
		assertEquals(0.004, items.get(0).asDouble(), 1e-9);
		// The date type parses the colon-separated date and time into a Date.
		assertTrue(items.get(1).getValue() instanceof Date);
		assertEquals(Boolean.TRUE, items.get(2).value);
		assertEquals(Metadata.eValueType.string, items.get(3).getType());

		items.clear();
		// Input that is not XML yields no items rather than an exception.
		new MediaProcessingResponse().getMovieMetadata("not xml", items);
		assertTrue(items.isEmpty());
	}

	@Test
	public void xmpPacketGivesPropertiesArrayItemsAndStructureFields() {
		String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
				+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:xap=\"http://ns.adobe.com/xap/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:exif=\"http://ns.adobe.com/exif/1.0/\" xmlns:Iptc4xmpCore=\"http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/\""
				+ " xap:CreateDate=\"2010-05-12T10:20:30+02:00\">"
				+ "<dc:subject><rdf:Bag><rdf:li>red</rdf:li><rdf:li>blue</rdf:li></rdf:Bag></dc:subject>"
				+ "<dc:title><rdf:Alt><rdf:li xml:lang=\"de\">Titel</rdf:li><rdf:li xml:lang=\"x-default\">Title</rdf:li></rdf:Alt></dc:title>"
				+ "<exif:ExposureTime>1/250</exif:ExposureTime>"
				+ "<Iptc4xmpCore:CreatorContactInfo rdf:parseType=\"Resource\"><Iptc4xmpCore:CiEmailWork>a@b.c</Iptc4xmpCore:CiEmailWork></Iptc4xmpCore:CreatorContactInfo>"
				+ "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
		List<Metadata> items = new ArrayList<Metadata>();
		new MediaProcessingResponse().getXmpMetadata(xmp, items);

		// Six items come back. The CreateDate attribute is first, then each Bag entry as its own
		// item, then only the x-default entry of the Alt, not the de one. After these come the
		// rational exposure time, and the structure field named by its parent and field joined
		// with a slash.
		assertEquals(6, items.size());
		assertEquals("xap:CreateDate", items.get(0).name);
		// The ISO date given as an attribute is typed date_string.
		assertEquals(Metadata.eValueType.date_string, items.get(0).getType());
		assertEquals("dc:subject", items.get(1).name);
		assertEquals("red", items.get(1).value);
		assertEquals("blue", items.get(2).value);
		assertEquals("Title", items.get(3).value);
		assertEquals(Metadata.eValueType.rational, items.get(4).getType());
		assertEquals("Iptc4xmpCore:CreatorContactInfo/Iptc4xmpCore:CiEmailWork", items.get(5).name);
		// The email address inside the structure is not taken for a date.
		assertFalse(items.get(5).getType() == Metadata.eValueType.date_string);
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
