/*
 * Maps one edited version with AssetVersionSummaryToJSONObject and parses its text output again.
 * The version id must appear under id, and the edited field names under editedFieldDefs as a JSON
 * array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import static org.junit.Assert.assertEquals;

import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.AssetVersionSummary;

import java.util.Collections;
import java.util.Date;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * A version in the version history (J19) lists its edited fields as a JSON array.
 */
public class AssetVersionSummaryToJSONObjectTest {

	@Test
	public void editedFieldsAreAJsonArray() throws Exception {
		AssetVersionSummary version = new AssetVersionSummary();
		version.setVersionId("v2");
		version.setCause(AssetVersion.AssetVersionCause.edited);
		version.setTimestamp(new Date(0));
		version.setEditedFields(Collections.singleton("Keywords"));

		// Parsing the string again checks the serialized form a client receives, not only the
		// object the mapper built.
		JSONObject json = new JSONObject(new AssetVersionSummaryToJSONObject().map(version).toString());

		assertEquals("v2", json.getString("id"));
		assertEquals("Keywords", json.getJSONArray("editedFieldDefs").getString(0));
	}
}
