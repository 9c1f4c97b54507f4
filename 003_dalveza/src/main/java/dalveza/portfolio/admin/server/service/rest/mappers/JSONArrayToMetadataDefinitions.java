/*
 * Builds a list of MetadataDefinition from a JSON array of objects, reading flags, names, the tag
 * and three enum-valued fields per element; a null array gives an empty list.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JSONArrayToMetadataDefinitions implements JSONMapper<JSONArray,List<MetadataDefinition>> {
    @Override
    public List<MetadataDefinition> map(JSONArray metadataDefsJSON) throws Exception {
        List<MetadataDefinition> result = new ArrayList<>();
        if (metadataDefsJSON != null) {
            for (int ix = 0; ix < metadataDefsJSON.length(); ix++) {
                JSONObject mdJSON = metadataDefsJSON.getJSONObject(ix);
                MetadataDefinition md = new MetadataDefinition();
                md.setCanEmbed(mdJSON.optBoolean("canEmbed"));
                // The three enum fields go through valueOf, so a missing key or a name that
                // matches no constant throws IllegalArgumentException and no list is returned.
                md.setDataType(DataType.valueOf(mdJSON.optString("dataType")));
                md.setDisplayName(mdJSON.optString("displayName"));
                md.setIsEditable(mdJSON.optBoolean("isEditable"));
                // The JSON key for the metadata type is type, and the one for the multi-value type
                // is multivalueType with a lower-case v.
                md.setMetadataType(MetadataType.valueOf(mdJSON.optString("type")));
                md.setMultiValueType(MultiValueType.valueOf(mdJSON.optString("multivalueType")));
                md.setTag(mdJSON.optString("tag"));
                result.add(md);
            }
        }
        return result;
    }
}
