/*
 * Reads a JSON array of objects into a UserCatalogInfo array holding account, catalog, role and
 * user status; a null input gives a zero-length array.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONArrayToUserCatalogInfos implements JSONMapper<JSONArray,UserCatalogInfo[]>{
    @Override
    public UserCatalogInfo[] map(JSONArray jsonArray) throws JSONException {
        ArrayList<UserCatalogInfo> result = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element must be an object; getJSONObject throws JSONException otherwise.
                JSONObject o = jsonArray.getJSONObject(i);
                final UserCatalogInfo u = new UserCatalogInfo();
                // optString with a null default leaves absent fields as null rather than an empty
                // string.
                u.setAccountName(o.optString("accountName", null));
                u.setCatalogName(o.optString("catalogName", null));
                u.setRoleName(o.optString("roleName", null));
                u.setUserStatus(o.optString("userStatus", null));
                result.add(u);
            }
        }
        return result.toArray(new UserCatalogInfo[]{});
    }
}
