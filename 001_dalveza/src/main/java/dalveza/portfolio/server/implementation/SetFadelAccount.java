/*
 * Lets a server administrator store an account name and an optional password as default
 * preferences. The request JSON must carry an "account" key. An optional "password" arrives
 * Base64-encoded; its decoded bytes go through PKEUtils.decrypt and then StringKobbler, and only
 * that final result is stored.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.StringKobbler;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SetFadelAccount implements Invocable <Void>
{
	private String sessionId;
	private JSONObject json;

	public SetFadelAccount (String sessionId, JSONObject json)
	{
		this.sessionId = sessionId;
		this.json = json;
	}

	public Void invoke() throws DamEspException
	{
		SessionFactory.Session session = ImplementationUtils.checkSessionId (sessionId, null);
		if (!ImplementationUtils.isServerAdministrator (session))
		{
			throw new DamEspException (FaultCode.InsufficientPrivileges, "Only server administrator may set Fadel Account.");
		}

		PreferencesManager prefs = new PreferencesManager();
		String accountName;
		try
		{
			// A missing "account" key raises JSONException, which is converted to DamEspException
			// before any preference is written.
			accountName = json.getString ("account");
		} catch (JSONException e) {
			throw DamEspException.damEspExceptionForException (e);
		}
		// The account is stored before the password is examined, so a failure in the password
		// steps below does not undo this call.
		prefs.addDefaultPreference ("fadel.account", accountName);

		String password = null;
		if (json.has ("password"))
		{
			try
			{
				password = json.getString ("password");
			} catch (JSONException e) {
				throw DamEspException.damEspExceptionForException (e);
			}
		}
		// With a missing or empty password, no password preference is written at all.
		if (password != null && !password.isEmpty())
		{
			String decryptedPassword = new String (PKEUtils.decrypt (Base64.decodeBase64 (password)), Charset.forName ("UTF-8"));
			try
			{
				// Only the StringKobbler output is written, not the decrypted text; its
				// GeneralSecurityException is wrapped like the JSON errors.
				String kobbledPassword = new StringKobbler().kobble (decryptedPassword);
				prefs.addDefaultPreference ("fadel.password", kobbledPassword);
			} catch (GeneralSecurityException e) {
				throw DamEspException.damEspExceptionForException (e);
			}
		}

		return null;
	}
}
