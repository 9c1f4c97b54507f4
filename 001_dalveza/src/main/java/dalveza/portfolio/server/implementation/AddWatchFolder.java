/*
 * Registers a watch folder for a catalog and returns the folder as recorded by the catalog's
 * folder manager. invoke checks the catalog, the folder and its path syntax before it checks the
 * session and the folder-structure permission. It then replaces the folder's path with the one
 * verifyFolder returns and validates the folder against the existing watch folders. Only then does
 * it hand the folder to the WatchFolderManager for that catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddWatchFolder implements Invocable<WatchFolder>
{
	private static final Logger log = LoggerFactory.getLogger(AddWatchFolder.class);

    String sessionId;
    String catalogId;
    WatchFolder folder;
    boolean createFolderOnDisk;
    boolean combineChildFolders;
    
    public AddWatchFolder(String sessionId, String catalogId, WatchFolder folder, boolean createFolderOnDisk, boolean combineChildFolders)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.folder = folder;
        this.createFolderOnDisk = createFolderOnDisk;
        this.combineChildFolders = combineChildFolders;
    }
    
    @Override
    public WatchFolder invoke() throws DamEspException
    {
        log.debug("AddWatchFolder.invoke");
        
        ImplementationUtils.checkValidCatalog(catalogId);
        // validate parameters
        if (folder == null)
        {
            throw new DamEspException(FaultCode.InvalidParameters, "folder cannot be null");
        }
        ValidationUtils.checkNullOrEmptyParameter(folder.getPath(), "folder.path");
        // PortfolioPath parses the raw path. Only the Invalid type is rejected here, and any other
        // path type goes on.
        PortfolioPath folderPath = new PortfolioPath(folder.getPath());
        if (folderPath.getType() == PortfolioPath.PathType.Invalid)
        {
            throw new DamEspException(FaultCode.InvalidPath, "Watch folder path " + folder.getPath() + " is invalid.");
        }
        // check the session and permissions
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);
        // The caller's folder object is changed in place, so the later validation and the manager
        // both see the verified path. createFolderOnDisk is passed straight through to
        // verifyFolder.
        folder.setPath(ImplementationUtils.verifyFolder(folder.getPath(), createFolderOnDisk, true));
        
        // Validate the folder against the existing watch folders
        ImplementationUtils.validateWatchFolder(folder);
            
        try
        {
            WatchFolderManager.CatalogFolderManager folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
            // combineChildFolders reaches the manager unchanged. The caller receives the manager's
            // return value, not the input folder.
            return folderManager.addWatchFolder(folder, combineChildFolders);
        }
        catch (Exception e)
        {
            // wrap any non-Damespexceptions we might get
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
