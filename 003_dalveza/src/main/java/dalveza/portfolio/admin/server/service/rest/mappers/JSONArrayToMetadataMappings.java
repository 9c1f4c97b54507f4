/*
 * Reads a JSON array of objects into MetadataMapping DTOs, each with a type, field and metadata
 * definition ids, and a priority; a null array gives an empty list.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JSONArrayToMetadataMappings implements JSONMapper<JSONArray,List<MetadataMapping>> {
    @Override
    public List<MetadataMapping> map(JSONArray mms) throws Exception {
        List<MetadataMapping> result = new ArrayList<>();
        if (mms != null) {
            for (int ix = 0; ix< mms.length(); ix++) {
                JSONObject mappingJSON = mms.getJSONObject(ix);
                MetadataMapping mapping = new MetadataMapping();
                String typeString = mappingJSON.optString("type");
                // valueOf throws IllegalArgumentException when type is missing or names no
                // constant, which stops the whole list.
                MetadataMappingType type = MetadataMappingType.valueOf(typeString);
                mapping.setType(type);
                // The two ids use getString, so if either key is missing a JSONException is
                // thrown; only priority falls back to a default, 0.
                mapping.setFieldDefinitionId(mappingJSON.getString("fieldDefId"));
                mapping.setMetadataDefinitionId(mappingJSON.getString("metadataDefId"));
                mapping.setPriority(mappingJSON.optInt("priority", 0));
                result.add(mapping);
            }
        }
        return result;
    }
}
