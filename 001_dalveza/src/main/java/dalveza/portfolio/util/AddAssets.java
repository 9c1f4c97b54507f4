package dalveza.portfolio.util;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.JobProcessingUtils;
import dalveza.portfolio.server.async.JobProcessor;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.session.SessionFactory;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddAssets {

	private static final Logger log = LoggerFactory.getLogger(AddAssets.class);

	/**
	 * Add assets from specified paths synchronously or asynchronously.
	 * 
	 * @param sessionId sessionId
	 * @param catalogId catalogId
	 * @param destinationPath path on Portfolio server under which assets should be ingested
	 * @param assetPaths local paths of files that will be ingested. They should be
	 * 	absolute paths as seen from server or network-share paths as seen from a client.
	 * @param asynchronously ingest assets asynchronously
	 * @return upon synchronous completion, returns asset ids of processed assets
	 * @throws if problems occur processing the assets
	 */
	public static List<String> addAssetsByPath(String sessionId,
											   String catalogId,
											   String destinationPath,
											   String[] assetPaths,
											   String rootPath,
											   boolean asynchronously) throws Exception {

		SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
		ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
		if (assetPaths.length == 0)
			throw new DamEspException(FaultCode.InvalidParameters, "asset paths was empty.");
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.addAsset);

		try {
			List<String> assetIds = null;

			if (asynchronously) {
				String queueName = JobProcessingUtils.generateIngestQueueName();
				addAssetsAsynchronously(session.getUsernameLowerCase(), catalogId, null, assetPaths, rootPath, queueName, null, null);
			} else {
				assetIds = addAssetsSynchronously_internal(session, catalogId, destinationPath, assetPaths, rootPath);
			}
			return assetIds;
		}
		finally {
			DB.clearHandle();	// we have cached conn handle
		}
	}

	/**
	 * @param user	Username of user who will add the new asset.
	 * @param catalogId	Catalog to which asset will be added.
	 * @param destinationPath	Logical path on the Portfolio server to which the asset will be added.
	 * @param assetPaths	Array of immediate paths to the new assets.
	 * For leaf assets, the path(s) must point to files on the local server that can be catalogued by Portfolio.
	 * For container assets (e.g., folders), the path(s) must be the network paths of the container objects.
	 * @throws Exception
	 * @throw throws DamEspException basically if anything goes wrong adding the asset(s)
	 */
	public static void addAssetsAsynchronously(String user,
			String catalogId,
			String destinationPath,
			String[] assetPaths,
			String rootPath,
			String queueName,
			Map<String,List<String>> ingestMetadata,
			JobProcessor job) throws Exception {

		boolean isVaultCatalog = StorageUtil.isVaultCatalog(catalogId);

		for (String path : assetPaths) {

			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("username", user);
			attributes.put(QueueItems.kIngestMetadata, ingestMetadata);

			try {
				if (isVaultCatalog) {
					PortfolioPath ppath = relativizePathForVault(destinationPath, rootPath, path);
					String vaultPath = ppath.toString();
					attributes.put("vaultTreeLocation", vaultPath);

					// This 'if' is needed because if creating top-level folder at the
					// root ":", end up creating null and ":"
					if (!ppath.getParent().toString().isEmpty()) {
                        
                        // remove the vault tag
                        String newDirsPath = removeFirstComponent(ppath.getParent().toString());
                        
						// This operation will link the Portfolio vault entity to a file system directory
						CreateSubfolder.createSubfolder_internal(catalogId, newDirsPath, null);
					}
				}
				MultiQueue.QueueItem queueItem = new QueueItems.AddItem(catalogId, path, attributes, null, job);

				AssetProcessingEngine.instance().addItem(queueName, queueItem);

			} catch (Exception e) {
				log.info("addAssetsAsynchronously: Error queueing asset at path [" + path + "].", e);
				throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
			}
		}
	}
    
    /**
     * Given one or more directory tags (e.g. "ABC:DEF") this method will
     * return a string without the first component (tag)
     * 
     * E.g. given "ABC:DEF:HIJ" the 'removeFirstComponent' method will
     * return "DEF:HIJ"
     */
    private static String removeFirstComponent(final String path)
    {
        String retVal = path;
        
        if (null != path)
        {
            int ix = path.indexOf(":");
            
            if (-1 != ix && ix + 1 < path.length())
            {
                retVal = path.substring(ix + 1);
            }
        }
        
        return retVal;
    }

	public static void createVaultSubdirectory(String catalogId, String destinationPath, String rootPath, String path) throws Exception {

		boolean isVaultCatalog = StorageUtil.isVaultCatalog(catalogId);

		if (!isVaultCatalog) {
			return;
		}
		PortfolioPath ppath = relativizePathForVault(destinationPath, rootPath, path);

		// This 'if' is needed because if creating top-level folder at the
		// root ":", end up creating a null and ":"
		if (!ppath.getParent().toString().isEmpty()) {
            
            // remove the vault tag
            String newDirsPath = removeFirstComponent(ppath.toString());
            
			// This operation will link the Portfolio vault entity to a file system directory
            CreateSubfolder.createSubfolder_internal(catalogId, newDirsPath, null);
		}
	}

	private static PortfolioPath relativizePathForVault(final String destinationPath,
														final String rootPath,
														final String path) throws Exception {
		String dst = destinationPath;
		if (dst == null) {
			dst = ":";
		}

		// create Portfolio path for the file/directory by resolving relative to the root dir path
		if (rootPath == null) {
			PortfolioPath ppath = new PortfolioPath(dst);
			ppath = ppath.appendSingleComponent((new File(path)).getName());
			return ppath;
		}

		PortfolioPath ppath = new PortfolioPath(dst);
		PortfolioPath rootPPath = new PortfolioPath(rootPath);

		// rootName serves as first component for relative dst path	
		String rootPPathAsString = rootPPath.getPath();
		int ix = rootPPathAsString.lastIndexOf(rootPPath.getSeparator());
		if (ix != -1 && (ix + 1) < rootPPathAsString.length()) {
			String rootName = rootPPathAsString.substring(ix + 1);
			ppath = ppath.appendSingleComponent(rootName);
		}

		// walk from the file/subdir up to the root dir, building components onto a stack
		Deque<String> parts = new ArrayDeque<String>();
		File rootFile = new File(rootPath);
		File f = new File(path);
		do {
			parts.push(f.getName());
			f = f.getParentFile();
		} while (f != null && !f.getPath().equals(rootFile.getPath()));

		// push the root dir if there was another parent higher in the tree
		// TODO: will this ever be false? Is it possible that rootPath doesn't appear in the
		// ancestors of path ??!!
		if (f != null && !f.getName().isEmpty()) {
			parts.push(f.getName());
		}

		// pop the building components onto the destination path
		ppath.appendSingleComponent(parts.pop());
		while (parts.size() > 0) {
			ppath = ppath.appendSingleComponent(parts.pop());
		}

		return ppath;
	}


	/**
	 * Add assets from specified paths synchronously.
	 * 
	 * @param session session
	 * @param catalogId catalogId
	 * @param destinationPath path on Portfolio server under which assets should be ingested
	 * @param assetPaths local paths of files that will be ingested. They should be
	 * 	absolute paths as seen from server or network-share paths as seen from a client.
	 * @return upon synchronous completion, returns asset ids of processed assets
	 * @throws if problems occur processing the assets
	 */
	private static List<String> addAssetsSynchronously_internal(SessionFactory.Session session,
															   String catalogId,
															   String destinationPath,
															   String[] assetPaths,
															   String rootPath) throws Exception {

		List<String> assetIds = new ArrayList<String>();

		boolean isVaultCatalog = Cache.getCachedCatalogInfo(catalogId).isVault();

		for (String path : assetPaths) {

			Cataloger cataloger = CatalogerPool.catalogerForCatalog(catalogId);
			cataloger.setUsername(session.getUsernameLowerCase());

			try {
				String assetId = null;

				// for vault catalogs the vault directories are created under the catalog
				// as they're encountered. they have Portfolio names and linked file system names.
				PortfolioPath internalPath = null;
				File vaultContents = null;
				if (isVaultCatalog) {
					if (new PortfolioPath(path).getType() == PortfolioPath.PathType.Internal_Network) {	// if internal-net path, convert to local filesystem path
						path = NativeAgent.resolvePath(path);
					}
					internalPath = AddAssets.relativizePathForVault(destinationPath, rootPath,  path);	// convert the local file system path to a Portfolio tagged path
					vaultContents = new File(path);										// keep the vault contents
				} else {
					internalPath = new PortfolioPath(path);
				}

				// catalog the asset
				assetId = cataloger.catalogAsset(internalPath.toString(), vaultContents, Cataloger.EHandleExistence.alwaysUpdate, false);

				if (isVaultCatalog) {
					if (internalPath.getParent().toString().length() > 1) {
						CreateSubfolder.createSubfolder_internal(catalogId, internalPath.getParent().toString(), null);
					}
				}

				if (assetId != null) {
					assetIds.add(assetId);
				}
			} catch (DamEspException damEx) {

				if (damEx.getFaultCode().equals(FaultCode.ItemExcluded)) {	// if this type of asset is not supported
					log.warn("Ignored adding file: " + path);
					continue;
				} else
					throw damEx;
			} catch (Exception e) {
				log.info("addAssetsSynchronously: Error adding asset at path [" + path + "].", e);
				throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
			} finally {
				CatalogerPool.returnCataloger(cataloger);
				DB.clearHandle();	// we have cached conn handle
			}
		}
		return assetIds;
	}
}
