/*
 * Turns a list of directory query result items into a JSON array, one object per item holding its
 * dn and a nested attributes object built from the item's attribute map.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DirectoryServiceQueryResultItemsToJSONArray implements JSONMapper<List<DirectoryServiceQueryResultItem>,JSONArray> {
    @Override
    public JSONArray map(List<DirectoryServiceQueryResultItem> directoryServiceQueryResultItems) throws JSONException {
        JSONArray resultJSON = new JSONArray();
        // A null list gives an empty array.
        if (directoryServiceQueryResultItems != null) {
            for (DirectoryServiceQueryResultItem item : directoryServiceQueryResultItems) {
                // The attribute map becomes the nested object key for key; what the true argument
                // selects is decided inside getAttributesAsMap.
                Map<String,String> attrsMap = item.getAttributesAsMap(true);
                JSONObject attrsObject = new JSONObject(attrsMap);
                JSONObject itemObject = new JSONObject();
                itemObject.put("attributes", attrsObject);
                itemObject.put("dn", item.getDn());
                resultJSON.put(itemObject);
            }
        }
        return resultJSON;
    }
}
