/*
 * Returns one watch folder of a catalog. The catalog id is validated before the session is checked
 * against it. A vault catalog has no stored folders, so a folder named after the catalog is built
 * and returned whatever folderId holds. Otherwise the catalog's folder manager looks up folderId.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetWatchFolder implements Invocable<WatchFolder>
{
	private static final Logger log = LoggerFactory.getLogger(GetWatchFolder.class);
	
	String sessionId;
	String catalogId;
	String folderId;
	
	public GetWatchFolder(String sessionId, String catalogId, String folderId)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.folderId = folderId;
	}
	
	@Override
	public WatchFolder invoke() throws DamEspException
	{
		log.debug("GetWatchFolder_Impl.invoke");

    ImplementationUtils.checkValidCatalog(catalogId);
		
		ImplementationUtils.checkSessionId(sessionId, catalogId);

		WatchFolder result = null;
		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);

		if (catInfo.isVault())
		{
			result = WatchFolder.makeVaultFolder(catInfo.catalogName);
		}
		else
		{
			try
			{
				result = WatchFolderManager.instance().folderManagerForCatalog(catalogId).getWatchFolder(folderId);
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
		}
		
		// A lookup that yields no folder ends in an ItemNotFound fault naming both the catalog and
		// the folder id, rather than returning null.
		if (result == null)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "The watch folder in catalog " + catalogId + " with id " + folderId + " was not found");
		}

		return result;
	}
}
