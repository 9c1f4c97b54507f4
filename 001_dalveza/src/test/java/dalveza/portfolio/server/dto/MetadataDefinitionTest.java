/*
 * Checks MetadataDefinition.isValid and computeCanEmbedValue on definitions built with a tag, a
 * display name, a metadata type, a data type and the NotMultiValued setting. isValid needs a tag,
 * a multi-value type, and a numeric parent id whenever one is set. Embedding is allowed for XMP
 * and IPTC items unless their data type is Structure.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetadataDefinitionTest {

	@Test
	public void isValidNeedsTagNameTypesAndNumericIds() {
		MetadataDefinition md = definition(MetadataType.XMP, DataType.String);
		assertTrue(md.isValid());
		// A parent id is optional, but when present it must be numeric: "8" passes and "dc" fails.
		md.setParentId("8");
		assertTrue(md.isValid());
		md.setParentId("dc");
		assertFalse(md.isValid());
		md.setParentId(null);
		md.setMultiValueType(null);
		assertFalse(md.isValid());
		md.setMultiValueType(MultiValueType.Unordered);
		md.setTag("");
		assertFalse(md.isValid());
	}

	@Test
	public void onlyXmpAndIptcItemsThatAreNoStructuresCanBeEmbedded() {
		assertTrue(definition(MetadataType.XMP, DataType.LangAlt).computeCanEmbedValue());
		assertTrue(definition(MetadataType.IPTC, DataType.String).computeCanEmbedValue());
		assertFalse(definition(MetadataType.XMP, DataType.Structure).computeCanEmbedValue());
		assertFalse(definition(MetadataType.EXIF, DataType.DateTime).computeCanEmbedValue());
		// EXIF and Movie items cannot embed, whether their data type is DateTime or Number.
		assertFalse(definition(MetadataType.Movie, DataType.Number).computeCanEmbedValue());
	}

	private static MetadataDefinition definition(MetadataType metadataType, DataType dataType) {
		MetadataDefinition md = new MetadataDefinition();
		md.setTag("dc:title");
		md.setDisplayName("Title");
		md.setMetadataType(metadataType);
		md.setDataType(dataType);
		md.setMultiValueType(MultiValueType.NotMultiValued);
		return md;
	}
}
