/*
 * Turns a set of per-catalog permissions into a JSON array. Each entry holds the catalog id and a
 * "permissions" array with the enabled UserPermission values written as strings.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CatalogPermissionsSetToJSONArray implements JSONMapper<Set<CatalogPermissions>, JSONArray> 
{
	@Override
	public JSONArray map(Set<CatalogPermissions> permSet) throws Exception 
	{
		// An empty set gives an empty array.
		JSONArray result = new JSONArray();

		for (CatalogPermissions perms : permSet)
		{
			JSONObject catalogPerms = new JSONObject();
			catalogPerms.put("catalogId", perms.getCatalogId());

			JSONArray enabledPerms = new JSONArray();
			catalogPerms.put("permissions", enabledPerms);

			// Permissions are written in the iteration order of getEnabledPermissions(), each
			// through toString().
			for (UserPermission up : perms.getEnabledPermissions())
				enabledPerms.put(up.toString());

			result.put(catalogPerms);
		}

		return result;
	}
}
