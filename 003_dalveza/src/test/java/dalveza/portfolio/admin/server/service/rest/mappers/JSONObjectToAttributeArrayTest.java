/*
 * Checks that JSONObjectToAttributeArray makes one Attribute per member of an object, whatever the
 * member's JSON type, with the value as text.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dalveza.esp.dto.Attribute;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class JSONObjectToAttributeArrayTest {

	@Test
	public void everyMemberBecomesANamedTextValue() throws Exception {
		// One member of each kind: boolean, string, number and JSON null.
		JSONObject json = new JSONObject("{\"savePreviews\": true, \"workFolder\": \"/srv/work\", \"maxUploads\": 12, \"catalogsFolder\": null}");

		Attribute[] attributes = new JSONObjectToAttributeArray().map(json);

		assertEquals(4, attributes.length);
		// The attributes are collected by name because the test does not rely on their order.
		Map<String, String> byName = new HashMap<>();
		for (Attribute a : attributes) {
			byName.put(a.getName(), a.getValue());
		}
		assertEquals("true", byName.get("savePreviews"));
		assertEquals("/srv/work", byName.get("workFolder"));
		assertEquals("12", byName.get("maxUploads"));
		// A JSON null yields a null value rather than the text "null"; a null object yields an
		// empty array.
		assertNull(byName.get("catalogsFolder"));
		assertEquals(0, new JSONObjectToAttributeArray().map(null).length);
	}
}
