/*
 * Stores and reads one catalog's asset previews as files on disk, using the catalog info held by
 * PreviewHandler. getPreviewBasePath picks the folder: the catalog's resolved disk preview path
 * when disk previews are enabled, otherwise previews/<catalogName> under the work folder. Lookup,
 * status, creation and deletion all derive file locations from that folder through PreviewUtils.
 * isPreviewUpToDate compares modification times of the preview and the asset's original to report
 * whether the preview is at least as new.
 */
package dalveza.portfolio.server.util;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.ServerPreviewUtils.PreviewStatus;
import dalveza.portfolio.server.util.ServerPreviewUtils.PreviewType;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/*
 * handles previews stored on disk, either in the folder from the catalog's disk preview settings or
 * else in the standard work folder
 */
class PreviewHander_Disk extends PreviewHandler {

	public PreviewHander_Disk(Cache.CatalogInfo catInfo) throws Exception {
		super(catInfo);
	}

	/**
	 * A missing DiskPreviewInfo counts the same as disk previews being turned off.
	 */
	private String getPreviewBasePath() throws Exception {
		String previewBasePath = null;

		DiskPreviewInfo diskPreviewInfo = catInfo.dpi;
		if (diskPreviewInfo == null || !diskPreviewInfo.isDiskPreviewsEnabled()) {
			PortfolioPath path = new PortfolioPath(GlobalSettingsManager.getWorkFolder(true));
			previewBasePath = path.appendSingleComponent("previews").appendSingleComponent(catInfo.catalogName).toString();
		}
		else
			previewBasePath = NativeAgent.resolvePath(diskPreviewInfo.getDiskPreviewPath());

		return previewBasePath;
	}

	@Override
	public File getPreviewFile(String assetId, PreviewType type)
			throws Exception {
		String basePath = getPreviewBasePath();
		if (basePath == null)
			return null;

		switch (type) {
		case still:
			return PreviewUtils.getStillDiskPreviewFile(assetId, basePath);
		case video:
			return PreviewUtils.getVideoDiskPreviewFile(assetId, basePath);
		default:
			throw new Exception("Invalid preview type " + type);
		}
	}

	private PreviewStatus statusFromPreviewFile(String assetId, PreviewType type) throws Exception {
		File previewFile = getPreviewFile(assetId, type);
		// A null result or a path that is not a regular file both count as no preview.
		return (previewFile == null || !previewFile.isFile()) ? PreviewStatus.none : PreviewStatus.created;
	}

	@Override
	public PreviewStatus getPreviewStatus(String assetId, PreviewType type) throws Exception {	
		switch (type) {
		case still:
			return statusFromPreviewFile(assetId, type);
		case video:
			// A pending video job is reported before looking at the disk. The asset id must parse
			// as a long, or Long.valueOf throws.
			return AssetProcessingEngine.instance().isVideoPreviewPending(catInfo.catalogGuid, Long.valueOf(assetId))
				   ? PreviewStatus.pending
				   : statusFromPreviewFile(assetId, type);
		default:
			throw new Exception("unknown preview type: " + type);
		}
	}

