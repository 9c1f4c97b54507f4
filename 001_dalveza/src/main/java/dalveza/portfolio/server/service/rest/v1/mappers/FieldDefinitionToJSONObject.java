/*
 * Turns a field definition into one JSON object. The common flags are always written, then the
 * settings that depend on the type code and on the predefined and hierarchical flags. Default and
 * predefined values go through StringCollectionToJSONArray, and nested values are walked
 * recursively so that each object carries its own children.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A field definition as the REST APIs show it; the admin server's JSONObjectToFieldDefinition
 * reads it back.
 */
public class FieldDefinitionToJSONObject implements JSONMapper<FieldDefinition, JSONObject> 
{
	@Override
	public JSONObject map(FieldDefinition fd) throws JSONException 
	{
		JSONObject result = new JSONObject();

		result.put("id", fd.getId());
		result.put("systemName", fd.getSystemName());
		result.put("type", fd.getType());
		result.put("isSystem", fd.isSystemField());
		result.put("isMultivalued", fd.isMultivalued());
		result.put("isSortable", fd.isSortable());
		result.put("isSearchable", fd.isSearchable());
		result.put("hasPredefinedValues", fd.getHasPredefinedValues());
		result.put("usePredefinedOnly", fd.getUsePredefinedOnly());
		result.put("isEmbeddable", fd.isEmbeddable());
		result.put("isExtractable", fd.isExtractable());
		result.put("isHierarchical", fd.isHierarchical());

		// type-specific settings, keyed by the numeric field type code
		switch (fd.getType())
		{
			// Code 0 adds maxLength, codes 1 and 2 share precision, and code 3 adds showTime; any
			// other code adds no type-specific key.
			case 0:
				result.put("maxLength", fd.getMaxLength());
				break;
			case 1:
			case 2:
				result.put("precision", fd.getPrecision());
				break;
			case 3:
				result.put("showTime", fd.getShowTime());
				break;
		}

		// Written for every field, because StringCollectionToJSONArray turns a null collection
		// into an empty array.
		result.put("defaultValues", new StringCollectionToJSONArray().map(fd.getDefaultValues()));

		// The predefinedValues and nestedValues keys appear only when their flags are set, so a
		// missing key means the flag was false.
		if (fd.getHasPredefinedValues())
			result.put("predefinedValues", new StringCollectionToJSONArray().map(fd.getPredefinedValues()));

		if (fd.isHierarchical())
			result.put("nestedValues", nestedValuesToJSONArray(fd.getNestedPredefinedValues()));

		return result;
	}

	/**
	 * Works depth first: each value's children are mapped by this same method and stored under
	 * "children", so the tree keeps its shape at every depth, with id and parentId copied as
	 * given.
	 */
	private static JSONArray nestedValuesToJSONArray(List<NestedValue> values) throws JSONException
	{
		JSONArray result = new JSONArray();

		for (NestedValue nv : values)
		{
			JSONObject o = new JSONObject();
			o.put("id", nv.getId());
			o.put("parentId", nv.getParentId());
			o.put("value", nv.getValue());
			o.put("children", nestedValuesToJSONArray(nv.getChildren()));
			result.put(o);
		}

		return result;
	}
}
