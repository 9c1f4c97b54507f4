package dalveza.portfolio.server.cataloging;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Catalogs files by copying their content into the catalog's vault. A new asset is added with the
 * file's length. An existing asset is updated according to the catalog's cached versioning
 * setting. Removing a version deletes it from the vault. Media processing reads the local file
 * being cataloged instead of a stored path.
 */
public class VaultCataloger extends Cataloger
{
	VaultCataloger(String catalogGuid) throws Exception
	{
		super(catalogGuid);
	}

	@Override
	protected boolean isVault()
	{
		return true;
	}

	@Override
	protected String saveContents(File file, Asset asset, boolean isNewAsset) throws Exception
	{
		// A vault is created for the catalog on each call rather than being kept.
		Vault vault = VaultFactory.createForCatalog(catalogId);
		String result = null;
		
		// try-with-resources closes the stream whether the vault call succeeds or throws.
		try (InputStream inStream = new FileInputStream(file)) {
			if (isNewAsset)
				result = vault.addAssetContent(inStream, asset.getAssetId(), file.length());
			else
				result = vault.updateAssetContent(inStream, asset.getAssetId(), Cache.getCachedCatalogInfo(catalogId).isVersioningEnabled);
		}
		// Returns whatever reference the vault gave for the stored content.
		return result;
	}

	@Override
	protected String getPathForMediaProcessing(Asset asset)
	{
		// fileToProcess is cleared when the pool takes the instance back, so this gives null
		// outside an active file.
		return fileToProcess == null ? null : fileToProcess.getAbsolutePath();
	}
	
	@Override
	protected void removeContentsForVersion(Asset asset, String version) throws Exception
	{
		Vault vault = VaultFactory.createForCatalog(catalogId);
		vault.removeAssetContent(asset.getAssetId(), version);
	}
}
