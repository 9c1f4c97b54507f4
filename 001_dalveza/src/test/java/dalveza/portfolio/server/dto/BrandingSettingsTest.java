/*
 * Writes branding settings as XML and parses that XML with org.json's XML class to check the
 * values under web_client.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.json.XML;
import org.junit.Test;

public class BrandingSettingsTest {

	@Test
	public void settingsXmlReadsBackAsTheWebClientSettings() {
		BrandingSettings b = new BrandingSettings();
		b.setUseCustomBranding(true);
		// The title and URL contain &, < and ', so matching values after parsing show these
		// characters were escaped in the XML.
		b.setCustomTitle("Ann & Bob's <Assets>");
		b.setCustomURL("https://example.com/?a=1&b=2");
		b.setCustomBackgroundColor("FF8800");

		JSONObject client = XML.toJSONObject(b.getSettingsAsXMLString())
				.getJSONObject("branding_settings").getJSONObject("web_client");

		assertEquals("true", client.optString("use_custom_branding"));
		// Options that were never set read back as false and as an empty string.
		assertEquals("false", client.optString("use_custom_image"));
		assertEquals("Ann & Bob's <Assets>", client.optString("custom_title"));
		assertEquals("https://example.com/?a=1&b=2", client.optString("custom_URL"));
		assertEquals("FF8800", client.optString("custom_background_color"));
		assertEquals("", client.optString("custom_image_filename"));
	}
}
