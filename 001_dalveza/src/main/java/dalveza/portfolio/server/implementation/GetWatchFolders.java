/*
 * Returns all watch folders of a catalog as a set. The catalog is validated first, then the
 * session is checked against it. A vault catalog yields one folder built from its name; any other
 * catalog yields the list from its folder manager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetWatchFolders implements Invocable<Set<WatchFolder>>
{
	private static final Logger log = LoggerFactory.getLogger(GetWatchFolders.class);
	
	String sessionId;
	String catalogId;
	
	public GetWatchFolders(String sessionId, String catalogId)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
	}
	
	@Override
	public Set<WatchFolder> invoke() throws DamEspException
	{
		log.debug("getWatchFolders invoked.");
		
		ImplementationUtils.checkValidCatalog(catalogId);
		ImplementationUtils.checkSessionId(sessionId, catalogId);


		// Copying into a HashSet merges folders that are equal under WatchFolder's equals, and the
		// caller gets no ordering.
		Set<WatchFolder> result = new HashSet<WatchFolder>();
		List<WatchFolder> folders = null;
		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);

		if (catInfo.isVault())
		{
			folders = new ArrayList<WatchFolder>();
			folders.add(WatchFolder.makeVaultFolder(catInfo.catalogName));
		}
		else
		{
			try
			{
				folders = WatchFolderManager.instance().folderManagerForCatalog(catalogId).getFolders();
			} 
			catch (Exception e) 
			{
				// Any failure from the folder manager is rethrown as a DamEspException.
				throw DamEspException.damEspExceptionForException(e);
			}
		}
		
		for(WatchFolder f : folders)
		{
			result.add(f);
		}
		
		return result;
	}
}
