/*
 * Returns a JSON object with a single "account" key, holding the application-wide default of an
 * account preference. Only the session is validated; no catalog is involved.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GetFadelAccount implements Invocable<JSONObject>
{
	private String sessionId;
	
	public GetFadelAccount(String sessionId)
	{
		this.sessionId = sessionId;
	}

	@Override
	public JSONObject invoke() throws DamEspException
	{
		// Sanity check here.
		try
		{
			// An invalid session stops the call before any preference is read.
			SessionFactory.getInstance().validate(sessionId);
		}
		catch (InvalidCredentialsException ice)
		{
			throw DamEspException.damEspExceptionForEspException(ice);
		}
		
		PreferencesManager prefs = new PreferencesManager();
		String account = prefs.getDefaultPreference("fadel.account");
		JSONObject json = new JSONObject();
		
		try
		{
			// A JSON error from put is rewrapped as a DamEspException.
			json.put("account", account);
		}
		catch (JSONException e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
		return json;
	}
}
