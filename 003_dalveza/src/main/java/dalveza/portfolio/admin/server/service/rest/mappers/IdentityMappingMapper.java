/*
 * Converts identity mappings between DTOs and JSON in both directions through two nested mapper
 * classes. toJson writes uuid, targetGroupGuid and an entries array; fromJson reads those keys
 * plus identityServiceUuid. Because toJson never writes identityServiceUuid, a DTO sent out and
 * read back gets an empty string there. Each entry carries sourceDN, sourceType, roleOverrideGuid
 * and mappingOrder, and IdentityMappingsMapper reuses both classes for arrays.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IdentityMappingMapper {
    /**
     * Entries are written in the order the collection iterates them; mappingOrder is copied as a
     * value, not used to sort.
     */
    public static class toJson implements JSONMapper<IdentityMapping, JSONObject> {

        @Override
        public JSONObject map(IdentityMapping mapping) throws JSONException {
            JSONObject result = new JSONObject();
            JSONArray entriesJSON = new JSONArray();
            result.put("uuid", mapping.getUuid());
            result.put("targetGroupGuid", mapping.getTargetGroupGuid());
            Collection<IdentityMappingEntry> entries = mapping.getEntries();
            for (IdentityMappingEntry entry : entries) {
                JSONObject entryJSON = new JSONObject();
                entryJSON.put("sourceDN", entry.getSourceDN());
                entryJSON.put("sourceType", entry.getSourceType());
                entryJSON.put("roleOverrideGuid", entry.getRoleOverrideGuid());
                entryJSON.put("mappingOrder", entry.getMappingOrder());
                entriesJSON.put(entryJSON);
            }
            result.put("entries", entriesJSON);
            return result;
        }
    }

    public static class fromJson implements JSONMapper<JSONObject,IdentityMapping> {

        @Override
        public IdentityMapping map(JSONObject json) throws JSONException {
            // Uses opt getters throughout, so a missing key yields an empty string or 0 instead of
            // an exception; for example, an entry holding only sourceDN x gets sourceType 0,
            // mappingOrder 0 and an empty roleOverrideGuid.
            IdentityMapping result = new IdentityMapping();

            result.setUuid(json.optString("uuid"));
            result.setIdentityServiceUuid(json.optString("identityServiceUuid"));
            result.setTargetGroupGuid(json.optString("targetGroupGuid"));

            Collection<IdentityMappingEntry> entries = new ArrayList<>();
            // A missing or non-array entries value gives an empty entry list rather than null.
            JSONArray jsonEntries = json.optJSONArray("entries");

            if (jsonEntries != null) {
                for (int i = 0 ; i < jsonEntries.length(); i++) {
                    JSONObject jsonEntry = jsonEntries.optJSONObject(i);
                    IdentityMappingEntry entry = new IdentityMappingEntry();
                    // The entry is added before its fields are set; since the list holds the same
                    // object, the later setters still show up in it.
                    entries.add(entry);
                    entry.setSourceDN(jsonEntry.optString("sourceDN"));
                    entry.setSourceType(jsonEntry.optInt("sourceType"));
                    entry.setRoleOverrideGuid(jsonEntry.optString("roleOverrideGuid"));
                    entry.setMappingOrder(jsonEntry.optInt("mappingOrder"));
                }
            }

            result.setEntries(entries);
            return result;
        }
    }
}
