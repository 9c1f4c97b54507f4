/*
 * Resets a catalog's file types to the defaults from a template plist. It first checks that the
 * catalog exists, that the session belongs to it, and that the session may administer the catalog.
 * It then reads the defaults into a fresh ExclusionInfo through
 * GetExclusionInfo.getFileTypesFromDefaultPlist and saves them under the catalog's internal id in
 * a database transaction. Failures in either step are logged and rethrown as DamEspException.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.implementation.GetExclusionInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreDefaultCatalogFileTypes implements Invocable<Void> {

    private static final Logger log = LoggerFactory.getLogger(RestoreDefaultCatalogFileTypes.class);
    private final String catalogId;
    private final String sessionId;
    
    public RestoreDefaultCatalogFileTypes(final String sessionId, final String catalogId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    @Override
    public Void invoke() throws DamEspException {
        log.debug("Restoring default FileTypes for catalog " + catalogId);
        ImplementationUtils.checkValidCatalog(catalogId);
        // The internal numeric id is what the save uses; the public catalogId serves only the
        // checks and the plist lookup.
        long internalCatalogId = Cache.getCachedCatalogInfo(catalogId).internalId;
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        ExclusionInfo ei = new ExclusionInfo();
        try {
            // The defaults are read in full before any write, so a failure here throws before the
            // transaction starts.
            GetExclusionInfo.getFileTypesFromDefaultPlist(catalogId, ei);
        } catch (Exception e) {
            log.error("Can't get default FileTypes from template plist: " + e);
            throw DamEspException.damEspExceptionForException(e);
        }
        try {
            new RestoreDefaultCatalogFileTypesTransaction(internalCatalogId, ei).execute();
        } catch (Exception e) {
            log.error("Can't save FileTypes to DB: " + e);
            throw DamEspException.damEspExceptionForException(e);
        }
        log.debug("Completed restoring default FileTypes for catalog " + catalogId);
        return null;
    }
    
    public static class RestoreDefaultCatalogFileTypesTransaction extends DB.Transaction<Void> {
        private long internalCatalogId;
        private ExclusionInfo ei;
        public RestoreDefaultCatalogFileTypesTransaction(long internalCatalogId, ExclusionInfo ei) {
            super(new DB());
            this.internalCatalogId = internalCatalogId;
            this.ei = ei;
        }
        @Override
        public Void runDatabaseCommands() throws Exception {
            // saveFileTypes receives the whole ExclusionInfo as filled from the template.
            db.saveFileTypes(internalCatalogId, ei);
            return null;
        }
    }

}