	@Override
	public boolean isPreviewUpToDate(Asset asset, PreviewType type) throws Exception {
		boolean result = false;

		String catalogName = null;
		DiskPreviewInfo dpi = null;
		// If dpi is null, the storage type call throws, and that exception is rethrown as
		// ItemNotFound. Non-disk storage is reported as up to date without checking any files.
		try {
			catalogName = catInfo.catalogName;
			dpi = catInfo.dpi;

			// the data this check needs only exists for disk preview storage
			if (dpi.getStorageType() != DiskPreviewInfo.StorageType.disk)
				return true;
		} catch (Exception e) {
			throw new DamEspException(FaultCode.ItemNotFound, "unable to retrieve catalog name for id " + catInfo.catalogGuid, e);
		}

		// An empty disk preview path falls back to the same work-folder layout as
		// getPreviewBasePath, but is resolved with ImplementationUtils instead of NativeAgent.
		String previewDir = dpi.getDiskPreviewPath();
		if (previewDir == null || previewDir.isEmpty()) {
			previewDir = GlobalSettingsManager.getWorkFolder(true);
			previewDir += File.separator + "previews" + File.separator + catalogName;
		}

		if (previewDir == null)
			return result;

		previewDir = ImplementationUtils.resolvePath(previewDir);

		File preview = PreviewUtils.getStillDiskPreviewFile(asset.getAssetId(), previewDir);
		if (preview == null || !preview.exists())
			return result;

		// A non-numeric Flags value makes Integer.valueOf throw. A custom preview counts as up to
		// date whatever the timestamps say.
		int flags = 0;
		String sFlags = asset.getSingleValueForName("Flags");
		if (sFlags != null) 
			flags = Integer.valueOf(sFlags);
		// flag bit 8 marks a custom preview
		boolean hasCustomPreview = (flags & 8) != 0;

		if (hasCustomPreview)
			return true;

		long previewLastModifiedTime = preview.lastModified();
		boolean isVault = catInfo.isVault();

		File original = null;
		// A missing original file is treated as up to date.
		String path = ImplementationUtils.resolvePath(asset.getSingleValueForName("Path"));
		original = new File(path);

		if (original == null || original.exists() == false)
			return true;

		long originalLastModifiedTime = original.lastModified();

		// For vault catalogs, the asset's Last Modified field replaces the file timestamp when
		// that field is present.
		if (isVault) {
			String lastModifiedString = asset.getSingleValueForName("Last Modified");
			if (lastModifiedString != null) {
				originalLastModifiedTime = Long.valueOf(DateUtils.stringToDate2(lastModifiedString).getTime());
			}
		}
		// For example, an original time of 2000 and a preview time of 1500 gives false.
		if (originalLastModifiedTime > previewLastModifiedTime)
			return result;

		result = true;

		// For video, the still preview has already passed the time check, and the video file must
		// also exist and be no older than the original.
		if (type == PreviewType.video) {
			File videoPreview = PreviewUtils.getVideoDiskPreviewFile(asset.getAssetId(), previewDir);
			result = (videoPreview != null && videoPreview.exists() && videoPreview.lastModified() >= originalLastModifiedTime);
		}

		return result;
	}

	@Override
	public void createPreview(String assetId, InputStream content, long contentSize, PreviewType type) throws Exception {
		// The directory is created when needed. The whole stream is copied, and only the output
		// stream is closed here; content is left to the caller.
		String basePath = getPreviewBasePath();
		if (basePath == null)
			return;

		File dir = DiskPreviewUtils.getPreviewDirectoryForRid(Long.valueOf(assetId), basePath);
		dir.mkdirs();

		String filename = null;
		switch (type) {
		case still:
			filename = DiskPreviewUtils.getStillPreviewFilenameForRid(Long.valueOf(assetId));
			break;
		case video:
			filename = DiskPreviewUtils.getVideoPreviewFilenameForRid(Long.valueOf(assetId));
			break;
		}

		File file = new File(dir, filename);

		try (OutputStream os = new FileOutputStream(file)){
			IOUtils.copy(content, os);
		}
	}

	@Override
	public void deletePreview(String assetId) throws Exception {
		// Tries every preview type. Files that are missing or cannot be deleted are ignored, since
		// the delete result is not checked.
		for (PreviewType type : PreviewType.values()) {
			File file = getPreviewFile(assetId, type);
			if (file != null)
				file.delete();
		}
	}

	@Override
	public boolean arePreviewsEnabled() {
		// Also requires the catalog to have a base preview path.
		return super.arePreviewsEnabled() && catInfo.basePreviewPath != null;
	}

	@Override
	public boolean areVideoPreviewsEnabled() {
		// Video previews likewise also require the catalog to have a base preview path.
		return super.areVideoPreviewsEnabled() && catInfo.basePreviewPath != null;
	}

	/**
	 * Forwards each call unchanged to the same-named PreviewUtils method.
	 */
	private static class DiskPreviewUtils extends PreviewUtils {
		public static String getStillPreviewFilenameForRid(long rid) {
			return PreviewUtils.getStillPreviewFilenameForRid(rid);
		}

		public static String getVideoPreviewFilenameForRid(long rid) {
			return PreviewUtils.getVideoPreviewFilenameForRid(rid);
		}

		public static File getPreviewDirectoryForRid(long rid, String basePath) {
			return PreviewUtils.getPreviewDirectoryForRid(rid, basePath);
		}

	}
}
