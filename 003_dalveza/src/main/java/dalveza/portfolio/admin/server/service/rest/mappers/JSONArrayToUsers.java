/*
 * Maps elements in array order into an equally long array with one reused JSONObjectToUser. Null
 * input yields an empty array.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Reads the users of a JSON array, each object as {@link JSONObjectToUser} does.
 */
public class JSONArrayToUsers implements JSONMapper<JSONArray, User[]>
{
	@Override
	public User[] map( JSONArray json ) throws JSONException
	{
		if ( json == null )
		{
			return new User[0];
		}

		JSONObjectToUser mapper = new JSONObjectToUser();
		User[] result = new User[json.length()];
		for ( int i = 0; i < json.length(); i++ )
		{
			// A non-object element makes getJSONObject throw JSONException, aborting the whole
			// mapping.
			result[i] = mapper.map( json.getJSONObject( i ) );
		}

		return result;
	}
}
