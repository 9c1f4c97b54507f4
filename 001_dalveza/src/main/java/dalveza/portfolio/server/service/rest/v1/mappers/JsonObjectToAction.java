/*
 * Reads an optional action object from the request JSON and sets the Action's name from the value
 * under the action-name key, matched against the names in Action.Name.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Action;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.util.DamEspException;

import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToAction implements JSONMapper<JSONObject, Action> {

    @Override
    public Action map(JSONObject json) throws Exception {
        Action result = new Action();
        JSONObject action = json.optJSONObject("action");
        // Without an action object, an Action with no name set is returned.
        if (null != action) {
            String v = action.optString(RestConstants.KEY_ACTION_NAME);
            // A missing name reads as an empty string. That empty string, or any unknown name,
            // makes valueOf fail, and the failure is reported as DamEspException with
            // InvalidParameters.
            try {
                result.setName(Action.Name.valueOf(v));
            }
            catch (Exception e) {
                throw new DamEspException(FaultCode.InvalidParameters, "bad value for action name");
            }
        }
        return result;
    }
}
