/*
 * Checks Gallery.validateForCreate and validateForUpdate on one gallery that is changed step by
 * step, each step breaking one required part and restoring it before the next. Create needs a
 * non-empty owner and name and an access type, and a smart gallery also needs a saved find. Update
 * needs a numeric gallery id but accepts a null owner. Each rejection is a DamEspException with
 * FaultCode.InvalidParameters.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import org.junit.Test;

public class GalleryTest {

	@Test
	public void validateForCreateNeedsOwnerAndSmartGalleriesNeedAQuery() throws Exception {
		Gallery gallery = gallery(GalleryType.saved);
		Gallery.validateForCreate(gallery);

		gallery.setOwner("");
		assertInvalidForCreate(gallery);
		gallery.setOwner("jane");
		// A name of only spaces counts as missing, just like the empty owner before it.
		gallery.setName(" ");
		assertInvalidForCreate(gallery);
		gallery.setName("Picks");
		gallery.setAccessType(null);
		assertInvalidForCreate(gallery);

		Gallery smart = gallery(GalleryType.smart);
		assertInvalidForCreate(smart);
		// An empty AssetQueryTerm is enough for the smart gallery to pass.
		smart.setSavedFind(new AssetQueryTerm());
		Gallery.validateForCreate(smart);
		assertInvalidForCreate(null);
	}

	@Test
	public void validateForUpdateNeedsANumericIdButNoOwner() throws Exception {
		Gallery gallery = gallery(GalleryType.saved);
		gallery.setOwner(null);
		gallery.setGalleryId("42");
		Gallery.validateForUpdate(gallery);

		// The id must be numeric: "42" passes, while "forty-two" and null do not.
		gallery.setGalleryId("forty-two");
		assertInvalidForUpdate(gallery);
		gallery.setGalleryId(null);
		assertInvalidForUpdate(gallery);
	}

	private static Gallery gallery(GalleryType type) {
		Gallery gallery = new Gallery();
		gallery.setName("Picks");
		gallery.setOwner("jane");
		gallery.setType(type);
		gallery.setAccessType(GalleryAccessType.privateAccess);
		return gallery;
	}

	/**
	 * fail's AssertionError escapes the DamEspException catch, so an accepted gallery fails the
	 * test.
	 */
	private static void assertInvalidForCreate(Gallery gallery) {
		try {
			Gallery.validateForCreate(gallery);
			fail("accepted an invalid gallery");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	private static void assertInvalidForUpdate(Gallery gallery) {
		try {
			Gallery.validateForUpdate(gallery);
			fail("accepted an invalid gallery");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}
}
