/*
 * Builds one JSON object whose members are the given name/value pairs, taken in list order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Name/value pairs as the members of one object.
 */
public class AttributesToJSONObject implements JSONMapper<List<Attribute>, JSONObject> 
{
	@Override
	public JSONObject map(List<Attribute> attributes) throws JSONException 
	{
		JSONObject result = new JSONObject();

		// A null list gives an empty object rather than an error, and a later pair with the same
		// name replaces an earlier one.
		if (attributes != null)
		{
			for (Attribute attr : attributes)
				result.put(attr.getName(), attr.getValue());
		}

		return result;
	}
}
