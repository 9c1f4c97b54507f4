/*
 * Builds an XMP packet with MetadataEmbedder from typed property values, then reads it back
 * through MediaProcessingResponse.getXmpMetadata, so the writer and the reader are checked against
 * each other. The cases are: a custom namespace registered beforehand, an unordered array, a
 * language alternative, a structure field path, a boolean, a property with no values, and a
 * property with an unknown prefix and no definition.
 */
package dalveza.portfolio.server.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.mediaprocessorclient.Metadata;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MetadataEmbedderTest {

	@Test
	public void packetHoldsArraysStructuresAndClearedPropertiesThatExtractionReadsBack() {
		NamespaceDefinition acme = new NamespaceDefinition();
		acme.setNamespace("http://acme.example/ns/1.0/");
		acme.setPreferredAbbreviation("acme");
		// Registration comes before makeXmpPacket, so that the packet declares this prefix with
		// its URI.
		MetadataEmbedder.registerCustomNamespace(acme);

		List<MetadataEmbedder.XmpProperty> properties = new ArrayList<MetadataEmbedder.XmpProperty>();
		properties.add(new MetadataEmbedder.XmpProperty("dc:subject", definition(DataType.String, MultiValueType.Unordered), Arrays.asList("red", "a & b")));
		properties.add(new MetadataEmbedder.XmpProperty("dc:title", definition(DataType.LangAlt, MultiValueType.NotMultiValued), Arrays.asList("Title")));
		properties.add(new MetadataEmbedder.XmpProperty("Iptc4xmpCore:CreatorContactInfo/Iptc4xmpCore:CiEmailWork",
				definition(DataType.String, MultiValueType.NotMultiValued), Arrays.asList("a@b.c")));
		properties.add(new MetadataEmbedder.XmpProperty("acme:Approved", definition(DataType.Boolean, MultiValueType.NotMultiValued), Arrays.asList("true")));
		// An empty value list writes the element with no content. Extraction reads that back as an
		// empty string, so the property is cleared rather than left out.
		properties.add(new MetadataEmbedder.XmpProperty("photoshop:Headline", definition(DataType.String, MultiValueType.NotMultiValued), Collections.<String>emptyList()));
		// With an unknown prefix and no definition, the property is left out of the packet
		// altogether.
		properties.add(new MetadataEmbedder.XmpProperty("nope:Unknown", null, Arrays.asList("x")));

		String packet = MetadataEmbedder.makeXmpPacket(properties);
		assertTrue(packet.contains("xmlns:acme=\"http://acme.example/ns/1.0/\""));
		assertTrue(packet.contains("<photoshop:Headline></photoshop:Headline>"));
		assertFalse(packet.contains("nope:"));

		List<Metadata> items = new ArrayList<Metadata>();
		new MediaProcessingResponse().getXmpMetadata(packet, items);
		// Six items come back: the two subject values as separate items, the title, the structure
		// field under its slash path, the boolean, and the empty headline. The boolean text "true"
		// returns as "True".
		assertEquals(6, items.size());
		assertEquals("dc:subject", items.get(0).name);
		assertEquals("red", items.get(0).value);
		assertEquals("a & b", items.get(1).value);
		assertEquals("dc:title", items.get(2).name);
		assertEquals("Title", items.get(2).value);
		assertEquals("Iptc4xmpCore:CreatorContactInfo/Iptc4xmpCore:CiEmailWork", items.get(3).name);
		assertEquals("True", items.get(4).value);
		assertEquals("photoshop:Headline", items.get(5).name);
		assertEquals("", items.get(5).value);

		// A packet whose only property is dropped yields null rather than an empty packet.
		assertNull(MetadataEmbedder.makeXmpPacket(Arrays.asList(new MetadataEmbedder.XmpProperty("nope:Unknown", null, Arrays.asList("x")))));
		// The extension JPG is accepted in upper case, while txt is refused.
		assertTrue(MetadataEmbedder.isSupportedFileType("/images/photo.JPG"));
		assertFalse(MetadataEmbedder.isSupportedFileType("/docs/readme.txt"));
	}

	/**
	 * Sets only the data type and the multi-value type; every other field keeps its default.
	 */
	private static MetadataDefinition definition(DataType dataType, MultiValueType multiValueType) {
		MetadataDefinition md = new MetadataDefinition();
		md.setDataType(dataType);
		md.setMultiValueType(multiValueType);
		return md;
	}
}
