/*
 * Returns the directory service descriptions listed by the database, once checkIfAdmin accepts the
 * session. Exceptions from the database call are not wrapped here and reach the caller as thrown.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class ListDirectoryServices
  implements Invocable<List<DirectoryServiceDescription>> {
    private String sessionId;

    public ListDirectoryServices(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public List<DirectoryServiceDescription> invoke()
      throws DamEspException {

        ImplementationUtils.checkIfAdmin(sessionId, false);

        DB db = new DB();
        return db.listDirectoryServices();
    }
}
