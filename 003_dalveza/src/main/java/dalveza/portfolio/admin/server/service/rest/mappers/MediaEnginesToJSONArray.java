/*
 * Serializes a list of media engines into a JSON array using MediaEngineToJSONObject for each
 * entry; a null list yields an empty array.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.MediaEngineToJSONObject;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MediaEnginesToJSONArray implements JSONMapper<List<MediaEngine>, JSONArray>
{
	@Override
	@SuppressWarnings(value = "unchecked")
	public JSONArray map( List<MediaEngine> mediaEngines ) throws Exception
	{
		JSONArray result = new JSONArray();

		if ( mediaEngines != null )
		{
			for ( MediaEngine mediaEngine : mediaEngines )
			{
				// The double cast through JSONMapper<?, ?> makes the compiler accept the
				// assignment whatever type arguments MediaEngineToJSONObject declares; the
				// conversion is unchecked, hence the suppressed warning.
				JSONMapper<MediaEngine, JSONObject> mapper = (JSONMapper<MediaEngine, JSONObject>)( JSONMapper<?, ?> ) new MediaEngineToJSONObject();
				result.put( mapper.map( mediaEngine ) );
			}
		}

		return result;
	}
}
