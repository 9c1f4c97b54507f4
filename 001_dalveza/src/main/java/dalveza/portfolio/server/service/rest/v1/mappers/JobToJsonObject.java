/*
 * Serializes a job's description, client locale, time zone offset and source image, the image in
 * its string form. Each task is mapped by TaskPresetToJSONObject into the tasks array, in order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JobToJsonObject implements JSONMapper<Job, JSONObject> {

    @Override
    public JSONObject map(Job job) throws Exception {
        JSONObject result = new JSONObject();
        result.put("description", job.getDescription());
        result.put("clientLocale", job.getClientLocale());
        result.put("clientTimeZoneOffset", job.getClientTimeZoneOffset());
        result.put("sourceImage", toStringSafe(job.getSourceImage()));
        JSONMapper<Task, JSONObject> mapper = new TaskPresetToJSONObject();
        JSONArray tasks = new JSONArray();
        // getTasks() must not be null.
        for (Task task : job.getTasks()) { tasks.put(mapper.map(task)); }
        result.put("tasks", tasks);
        return result;
    }

    /**
     * Gives null for null and toString() otherwise, so a job without a source image can still be
     * mapped.
     */
    private String toStringSafe(Object o) {
        return (o == null ? null : o.toString());
    }

}
