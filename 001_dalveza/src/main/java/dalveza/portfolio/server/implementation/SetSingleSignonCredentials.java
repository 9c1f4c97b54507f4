/*
 * Stores preauthenticated single sign-on credentials through SingleSignonManager for any valid
 * session. The password arrives Base64-encoded; its decoded bytes go through PKEUtils.decrypt and
 * are read as UTF-8 text.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.SingleSignonManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class SetSingleSignonCredentials implements Invocable<Void>
{
	String sessionId;
	String username;
	String encryptedPassword;

	public SetSingleSignonCredentials (String sessionId,
			String username, String encryptedPassword)
	{
		this.sessionId = sessionId;
		this.username = username;
		this.encryptedPassword = encryptedPassword;
	}

	@Override
	public Void invoke () throws DamEspException
	{
		ImplementationUtils.checkSessionId (sessionId, null);

		String plainTextPassword = null;
		// A null or empty encrypted password results in null being passed as the password.
		if (encryptedPassword != null && encryptedPassword.length () > 0)
		{
			byte[] decoded = Base64.decodeBase64 (encryptedPassword);
			// Decryption runs outside the try below, so its failures are not mapped by those catch
			// blocks.
			plainTextPassword = new String (PKEUtils.decrypt (decoded), Charset.forName ("UTF-8"));
		}
		try
		{
			SingleSignonManager.setPreauthCredentials (username, plainTextPassword);
			return null;
		} catch (DamEspException dee) {
			throw dee;
		} catch (InvalidCredentialsException ice) {
			throw new DamEspException (FaultCode.InvalidCredentials, "unable to set sso credentials", ice);
		} catch (Exception e) {
			throw new DamEspException (FaultCode.UnexpectedError, "unable to set sso credentials", e);
		}

	}

}
