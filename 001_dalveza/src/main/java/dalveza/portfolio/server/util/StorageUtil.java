/*
 * Hides where an asset's content lives. For vault catalogs it hands out the path of a locally
 * cached copy of a chosen content version; otherwise it returns the asset's stored Path value.
 * Callers acquire a path, use it, then pass it to releasePath with the same catalog info so the
 * vault cache entry is released.
 */
package dalveza.portfolio.server.util;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.VaultDiskCache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;

import java.io.File;

public class StorageUtil
{
	public static boolean isVaultCatalog ( String catalogId ) throws DamEspException
	{
		return Cache.getCachedCatalogInfo( catalogId ).isVault();
	}

	public static boolean isVersionedVaultCatalog ( String catalogId ) throws DamEspException
	{
		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo( catalogId );
		// Both the vault flag and the versioning flag of the cached catalog info must be set.
		return catInfo.isVault() && catInfo.isVersioningEnabled;
	}

	public static String acquirePathForAsset ( Asset asset, Cache.CatalogInfo catalogInfo, boolean resolvePath ) throws Exception
	{
		return acquirePathForAsset( asset, null, catalogInfo, resolvePath );
	}

	public static String acquirePathForAsset ( Asset asset, String versionId, Cache.CatalogInfo catalogInfo, boolean resolvePath ) throws Exception
	{
		// Translates the requested asset version into a content version, with null coming from the
		// shorter overload, then acquires a cached file and returns its absolute path. resolvePath
		// is ignored in this branch.
		if ( catalogInfo.isVault() )
		{
			String contentVersion = ElasticSearchServer.assetVersionToContentVersion( catalogInfo.catalogGuid, asset.getAssetId(), versionId );
			return VaultDiskCache.acquireCachedFile( catalogInfo.catalogGuid, asset, contentVersion ).getAbsolutePath();
		}
		else
		{
			String path = asset.getSingleValueForName( "Path" );
			// The Path value is returned as stored, or passed through NativeAgent.resolvePath when
			// resolvePath is true.
			return resolvePath ? NativeAgent.resolvePath( path ) : path;
		}
	}

	public static void releasePath ( String path, Cache.CatalogInfo catalogInfo )
	{
		// Non-vault paths hold no cache entry, so nothing is released for them.
		if ( catalogInfo.isVault() )
			VaultDiskCache.releaseCachedFile( new File( path ) );
	}
}
