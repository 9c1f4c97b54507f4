package dalveza.portfolio.server.dto;

/**
 * A catalog's settings for the previews the server keeps (on disk, or in S3 for S3 catalogs):
 * whether they are made, where, at which size and JPEG quality, and the settings for audio and
 * video previews. A storage type of null means "as the catalog's storage" (SetDiskPreviewInfo
 * fills it in).
 */
public class DiskPreviewInfo {

	/** Where previews are kept. Stored by name. */
	public enum StorageType {
		disk,
		s3
	}

	private boolean diskPreviewsEnabled;
	private StorageType storageType;
	private String diskPreviewPath;
	private int maxDimension;
	private int jpegCompression;
	private boolean audioVideoPreviewsEnabled;
	private int maxVideoResolution;
	private boolean limitVideoDurationEnabled;
	private int maxVideoDuration;

	public DiskPreviewInfo() {
	}

	/**
	 * @return the settings a new catalog gets for previews kept in the given folder: enabled,
	 * 1600 pixels, JPEG quality 100, audio/video previews at 480 lines limited to 3 seconds
	 */
	public static DiskPreviewInfo makeDefaultDiskPreviewInfo(String path) {
		DiskPreviewInfo result = new DiskPreviewInfo();
		result.setDiskPreviewPath(path);
		result.setDiskPreviewsEnabled(true);
		result.setMaxDimension(1600);
		result.setJpegCompression(100);
		result.setAudioVideoPreviewsEnabled(true);
		result.setMaxVideoResolution(480);
		result.setLimitVideoDurationEnabled(true);
		result.setMaxVideoDuration(3);
		return result;
	}

	public boolean isDiskPreviewsEnabled() {
		return diskPreviewsEnabled;
	}

	public void setDiskPreviewsEnabled(boolean diskPreviewsEnabled) {
		this.diskPreviewsEnabled = diskPreviewsEnabled;
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
	}

	public String getDiskPreviewPath() {
		return diskPreviewPath;
	}

	public void setDiskPreviewPath(String diskPreviewPath) {
		this.diskPreviewPath = diskPreviewPath;
	}

	/** @return the longest side of a still preview, in pixels */
	public int getMaxDimension() {
		return maxDimension;
	}

	public void setMaxDimension(int maxDimension) {
		this.maxDimension = maxDimension;
	}

	/** @return the JPEG quality of still previews, 1 to 100 */
	public int getJpegCompression() {
		return jpegCompression;
	}

	public void setJpegCompression(int jpegCompression) {
		this.jpegCompression = jpegCompression;
	}

	public boolean isAudioVideoPreviewsEnabled() {
		return audioVideoPreviewsEnabled;
	}

	public void setAudioVideoPreviewsEnabled(boolean audioVideoPreviewsEnabled) {
		this.audioVideoPreviewsEnabled = audioVideoPreviewsEnabled;
	}

	/** @return the height of video previews, in lines */
	public int getMaxVideoResolution() {
		return maxVideoResolution;
	}

	public void setMaxVideoResolution(int maxVideoResolution) {
		this.maxVideoResolution = maxVideoResolution;
	}

	public boolean isLimitVideoDurationEnabled() {
		return limitVideoDurationEnabled;
	}

	public void setLimitVideoDurationEnabled(boolean limitVideoDurationEnabled) {
		this.limitVideoDurationEnabled = limitVideoDurationEnabled;
	}

	/** @return the length video previews are cut to when limited */
	public int getMaxVideoDuration() {
		return maxVideoDuration;
	}

	public void setMaxVideoDuration(int maxVideoDuration) {
		this.maxVideoDuration = maxVideoDuration;
	}
}
