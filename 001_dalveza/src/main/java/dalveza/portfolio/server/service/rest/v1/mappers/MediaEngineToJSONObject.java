/*
 * Writes a media engine's identity, network address and port, type, enabled state, capacity and
 * performance index as one flat JSON object.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A media engine, as the admin server's JSONObjectToMediaEngine reads it back.
 */
public class MediaEngineToJSONObject implements JSONMapper<MediaEngine, JSONObject> 
{
	@Override
	public JSONObject map(MediaEngine me) throws JSONException 
	{
		JSONObject result = new JSONObject();

		// The engine's UUID goes out under the key "id"; each of the other keys matches the name
		// of its getter.
		result.put("id", me.getUuid());
		result.put("address", me.getAddress());
		result.put("port", me.getPort());
		result.put("type", me.getType());
		result.put("enabled", me.getEnabled());
		result.put("capacity", me.getCapacity());
		result.put("performanceIndex", me.getPerformanceIndex());

		return result;
	}
}
