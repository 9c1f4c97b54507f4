/*
 * Writes one reach-out message as a JSON object with its id, title, message text, an optional url
 * and the list of target apps.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.ServerProperties;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A reach-out message, with the property names of the feed ReachoutMessagesManager reads.
 */
public class ReachoutMessageToJSONObject implements JSONMapper<ServerProperties.ReachoutMessage, JSONObject> 
{
	@Override
	public JSONObject map(ServerProperties.ReachoutMessage rm) throws JSONException 
	{
		JSONObject result = new JSONObject();

		result.put("id", rm.getId());
		result.put("title", rm.getTitle());
		result.put("message", rm.getMessage());
		// The url key is left out when there is no url, while targetApps is always written, as an
		// empty array when the collection is null.
		if (rm.getUrl() != null)
			result.put("url", rm.getUrl());
		result.put("targetApps", new StringCollectionToJSONArray().map(rm.getTargetApps()));

		return result;
	}
}
