/*
 * Copies a JSON array into a String array of the same length and order, reading each element with
 * getString; a null array gives null, not an empty array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class JsonArrayToStringArray implements JSONMapper<JSONArray, String[]> 
{
	@Override
	public String[] map(JSONArray array) throws JSONException 
	{
		if (array == null)
			return null;

		String[] result = new String[array.length()];

		for (int i = 0; i < result.length; i++)
			result[i] = array.getString(i);

		return result;
	}
}
