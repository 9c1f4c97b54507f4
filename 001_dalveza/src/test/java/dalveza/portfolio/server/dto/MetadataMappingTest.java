/*
 * Tests MetadataMapping copying and identity. clone returns a separate object, and later changes
 * to it leave the source alone. Equality, hashing and makeKey depend on the metadata definition id
 * and the mapping type but not on priority. isValid needs a non-blank metadata definition id and a
 * type.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MetadataMappingTest {

	@Test
	public void cloneIsAnIndependentCopy() {
		MetadataMapping extract = mapping("12", "7", MetadataMappingType.extract);
		extract.setPriority(3);

		// Priority and both ids carry over to the clone, and changing the clone's type leaves the
		// source at extract.
		MetadataMapping embed = extract.clone();
		embed.setType(MetadataMappingType.embed);

		assertNotSame(extract, embed);
		assertEquals(MetadataMappingType.extract, extract.getType());
		assertEquals(3, embed.getPriority());
		assertEquals("12", embed.getFieldDefinitionId());
		assertEquals("7", embed.getMetadataDefinitionId());
		// The two keys differ only by type, so the type is part of the key.
		assertNotEquals(extract.makeKey(), embed.makeKey());
	}

	@Test
	public void mappingsAreIdentifiedByFieldDefinitionAndType() {
		MetadataMapping a = mapping("12", "7", MetadataMappingType.extract);
		MetadataMapping b = mapping("12", "7", MetadataMappingType.extract);
		b.setPriority(5);
		Set<MetadataMapping> set = new HashSet<MetadataMapping>();
		set.add(a);
		// b differs from a only in priority and is still found in the set, so priority plays no
		// part in equals or hashCode.
		assertTrue(set.contains(b));
		assertEquals(a.makeKey(), b.makeKey());
		assertFalse(set.contains(mapping("12", "8", MetadataMappingType.extract)));

		assertTrue(a.isValid());
		// A metadata definition id of only spaces counts as missing.
		assertFalse(mapping("12", " ", MetadataMappingType.extract).isValid());
		assertFalse(mapping("12", "7", null).isValid());
	}

	private static MetadataMapping mapping(String fieldDefinitionId, String metadataDefinitionId, MetadataMappingType type) {
		MetadataMapping m = new MetadataMapping();
		m.setFieldDefinitionId(fieldDefinitionId);
		m.setMetadataDefinitionId(metadataDefinitionId);
		m.setType(type);
		return m;
	}
}
