/*
 * Returns the cataloging options stored for one catalog. invoke checks the catalog id and then the
 * session against that catalog. It then resolves the catalog's internal id from the cache and
 * reads the options from the database, wrapping database errors in a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCatalogingOptions implements Invocable<CatalogingOptions> {
    private final static Logger log = LoggerFactory.getLogger(GetCatalogingOptions.class);

    private String sessionId;
    private String catalogId;

    public GetCatalogingOptions(String sessionId, String catalogId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        }

    public CatalogingOptions invoke() throws DamEspException {
        log.debug("GetCatalogingOptions.invoke()");
        // The catalog id is checked before the session, so a bad catalog id is reported even when
        // the session is also invalid.
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        // The cache lookup is outside the try, so any exception it raises is not converted by the
        // catch below.
        Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
        CatalogingOptions result = null;

        try
            {
            DB db = new DB();
            // The database is queried by the cached internal id, not by the catalog id string.
            result = db.getCatalogingOptions(catalogInfo.internalId);
            }
        catch (Exception e)
            {
            throw DamEspException.damEspExceptionForException(e);
            }

        return result;
        }
    }
