/*
 * Writes a field list usage as JSON: its id, catalog id, usage context and user name. When a field
 * list is attached, it is nested in full through FieldListToJSONObject.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FieldListUsageToJSONObject implements JSONMapper<FieldListUsage, JSONObject> 
{
	@Override
	public JSONObject map(FieldListUsage flu) throws JSONException 
	{
		JSONObject json = new JSONObject();
		json.put("id", flu.getId());
		json.put("catalogId", flu.getCatalogId());
		json.put("context", flu.getUsageContext());
		json.put("userName", flu.getUserName());
		// With no field list attached, the "fieldList" key is omitted rather than set to an empty
		// object.
		if (flu.getFieldList() != null)
		{
			json.put("fieldList", new FieldListToJSONObject().map(flu.getFieldList()));
		}
		return json;
	}
}
