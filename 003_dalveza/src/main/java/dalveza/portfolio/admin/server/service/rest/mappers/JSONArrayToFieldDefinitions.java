/*
 * Builds one result slot per array element, in array order, and fills it with one
 * JSONObjectToFieldDefinition reused across the loop. A null array gives an empty array, never
 * null.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Reads the field definitions of a JSON array, each object as {@link JSONObjectToFieldDefinition} does.
 */
public class JSONArrayToFieldDefinitions implements JSONMapper<JSONArray, FieldDefinition[]>
{
	@Override
	public FieldDefinition[] map( JSONArray json ) throws JSONException
	{
		if ( json == null )
		{
			return new FieldDefinition[0];
		}

		JSONObjectToFieldDefinition mapper = new JSONObjectToFieldDefinition();
		FieldDefinition[] result = new FieldDefinition[json.length()];
		for ( int i = 0; i < json.length(); i++ )
		{
			// getJSONObject throws JSONException for a non-object element, so one bad entry fails
			// the whole array.
			result[i] = mapper.map( json.getJSONObject( i ) );
		}

		return result;
	}
}
