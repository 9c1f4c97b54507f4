/*
 * Stand-in for the SPNEGO library's type of the same name (no registry serves net.sourceforge.spnego).
 * Only what KerberosFilter uses.
 */
package net.sourceforge.spnego;

import java.security.Principal;

import org.ietf.jgss.GSSCredential;

/**
 * The user an authenticator vouched for, with the credential the client delegated.
 */
public final class SpnegoPrincipal implements Principal {

    private final String name;

    private final GSSCredential delegatedCredential;

    public SpnegoPrincipal(String name, GSSCredential delegatedCredential) {
        this.name = name;
        this.delegatedCredential = delegatedCredential;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public GSSCredential getDelegatedCredential() {
        return this.delegatedCredential;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
