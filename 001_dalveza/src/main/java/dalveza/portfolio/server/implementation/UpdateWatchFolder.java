/*
 * Updates a watch folder's settings within one catalog. invoke checks the catalog, the session for
 * that catalog and the canModifyFolderStructure permission before it looks at the folder. It then
 * rejects a null folder, validates the folder's settings and hands it to the catalog's folder
 * manager obtained from WatchFolderManager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateWatchFolder implements Invocable<Void> {
    private static final Logger log = LoggerFactory.getLogger(UpdateWatchFolder.class);

    String sessionId;
    String catalogId;
    WatchFolder folder;

    public UpdateWatchFolder(String sessionId, String catalogId, WatchFolder folder) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.folder = folder;
    }

    @Override
    public Void invoke() throws DamEspException {
        log.debug("Asset_Implementation.updateWatchFolder invoked.");

        // The catalog, session and permission checks run before the folder is examined, so an
        // unauthorized call fails even when the folder is null.
        ImplementationUtils.checkValidCatalog(catalogId);

        SessionFactory.Session session = ImplementationUtils.checkSessionId(
                sessionId, catalogId);

        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);

        // basic validation
        if (folder == null)
            throw new DamEspException(FaultCode.InvalidParameters, "folder cannot be null");

        // This runs after the null check, so validateWatchFolderSettings always receives a folder.
        ImplementationUtils.validateWatchFolderSettings(folder);

        try {
            // Exceptions from fetching the per-catalog manager or from the update itself are
            // converted into DamEspException.
            WatchFolderManager.CatalogFolderManager manager = 
                    WatchFolderManager.instance().folderManagerForCatalog(catalogId);
            manager.updateWatchFolder(folder);
        }
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        return null;
    }

}
