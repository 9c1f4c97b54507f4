/*
 * Lends out Cataloger instances per catalog id and takes them back for reuse. catalogerForCatalog
 * hands out the most recently returned instance after refreshing its settings. When the pool is
 * empty, it builds a filesystem or vault cataloger based on the cached catalog info.
 * returnCataloger clears per-file state and puts the instance back. Both methods synchronize on
 * the class, which guards the shared map.
 */
package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.manager.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogerPool
{	
	private static Map<String, List<Cataloger>> catalogToCatalogerList = new HashMap<String, List<Cataloger>>(); // TODO: could phase out empty catalogs if that becomes an issue.
	
	public static synchronized Cataloger catalogerForCatalog(String catalogId) throws Exception
	{
		Cataloger result = null;
		List<Cataloger> catalogers = catalogToCatalogerList.get(catalogId);
		// Looked up on every call, so a failing cache lookup throws even when a pooled instance is
		// available.
		Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
		
		if (catalogers == null)
		{
			catalogers = new ArrayList<Cataloger>();
			catalogToCatalogerList.put(catalogId, catalogers);
		}
		
		int poolSize = catalogers.size();
		if (poolSize > 0)
		{
			// Taken from the end, so the last instance returned is the first one reused.
			result = catalogers.remove(poolSize - 1);
			result.updateSettingsForChangesToConfiguration();
		}
		else
		{
			result = getCataloger(catalogInfo, catalogId);
			// Only new instances are initialized, while reused ones only pick up configuration
			// changes.
			result.initializeCataloging(0, null, 0);
		}
		
		return result;
	}

	private static Cataloger getCataloger(Cache.CatalogInfo catalogInfo, String catalogId) throws Exception
	{
		if (catalogInfo.isFilesystem())
		{
			return new FSCataloger(catalogId);
		}
		if (catalogInfo.isVault())
		{
			return new VaultCataloger(catalogId);
		}
		// Reached when the catalog is neither filesystem nor vault.
		throw new Exception("Error creating catalog: bad storage type.");
	}

	public static synchronized void returnCataloger(Cataloger cataloger)
	{
		cataloger.fileToProcess = null;
		cataloger.originalModifiedTime = 0;
		
		// A list exists only for catalogs that have passed through catalogerForCatalog; otherwise
		// the instance is dropped.
		List<Cataloger> catalogers = catalogToCatalogerList.get(cataloger.catalogId);
		
		if (catalogers != null) catalogers.add(cataloger);
	}
}
