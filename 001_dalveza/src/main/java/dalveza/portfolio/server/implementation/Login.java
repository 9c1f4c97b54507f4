package dalveza.portfolio.server.implementation;

import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.license.LicenseUtils;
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

/**
 * Logs a user in to the asset service (REST, SOAP and the Kerberos single sign-on filter) and returns the new session id.
 * The user's credential is checked against the stored one; the session takes one of the licensed user connections,
 * or, once they are all in use on a server licensed for the API, an API session that takes no connection.
 */
public class Login implements Invocable<String> {

    /**
     * The password the Kerberos filter passes (unencrypted) for a principal that Kerberos has already authenticated.
     */
    private static final String SINGLE_SIGNON_PASSWORD = "7C91D356-D289-428E-925C-C01404C18B65";

    private String userName;
    private String password;
    private boolean isRsaEncryption;
    private boolean isApi = false;

    public Login(String userName, String password, boolean isRsaEncryption) {
        this.userName = userName;
        this.password = password;
        this.isRsaEncryption = isRsaEncryption;
    }

    /**
     * @return true if the session created by invoke() is an API session rather than a user connection
     */
    public boolean isApi() {
        return isApi;
    }

    @Override
    public String invoke() throws DamEspException {
        try {
            ManagerUtils.doCheckDemoMode();
            // trim only the user name; trailing whitespace may be part of the password
            userName = (null == userName) ? null : userName.trim();
            ValidationUtils.checkNullOrEmptyParameter(userName, "userName");
            ValidationUtils.checkNullOrEmptyParameter(password, "password");

            SessionFactory.SessionType sessionType = sessionTypeForLogin();

            String newSessionId;
            if (this.isRsaEncryption) {
                final String decryptedPassword = new String(PKEUtils.decrypt(Base64.decodeBase64(password)), Charset.forName("UTF-8"));
                newSessionId = ManagerUtils.authenticateUser(userName, decryptedPassword, true, sessionType);
            } else if (SINGLE_SIGNON_PASSWORD.equals(password)) {
                // Kerberos has authenticated the principal; it must still be a user of this server
                if (null == new DB().getUserForName(userName)) {
                    throw new DamEspException(FaultCode.InvalidCredentials, "invalid credentials.");
                }
                newSessionId = SessionFactory.getInstance().newSession(userName, null, sessionType);
            } else {
                newSessionId = ManagerUtils.authenticateUser(userName, password, true, sessionType);
            }
            return newSessionId;
        } catch (final Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * A user connection while the licensed connections are not all in use, else an API session if the server
     * is licensed for the API; otherwise the licence count is exceeded.
     */
    private SessionFactory.SessionType sessionTypeForLogin() throws Exception {
        int licensedSeats = LicenseManagerImpl.getInstance().getNumSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
        if (SessionFactory.getInstance().getSeatCount() < licensedSeats) {
            isApi = false;
            return SessionFactory.SessionType.Regular;
        }
        if (LicenseUtils.isLicensedForApi()) {
            isApi = true;
            return SessionFactory.SessionType.AuthenticatedNonseated;
        }
        throw new DamEspException(FaultCode.LicenseCountExceeded,
                "all " + licensedSeats + " licensed user connections are in use.");
    }
}
