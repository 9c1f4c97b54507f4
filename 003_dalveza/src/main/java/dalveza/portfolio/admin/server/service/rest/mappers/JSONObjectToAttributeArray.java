package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.esp.dto.Attribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads the members of a JSON object as name/value attributes (settings): each value
 * as its text (true, 12, ...), a JSON null as a null value.
 */
public class JSONObjectToAttributeArray implements JSONMapper<JSONObject, Attribute[]>
{
	@Override
	public Attribute[] map( JSONObject json ) throws JSONException
	{
		ArrayList<Attribute> result = new ArrayList<>();

		if ( json != null )
		{
			@SuppressWarnings("unchecked")
			Iterator<String> keys = json.keys();

			while ( keys.hasNext() )
			{
				String key = keys.next();
				Object value = json.get( key );
				result.add( new Attribute( key, JSONObject.NULL.equals( value ) ? null : value.toString() ) );
			}
		}

		return result.toArray( new Attribute[0] );
	}
}
