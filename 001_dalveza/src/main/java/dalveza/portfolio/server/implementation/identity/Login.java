/*
 * Authenticates an admin login and returns a new admin session id, by one of two paths chosen by
 * the RSA flag. With the flag set, the password arrives Base64-encoded and encrypted. It is
 * decrypted and passed to ManagerUtils.authenticateUser, and the resulting session is then checked
 * for admin or catalog admin rights. Without the flag, a session is opened first and the password
 * is checked against the database afterwards. On either path, a session created for a user who
 * fails a check is invalidated before the fault is thrown.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;
import dalveza.portfolio.util.ValidationUtils;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Validates user credentials and creates a session for a user who's authenticated credentials are valid.  
 * Also validates that authenticated users are server or catalog administrators and fails with a fault if they are not.    
 *
 */
public class Login implements Invocable<String> {
	
	private String userName;
	private String password;
	private boolean isRsaEncryption;
	
	public Login(String userName, String password, boolean isRsaEncryption) {
		this.userName = userName;
		this.password = password;
		this.isRsaEncryption = isRsaEncryption;
	}
	
	@Override
	public String invoke() throws DamEspException {
		try {
			ManagerUtils.doCheckDemoMode();
			// Surrounding whitespace is removed before the empty check, so a name made only of
			// spaces is rejected as empty.
			userName = userName.trim();
			ValidationUtils.checkNullOrEmptyParameter(userName, "userName");
			ValidationUtils.checkNullOrEmptyParameter(password, "password");
			String newSessionId;
			if (this.isRsaEncryption) {
				// The password is Base64-decoded, decrypted by PKEUtils, and the plain bytes are
				// read as UTF-8 text.
				final String decryptedPassword = new String(PKEUtils.decrypt(Base64.decodeBase64(password)), Charset.forName("UTF-8"));
				
				newSessionId = ManagerUtils.authenticateUser(userName, decryptedPassword, true, SessionFactory.SessionType.Admin);
				
				//valid user id's and passwords but user is not admin -- we need to log the user out
				try {
					ImplementationUtils.checkIfAdminOrCatalogAdmin(newSessionId); //throws
				} catch (final DamEspException ex) {
					// Invalidating before rethrowing keeps the session of a user who is not an
					// admin from staying valid.
					SessionFactory.getInstance().invalidateSession(newSessionId);
					throw ex;
				}
			} else {
				// The session exists before the credentials are checked, so each failure below
				// goes through clearSesionAndThrowFault to drop it again.
				newSessionId = SessionFactory.getInstance().newSession(userName, password, SessionFactory.SessionType.Admin);
				final DB db = new DB();
				boolean isLoginValid = db.checkLogin(userName, password);
				if (!isLoginValid) {
					clearSesionAndThrowFault(newSessionId);
				} else if (!isServerAdministrator(userName)) {
					List<Catalog> catalogs = db.listCatalogsForCatalogAdmin(userName);
					if (null == catalogs || 0 == catalogs.size()) {
						clearSesionAndThrowFault(newSessionId);
					}
				}

			}
			return newSessionId;
		} catch (final Exception e) {

			throw DamEspException.damEspExceptionForException(e);
		}
	}

	private boolean isServerAdministrator(String userName) {
		if (null == userName) {
			return false;
		}
		return "administrator".equalsIgnoreCase(userName);
	}

	private void clearSesionAndThrowFault(String sessionToInvalidate)
			throws DamEspException {
		SessionFactory.getInstance().invalidateSession(sessionToInvalidate);
		throw new DamEspException(FaultCode.InvalidCredentials, "invalid credentials.");
	} 
	
}
