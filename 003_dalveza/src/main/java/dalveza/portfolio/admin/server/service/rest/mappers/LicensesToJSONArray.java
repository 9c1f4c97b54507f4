/*
 * Serializes a list of licenses into a JSON array in list order, one object per entry via
 * LicenseToJSONObject; a null list gives an empty array.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.esp.dto.License;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class LicensesToJSONArray implements JSONMapper<List<License>, JSONArray>
{

	@Override
	public JSONArray map( List<License> licenses ) throws Exception
	{
		JSONArray result = new JSONArray();

		if ( licenses != null )
		{
			for ( License license : licenses )
			{
				JSONMapper<License, JSONObject> mapper = new LicenseToJSONObject();

				// A null entry becomes an empty object, since the single mapper returns one for
				// null.
				result.put( mapper.map( license ) );
			}
		}
		
		return result;
	}

}
