/*
 * Copies a collection of strings into a JSON array in the collection's iteration order; a null
 * collection gives an empty array, not null.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;

public class StringCollectionToJSONArray implements JSONMapper<Collection<String>, JSONArray> 
{
	@Override
	public JSONArray map(Collection<String> strings) 
	{
		JSONArray result = new JSONArray();

		if (strings != null)
		{
			for (String s : strings)
				result.put(s);
		}

		return result;
	}
}
