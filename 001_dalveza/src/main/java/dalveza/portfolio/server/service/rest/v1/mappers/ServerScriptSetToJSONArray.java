/*
 * Converts a set of server scripts into a JSON array with one object per script, holding its name,
 * id and three boolean-style flags. A null set yields null, not an empty array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.ServerScript;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ServerScriptSetToJSONArray implements JSONMapper<Set<ServerScript>, JSONArray> {
	@Override
	public JSONArray map(Set<ServerScript> in) throws Exception {
		// A null input is passed through as null so callers can tell "no scripts" from an empty
		// set.
		if (in == null) {
			return null;
		} else {
			JSONArray result = new JSONArray();

			for (ServerScript script : in) {
				JSONObject jsonScript = new JSONObject();

				// The object is added before it is filled. This works because the array holds the
				// same object reference, so the later puts still appear in the result. Element
				// order follows the set's iteration order.
				result.put(jsonScript);

				jsonScript.put("name", script.getName());
				jsonScript.put("id", script.getId());
				jsonScript.put("hasDownloadResult", script.getHasDownloadResult());
				jsonScript.put("processCurrentOrganizer", script.getProcessCurrentOrganizer());
				jsonScript.put("processNoAssets", script.getProcessNoAssets());
			}

			return result;
		}
	}
}
