/*
 * Serializes an ingest configuration as its header text plus a fields array. Each entry pairs the
 * JSON of a field definition, built by FieldDefinitionToJSONObject, with that field's required
 * flag.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IngestConfigToJSONObject implements JSONMapper<IngestConfig, JSONObject> {

    @Override
    public JSONObject map(IngestConfig ic) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("headerText", ic.getHeaderText());
        JSONArray fields = new JSONArray();
        result.put("fields", fields);
        // getFields() must not be null. Entries keep the order in which it returns them.
        for (IngestField field : ic.getFields()) {
            JSONObject jfield = new JSONObject();
            jfield.put("fieldDefinition", new FieldDefinitionToJSONObject().map(field.getFieldDefinition()));
            jfield.put("required", field.isRequired());
            fields.put(jfield);
        }
        return result;
    }
}
