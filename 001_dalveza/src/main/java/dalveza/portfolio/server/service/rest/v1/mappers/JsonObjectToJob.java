/*
 * Converts a JSON job request into a Job, holding its description, client locale, time zone
 * offset, source image and an ordered array of tasks. Each task is built by JsonObjectToTask. Any
 * failure while mapping, including a failure from a task, is logged and rethrown as a RestFault
 * carrying UnexpectedError, so callers deal with a single exception type.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Locale;
import dalveza.portfolio.server.dto.SourceImage;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonObjectToJob implements JSONMapper<JSONObject, Job> {
    private static final Logger log = LoggerFactory.getLogger(JsonObjectToJob.class);

    @Override
    public Job map(JSONObject json) throws RestFault {
        try {
            Job result = new Job();
            result.setDescription(json.optString("description"));

            String localeString = json.optString("clientLocale");
            // Locale is parsed only for non-empty text. An empty or missing value keeps the Job's
            // own default, while unknown text makes valueOf throw and ends in a RestFault.
            if ((localeString != null) && !localeString.isEmpty()) {
                result.setClientLocale(Locale.valueOf(localeString));
            }

            // The Job's current offset is passed as the fallback, so a missing key keeps the
            // default the Job constructor set, not zero.
            result.setClientTimeZoneOffset(json.optInt("clientTimeZoneOffset", result.getClientTimeZoneOffset()));

            String sourceString = json.optString("sourceImage");
            if ((sourceString != null) && !sourceString.isEmpty()) {
                result.setSourceImage(SourceImage.valueOf(sourceString));
            }

            // "tasks" is required: getJSONArray throws when the key is absent or is not an array,
            // and that becomes a RestFault.
            JSONArray jsonTasks = json.getJSONArray("tasks");
            if (jsonTasks != null) {
                int len = jsonTasks.length();
                JSONMapper<JSONObject, Task> mapper = new JsonObjectToTask();
                Task[] tasks = new Task[len];

                // Tasks keep the array order. For example, a three-element array yields
                // tasks[0..2] in the same sequence.
                for (int i = 0; i < len; i++) {
                    tasks[i] = mapper.map(jsonTasks.getJSONObject(i));
                }

                result.setTasks(tasks);
            }

            return result;
        } catch (Exception e) {
            log.error("unable to convert json to Job", e);
            // Only the exception message reaches the fault; the full stack trace goes to the error
            // log on the line above.
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }
}
