/*
 * Tests Catalog's details, kept as attributes named by CatalogDetail tokens, and
 * validateForCreate. That method drops blank details and throws DamEspException with
 * InvalidParameters when a value is bad.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import org.junit.Test;

public class CatalogTest {

	@Test
	public void detailsAreKeptByToken() {
		Catalog catalog = new Catalog();
		// Setting collation twice keeps a single entry in its first position with the latest
		// value, so two details remain and collation comes first.
		catalog.setDetail(CatalogDetail.collation, "de");
		catalog.setDetail(CatalogDetail.storageType, "Vault");
		catalog.setDetail(CatalogDetail.collation, "fr");
		assertEquals("fr", catalog.getDetail(CatalogDetail.collation));
		assertEquals(2, catalog.getDetails().length);
		assertEquals("collation", catalog.getDetails()[0].getName());

		// A null value removes the detail instead of storing null.
		catalog.setDetail(CatalogDetail.collation, null);
		assertNull(catalog.getDetail(CatalogDetail.collation));
		assertEquals(1, catalog.getDetails().length);
	}

	@Test
	public void validateForCreateDropsBlankDetailsAndChecksValues() throws Exception {
		Catalog catalog = new Catalog();
		catalog.setName("Photos");
		catalog.setDetails(new Attribute[] {
			new Attribute(CatalogDetail.collation.token(), ""),
			new Attribute(CatalogDetail.storageType.token(), "S3"),
			new Attribute(CatalogDetail.isVersioningEnabled.token(), "FALSE")
		});
		// Validation removes the empty collation; "S3" and the upper-case "FALSE" both pass.
		Catalog.validateForCreate(catalog);
		assertNull(catalog.getDetail(CatalogDetail.collation));
		assertEquals("S3", catalog.getDetail(CatalogDetail.storageType));
		assertEquals(2, catalog.getDetails().length);

		catalog.setDetail(CatalogDetail.storageType, "Tape");
		// Each bad field is set back to null afterwards, so the next check fails for its own
		// reason only: an unknown storage type, then a non-boolean versioning flag, then an empty
		// name.
		assertInvalid(catalog);
		catalog.setDetail(CatalogDetail.storageType, null);
		catalog.setDetail(CatalogDetail.isVersioningEnabled, "yes");
		assertInvalid(catalog);
		catalog.setDetail(CatalogDetail.isVersioningEnabled, null);
		catalog.setName("");
		assertInvalid(catalog);
	}

	/**
	 * Fails the test unless validation throws with the InvalidParameters fault code.
	 */
	private static void assertInvalid(Catalog catalog) {
		try {
			Catalog.validateForCreate(catalog);
			fail("accepted an invalid catalog");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}
}
