/*
 * Serializes a list of metadata definitions into a JSON array in list order, reusing one
 * MetadataDefinitionToJSONObjectMapper for every entry.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class MetadataDefinitionsToJSONArray implements JSONMapper<List<MetadataDefinition>, JSONArray>
{

	@Override
	public JSONArray map( List<MetadataDefinition> mds ) throws JSONException
	{
		MetadataDefinitionToJSONObjectMapper mapper = new MetadataDefinitionToJSONObjectMapper();
		JSONArray result = new JSONArray();
		// The list must be non-null; iterating a null list throws NullPointerException.
		for(MetadataDefinition md : mds) {
			result.put( mapper.map(md) );
		}
		return result;

	}

}
