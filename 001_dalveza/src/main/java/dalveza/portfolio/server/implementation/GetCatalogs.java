/*
 * Lists the catalogs visible to a session. For each catalog it builds a Catalog holding the id,
 * name, storage type and versioning flag, all read from the catalog info cache. Any failure, from
 * the session lookup or the cache, is rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogStorageType;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.Set;

public class GetCatalogs implements Invocable<Set<Catalog>> {
    /**
     * Package-private session id, read only by invoke.
     */
    String sessionId;

    public GetCatalogs(String sessionId) {
        this.sessionId = sessionId;
        }

    public Set<Catalog> invoke() throws DamEspException
        {
        try
            {
            Set<Catalog> result = new HashSet<Catalog>();

            // The session is fetched directly, without a separate validate call; a failed lookup
            // ends up in the catch below.
            SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
            Set<String> catalogIds = session.listCatalogIds();

            for( String id : catalogIds )
                {
                String name = Cache.getCachedCatalogInfo(id).catalogName;
                // Each of the three fields is read through its own cache lookup for the same id.
                CatalogStorageType storageType = Cache.getCachedCatalogInfo(id).getStorageType();
                boolean isVersioningEnabled = Cache.getCachedCatalogInfo(id).isVersioningEnabled;

                Catalog catalog = new Catalog();
                result.add(catalog);

                catalog.setCatalogId(id);
                // Details are stored as text: the storage type's string form and "true" or "false"
                // for versioning.
                catalog.setDetail(CatalogDetail.storageType,storageType.toString());
                catalog.setDetail(CatalogDetail.isVersioningEnabled, Boolean.toString(isVersioningEnabled));
                catalog.setName(name);
                }

            return result;
            }
        catch (Exception e)
            {
            throw DamEspException.damEspExceptionForException(e);
            }
        }
    }
