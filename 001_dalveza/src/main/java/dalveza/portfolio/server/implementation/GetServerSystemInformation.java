/*
 * Checks the session with no catalog id, then returns the server's system information attributes
 * from ImplementationUtils.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetServerSystemInformation implements Invocable<Attribute[]> {
    
    private String sessionId;
    
    public GetServerSystemInformation (String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Attribute[] invoke() throws DamEspException {
        // The session check comes first, so an invalid session fails before any system data is
        // gathered.
        ImplementationUtils.checkSessionId(sessionId, null);
        return ImplementationUtils.getServerSystemInformation();
    }

}
