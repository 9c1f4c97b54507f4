/*
 * Builds a FieldDefinition from JSON in three stages: common identity values and flags, one
 * setting chosen by the numeric type code, then optional value lists. Later stages read flags set
 * earlier, so predefined and nested lists are only read when hasPredefinedValues or isHierarchical
 * is true in the input. The private helper turns a JSON array of strings into a list and reports
 * an absent array as null, which leaves the matching list on the new FieldDefinition untouched.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToNestedValueList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToFieldDefinition implements JSONMapper<JSONObject, FieldDefinition>
{
	@SuppressWarnings("unchecked")
	public FieldDefinition map( JSONObject o ) throws JSONException
	{
		FieldDefinition fd = new FieldDefinition();

		fd.setId( o.optString( "id", null ) );
		fd.setSystemName( o.optString( "systemName", null ) );
		// An absent type yields 0, which the switch below treats as the maxLength case.
		fd.setType( o.optInt( "type" ) );
		fd.setSystemField( o.optBoolean( "isSystem" ) );
		fd.setMultivalued( o.optBoolean( "isMultivalued" ) );
		fd.setSortable( o.optBoolean( "isSortable" ) );
		fd.setSearchable( o.optBoolean( "isSearchable" ) );
		fd.setHasPredefinedValues( o.optBoolean( "hasPredefinedValues" ) );
		fd.setUsePredefinedOnly( o.optBoolean( "usePredefinedOnly" ) );
		fd.setEmbeddable( o.optBoolean( "isEmbeddable" ) );
		fd.setExtractable( o.optBoolean( "isExtractable" ) );
		fd.setHierarchical( o.optBoolean( "isHierarchical" ) );
		fd.setUsePredefinedOnly( o.optBoolean( "usePredefinedOnly" ) );

		// Type-specific settings, keyed by the numeric field type code
		switch ( fd.getType() )
		{
			// Codes other than 0 to 3 set no type-specific value.
			case 0:
				fd.setMaxLength( o.optInt( "maxLength" ) );
				break;
			case 1:
			case 2:
				fd.setPrecision( o.optInt( "precision" ) );
				break;
			case 3:
				fd.setShowTime( o.optBoolean( "showTime" ) );
				break;
		}

		JSONArray defaultValues = o.optJSONArray( "defaultValues" );
		List<String> defaultValuesList = jsonArrayToList( defaultValues );
		if ( defaultValuesList != null )
		{
			fd.setDefaultValues( defaultValuesList );
		}

		if ( fd.getHasPredefinedValues() )
		{
			JSONArray predefinedValues = o.optJSONArray( "predefinedValues" );
			List<String> predefinedValuesList = jsonArrayToList( predefinedValues );
			if ( predefinedValuesList != null )
			{
				fd.setPredefinedValues( predefinedValuesList );
			}
		}
		if ( fd.isHierarchical() )
		{
			// Nested values go through a separate array mapper; hierarchical input without a
			// nestedValues array keeps whatever nested list the new FieldDefinition already had.
			JsonArrayToNestedValueList mapper = new JsonArrayToNestedValueList();
			JSONArray nestedValues = o.optJSONArray( "nestedValues" );
			if ( nestedValues != null )
			{
				List<NestedValue> nestedValueList = mapper.map( nestedValues );
				fd.setNestedPredefinedValues( nestedValueList );
			}
		}

		return fd;
	}
	
	@SuppressWarnings("rawtypes")
	private static List jsonArrayToList( JSONArray json ) throws JSONException
	{
		if ( json != null )
		{
			List<String> list = new ArrayList<>();

			for ( int i = 0; i < json.length(); i++ )
			{
				list.add( json.getString( i ) );
			}

			return list;
		}
		else return null;
	}
}
