/*
 * Maps a set of field definitions to a JSON array, reusing one FieldDefinitionToJSONObject for
 * every element.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;

public class FieldDefinitionsToJSONArray implements JSONMapper<Set<FieldDefinition>, JSONArray> 
{
	@Override
	public JSONArray map(Set<FieldDefinition> fieldDefs) throws Exception 
	{
		FieldDefinitionToJSONObject objectMapper = new FieldDefinitionToJSONObject();
		// Unlike the list mappers in this package, a null set returns null rather than an empty
		// array, so callers must check the result.
		JSONArray result = null;

		if (fieldDefs != null)
		{
			result = new JSONArray();
			
			for (FieldDefinition fd : fieldDefs)
				result.put(objectMapper.map(fd));
		}
		
		return result;
	}
}
