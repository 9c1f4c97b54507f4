/*
 * Wraps a remove-assets result into a JSON object whose only member is the count of locked assets
 * that were not removed.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.RemoveAssetsResult;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class RemoveAssetsResultToJSONObject implements JSONMapper<RemoveAssetsResult, JSONObject> {
	@Override
	public JSONObject map(RemoveAssetsResult rar) throws Exception {
		JSONObject result = new JSONObject();
		result.put( "numberOfLockedAssetsNotRemoved", rar.getNumberOfLockedAssetsNotRemoved() );
		return result;
	}
}
