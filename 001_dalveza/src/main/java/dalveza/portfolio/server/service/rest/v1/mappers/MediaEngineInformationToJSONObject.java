/*
 * Serialises media engine information to a JSON object with clock speed, hardware thread count and
 * operational flag. "errorStatus" is added only when one is set.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.MediaEngineInformation;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class MediaEngineInformationToJSONObject implements JSONMapper<MediaEngineInformation, JSONObject> {
    @Override
    public JSONObject map(MediaEngineInformation mei) throws Exception {
        JSONObject result = new JSONObject();
        result.put("clockSpeedInMegaHertz", mei.getClockSpeedInMegaHertz());
        result.put("numberOfHardwareThreads", mei.getNumberOfHardwareThreads());
        result.put("isOperational", mei.isOperational());
        // Without this check, a JSON object with no error would still be shaped differently only
        // by a missing key, so clients test for the key's presence.
        if (mei.getErrorStatus() != null) {
            result.put("errorStatus", mei.getErrorStatus());
        }
        return result;
    }
}
