/*
 * Turns an array of IdentityMapping into a JSON array, one object per mapping with uuid,
 * targetGroupGuid and an entries array of sourceDN, sourceType, roleOverrideGuid and mappingOrder.
 * The per-mapping object has the same shape that IdentityMappingMapper.toJson builds, so a change
 * to one layout needs the same change in the other to keep clients consistent.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IdentityMappingsToJSONArray implements JSONMapper<IdentityMapping[],JSONArray> {
    @Override
    public JSONArray map(IdentityMapping[] identityMappings) throws JSONException {
        JSONArray resultJSON = new JSONArray();

        for (IdentityMapping mapping : identityMappings) {
            JSONObject mappingJSON = new JSONObject();
            JSONArray entriesJSON = new JSONArray();
            mappingJSON.put("uuid", mapping.getUuid());
            mappingJSON.put("targetGroupGuid", mapping.getTargetGroupGuid());
            Collection<IdentityMappingEntry> entries = mapping.getEntries();
            // Entries follow the collection's iteration order; an empty collection gives an empty
            // entries array.
            for (IdentityMappingEntry entry : entries) {
                JSONObject entryJSON = new JSONObject();
                entryJSON.put("sourceDN", entry.getSourceDN());
                entryJSON.put("sourceType", entry.getSourceType());
                entryJSON.put("roleOverrideGuid", entry.getRoleOverrideGuid());
                entryJSON.put("mappingOrder", entry.getMappingOrder());
                entriesJSON.put(entryJSON);
            }
            mappingJSON.put("entries", entriesJSON);
            resultJSON.put(mappingJSON);
        }
        return resultJSON;
    }
}
