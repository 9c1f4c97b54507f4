/*
 * Lists the catalogs visible to the session's user, after the admin-or-catalog-admin check. A full
 * admin gets all catalogs the database lists, while a catalog admin gets only those listed for
 * their lower-cased user name. Failures in the session lookup or the database are converted by
 * damEspExceptionForException.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class ListCatalogs
  implements Invocable<List<Catalog>> {
    private String sessionId;

    public ListCatalogs(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public List<Catalog> invoke()
      throws DamEspException {

        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
        List<Catalog> result = null;

        try {
            SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
            if (session.isAdmin()) {
                result = (new DB()).listCatalogs();
            } else {
                // The database query receives the user name in lower case, not as the session
                // stored it.
                result = (new DB()).listCatalogsForCatalogAdmin(session.getUsernameLowerCase());
            }
        }

        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        return result;
    }
}
