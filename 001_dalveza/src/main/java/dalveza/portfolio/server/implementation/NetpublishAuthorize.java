/*
 * Checks that a user can sign in with a Base64-encoded encrypted password and is authorized for a
 * given NetPublish site. It returns nothing on success and throws otherwise. The password is
 * decoded and decrypted first, then the user is authenticated as a non-seated session before the
 * database authorization lookup.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;
import dalveza.portfolio.util.ValidationUtils;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class NetpublishAuthorize implements Invocable<Void>
{
	private String userName;
	private String encryptedPassword;
	private String siteId;


	public NetpublishAuthorize(String userName, String encryptedPassword, String siteId)
	{
		this.userName = userName;
		this.encryptedPassword = encryptedPassword;
		this.siteId = siteId;
	}


	@Override
	public Void invoke() throws DamEspException
	{
		// Decryption runs before the try block, so its failures skip the conversion through
		// damEspExceptionForException.
		String password = new String(PKEUtils.decrypt(Base64.decodeBase64(encryptedPassword)), Charset.forName("UTF-8"));
		String result = null;
		try
		{
			ManagerUtils.doCheckDemoMode();
			userName = userName.trim();	// Trim only the user name; trailing whitespace may be part of the password!
			ValidationUtils.checkNullOrEmptyParameter(userName, "userName");
			ValidationUtils.checkNullOrEmptyParameter(password, "decrypted password");
			SessionFactory.SessionType sessionType = SessionFactory.SessionType.AuthenticatedNonseated;
			ManagerUtils.authenticateUser(userName, password, true, sessionType);

			// siteId is parsed here, and a non-numeric value throws NumberFormatException. That
			// exception, like a failed authentication or the InsufficientPrivileges fault below,
			// passes through damEspExceptionForException.
			if (!(new DB()).isUserNetpublishSiteAuthorized(userName, Long.valueOf(siteId)))
			{
				throw new DamEspException(FaultCode.InsufficientPrivileges, "User " + userName + " is not authorized for site " + siteId);
			}
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}
}
