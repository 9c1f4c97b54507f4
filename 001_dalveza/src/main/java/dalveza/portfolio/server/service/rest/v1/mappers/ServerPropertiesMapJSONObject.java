/*
 * Builds a JSON object from server properties, using each ServerProperties.PropertyType name as
 * the key. Each section is added only when its value is non-null. Sub-objects and lists are
 * produced by other mappers.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.ServerProperties;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ServerPropertiesMapJSONObject implements JSONMapper<ServerProperties, JSONObject> {
	@Override
	public JSONObject map(ServerProperties props) throws JSONException {
		JSONObject result = new JSONObject();

		// Null sections are omitted entirely, so a client sees a missing key rather than a null
		// value.
		if (props.getServerFeatures() != null) {
			// The feature collection is handed straight to the JSONArray constructor, while the
			// extension lists go through StringCollectionToJSONArray below.
			result.put(ServerProperties.PropertyType.serverFeatures.toString(), new JSONArray(props.getServerFeatures()));
		}
		if (props.getSystemInformation() != null) {
			result.put(ServerProperties.PropertyType.systemInformation.toString(), new SystemInformationToJSONObject().map(props.getSystemInformation()));
		}
		if (props.getReachoutMessages() != null) {
			ReachoutMessageToJSONObject mapper = new ReachoutMessageToJSONObject();
			JSONArray ja = new JSONArray();
			// The messages are added in the iteration order of the returned collection, and one
			// mapper instance is reused for all of them.
			for (ServerProperties.ReachoutMessage rm : props.getReachoutMessages()) {
				ja.put(mapper.map(rm));
			}
			result.put(ServerProperties.PropertyType.reachoutMessages.toString(), ja);
		}
		if (props.getAudioExtensions() != null) {
			result.put(ServerProperties.PropertyType.audioExtensions.toString(), new StringCollectionToJSONArray().map(props.getAudioExtensions()));
		}
		if (props.getVideoExtensions() != null) {
			result.put(ServerProperties.PropertyType.videoExtensions.toString(), new StringCollectionToJSONArray().map(props.getVideoExtensions()));
		}

		return result;
	}
}
