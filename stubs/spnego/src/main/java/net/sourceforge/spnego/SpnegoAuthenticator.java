/*
 * Stand-in for the SPNEGO library's type of the same name (no registry serves net.sourceforge.spnego).
 * Kerberos sign-in is not rebuilt here: this authenticator vouches for nobody. It answers a request
 * without a token with the Negotiate challenge, and refuses every token, since it cannot verify one.
 */
package net.sourceforge.spnego;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSException;

/**
 * Authenticates a request through SPNEGO on behalf of the pre-authentication account.
 */
public final class SpnegoAuthenticator {

    private final String preauthUsername;

    /**
     * @param preauthUsername - account the server would use to accept Kerberos tickets
     * @param preauthPassword - its password
     */
    public SpnegoAuthenticator(String preauthUsername, String preauthPassword) {
        this.preauthUsername = preauthUsername;
    }

    /**
     * @return the principal the client proved to be; never one here
     */
    public SpnegoPrincipal authenticate(HttpServletRequest request, SpnegoHttpServletResponse response)
            throws GSSException, IOException {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Negotiate ")) {
            response.setHeader("WWW-Authenticate", "Negotiate");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED, true);
            return null;
        }
        throw new GSSException(GSSException.NO_CRED, 0,
                "no Kerberos ticket can be verified for " + this.preauthUsername + " on this server");
    }
}
