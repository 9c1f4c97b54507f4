/*
 * Stand-in for the SPNEGO library's type of the same name (no registry serves net.sourceforge.spnego).
 * Only what KerberosFilter uses.
 */
package net.sourceforge.spnego;

import org.ietf.jgss.GSSCredential;

/**
 * A request that carries the credential the client delegated during the SPNEGO exchange.
 */
public interface DelegateServletRequest {

    /**
     * @return the delegated credential, or null if none was delegated
     */
    GSSCredential getDelegatedCredential();
}
