package dalveza.portfolio.util;

import java.io.File;

/**
 * Where previews kept on disk lie: below a base folder (a catalog's preview folder), in subfolders
 * of a thousand assets each (named by the asset id divided by 1000), as {@code <asset id>.jpg} for
 * the still preview and {@code <asset id>.mp4} for the video preview. Resources the previews need
 * lie next to this class.
 */
public class PreviewUtils {

	private static final long ASSETS_PER_FOLDER = 1000L;

	protected PreviewUtils() {
	}

	/**
	 * @return the folder of the previews of an asset
	 */
	protected static File getPreviewDirectoryForRid(long rid, String basePath) {
		return new File(basePath, Long.toString(rid / ASSETS_PER_FOLDER));
	}

	/**
	 * @return the file name of the still preview of an asset
	 */
	protected static String getStillPreviewFilenameForRid(long rid) {
		return rid + ".jpg";
	}

	/**
	 * @return the file name of the video preview of an asset
	 */
	protected static String getVideoPreviewFilenameForRid(long rid) {
		return rid + ".mp4";
	}

	/**
	 * @return the still preview file of an asset below the base folder (which may not exist)
	 */
	public static File getStillDiskPreviewFile(String assetId, String basePath) {
		long rid = Long.parseLong(assetId);
		return new File(getPreviewDirectoryForRid(rid, basePath), getStillPreviewFilenameForRid(rid));
	}

	/**
	 * @return the video preview file of an asset below the base folder (which may not exist)
	 */
	public static File getVideoDiskPreviewFile(String assetId, String basePath) {
		long rid = Long.parseLong(assetId);
		return new File(getPreviewDirectoryForRid(rid, basePath), getVideoPreviewFilenameForRid(rid));
	}
}
