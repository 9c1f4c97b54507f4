/*
 * Wraps a list of version summaries as a results array, converting each item in list order with
 * AssetVersionSummaryToJSONObject. An empty list gives an empty results array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AssetVersionSummaryListToJSONObject implements JSONMapper<List<AssetVersionSummary>,JSONObject> {

	@Override
	public JSONObject map(List<AssetVersionSummary> versions) throws JSONException {
		AssetVersionSummaryToJSONObject mapper = new AssetVersionSummaryToJSONObject();
		JSONArray array = new JSONArray();
		// A null list throws here, and a JSONException from mapping any item passes to the caller.
		for(AssetVersionSummary version : versions) {
			JSONObject json = mapper.map(version);
			array.put(json);
		}
		JSONObject ret = new JSONObject();
		ret.put("results", array);
		return ret;
	}

}
