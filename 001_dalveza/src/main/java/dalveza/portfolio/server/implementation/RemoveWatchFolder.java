/*
 * Removes one watch folder from a catalog's auto-sync setup. It first validates the catalog, the
 * session and folder-structure permission. It then gets the per-catalog folder manager from the
 * WatchFolderManager singleton and asks it to drop the folder by id.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveWatchFolder	implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(RemoveWatchFolder.class);
	
	String sessionId;
	String catalogId;
	String folderId;

	public RemoveWatchFolder(String sessionId, String catalogId, String folderId)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.folderId = folderId;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		log.debug("Asset_Implementation.removeWatchFolder invoked.");

		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);

		// Any exception from looking up the manager or removing the folder, checked or unchecked,
		// is rethrown as a DamEspException, so callers see one exception type.
		try
		{
			WatchFolderManager.CatalogFolderManager manager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
			manager.removeWatchFolder(folderId);
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}
}
