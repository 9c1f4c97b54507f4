/*
 * Flattens an array of job statuses into a JSON array with one object per job, reading the counts
 * from each status's details by JobDetailType. Every object carries status, progress,
 * failureCount, currentIndex and totalFiles. The keys results, jobId, catalogId, timeSubmitted,
 * timeCompleted and description appear only when their value is not null. A null array gives an
 * empty JSON array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.JobStatusType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JobStatusArrayToJSONArray implements JSONMapper<JobStatus[], JSONArray> {

    @Override
    public JSONArray map(JobStatus[] statuses) throws JSONException {
        JSONArray result = new JSONArray();
        if (statuses != null) {
        for (JobStatus status : statuses) {
            JSONObject o = new JSONObject();
            JobStatusType type = status.getStatus();
            o.put("status", type.toString());

            // total stays a raw string for the progress text, so a missing total shows there as
            // the text null. For example, index 3 with no total gives "3/null", while totalFiles
            // falls back to 0.
            String total = status.detail(JobDetailType.totalFiles);
            String sCurrentIndex = status.detail(JobDetailType.currentIndex);
            int currentIndex = 0;
            if (sCurrentIndex != null) {
                // A detail that is not numeric makes Integer.valueOf throw NumberFormatException,
                // and that exception leaves map.
                currentIndex = Integer.valueOf(sCurrentIndex);
            }
            // For example, a currentIndex detail of "5" and a totalFiles detail of "12" give
            // "5/12". A missing index counts as 0.
            o.put("progress", currentIndex + "/" + total);
            String sFailureCount = status.detail(JobDetailType.filesWithErrors);
            int failureCount = 0;
            if (sFailureCount != null) {
                failureCount = Integer.valueOf(sFailureCount);
            }
            o.put("failureCount", failureCount);

            String downloadLocation = status.detail(JobDetailType.downloadLocation);
            if (downloadLocation != null) {
                // The single download location is wrapped in a one-element array under results.
                JSONArray a = new JSONArray();
                a.put(downloadLocation);
                o.put("results", a);
            }

            String jobId = status.getJobId();
            if (jobId != null) {
                o.put("jobId", jobId);
            }

            String catalogId = status.getCatalogId();
            if (catalogId != null) {
                o.put("catalogId", catalogId);
            }

            String timeSubmitted = status.getTimeSubmitted();
            if (timeSubmitted != null) {
                o.put("timeSubmitted", timeSubmitted);
            }

            String timeCompleted = status.getTimeCompleted();
            if (timeCompleted != null) {
                o.put("timeCompleted", timeCompleted);
            }

            String description = status.getDescription();
            if (description != null) {
                o.put("description", description);
            }

            o.put("currentIndex", currentIndex);
            // A missing total becomes 0. A total that is not numeric throws NumberFormatException
            // here.
            o.put("totalFiles", Integer.valueOf(total == null ? "0" : total));
            
            result.put(o);
        }
        }
        return result;
    }
}
