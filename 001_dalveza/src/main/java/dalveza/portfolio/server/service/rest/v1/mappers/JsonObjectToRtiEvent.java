package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.RtiEvent;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A usage event a client posts: {"category", "name"} and at most one of "stringData" (text),
 * "numberData" (a number) and "listData" ([{"name", "value"}, ...]). Category and name are required.
 */
public class JsonObjectToRtiEvent implements JSONMapper<JSONObject, RtiEvent> 
{
	@Override
	public RtiEvent map(JSONObject o) throws JSONException 
	{
		RtiEvent result = new RtiEvent();

		result.setCategory(o.getString("category"));
		result.setName(o.getString("name"));

		if (o.has("stringData"))
			result.setStringData(o.getString("stringData"));

		if (o.has("numberData"))
			result.setNumberData(o.getDouble("numberData"));

		JSONArray listData = o.optJSONArray("listData");
		if (listData != null)
		{
			Attribute[] attributes = new Attribute[listData.length()];
			for (int i = 0; i < attributes.length; i++)
			{
				JSONObject a = listData.getJSONObject(i);
				attributes[i] = new Attribute(a.getString("name"), a.optString("value", null));
			}
			result.setListData(attributes);
		}

		return result;
	}
}
