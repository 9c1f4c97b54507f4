/*
 * Serializes metadata mappings into a JSON array of objects holding the mapping type's enum name,
 * a priority and the linked field and metadata definition ids; a null list yields an empty array.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MetadataMappingsToJSONArray implements JSONMapper<List<MetadataMapping>, JSONArray>
{
	@Override
	public JSONArray map( List<MetadataMapping> mms ) throws Exception
	{
		 JSONArray result = new JSONArray();

		 if ( mms != null )
		 {
			 for ( MetadataMapping mm : mms )
			 {
				 JSONObject mapping = new JSONObject();
				 // name() gives the enum constant's declared name, so a null type throws
				 // NullPointerException.
				 mapping.put( "type", mm.getType().name() );
				 mapping.put( "priority", mm.getPriority() );
				 mapping.put( "fieldDefId", mm.getFieldDefinitionId() );
				 mapping.put( "metadataDefId", mm.getMetadataDefinitionId() );
				 result.put( mapping );
			 }
		 }

		 return result;
	}
}
