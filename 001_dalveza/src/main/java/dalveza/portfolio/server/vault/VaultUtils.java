package dalveza.portfolio.server.vault;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaultUtils {

	private static final Logger log = LoggerFactory.getLogger(VaultUtils.class);

	public static File createSynchronizedAssetContents(String catalogId, String assetId) throws Exception {

		// Initialize
		boolean threwException = false;
		File file = null;

		try {

			// Get asset information
			Set<String> fields = new HashSet<String>(Arrays.asList(new String[] {"Filename", "com.dalveza.portfolio.hasUnembeddedMetadataChanges"}));
			Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, fields);
			if (null == asset) {
				throw new DamEspException(FaultCode.FileNotFound, "no asset found for id " + assetId);
			}

			// Grab cached file for asset
			file = VaultDiskCache.acquireCachedFile(catalogId, asset, null);

			// If it has no changes to metadata, then we are good. Return the cached file...
			if (Boolean.TRUE.toString().equals(asset.getSingleValueForName("com.dalveza.portfolio.hasUnembeddedMetadataChanges"))) {

				// Otherwise, Embed the latest data into the cached file then update vault contents with the cached file.

				// Get all system fields and attribute names so we can get the latest asset metadata
				Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
				fields = new HashSet<String>();
				fields.addAll(catalogInfo.systemToInternalName.keySet());
				fields.remove("Document Text");

				// Get the latest asset metadata
				asset = ImplementationUtils.getAssetById(catalogId, assetId, fields);

				// Embed the latest asset metadata on the cached file
				MetadataEmbedder embedder = new MetadataEmbedder();
				embedder.embed(catalogId, file.getAbsolutePath(), asset, new DB().getMetadataMappings(catalogInfo.internalId));

				// Add a reference to the cached file for the queued update
				VaultDiskCache.addReference(file);

				// Update the vault contents
				AssetProcessingEngine.instance().addItem("UpdateContentsQueue", new QueueItems.UpdateVaultContentItem(catalogId, assetId, file));
			}

		} catch (Exception exception) {

			// Log exception message
			threwException = true;
			log.error("unable to retrieve synchronized asset contents for " + assetId, exception);
			throw exception;

		} finally {

			// Clear the DB handle
			DB.clearHandle();

			// Conditionally release the cached file if an exception was thrown
			if (threwException && file != null) {
				VaultDiskCache.releaseCachedFile(file);
			}
		}

		// Return the cached file
		return file;
	}
}
