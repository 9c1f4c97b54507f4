/*
 * Writes a field list's id, name, public flag and fields into one JSON object.
 * FieldListUsageToJSONObject and FieldListsToJSONArray both build on it.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FieldListToJSONObject implements JSONMapper<FieldList, JSONObject> 
{
	@Override
	public JSONObject map(FieldList fieldList) throws JSONException 
	{
		JSONObject json = new JSONObject();
		json.put("id", fieldList.getId());
		json.put("name", fieldList.getName());
		json.put("isPublic", fieldList.getIsPublic());
		// The fields are put exactly as getFields() returns them, with no per-element mapping
		// here.
		json.put("fieldList", fieldList.getFields());
		return json;
	}
}
