package dalveza.portfolio.server.manager;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.StringKobbler;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

import java.security.GeneralSecurityException;

import net.sourceforge.spnego.SpnegoAuthenticator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pre-authentication account of single sign-on (Kerberos/SPNEGO): the account with which the
 * server accepts the tickets of the browsers. Its name is the global setting ssoPrincipal, its
 * password the global setting ssoSecretKey (kobbled).
 */
public class SingleSignonManager {

	private static final Logger log = LoggerFactory.getLogger(SingleSignonManager.class);

	private static SpnegoAuthenticator authenticator = null;
	/** the settings the authenticator was made from */
	private static String authenticatorPrincipal = null;
	private static String authenticatorSecret = null;

	private SingleSignonManager() {
	}

	/**
	 * @return the name of the pre-authentication account, or null if none is set
	 */
	public static String getPreauthAccountName() {
		return GlobalSettingsManager.getSsoPrincipal();
	}

	/**
	 * Sets the pre-authentication account; an empty or null name removes it (single sign-on is then
	 * off).
	 *
	 * @throws InvalidCredentialsException if a name comes without password, or the account cannot
	 *         log in
	 */
	public static synchronized void setPreauthCredentials(String accountName, String password)
			throws DamEspException, InvalidCredentialsException {
		if (accountName == null || accountName.trim().isEmpty()) {
			GlobalSettingsManager.setValue(GlobalSetting.ssoPrincipal.getName(), null);
			GlobalSettingsManager.setValue(GlobalSetting.ssoSecretKey.getName(), null);
			forgetAuthenticator();
			log.info("single sign-on account removed");
			return;
		}
		if (password == null || password.isEmpty()) {
			throw new InvalidCredentialsException("a password is required for the single sign-on account " + accountName);
		}

		String name = accountName.trim();
		String secret;
		try {
			secret = new StringKobbler().kobble(password);
		} catch (GeneralSecurityException e) {
			throw new DamEspException(FaultCode.UnexpectedError, "unable to store the single sign-on password", e);
		}
		SpnegoAuthenticator newAuthenticator = makeAuthenticator(name, password);

		GlobalSettingsManager.setValue(GlobalSetting.ssoPrincipal.getName(), name);
		GlobalSettingsManager.setValue(GlobalSetting.ssoSecretKey.getName(), secret);
		authenticator = newAuthenticator;
		authenticatorPrincipal = name;
		authenticatorSecret = secret;
		log.info("single sign-on account set to " + name);
	}

	/**
	 * @return the authenticator of the pre-authentication account, or null if no account is set or
	 *         it cannot log in
	 */
	public static synchronized SpnegoAuthenticator getAuthenticator() {
		String principal = GlobalSettingsManager.getSsoPrincipal();
		String secret = GlobalSettingsManager.getSsoSecretKey();
		if (principal == null || secret == null) {
			forgetAuthenticator();
			return null;
		}
		if (authenticator == null || !principal.equals(authenticatorPrincipal) || !secret.equals(authenticatorSecret)) {
			forgetAuthenticator();
			try {
				authenticator = makeAuthenticator(principal, new StringKobbler().unkobble(secret));
				authenticatorPrincipal = principal;
				authenticatorSecret = secret;
			} catch (Exception e) {
				log.error("unable to use the single sign-on account " + principal, e);
			}
		}
		return authenticator;
	}

	private static SpnegoAuthenticator makeAuthenticator(String principal, String password) throws InvalidCredentialsException {
		try {
			return new SpnegoAuthenticator(principal, password);
		} catch (Exception e) {
			throw new InvalidCredentialsException("the single sign-on account " + principal + " cannot log in", e);
		}
	}

	private static void forgetAuthenticator() {
		authenticator = null;
		authenticatorPrincipal = null;
		authenticatorSecret = null;
	}
}
