package dalveza.portfolio.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file types the server's media handling knows, by file extension (without the dot, in any
 * case): which ones previews and thumbnails can be made of, which are audio or video (and are
 * transcoded into preview clips), and which are plain raster images.
 */
public class MediaTypes {

	private static final String[] VIDEO_EXTENSIONS = {
		"3g2", "3gp", "asf", "avi", "dv", "f4v", "flv", "m2ts", "m2v", "m4v", "mkv", "mod", "mov", "mp4",
		"mpeg", "mpg", "mts", "mxf", "ogv", "qt", "ts", "vob", "webm", "wmv"
	};

	private static final String[] AUDIO_EXTENSIONS = {
		"aac", "ac3", "aif", "aifc", "aiff", "amr", "au", "caf", "flac", "m4a", "mp2", "mp3", "oga", "ogg",
		"opus", "snd", "wav", "wma"
	};

	/** raster images read without further processing */
	private static final Set<String> SIMPLE_RASTER = set(
		"bmp", "gif", "jpe", "jpeg", "jpg", "png", "psd", "tga", "tif", "tiff");

	/** camera raw images */
	private static final Set<String> CAMERA_RAW = set(
		"3fr", "arw", "cr2", "cr3", "crw", "dcr", "dng", "erf", "kdc", "mef", "mos", "mrw", "nef", "nrw",
		"orf", "pef", "raf", "raw", "rw2", "rwl", "sr2", "srf", "srw", "x3f");

	/** other images and documents previews are made of */
	private static final Set<String> OTHER_IMAGES = set(
		"ai", "eps", "heic", "heif", "ico", "j2k", "jp2", "pct", "pdf", "pict", "svg", "webp");

	private static final Set<String> VIDEO = set(VIDEO_EXTENSIONS);
	private static final Set<String> AUDIO = set(AUDIO_EXTENSIONS);

	private MediaTypes() {
	}

	/**
	 * @return the video extensions, lower case
	 */
	public static String[] getVideoExtensions() {
		return VIDEO_EXTENSIONS.clone();
	}

	/**
	 * @return the audio extensions, lower case
	 */
	public static String[] getAudioExtensions() {
		return AUDIO_EXTENSIONS.clone();
	}

	public static boolean isVideoExtension(String extension) {
		return VIDEO.contains(normalize(extension));
	}

	public static boolean isAudioExtension(String extension) {
		return AUDIO.contains(normalize(extension));
	}

	/**
	 * @return true for audio and video, which are transcoded into preview clips
	 */
	public static boolean isExtensionSupportedForTranscode(String extension) {
		return isVideoExtension(extension) || isAudioExtension(extension);
	}

	/**
	 * @return true for the types thumbnails and still previews can be made of: images, documents
	 *         with a page image, and video (a frame)
	 */
	public static boolean isExtensionSupported(String extension) {
		return isImageExtension(extension) || isVideoExtension(extension);
	}

	/**
	 * @return true for plain raster images (no camera raw, vector or document types)
	 */
	public static boolean isSimpleRasterExtension(String extension) {
		return SIMPLE_RASTER.contains(normalize(extension));
	}

	/**
	 * @return true for a type that no image derivative (converted or watermarked image) can be made
	 *         of: anything but images and documents with a page image; false for no extension
	 */
	public static boolean isUnsupportedDerivativeExtension(String extension) {
		String ext = normalize(extension);
		return !ext.isEmpty() && !isImageExtension(ext);
	}

	private static boolean isImageExtension(String extension) {
		String ext = normalize(extension);
		return SIMPLE_RASTER.contains(ext) || CAMERA_RAW.contains(ext) || OTHER_IMAGES.contains(ext);
	}

	private static String normalize(String extension) {
		if (extension == null) {
			return "";
		}
		String ext = extension.trim();
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		return ext.toLowerCase(Locale.ROOT);
	}

	private static Set<String> set(String... extensions) {
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(extensions)));
	}
}
