package dalveza.esp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File and folder helpers: deleting folder trees, temporary file names, file
 * name checks, file size text and the order of file names.
 */
public class FileUtils {

	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * Orders file and folder names: case-insensitively first, then by case, and
	 * treats names that differ only in Unicode normalization (NFC on disk or in
	 * the database, NFD as macOS file systems report them) as the same name.
	 */
	public static final Comparator<String> FILESYSTEM_COLLATOR = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			String na = nfc(a);
			String nb = nfc(b);
			int result = String.CASE_INSENSITIVE_ORDER.compare(na, nb);
			return (result != 0) ? result : na.compareTo(nb);
		}

		private String nfc(String s) {
			return Normalizer.isNormalized(s, Normalizer.Form.NFC) ? s : Normalizer.normalize(s, Normalizer.Form.NFC);
		}
	};

	private static final String[] SIZE_UNITS = { "KB", "MB", "GB", "TB", "PB", "EB" };

	private static final Pattern WINDOWS_RESERVED_NAME =
			Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");
	private static final String WINDOWS_ILLEGAL_CHARACTERS = "<>:\"/\\|?*";
	private static final int MAX_FILENAME_LENGTH = 255;

	private FileUtils() {
	}

	/**
	 * Deletes a folder with everything in it. Symbolic links are deleted, not
	 * followed. Failures are logged, not thrown.
	 */
	public static void deleteFolderStructure(File folder) {
		deleteFolderStructure(folder, true);
	}

	/**
	 * Deletes everything in a folder and, if deleteFolder is set, the folder
	 * itself (a plain file given as folder is deleted only then). Symbolic links
	 * are deleted, not followed. Failures are logged, not thrown.
	 */
	public static void deleteFolderStructure(File folder, final boolean deleteFolder) {
		if (folder == null) {
			return;
		}
		final Path root = folder.toPath();
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try {
			Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					if (deleteFolder || !file.equals(root)) {
						delete(file);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					log.warn("Cannot read " + file + " to delete it: " + e.getMessage());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) {
					if (e != null) {
						log.warn("Error listing " + dir + " to delete it: " + e.getMessage());
					}
					if (deleteFolder || !dir.equals(root)) {
						delete(dir);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			log.warn("Error deleting " + folder + ": " + e.getMessage(), e);
		}
	}

	private static void delete(Path path) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			log.warn("Cannot delete " + path + ": " + e.getMessage());
		}
	}

	/**
	 * @return the size in bytes given as text, written with a binary unit
	 * ("512 bytes", "1.5 KB", "20 MB"); text that is not a whole number is
	 * returned as it is
	 */
	public static String formatFilesize(String bytesText) {
		if (bytesText == null) {
			return null;
		}
		long bytes;
		try {
			bytes = Long.parseLong(bytesText.trim());
		} catch (NumberFormatException e) {
			return bytesText;
		}
		if (Math.abs(bytes) < 1024) {
			return bytes + " bytes";
		}
		double value = bytes;
		int unit = -1;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return format.format(value) + " " + SIZE_UNITS[unit];
	}

	/**
	 * @return a file name that no other call returns: the prefix followed by a random UUID
	 */
	public static String makeTempFilename(String prefix) {
		return ((prefix == null) ? "" : prefix) + java.util.UUID.randomUUID().toString();
	}

	/**
	 * @return true if both paths lead to the same file; paths of which one does
	 * not exist are compared by their absolute, normalized form
	 * @throws IOException if the file system cannot tell
	 */
	public static boolean isSameFile(Path a, Path b) throws IOException {
		if (a == null || b == null) {
			return a == b;
		}
		if (Files.exists(a) && Files.exists(b)) {
			return Files.isSameFile(a, b);
		}
		return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
	}

	/**
	 * @return true if the name can be used as a file name on this server's file
	 * system: not empty, not "." or "..", at most 255 characters, no path
	 * separator and no control characters; on Windows also none of
	 * &lt;&gt;:"/\|?*, no device name (CON, NUL, COM1, ...) and no trailing dot or space
	 */
	public static boolean isValidFilename(String name) {
		if (name == null || name.isEmpty() || name.length() > MAX_FILENAME_LENGTH) {
			return false;
		}
		if (".".equals(name) || "..".equals(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 0x20 || c == 0x7f || c == '/') {
				return false;
			}
		}
		if (OSUtils.isWin()) {
			for (int i = 0; i < name.length(); i++) {
				if (WINDOWS_ILLEGAL_CHARACTERS.indexOf(name.charAt(i)) >= 0) {
					return false;
				}
			}
			char last = name.charAt(name.length() - 1);
			if (last == '.' || last == ' ') {
				return false;
			}
			if (WINDOWS_RESERVED_NAME.matcher(name).matches()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if the file (or folder) exists and this process may write to it
	 */
	public static boolean isWritable(File file) {
		return file != null && file.exists() && Files.isWritable(file.toPath());
	}
}
