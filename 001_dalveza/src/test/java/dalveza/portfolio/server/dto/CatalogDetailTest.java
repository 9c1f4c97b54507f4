/*
 * Checks how CatalogDetail.Locale is looked up from a locale string: the string is trimmed, case
 * is ignored, and only the language before "_" or "-" is used. Unknown languages and null give
 * null, and English is the default.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CatalogDetailTest {

	@Test
	public void localeIsFoundByShortLocale() {
		assertSame(CatalogDetail.Locale.german, CatalogDetail.Locale.valueFromLocale("de"));
		assertSame(CatalogDetail.Locale.japanese, CatalogDetail.Locale.valueFromLocale(" JA_jp "));
		assertSame(CatalogDetail.Locale.french, CatalogDetail.Locale.valueFromLocale("fr-CA"));
		assertNull(CatalogDetail.Locale.valueFromLocale("pt"));
		assertNull(CatalogDetail.Locale.valueFromLocale(null));
		assertEquals("English", CatalogDetail.Locale.getDefaultLocale().fullName());
	}
}
