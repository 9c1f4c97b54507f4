/*
 * Turns a list of messages into a JSON array, with one object per message in list order, each
 * holding its id and an array of its name/value parameters in their own order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.LocalizableMessage;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Messages for the client to localize: each {"id": message id, "parameters": [{"name", "value"}, ...]},
 * as the admin server's ServerHealthManager reads them.
 */
public class LocalizableMessagesToJSONArray implements JSONMapper<List<LocalizableMessage>, JSONArray> 
{
	@Override
	public JSONArray map(List<LocalizableMessage> messages) throws JSONException 
	{
		JSONArray result = new JSONArray();

		// A null list gives an empty array, so the response always carries an array.
		if (messages != null)
		{
			for (LocalizableMessage message : messages)
			{
				JSONObject o = new JSONObject();
				o.put("id", message.getMessageId());

				// Each message gets a fresh parameters array, so a message with no parameters
				// still gets an empty array under "parameters".
				JSONArray parameters = new JSONArray();
				for (Attribute parameter : message.getParameters())
				{
					JSONObject p = new JSONObject();
					p.put("name", parameter.getName());
					p.put("value", parameter.getValue());
					parameters.put(p);
				}
				o.put("parameters", parameters);

				result.put(o);
			}
		}

		return result;
	}
}
