/*
 * Turns a flat map of string values into a JSONObject. Values of keys named in objectKeys are
 * parsed as JSON objects, values of keys in arrayKeys are parsed as JSON arrays, and all other
 * values are copied as plain strings. Any failure is logged and rethrown as a RestFault.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringMapToJSONObject implements JSONMapper<Map<String, String>, JSONObject> {

	private static final Logger log = LoggerFactory.getLogger(StringMapToJSONObject.class);

	/**
	 * Keys whose values hold JSON object text; null, as left by the no-argument constructor, means
	 * no value is parsed.
	 */
	Set<String> objectKeys;
	Set<String> arrayKeys;

	public StringMapToJSONObject() {
		super();
	}

	public StringMapToJSONObject(Set<String> objectKeys, Set<String> arrayKeys) {
		super();
		this.objectKeys = objectKeys;
		this.arrayKeys = arrayKeys;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object
	 * )
	 */
	@Override
	public JSONObject map(Map<String, String> map) throws RestFault {
		JSONObject result = new JSONObject();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// A key listed in both sets is parsed as an object, because this test runs first.
				if (objectKeys != null && objectKeys.contains(entry.getKey())) {
					result.put(entry.getKey(), new JSONObject(entry.getValue()));
				} else if (arrayKeys != null && arrayKeys.contains(entry.getKey())) {
					result.put(entry.getKey(), new JSONArray(entry.getValue()));
				} else {
					result.put(entry.getKey(), entry.getValue());
				}
			}
			return result;
		} catch (Exception e) {
			log.error("unable to convert Map<String, String> to JSONObject", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}

}
