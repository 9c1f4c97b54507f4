/*
 * Maps a list of field lists to a JSON array through FieldListToJSONObject, keeping list order. A
 * null list yields an empty array rather than null.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class FieldListsToJSONArray implements JSONMapper<List<FieldList>, JSONArray> 
{
	@Override
	public JSONArray map(List<FieldList> l) throws JSONException 
	{
		JSONArray result = new JSONArray();
		if (null != l)
		{
		for (FieldList fl : l)
			result.put(new FieldListToJSONObject().map(fl));
		}
		return result;
	}

}
