/*
 * Validates the session id, then invalidates that session in the session factory; returns null, as
 * the Void type requires.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Ends the given session.
 */
public class Logout implements Invocable<Void> {

    private String sessionId;

    public Logout(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Void invoke() throws DamEspException {
        // If this check throws, the session is never invalidated.
        ImplementationUtils.checkSessionId(sessionId, null);

        SessionFactory.getInstance().invalidateSession(sessionId);

        return null;
    }
}
