/*
 * Maps a list of task presets to a JSONArray, converting each entry with TaskPresetToJSONObject in
 * list order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class TaskPresetsToJSONArray implements JSONMapper<List<Task>, JSONArray> {

	/* (non-Javadoc)
	 * @see dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object) */
	@Override
	public JSONArray map(List<Task> taskList) throws Exception {
		JSONArray result = null;
		// A null list yields null, not an empty array, so callers must handle both; an exception
		// from any task stops the whole mapping.
		if (taskList != null) {
			result = new JSONArray();
			JSONMapper<Task, JSONObject> mapper = new TaskPresetToJSONObject();
			for (Task task : taskList) {
				JSONObject t = mapper.map(task);
				result.put(t);
			}
		}
		return result;
	}
}
