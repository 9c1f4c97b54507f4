/*
 * Checks that JSONArrayToFieldDefinitions maps the n-th object of a JSON array to the n-th
 * FieldDefinition. It reads numbers, booleans and a string array, including members that only one
 * of the objects has, and a null array gives an empty array rather than null.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;

public class JSONArrayToFieldDefinitionsTest {

	@Test
	public void mapsEachObjectToAFieldDefinitionInOrder() throws Exception {
		JSONArray json = new JSONArray("[{\"systemName\": \"Project\", \"type\": 0, \"maxLength\": 40,"
				+ " \"isMultivalued\": true, \"hasPredefinedValues\": true, \"predefinedValues\": [\"Alpha\", \"Beta\"]},"
				+ " {\"id\": \"F-2\", \"systemName\": \"Shot Date\", \"type\": 3, \"showTime\": true}]");

		FieldDefinition[] defs = new JSONArrayToFieldDefinitions().map(json);

		assertEquals(2, defs.length);
		assertEquals("Project", defs[0].getSystemName());
		assertEquals(40, defs[0].getMaxLength());
		assertTrue(defs[0].getHasPredefinedValues());
		assertEquals(Arrays.asList("Alpha", "Beta"), defs[0].getPredefinedValues());
		assertEquals("F-2", defs[1].getId());
		assertEquals(3, defs[1].getType());
		assertTrue(defs[1].getShowTime());
		// Mapping null must still yield an array of length 0, so callers can loop over the result
		// without a null check.
		assertEquals(0, new JSONArrayToFieldDefinitions().map(null).length);
	}
}
