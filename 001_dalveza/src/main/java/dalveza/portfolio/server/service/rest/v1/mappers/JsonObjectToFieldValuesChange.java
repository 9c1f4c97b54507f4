/*
 * Converts a JSON object into a FieldValuesChange, which names one field, an action on it, and
 * optional lists of existing and new values. A null input returns null rather than an empty
 * change.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToFieldValuesChange implements JSONMapper<JSONObject, FieldValuesChange> {
    @Override
    public FieldValuesChange map(JSONObject o) throws Exception {
        FieldValuesChange result = null;
        if (o != null) {
            result = new FieldValuesChange();
	        // The "action" and "field" keys are required: getString throws when either is absent,
	        // and valueOf throws IllegalArgumentException unless the action text exactly matches a
	        // FieldValuesChangeAction constant name.
	        result.setAction(FieldValuesChangeAction.valueOf(o.getString("action")));
            result.setFieldName(o.getString("field"));

	        // Both value lists are optional, and each is converted only when present as an array.
	        // A missing list leaves that property at whatever FieldValuesChange starts with, so it
	        // is not forced to an empty array.
	        JSONArray jsonExisting = o.optJSONArray("existingValues");
	        if (jsonExisting != null) {
		        result.setExistingValues(new JsonArrayToStringArray().map(jsonExisting));
	        }
	        JSONArray jsonNew = o.optJSONArray("newValues");
	        if (jsonNew != null) {
		        result.setNewValues(new JsonArrayToStringArray().map(jsonNew));
	        }
        }

        return result;
    }
}
