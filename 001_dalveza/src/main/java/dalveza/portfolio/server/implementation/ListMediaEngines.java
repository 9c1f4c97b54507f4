/*
 * Returns the configured media engines from the database to an administrator session.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

/**
 * Lists the media engines the server is configured with, the built-in one included.
 */
public class ListMediaEngines implements Invocable<List<MediaEngine>> {

    private String sessionId;

    public ListMediaEngines(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public List<MediaEngine> invoke() throws DamEspException {

        // admin check
        ImplementationUtils.checkIfAdmin(sessionId, false);

        try {
            // A new DB object is made per call; any exception from the query is turned into a
            // DamEspException below, so callers handle only that type.
            return new DB().getMediaEngines();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
