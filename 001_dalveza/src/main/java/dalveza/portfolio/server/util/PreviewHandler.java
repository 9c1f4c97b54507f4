/*
 * Defines the per-catalog preview storage contract: subclasses fetch, create, delete and report on
 * still and video previews by asset id, while the base keeps the catalog info and reads both
 * enable flags from its dpi settings. Callers pair each getPreviewFile with releasePreviewFile.
 * The base release does nothing, so only a subclass that hands out a local copy needs to override
 * it.
 */
package dalveza.portfolio.server.util;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.ServerPreviewUtils.PreviewStatus;
import dalveza.portfolio.server.util.ServerPreviewUtils.PreviewType;

import java.io.File;
import java.io.InputStream;

abstract class PreviewHandler
{
	protected Cache.CatalogInfo catInfo;

	protected PreviewHandler ( Cache.CatalogInfo catInfo ) throws Exception
	{
		this.catInfo = catInfo;
	}

	public abstract File getPreviewFile ( String assetId, PreviewType type ) throws Exception;
	public void releasePreviewFile ( String assetId, File f ) throws Exception
	{
		// NO-OP, except in cases where a local copy had to be made
	}

	public abstract PreviewStatus getPreviewStatus ( String assetId, PreviewType type ) throws Exception;
	public abstract boolean isPreviewUpToDate ( Asset asset, PreviewType type ) throws Exception;

	public abstract void createPreview ( String assetId, InputStream content, long contentSize, PreviewType type ) throws Exception;
	public abstract void deletePreview ( String assetId ) throws Exception;

	public boolean arePreviewsEnabled ()
	{
		return catInfo.dpi.isDiskPreviewsEnabled();
	}
	public boolean areVideoPreviewsEnabled ()
	{
		return catInfo.dpi.isAudioVideoPreviewsEnabled();
	}
}
