/*
 * Reads an optional nested "trigger" object into a Trigger, taking the trigger name as an enum
 * along with optional gallery and catalog ids. When the nested object is absent, an empty Trigger
 * is returned.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.util.DamEspException;

import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToTrigger implements JSONMapper<JSONObject,Trigger> {
    @Override
    public Trigger map(JSONObject json) throws Exception {
        Trigger result = new Trigger();

        // The trigger data sits under a "trigger" key, not at the top level of the given object.
        JSONObject trigger = json.optJSONObject("trigger");
        if (null != trigger) {
            String v = trigger.optString(RestConstants.KEY_TRIGGER_NAME);
            try {
                // Any failure from valueOf, such as text that names no Trigger.Name constant, is
                // reported as InvalidParameters rather than as a raw exception.
                result.setName(Trigger.Name.valueOf(v));
            } catch (Exception e) {
                throw new DamEspException(FaultCode.InvalidParameters, "bad value for trigger name");
            }
            // Both ids default to null when absent, so callers can tell them apart from empty
            // strings.
            result.setGalleryId(trigger.optString(RestConstants.KEY_TRIGGER_GALLERY_ID, null));
            result.setCatalogId(trigger.optString(RestConstants.KEY_TRIGGER_CATALOG_ID, null));
        }

        return result;
    }
}
