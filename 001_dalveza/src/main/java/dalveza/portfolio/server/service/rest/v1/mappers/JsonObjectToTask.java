/*
 * Builds a Task from JSON, copying its name, catalog id and task id, resolving its type with a
 * fallback, and converting an optional "settings" array of name/value objects into Attribute
 * entries.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonObjectToTask implements JSONMapper<JSONObject, Task> {
    private static final Logger log = LoggerFactory.getLogger(JsonObjectToTask.class);


    @Override
    public Task map(JSONObject jsonObject) throws Exception {
        Task task = new Task();

        task.setName(jsonObject.optString("name"));
        task.setCatalogId(jsonObject.optString("catalogId"));

        task.setTaskId(jsonObject.optString("taskId"));
        String taskType = jsonObject.optString("type");

        // convert is the fallback type. It is kept whenever valueOf rejects the text, including
        // when the text is empty.
        TaskType o = TaskType.convert;
        if (null != taskType) {
            try {
                // Only IllegalArgumentException is caught, so an unrecognised type string is
                // logged at debug level and the task is still created.
                o = TaskType.valueOf(taskType);
            } catch (IllegalArgumentException e) {
                log.debug("Illegal task type, defaulting to 'convert': ", e);
            }
        }
        task.setType(o);

        // Without a settings array, setSettings is not called and the Task keeps its initial
        // settings.
        JSONArray jsonSettings = jsonObject.optJSONArray("settings");
        if (jsonSettings != null) {
            int len = jsonSettings.length();
            Attribute[] settings = new Attribute[len];

            for (int i=0; i< len; i++) {
                JSONObject jsonAttribute = jsonSettings.getJSONObject(i);
                // Each element must be a JSON object, or getJSONObject throws out of map. Missing
                // name or value keys go through optString, so they do not throw.
                settings[i] = new Attribute(jsonAttribute.optString("name"), jsonAttribute.optString("value"));
            }

            task.setSettings(settings);
        }


        return task;
    }
}
