/*
 * Turns a list of attributes into a JSON array of name/value objects, the same shape
 * AttributeArrayJsonMapper.ToJson produces for arrays.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AttributesToJSONArray implements JSONMapper<List<Attribute>, JSONArray> 
{
	@Override
	public JSONArray map(List<Attribute> attributes) throws JSONException 
	{
		JSONArray a = new JSONArray();

		// A null list yields an empty array instead of an error.
		if (attributes != null)
		{
			for (Attribute attr : attributes)
			{
				JSONObject o = new JSONObject();
				o.put("name", attr.getName());
				o.put("value", attr.getValue());
				a.put(o);
			}
		}

		return a;
	}
}
