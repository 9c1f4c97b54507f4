/*
 * extract sends each metadata kind to its reader. XMP gives back the raw packet text from
 * xmpPacket. EXIF and Geo share one list from exif, split by whether an item's name starts with
 * exif:GPS. IPTC comes from iptc. The (name, type, value) triples become item elements with &, <
 * and > escaped, and an empty list gives null. jpegSegments walks the marker segments up to the
 * start of scan and supplies segment bounds to exif, iptc and writeXmp. writeXmp merges the
 * request's properties into the file's top rdf:Description elements through a DOM and wraps the
 * result in a new xpacket. It then rebuilds the JPEG with one APP1 XMP segment after the leading
 * JFIF and Exif segments, and replaces the file through a temporary file and an atomic move.
 */
package dalveza.stubs.mediaengine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The metadata work of the media engine stand-in: reads EXIF (and its GPS part) from a JPEG's Exif
 * segment or a TIFF's first directory, IPTC-IIM from a JPEG's Photoshop segment, the XMP packet of
 * any file (by the packet scan XMP's specification describes), and writes XMP into JPEG files.
 * Item lists are the XML of MediaProcessingResponse, items named by the XMP tags the server's
 * metadata definitions use (tiff:Make, exif:ExposureTime, dc:subject, ...).
 */
class ImageMetadata {

	private static final String kRdf = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final byte[] kXmpSignature = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] kExifSignature = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] kPhotoshopSignature = "Photoshop 3.0\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final int kGps = 0x10000;

	/** EXIF tags by number (GPS ones plus kGps); the date tags' values are date strings */
	private static final Map<Integer, String> kExifTags = new HashMap<>();
	/** IPTC-IIM record 2 datasets by number */
	private static final Map<Integer, String> kIptcTags = new HashMap<>();
	static {
		Object[] exif = { 0x100, "tiff:ImageWidth", 0x101, "tiff:ImageLength", 0x10E, "tiff:ImageDescription", 0x10F, "tiff:Make",
				0x110, "tiff:Model", 0x112, "tiff:Orientation", 0x11A, "tiff:XResolution", 0x11B, "tiff:YResolution",
				0x131, "tiff:Software", 0x13B, "tiff:Artist", 0x8298, "tiff:Copyright", 0x829A, "exif:ExposureTime",
				0x829D, "exif:FNumber", 0x8822, "exif:ExposureProgram", 0x8827, "exif:ISOSpeedRatings", 0x9003, "exif:DateTimeOriginal",
				0x9004, "exif:DateTimeDigitized", 0x9201, "exif:ShutterSpeedValue", 0x9202, "exif:ApertureValue",
				0x9204, "exif:ExposureBiasValue", 0x9207, "exif:MeteringMode", 0x9209, "exif:Flash", 0x920A, "exif:FocalLength",
				0xA001, "exif:ColorSpace", 0xA002, "exif:PixelXDimension", 0xA003, "exif:PixelYDimension", 0xA403, "exif:WhiteBalance",
				kGps + 2, "exif:GPSLatitude", kGps + 4, "exif:GPSLongitude", kGps + 6, "exif:GPSAltitude" };
		for (int i = 0; i < exif.length; i += 2) {
			kExifTags.put((Integer) exif[i], (String) exif[i + 1]);
		}
		Object[] iptc = { 4, "Iptc4xmpCore:IntellectualGenre", 5, "dc:title", 12, "Iptc4xmpCore:SubjectCode", 15, "photoshop:Category",
				20, "photoshop:SupplementalCategories", 25, "dc:subject", 40, "photoshop:Instructions", 55, "photoshop:DateCreated",
				80, "dc:creator", 85, "photoshop:AuthorsPosition", 90, "photoshop:City", 92, "Iptc4xmpCore:Location",
				95, "photoshop:State", 100, "Iptc4xmpCore:CountryCode", 101, "photoshop:Country", 103, "photoshop:TransmissionReference",
				105, "photoshop:Headline", 110, "photoshop:Credit", 115, "photoshop:Source", 116, "dc:rights", 120, "dc:description" };
		for (int i = 0; i < iptc.length; i += 2) {
			kIptcTags.put((Integer) iptc[i], (String) iptc[i + 1]);
		}
	}

	/**
	 * @return the metadata of the kind (MetadataType) as the reply carries it, or null if the file has none
	 */
	static String extract(String type, byte[] media) {
		List<String[]> items = new ArrayList<>();
		if ("XMP".equals(type)) {
			return xmpPacket(media);
		} else if ("EXIF".equals(type) || "Geo".equals(type)) {
			for (String[] item : exif(media)) {
				if (item[0].startsWith("exif:GPS") == "Geo".equals(type)) {
					items.add(item);
				}
			}
		} else if ("IPTC".equals(type)) {
			items = iptc(media);
		}
		if (items.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<metadata>\n");
		for (String[] item : items) {
			sb.append("  <item name=\"").append(item[0]).append("\" type=\"").append(item[1]).append("\">")
					.append(item[2].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</item>\n");
		}
		return sb.append("</metadata>\n").toString();
	}

	/**
	 * @return the EXIF orientation (1..8), or 0 if the file tells none
	 */
	static int orientation(byte[] media) {
		for (String[] item : exif(media)) {
			if (item[0].equals("tiff:Orientation")) {
				return Integer.parseInt(item[2]);
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- EXIF

	/** the items (name, type, value) of the JPEG's Exif segment or the TIFF's first directory */
	private static List<String[]> exif(byte[] media) {
		List<String[]> items = new ArrayList<>();
		int tiff = -1;
		if (media.length > 8 && (media[0] == 'I' && media[1] == 'I' || media[0] == 'M' && media[1] == 'M')) {
			tiff = 0;
		} else {
			for (int[] s : jpegSegments(media)) {
				if (s[0] == 0xE1 && startsWith(media, s[1], kExifSignature)) {
					tiff = s[1] + kExifSignature.length;
					break;
				}
			}
		}
		if (tiff >= 0) {
			try {
				Tiff t = new Tiff(media, tiff);
				t.directory(t.u32(4), 0, items);
			} catch (RuntimeException e) {
				System.err.println("unreadable EXIF: " + e);
			}
		}
		return items;
	}

	private static final class Tiff {
		final byte[] b;
		final int base;
		final boolean little;

		Tiff(byte[] b, int base) {
			this.b = b;
			this.base = base;
			this.little = b[base] == 'I';
		}

		int u16(int offset) {
			int p = base + offset;
			return little ? (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 : (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
		}

		long u32(int offset) {
			return little ? (u16(offset) | (long) u16(offset + 2) << 16) : ((long) u16(offset) << 16 | u16(offset + 2));
		}

		// the entries of the directory at the offset; tagBase is kGps for the GPS directory
		void directory(long offset, int tagBase, List<String[]> items) {
			int count = u16((int) offset);
			String latitudeRef = "N", longitudeRef = "E";
			boolean belowSeaLevel = false;
			for (int i = 0; i < count; i++) {
				int e = (int) offset + 2 + 12 * i;
				int tag = tagBase + u16(e), type = u16(e + 2);
				int n = (int) u32(e + 4);
				int size = (type == 5 || type == 10) ? 8 : (type == 3) ? 2 : (type == 4 || type == 9) ? 4 : 1;
				int value = size * n > 4 ? (int) u32(e + 8) : e + 8;
				if (tag == 0x8769 || tag == 0x8825) {
					directory(u32(e + 8), tag == 0x8825 ? kGps : 0, items);
				} else if (tag == kGps + 1 || tag == kGps + 3) {
					String ref = new String(b, base + value, 1, StandardCharsets.ISO_8859_1);
					latitudeRef = tag == kGps + 1 ? ref : latitudeRef;
					longitudeRef = tag == kGps + 3 ? ref : longitudeRef;
				} else if (tag == kGps + 5) {
					belowSeaLevel = b[base + value] == 1;
				}
				String name = kExifTags.get(tag);
				if (name == null) {
					continue;
				}
				if (tag == kGps + 2 || tag == kGps + 4) {
					double degrees = real(value) + real(value + 8) / 60 + real(value + 16) / 3600;
					int d = (int) degrees, m = (int) ((degrees - d) * 60);
					String s = String.format(Locale.ROOT, "%.2f", (degrees - d - m / 60.0) * 3600);
					items.add(new String[] { name, "string", d + "\u00B0 " + m + "' " + s + "\" " });
				} else if (tag == kGps + 6) {
					items.add(new String[] { name, "real", String.valueOf(belowSeaLevel ? -real(value) : real(value)) });
				} else if (type == 2) {
					String text = new String(b, base + value, n, StandardCharsets.UTF_8).replace("\0", "").trim();
					if (!text.isEmpty()) {
						items.add(new String[] { name, tag == 0x9003 || tag == 0x9004 ? "date_string" : "string", text });
					}
				} else {
					for (int j = 0; j < n; j++) {
						int at = value + j * size;
						String v = type == 3 ? String.valueOf(u16(at)) : type == 4 ? String.valueOf(u32(at)) : type == 9 ? String.valueOf((int) u32(at))
								: type == 5 ? u32(at) + "/" + u32(at + 4) : type == 10 ? (int) u32(at) + "/" + (int) u32(at + 4) : null;
						if (v != null) {
							items.add(new String[] { name, (type == 5 || type == 10) ? "rational" : "integer", v });
						}
					}
				}
			}
			// the references come after the values in the directory: put the hemispheres on afterwards
			for (String[] item : items) {
				if (item[0].equals("exif:GPSLatitude") && item[2].endsWith(" ")) {
					item[2] += latitudeRef;
				} else if (item[0].equals("exif:GPSLongitude") && item[2].endsWith(" ")) {
					item[2] += longitudeRef;
				}
			}
		}

		double real(int offset) {
			long d = u32(offset + 4);
			return d == 0 ? 0 : (double) u32(offset) / d;
		}
	}

	// ---------------------------------------------------------------- IPTC

	/** the items of the IPTC-IIM record 2 in a JPEG's Photoshop segment (resource 0x0404) */
	private static List<String[]> iptc(byte[] media) {
		List<String[]> items = new ArrayList<>();
		for (int[] s : jpegSegments(media)) {
			if (s[0] != 0xED || !startsWith(media, s[1], kPhotoshopSignature)) {
				continue;
			}
			int p = s[1] + kPhotoshopSignature.length;
			while (p + 12 <= s[2] && media[p] == '8' && media[p + 1] == 'B' && media[p + 2] == 'I' && media[p + 3] == 'M') {
				int id = (media[p + 4] & 0xFF) << 8 | (media[p + 5] & 0xFF);
				int nameLength = media[p + 6] & 0xFF;
				p += 6 + ((nameLength + 2) & ~1);
				int size = (media[p] & 0xFF) << 24 | (media[p + 1] & 0xFF) << 16 | (media[p + 2] & 0xFF) << 8 | (media[p + 3] & 0xFF);
				p += 4;
				if (id == 0x0404) {
					Charset charset = StandardCharsets.ISO_8859_1;
					for (int q = p; q + 5 <= p + size && media[q] == 0x1C; ) {
						int record = media[q + 1] & 0xFF, dataset = media[q + 2] & 0xFF;
						int length = (media[q + 3] & 0xFF) << 8 | (media[q + 4] & 0xFF);
						String value = new String(media, q + 5, length, charset).trim();
						if (record == 1 && dataset == 90 && value.contains("%G")) {
							charset = StandardCharsets.UTF_8;
						}
						String name = record == 2 ? kIptcTags.get(dataset) : null;
						if (name != null && !value.isEmpty()) {
							boolean date = dataset == 55 && value.length() == 8;
							items.add(new String[] { name, date ? "date_string" : "string",
									date ? value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6) : value });
						}
						q += 5 + length;
					}
				}
				p += (size + 1) & ~1;
			}
		}
		return items;
	}

	// ---------------------------------------------------------------- XMP

	/** the file's first XMP packet, found by its wrapper (or its x:xmpmeta element) */
	static String xmpPacket(byte[] media) {
		int start = indexOf(media, "<?xpacket begin=".getBytes(StandardCharsets.ISO_8859_1), 0);
		int end = -1;
		if (start >= 0) {
			end = indexOf(media, "<?xpacket end=".getBytes(StandardCharsets.ISO_8859_1), start);
			end = end < 0 ? -1 : indexOf(media, "?>".getBytes(StandardCharsets.ISO_8859_1), end) + 2;
		} else {
			start = indexOf(media, "<x:xmpmeta".getBytes(StandardCharsets.ISO_8859_1), 0);
			end = start < 0 ? -1 : indexOf(media, "</x:xmpmeta>".getBytes(StandardCharsets.ISO_8859_1), start);
			end = end < 0 ? -1 : end + "</x:xmpmeta>".length();
		}
		return start < 0 || end <= start ? null : new String(media, start, end - start, StandardCharsets.UTF_8);
	}

	/**
	 * Writes the properties of the packet into the JPEG file's XMP (see ModifyMetadata in
	 * MediaProcessingRequest): each replaces the file's property of the same name, an empty one
	 * removes it, the others stay.
	 *
	 * @return the file's XMP packet after the change, or null if the file is no JPEG (nothing written)
	 */
	static String writeXmp(File file, byte[] media, String packet) throws Exception {
		List<int[]> segments = jpegSegments(media);
		if (segments.isEmpty()) {
			return null;
		}
		String old = null;
		for (int[] s : segments) {
			if (s[0] == 0xE1 && startsWith(media, s[1], kXmpSignature)) {
				old = new String(media, s[1] + kXmpSignature.length, s[2] - s[1] - kXmpSignature.length, StandardCharsets.UTF_8);
				break;
			}
		}
		Document target = parse(old != null ? old : "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"" + kRdf + "\"/></x:xmpmeta>");
		Document changes = parse(packet);
		List<Element> descriptions = topDescriptions(target);
		if (descriptions.isEmpty()) {
			Element rdf = (Element) target.getElementsByTagNameNS(kRdf, "RDF").item(0);
			Element description = target.createElementNS(kRdf, "rdf:Description");
			description.setAttributeNS(kRdf, "rdf:about", "");
			descriptions.add((Element) rdf.appendChild(description));
		}
		for (Element changed : topDescriptions(changes)) {
			List<Node> properties = new ArrayList<>();
			NamedNodeMap attributes = changed.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr a = (Attr) attributes.item(i);
				if (a.getNamespaceURI() != null && !a.getNamespaceURI().equals(kRdf) && !a.getNamespaceURI().startsWith("http://www.w3.org/")) {
					properties.add(a);
				}
			}
			for (Node n = changed.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					properties.add(n);
				}
			}
			for (Node property : properties) {
				for (Element description : descriptions) {
					description.removeAttributeNS(property.getNamespaceURI(), property.getLocalName());
					for (Node n = description.getFirstChild(); n != null; ) {
						Node next = n.getNextSibling();
						if (n.getNodeType() == Node.ELEMENT_NODE && property.getNamespaceURI().equals(n.getNamespaceURI())
								&& property.getLocalName().equals(n.getLocalName())) {
							description.removeChild(n);
						}
						n = next;
					}
				}
				if (!isEmpty(property)) {
					Element description = descriptions.get(0);
					if (property instanceof Attr) {
						description.setAttributeNS(property.getNamespaceURI(), property.getNodeName(), property.getNodeValue());
					} else {
						description.appendChild(target.importNode(property, true));
					}
				}
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter xml = new StringWriter();
		transformer.transform(new DOMSource(target.getDocumentElement()), new StreamResult(xml));
		String result = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n" + xml + "\n<?xpacket end=\"w\"?>";

		byte[] xmp = result.getBytes(StandardCharsets.UTF_8);
		int length = 2 + kXmpSignature.length + xmp.length;
		if (length > 0xFFFF) {
			System.err.println("XMP packet too large for one JPEG segment: " + file);
			return null;
		}
		// SOI, the leading JFIF and Exif segments, the new XMP segment, the other segments but the old XMP, the rest
		ByteArrayOutputStream out = new ByteArrayOutputStream(media.length + length);
		out.write(media, 0, 2);
		int i = 0;
		for (; i < segments.size() && (segments.get(i)[0] == 0xE0 || segments.get(i)[0] == 0xE1 && startsWith(media, segments.get(i)[1], kExifSignature)); i++) {
			out.write(media, segments.get(i)[1] - 4, segments.get(i)[2] - segments.get(i)[1] + 4);
		}
		out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length });
		out.write(kXmpSignature);
		out.write(xmp);
		for (; i < segments.size(); i++) {
			int[] s = segments.get(i);
			if (!(s[0] == 0xE1 && startsWith(media, s[1], kXmpSignature))) {
				out.write(media, s[1] - 4, s[2] - s[1] + 4);
			}
		}
		int rest = segments.get(segments.size() - 1)[2];
		out.write(media, rest, media.length - rest);
		Path temporary = Files.createTempFile(file.getAbsoluteFile().toPath().getParent(), ".xmp-", ".tmp");
		Files.write(temporary, out.toByteArray());
		Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return result;
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
	}

	private static List<Element> topDescriptions(Document doc) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagNameNS(kRdf, "Description");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node parent = nodes.item(i).getParentNode();
			if (kRdf.equals(parent.getNamespaceURI()) && "RDF".equals(parent.getLocalName())) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	// a property without a value: empty text, an array without items, a structure of empty fields
	private static boolean isEmpty(Node property) {
		if (property instanceof Attr) {
			return property.getNodeValue().trim().isEmpty();
		}
		boolean hasElements = false;
		for (Node n = property.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				hasElements = true;
				if (!isEmpty(n)) {
					return false;
				}
			}
		}
		if (hasElements) {
			return true;
		}
		return property.getTextContent().trim().isEmpty() && ((Element) property).getAttributeNodeNS(kRdf, "resource") == null;
	}

	// ---------------------------------------------------------------- bytes

	/** the JPEG's marker segments up to the image data: { marker, start of data, end of data } */
	private static List<int[]> jpegSegments(byte[] media) {
		List<int[]> segments = new ArrayList<>();
		if (media.length < 4 || (media[0] & 0xFF) != 0xFF || (media[1] & 0xFF) != 0xD8) {
			return segments;
		}
		int p = 2;
		while (p + 4 <= media.length && (media[p] & 0xFF) == 0xFF) {
			int marker = media[p + 1] & 0xFF;
			if (marker == 0xFF) {
				p++;
				continue;
			}
			if (marker == 0xDA || marker == 0xD9) {
				break;
			}
			int length = (media[p + 2] & 0xFF) << 8 | (media[p + 3] & 0xFF);
			if (length < 2 || p + 2 + length > media.length) {
				break;
			}
			segments.add(new int[] { marker, p + 4, p + 2 + length });
			p += 2 + length;
		}
		return segments;
	}

	private static boolean startsWith(byte[] b, int at, byte[] prefix) {
		if (at + prefix.length > b.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (b[at + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	static int indexOf(byte[] b, byte[] what, int from) {
		for (int i = Math.max(0, from); i + what.length <= b.length; i++) {
			if (startsWith(b, i, what)) {
				return i;
			}
		}
		return -1;
	}
}
