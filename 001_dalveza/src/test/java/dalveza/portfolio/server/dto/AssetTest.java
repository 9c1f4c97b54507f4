/*
 * Tests Asset's attribute store, in which each name holds one multi-valued attribute that setters
 * replace. It also tests the lock flag, which is read from a named field.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AssetTest {

	@Test
	public void valuesAreKeptOneAttributePerName() {
		Asset asset = new Asset();
		// A name that was never set yields null from both getters, not an empty array.
		assertNull(asset.getMultiValuesForName("Keywords"));
		assertNull(asset.getSingleValueForName("Keywords"));

		asset.setValuesForName("Keywords", new String[] { "sea", "sky" });
		// Non-string values are stored as their string form, so 640 reads back as "640" and false
		// as "false".
		asset.setAttributeValue("Width", 640);
		asset.setAttributeValue("CorruptFile", false);
		// The single-value getter returns the first of several values, here "sea".
		assertEquals("sea", asset.getSingleValueForName("Keywords"));
		assertEquals("640", asset.getSingleValueForName("Width"));
		assertEquals("false", asset.getSingleValueForName("CorruptFile"));

		asset.setSingleValueForName("Keywords", "sand");
		MultiValuedAttribute width = new MultiValuedAttribute();
		width.setName("Width");
		width.setValues(new String[] { "800" });
		// Adding an attribute with an existing name replaces the old one, so Width reads 800 and
		// the count stays 3: Keywords, Width and CorruptFile.
		asset.addAttribute(width);
		assertArrayEquals(new String[] { "sand" }, asset.getMultiValuesForName("Keywords"));
		assertEquals("800", asset.getSingleValueForName("Width"));
		assertEquals(3, asset.getAttributes().length);

		// removing keeps the attribute without values, so that saving clears the stored ones
		asset.removeAllValuesForName("Keywords");
		assertArrayEquals(new String[0], asset.getMultiValuesForName("Keywords"));
		// With no values left, the single-value getter gives null while the multi-value getter
		// gives an empty array.
		assertNull(asset.getSingleValueForName("Keywords"));
		assertEquals(3, asset.getAttributes().length);

		asset.clearAttributes();
		assertEquals(0, asset.getAttributes().length);
	}

	@Test
	public void lockStatusComesFromItsField() {
		Asset asset = new Asset();
		assertFalse(asset.isLocked());
		// isLocked follows this field's string value: "true" locks, "false" unlocks, and an unset
		// field reads as unlocked.
		asset.setSingleValueForName("com.dalveza.portfolio.lockStatus", "true");
		assertTrue(asset.isLocked());
		asset.setSingleValueForName("com.dalveza.portfolio.lockStatus", "false");
		assertFalse(asset.isLocked());
	}
}
