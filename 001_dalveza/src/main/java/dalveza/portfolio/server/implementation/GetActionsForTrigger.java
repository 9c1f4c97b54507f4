/*
 * Checks that the session is valid and that a trigger name was given and maps to a Trigger.Name,
 * then asks the database for that trigger's actions for the session's user and returns them as
 * JSON. A credential failure, and any exception the database call throws, comes back as a
 * DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.codehaus.jettison.json.JSONObject;

public class GetActionsForTrigger implements Invocable<JSONObject> {

    private String sessionId;
    private String triggerName;
    
    public GetActionsForTrigger(String sessionId, String triggerName) {
        this.sessionId = sessionId;
        this.triggerName = triggerName;
    }

    @Override
    public JSONObject invoke() throws DamEspException {
        try {
            // The session must pass this check before any parameter is looked at, so a bad session
            // always fails with the credentials fault, even when the trigger name is also missing.
            SessionFactory.getInstance().validate(sessionId);
        }
        catch (InvalidCredentialsException ice) {
            throw DamEspException.damEspExceptionForEspException(ice);
        }
        ValidationUtils.checkNullParameter(triggerName, "trigger.name");
        Trigger.Name t = Trigger.Name.valueOf(triggerName);
        if (null == t)
            throw new DamEspException(FaultCode.InvalidParameters, "No trigger found for name: " + triggerName);
        
        JSONObject result = null;
        try {
            // The user name is looked up again from the session id so that the actions returned
            // are scoped to whoever owns this session.
            result = new DB().getActionsForTrigger(SessionFactory.getInstance().getUserNameForSessionId(sessionId), t);
        }
        catch (Exception e) {
            // Any failure in the lookup, including one from resolving the user name, is turned
            // into a DamEspException by the shared conversion helper.
            throw DamEspException.damEspExceptionForException(e);
        }
        return result;
    }

}
