/*
 * Maps a task preset to a JSONObject holding its name, catalog id, task id and type, with its
 * settings converted by AttributesToJSONArray.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONObject;

public class TaskPresetToJSONObject implements JSONMapper<Task, JSONObject> {

	/* (non-Javadoc)
	 * @see dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object) */
	@Override
	public JSONObject map(Task task) throws Exception {
		AttributesToJSONArray settingsMapper = new AttributesToJSONArray();
		JSONObject t = new JSONObject();
		t.put("name", task.getName());
		t.put("catalogId", task.getCatalogId());
		t.put("taskId", task.getTaskId());
		t.put("type", task.getType());
		// The settings array is wrapped as a list because the attribute mapper takes a list.
		t.put("settings",settingsMapper.map(Arrays.asList(task.getSettings())));
		return t;
	}
}
