/*
 * Serializes a FieldValuesChange into a JSON object that holds the field name, the token of its
 * action, and two string arrays of existing and new values. A null change gives null, not an empty
 * object.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class FieldValuesChangeToJsonObject implements JSONMapper<FieldValuesChange, JSONObject> {

    @Override
    public JSONObject map(FieldValuesChange fvc) throws Exception {
        JSONObject result = null;
        if (fvc != null) {
            result = new JSONObject();
            result.put("field", fvc.getFieldName());
            // getAction() must not be null here, because the action is written in its token()
            // form.
            result.put("action", fvc.getAction().token());
            // A null value list becomes an empty array, so a non-null change always carries both
            // array keys.
            JSONArray existingValues = new JSONArray();
            if (fvc.getExistingValues() != null) {
                for (String existingValue : fvc.getExistingValues()) {
                    existingValues.put(existingValue);
                }
            }
            result.put("existingValues", existingValues);
            
            JSONArray newValues = new JSONArray();
            if (fvc.getNewValues() != null) {
                for (String newValue : fvc.getNewValues()) {
                    newValues.put(newValue);
                }
            }
            result.put("newValues", newValues);
        }
        return result;
    }
}
