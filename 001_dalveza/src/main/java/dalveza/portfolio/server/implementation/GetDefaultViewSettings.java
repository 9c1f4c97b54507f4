/*
 * Returns a catalog's default view settings as a string. invoke checks the session against the
 * catalog, then uses the database to turn the catalog id into an internal id and read the settings
 * for it.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetDefaultViewSettings implements Invocable<String> {
    private String sessionId;
    private String catalogId;

    public GetDefaultViewSettings(String sessionId, String catalogId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        }

    public String invoke() throws DamEspException
        {
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        try
            {
            DB db = new DB();
            // The internal id comes from the database, not the catalog info cache, so the catalog
            // id string is treated as a GUID.
            long id = db.getDamCatalogIdFromGuid(catalogId);
            String result = db.getDefaultViewSettings(id);
            return result;
            }
        catch (Exception e)
            {
            // Database failures, including a failed id lookup, are wrapped in a DamEspException.
            throw DamEspException.damEspExceptionForException(e);
            }
        }
    }
