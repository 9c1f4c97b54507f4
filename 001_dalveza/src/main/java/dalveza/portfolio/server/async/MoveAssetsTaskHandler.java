package dalveza.portfolio.server.async;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveAssetsTaskHandler extends CopyMoveTaskHandler
{
    private static final Logger log = LoggerFactory.getLogger(MoveAssetsTaskHandler.class);

	MoveAssetsTaskHandler(JobProcessor job, Task task)
	{
		super(job, task);
	}

	@Override
	public boolean willHandleTask(Task t)
	{
		return t.getType() == TaskType.moveAssets;
	}

	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
	{
		CopyMoveData cmData = getCopyMoveDataFromState(state);
		cmData.doMove = true;
		if (task.getType() == TaskType.moveAssets) {
			moveAsset(cmData);
		}
	}

	public static void moveAsset(CopyMoveData cmData) throws Exception
	{
		if (cmData.sourceCatalogInfo.isFilesystem()) {
			moveAssetForFilesystem(cmData);
		} else if (cmData.sourceCatalogInfo.isVault()) {
			moveAssetForVault(cmData);
		}
	}

	private static void moveAssetForVault(CopyMoveData cmData) throws Exception
	{
		Cache.CatalogInfo destinationCatalogInfo = Cache.getCachedCatalogInfo(cmData.destinationCatalogId);
		if (destinationCatalogInfo.isFilesystem()) {
			moveAssetForFilesystem(cmData);
			removeAssetFromCatalog(cmData.sourceCatalogInfo.catalogGuid, cmData.sourceAssetId, cmData.username);
		} else {
			// we either need to change the folder path internally (move within the same vault catalog)
			// in the case of a move to another vault:
			//		create a new asset in the target catalog -- and put the version info from the old asset on the new one...!
			//		also create the initial versions if necessary -- either flattened or default interim
			//		move _any_ content version to the corresponding vault location
			//		delete the old asset
			if (cmData.destinationCatalogId.equals(cmData.sourceCatalogInfo.catalogGuid)) {
				updateAssetLocation(cmData, cmData.filename, true);
			} else {
				moveAssetAcrossVaultCatalogs(cmData);
			}
		}
	}

	private static void assertAssetNotCheckedOut(String assetId, CopyMoveData cmData) throws Exception
	{
		if (ElasticSearchServer.isCheckedOut(cmData.sourceCatalogInfo.catalogGuid, assetId)) {
			throw new DamEspException(FaultCode.FileCheckedOut, "Asset may not be moved across catalogs when checked out.");
		}
	}

	private static void assertAssetNotLocked(String assetId, CopyMoveData cmData) throws Exception
	{
		if (ImplementationUtils.checkIsLocked(cmData.sourceCatalogInfo.catalogGuid, assetId)) {
			throw new DamEspException(FaultCode.FileLocked, "Asset may not be moved across catalogs when locked.");
		}
	}

	private static void moveAssetAcrossVaultCatalogs(CopyMoveData cmData) throws Exception
	{
		assertAssetNotCheckedOut(cmData.sourceAssetId, cmData);
		assertAssetNotLocked(cmData.sourceAssetId, cmData);
		// create a new asset in the destination catalog having all of the elastic search metadata
		// of the source asset
		Asset sourceAsset = ElasticSearchServer.getAssetById(cmData.sourceCatalogInfo.catalogGuid, cmData.sourceAssetId, cmData.sourceCatalogInfo.fieldDefinitionMap.keySet(), null);
		if (sourceAsset == null) {
			throw new Exception("Problem retrieving asset from ElasticSearch");
		}
		
		String newName = JobProcessingUtils.getUniqueFilename(cmData.destinationCatalogId, cmData.filename, cmData.destFolderInternalPath);
		Asset newAsset = copyAssetInner(cmData, newName);
		// move the content versions...
		Vault v = VaultFactory.createForCatalog(cmData.destinationCatalogId);
		v.updateAssetId(sourceAsset.getAssetId(), newAsset.getAssetId());
		if (cmData.sourceCatalogInfo.isVersioningEnabled && StorageUtil.isVersionedVaultCatalog(cmData.destinationCatalogId)) {
			// switch asset ids on the version records for the asset in the destination catalog -- this will make them visible again
			ElasticSearchServer.moveVersionsForAsset(cmData.sourceCatalogInfo.catalogGuid, cmData.destinationCatalogId, sourceAsset.getAssetId(), newAsset.getAssetId());
		} else if (cmData.sourceCatalogInfo.isVersioningEnabled && !StorageUtil.isVersionedVaultCatalog(cmData.destinationCatalogId)) {
			// we have to flatten the asset in the vault and remove the extra thumb
			v.flattenAssetVersions(newAsset.getAssetId());
			String version = v.getLatestAssetVersion(newAsset.getAssetId());
			v.removeAssetThumbnail(newAsset.getAssetId(), version);
		} else if (!cmData.sourceCatalogInfo.isVersioningEnabled && StorageUtil.isVersionedVaultCatalog(cmData.destinationCatalogId)) {
			// we have to create the initial versions and set up the thumbs as well
			ImplementationUtils.createAssetVersionIfVaultBasedCatalog(newAsset, AssetVersion.AssetVersionCause.cataloged, null, cmData.destinationCatalogId, cmData.username, 
				Cache.getCachedCatalogInfo(cmData.destinationCatalogId).fieldDefinitionMap, null);
		}
		// remove the source asset from its catalog...
		removeAssetFromCatalog(cmData.sourceCatalogInfo.catalogGuid, sourceAsset.getAssetId(), cmData.username);
	}

	private static void moveAssetForFilesystem(CopyMoveData cmData) throws Exception
	{
		if (cmData.sourceCatalogInfo.isVault()) {
			assertAssetNotCheckedOut(cmData.sourceAssetId, cmData);
		}

		PortfolioPath productPath = new PortfolioPath(cmData.sourceContentNativePath);
		PortfolioPath destinationPath = new PortfolioPath(cmData.destFolderNativePath);
		destinationPath = destinationPath.appendSingleComponent(cmData.filename);

		if (productPath.getPath().equalsIgnoreCase(destinationPath.getPath())) {
			return; // cannot move over itself!
		}
		Asset sourceAsset = ElasticSearchServer.getAssetById(cmData.sourceCatalogInfo.catalogGuid, cmData.sourceAssetId, cmData.sourceCatalogInfo.fieldDefinitionMap.keySet(), null);
		if (!cmData.sourceCatalogInfo.catalogGuid.equals(cmData.destinationCatalogId)) {
			if (StorageUtil.isVaultCatalog(cmData.destinationCatalogId)) {
				// need to use the unique file name code and then also create a new asset and metadata in the destination catalog
				String newName = JobProcessingUtils.getUniqueFilename(cmData.destinationCatalogId, cmData.filename, cmData.destFolderInternalPath);
				Asset newAsset = copyAssetInner(cmData, newName);
				// Contents of new asset must be explicitly added and flagged as "copied".
				Vault v = VaultFactory.createForCatalog(cmData.destinationCatalogId);
				String contentVersion = null;
				File sourceFile = new File(cmData.sourceContentNativePath);
				try (FileInputStream fis = new FileInputStream(cmData.sourceContentNativePath)) {
					contentVersion = v.addAssetContent(fis, newAsset.getAssetId(), sourceFile.length());
				}
				ImplementationUtils.createAssetVersionIfVaultBasedCatalog(newAsset, AssetVersion.AssetVersionCause.copied, contentVersion, cmData.destinationCatalogId, cmData.username, 
						Cache.getCachedCatalogInfo(cmData.destinationCatalogId).fieldDefinitionMap, null);
			} else {
				// destination is a filesystem catalog	
				copyAssetForFilesystem(cmData, true);
			}
			removeAssetFromCatalog(cmData.sourceCatalogInfo.catalogGuid, sourceAsset.getAssetId(), cmData.username);
		} else {
			String newName = JobProcessingUtils.getUnusedName(cmData.filename, null, cmData.destFolderNativePath);
			destinationPath = new PortfolioPath(cmData.destFolderNativePath).appendSingleComponent(newName);
			Set<String> paths = new HashSet<String>();
			paths.add(productPath.toString());
			paths.add(destinationPath.toString());
			boolean fileWasMoved = false;
			try {
				ImplementationUtils.updateIgnoreListWithFiles(paths, true);
				PortfolioPath.move(productPath, destinationPath);
				fileWasMoved = true;
				PortfolioPath destinationInternal = updateAssetLocation(cmData, newName, false);
				// notify the directory watcher of the move synchronously
				try {
					WatchFolderManager.CatalogFolderManager manager = WatchFolderManager.instance().folderManagerForCatalog(cmData.sourceCatalogInfo.catalogGuid);
					if (manager != null) {
						manager.notifyAssetMoved(cmData.sourceContentInternalPath, destinationInternal.toString());
					}
				} catch (Exception e) {
					throw DamEspException.damEspExceptionForException(e);
				}
			} catch (Exception e) {
	            log.error("Unable to move file: ", e);
                // try to put the file back (in case something actually moved before an exception was thrown)
                try {
                    // if the file was actually moved, try to put it back in place...
                    if (fileWasMoved && false != !(new File(destinationPath.toString())).renameTo(new File(productPath.toString()))) {
                        throw new Exception("unable to restore moved file " + productPath.toString() + " on disk.");
                    }
                } catch (Exception ee) {
                    log.error(ee.getMessage(), ee);
                }
                throw e; // re-throw the original exception so that the issue gets reported up the chain...
			} finally {
				ImplementationUtils.updateIgnoreListWithFiles(paths, false);
			}
			
		}
	}
	
	private static void removeAssetFromCatalog(String catalogId, String assetId, String username) throws DamEspException
	{
		try {
			List<String> lockedAssets = new ArrayList<String>();
			RemoveAssetsFromCatalog.removeAssetsByQuery(catalogId, ImplementationUtils.getGetAssetByIdQuery(assetId), true, lockedAssets, username);
			if (lockedAssets.size() == 0) {
				Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.itemsDeleted);
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);	
		} finally {
			DB.clearHandle();	
		}
	}

	private static PortfolioPath updateAssetLocation(CopyMoveData cmData, String newName, boolean checkVaultForUniqueName) throws Exception
	{
		if (checkVaultForUniqueName) {
			newName = JobProcessingUtils.getUniqueFilename(cmData.destinationCatalogId, cmData.filename, cmData.destFolderInternalPath);
		}
		PortfolioPath destinationInternal = new PortfolioPath(cmData.destFolderInternalPath).appendSingleComponent(newName);
		// set the asset's path...
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("Path", destinationInternal.toString());
        PortfolioPath directory = destinationInternal.getParent();
        String directoryPath = directory.pathEndingWithSeparator();
		metadata.put("Directory Path", directoryPath);
		metadata.put("Filename", newName);
		ElasticSearchServer.updateAsset(cmData.sourceCatalogInfo.catalogGuid, cmData.sourceAssetId, metadata);
		ElasticSearchServer.flagRecentlyUpdated(cmData.sourceAssetId);
		if (cmData.sourceCatalogInfo.isVault()) {
			// See if there is an interim version that needs to be updated to reflect the new path
			JSONObject interimVersion = ElasticSearchServer.getLatestInterimVersion(cmData.sourceCatalogInfo.catalogGuid, cmData.sourceAssetId);
			if (interimVersion != null) {
				String versionMetadata = interimVersion.optString("metadata");
				if (versionMetadata != null) {
					JSONObject interimData = new JSONObject(versionMetadata);
					// update the path, directory path, and filename in that JSON data and add an "interim" version to ES
					interimData.put("Path", destinationInternal.toString());
					interimData.put("Directory Path", directoryPath);
					interimData.put("Filename", newName);
					AssetVersion av = new AssetVersion(); 
					av.setIsInterim(true);
					av.setAssetId(cmData.sourceAssetId);
					av.setCatalogId(cmData.sourceCatalogInfo.catalogGuid);
					av.setCause(AssetVersion.AssetVersionCause.interimEdit);
					av.setMetadata(interimData.toString());
					av.setTimestamp(new Date());
					av.setUserShortName(cmData.username); 
					av.setAssetContentId(interimVersion.optString("content_version"));
					ElasticSearchServer.createVersion(av);
				}
			}
		}
		return destinationInternal;
	}
}
