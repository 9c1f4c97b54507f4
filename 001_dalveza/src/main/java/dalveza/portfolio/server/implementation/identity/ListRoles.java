/*
 * Returns the roles listed by the database. Unlike the other listings here, it runs only
 * checkSessionId rather than an admin check, and any exception is converted by
 * damEspExceptionForException.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class ListRoles
  implements Invocable<List<Role>> {
    private String sessionId;

    public ListRoles(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public List<Role> invoke()
      throws DamEspException {

        ImplementationUtils.checkSessionId(sessionId, null);
        try {
            return new DB().listRoles();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
