/*
 * Reads a JSON array of nested values into a list, recursing into each object's children array;
 * plain elements become values built from their text alone.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads nested (hierarchical) predefined values: each element an object
 * {"id", "parentId", "value", "children": [...]} as FieldDefinitionToJSONObject writes them,
 * or just the value's text.
 */
public class JsonArrayToNestedValueList implements JSONMapper<JSONArray, List<NestedValue>> 
{
	@Override
	public List<NestedValue> map(JSONArray array) throws JSONException 
	{
		// A null array, including an absent children key, gives null rather than an empty list.
		if (array == null)
			return null;

		List<NestedValue> result = new ArrayList<NestedValue>();

		for (int i = 0; i < array.length(); i++)
		{
			Object o = array.get(i);

			if (o instanceof JSONObject)
			{
				JSONObject jv = (JSONObject) o;
				NestedValue nv = new NestedValue();
				// A missing id or parentId stays null, while a missing value makes getString throw
				// a JSONException.
				nv.setId(jv.optString("id", null));
				nv.setParentId(jv.optString("parentId", null));
				nv.setValue(jv.getString("value"));
				nv.setChildren(map(jv.optJSONArray("children")));
				result.add(nv);
			}
			else
			{
				// A non-object element, such as the string "Red" or the number 5, becomes a value
				// from its toString text, here "Red" or "5".
				result.add(new NestedValue(o.toString()));
			}
		}

		return result;
	}
}
