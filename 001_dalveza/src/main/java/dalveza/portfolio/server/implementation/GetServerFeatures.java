/*
 * Returns the server's feature set to a holder of a valid session. The session id is first
 * rejected if null or empty, then validated by ImplementationUtils, which also supplies the
 * features.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Set;

public class GetServerFeatures implements Invocable<Set<String>> {

    private String sessionId;

    public GetServerFeatures(final String sessionId) {
        this.sessionId = sessionId;
    }

    public Set<String> invoke() throws DamEspException {
        ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");

        ImplementationUtils.checkSessionId(sessionId, null);

        return (ImplementationUtils.getServerFeatures());
    }
}
