/*
 * Returns every user as JSON from the database, after three checks that run in order: a valid
 * session, a NetPublish licence on the server, and the site-publishing permission.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONArray;

/**
 * Lists all users for the NetPublish administration (granting site access):
 * [{"id", "shortName", "fullName", "type", "email"}, ...].
 */
public class ListUsers implements Invocable<JSONArray> {

    private String sessionId;

    public ListUsers(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public JSONArray invoke() throws DamEspException {
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        ImplementationUtils.checkHasNPLicense();
        // No catalog id is passed, because users are listed server-wide rather than per catalog.
        ImplementationUtils.checkPermission(session, null, UserPermission.canPublishNetPublishSites);

        try {
            return new DB().listUsers();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
