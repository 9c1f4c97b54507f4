/*
 * Builds an IngestConfig from a JSON object holding a fields array and a headerText string; each
 * field entry wraps a nested fieldDefinition object, decoded by JSONObjectToFieldDefinition,
 * together with a required flag.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToIngestConfig implements JSONMapper<JSONObject, IngestConfig>
{
	@Override
	public IngestConfig map( JSONObject jsonObject ) throws Exception
	{
		IngestConfig result = new IngestConfig();

		List<IngestField> fields = new ArrayList<IngestField>();

		// The get accessors used throughout make a missing fields array, fieldDefinition, required
		// flag or headerText throw JSONException instead of falling back.
		JSONArray fieldsArray = jsonObject.getJSONArray( "fields" );

		for ( int i = 0; i < fieldsArray.length(); i++ )
		{
			JSONObject o = fieldsArray.getJSONObject( i );

			JSONMapper<JSONObject, FieldDefinition> mapper = new JSONObjectToFieldDefinition();
			FieldDefinition fd = mapper.map( o.getJSONObject( "fieldDefinition" ) );

			fields.add( new IngestField( fd, o.getBoolean( "required" ) ) );
		}

		result.setFields( fields );
		result.setHeaderText( jsonObject.getString( "headerText" ) );

		return result;
	}

}
