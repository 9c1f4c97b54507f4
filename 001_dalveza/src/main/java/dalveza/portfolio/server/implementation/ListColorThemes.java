/*
 * Returns the color themes read from the database to any caller with a valid session, with no
 * catalog-scoped check.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONArray;

/**
 * Lists the NetPublish color themes: [{"name": ..., "colors": {...}}, ...].
 */
public class ListColorThemes implements Invocable<JSONArray> {

    private String sessionId;

    public ListColorThemes(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public JSONArray invoke() throws DamEspException {
        ImplementationUtils.checkSessionId(sessionId, null);

        try {
            return new DB().listColorThemes();
        } catch (Exception e) {
            // Any failure of the database read, checked or unchecked, reaches the caller as a
            // DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
