/*
 * Serializes one MetadataDefinition into a JSON object of ten values, the shape
 * MetadataDefinitionsToJSONArray repeats per list entry.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MetadataDefinitionToJSONObjectMapper implements JSONMapper<MetadataDefinition, JSONObject>
{

	@Override
	public JSONObject map(MetadataDefinition md) throws JSONException
	{
		JSONObject result = new JSONObject();

		// The input must not be null; getMetadataType is written as type and getMultiValueType as
		// multivalueType, and a null getter result leaves its key out.
		result.put( "id", md.getId() );
		result.put( "parentId", md.getParentId() );
		result.put( "tag", md.getTag() );
		result.put( "displayNames", md.getDisplayNames() );
		result.put( "displayName", md.getDisplayName() );
		result.put( "isEditable", md.getIsEditable() );
		result.put( "canEmbed", md.getCanEmbed() );
		result.put( "type", md.getMetadataType() );
		result.put( "dataType", md.getDataType() );
		result.put( "multivalueType", md.getMultiValueType() );

		return result;
	}

}
