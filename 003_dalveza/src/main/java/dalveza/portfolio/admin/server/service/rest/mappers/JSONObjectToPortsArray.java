/*
 * Turns a flat JSON object whose keys are tokens and whose values are port numbers into a Port
 * array, one Port per key.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.esp.dto.Port;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToPortsArray implements JSONMapper<JSONObject, Port[]>
{

	@Override
	public Port[] map( JSONObject jsonObject ) throws JSONException
	{
		@SuppressWarnings("unused")
		JSONObjectToPortsArray thiz = new JSONObjectToPortsArray();

		ArrayList<Port> result = new ArrayList<>();

		// A null input yields an empty array rather than null.
		if ( jsonObject != null )
		{

			@SuppressWarnings("unchecked")
			Iterator<String> iterator = jsonObject.keys();

			while ( iterator.hasNext() )
			{
				Port port = new Port();

				String key = iterator.next();
				// Each value must already be an Integer; any other value type makes this cast
				// throw ClassCastException.
				Integer value = (Integer)jsonObject.get( key );

				port.setToken( key );
				port.setPort( value );

				result.add( port );
			}

		}

		return result.toArray( new Port[0] );
	}

}
