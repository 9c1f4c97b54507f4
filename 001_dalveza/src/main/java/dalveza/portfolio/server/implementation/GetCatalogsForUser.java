/*
 * Lists the catalogs a session's user can use, leaving out catalogs that have no status or are
 * offline. invoke validates the session and resolves the user name. It then runs an inner DB
 * transaction, whose runDatabaseCommands lists the user's catalogs from the database and tops each
 * one up with three details from GetCatalogDetails. If getting those details fails for a catalog,
 * the failure is logged at info level and the catalog is still returned with its database details.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.implementation.identity.GetCatalogDetails;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCatalogsForUser implements Invocable<List<Catalog>> {
    private static final Logger log = LoggerFactory.getLogger(GetCatalogsForUser.class);

    private String sessionId;

    public GetCatalogsForUser(String sessionId) {
        this.sessionId = sessionId;
        }

    public List<Catalog> invoke() throws DamEspException {
        // The session is validated without a catalog, because no single catalog is involved yet.
        ImplementationUtils.checkSessionId(sessionId, null);
        String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
        try {
            // Transaction failures are converted in the catch; the session check above sits
            // outside it.
            List<Catalog> result = new GetCatalogsForUserTransaction(userName).execute();
            return result;
            }
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
            }
        }

    /**
     * Inner transaction. The DB passed to the superclass is reached as the inherited db field in
     * runDatabaseCommands.
     */
    class GetCatalogsForUserTransaction extends DB.Transaction<List<Catalog>> {
        private String userName;

        GetCatalogsForUserTransaction(String userName) {
            super(new DB());
            this.userName = userName;
            }

        public List<Catalog> runDatabaseCommands() throws Exception {
            List<Catalog> catalogs = db.listCatalogsForUser(userName);
            List<Catalog> result = new ArrayList<Catalog>();
            for(Catalog cat : catalogs) {
                String status = cat.getDetail(CatalogDetail.status);
                // The status test is case-sensitive: "offline" is skipped, and any other non-null
                // value, even "Offline", is kept.
                if (null == status || "offline".equals(status) ) continue; // skip catalogs without a status or offline
                // Only these three details are fetched for the listing.
                CatalogDetail[] tokens = {CatalogDetail.diskPreviewsEnabled, CatalogDetail.storageType, CatalogDetail.isVersioningEnabled};
                try {
                    Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(cat.getCatalogId());
                    Catalog details = GetCatalogDetails.GetCatalogDetailsTransaction.getDetails(cat.getName(), tokens, catInfo, db);
                    if( null != details ) {
                        // Replaces the catalog's detail set with the fetched one. When getDetails
                        // returns null, the details from the database listing stay.
                        cat.setDetails(details.getDetails());
                        }
                    }
                catch (Exception e) {
                    log.info("Could not get catalog's disk preview enabled status during list catalogs operation: "
                            + e.getMessage());
                    }
                // Reached whether or not the detail lookup succeeded, so every online catalog is
                // returned.
                result.add(cat);
                }
            return result;
            }
        }
    }
