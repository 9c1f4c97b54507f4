/*
 * Turns an array of CatalogType into a JSON array of objects with name, guid and description, one
 * object per element in array order.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CatalogTypesToJSONArray implements JSONMapper<CatalogType[],JSONArray> {
    @Override
    public JSONArray map(CatalogType[] types) throws Exception {
        JSONArray result = new JSONArray();
        // A null array gives an empty JSON array instead of failing.
        if (types != null) {
            for (CatalogType type: types) {
                JSONObject o = new JSONObject();
                o.put("name", type.getName());
                // The key guid carries the custom template GUID.
                o.put("guid", type.getCustomTemplateGuid());
                o.put("description", type.getDescription());
                result.put(o);
            }
        }
        return result;
    }
}
