/*
 * Maps a list of field list usages to a JSON array, one FieldListUsageToJSONObject result per
 * entry in list order. A null list gives an empty array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class FieldListUsesToJSONArray implements JSONMapper<List<FieldListUsage>, JSONArray> 
{
	@Override
	public JSONArray map(List<FieldListUsage> flus) throws JSONException 
	{
		JSONArray result = new JSONArray();
		if (null != flus)
		{
			for (FieldListUsage flu : flus)
				result.put(new FieldListUsageToJSONObject().map(flu));
		}
		return result;
	}

}
