package dalveza.esp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only the newest files of a kind in a folder, e.g. the rolled-over logs of the log reaper.
 * The files are those whose names match a regular expression, taken from the folder and, when the
 * folder was moved, from its former (default) location too; all but the newest ones (by
 * modification time) are deleted.
 */
public class DirectoryTrimmer {

	private static final Logger log = LoggerFactory.getLogger(DirectoryTrimmer.class);

	private final File directory;
	private final File otherDirectory;
	private final Pattern pattern;
	private final int filesToKeep;

	/**
	 * @param directory the folder to trim
	 * @param otherDirectory another folder whose matching files count and are trimmed with those of
	 *        directory (the default location of a moved folder), or null
	 * @param fileNamePattern regular expression the whole file name must match
	 * @param filesToKeep how many of the newest matching files stay
	 */
	public DirectoryTrimmer(File directory, File otherDirectory, String fileNamePattern, int filesToKeep) {
		this.directory = directory;
		this.otherDirectory = otherDirectory;
		this.pattern = Pattern.compile(fileNamePattern);
		this.filesToKeep = filesToKeep;
	}

	/**
	 * Deletes the matching files beyond the newest filesToKeep. Failures are logged.
	 */
	public void trim() {
		List<File> files = new ArrayList<File>();
		addMatchingFiles(directory, files);
		if (otherDirectory != null && !sameFolder(directory, otherDirectory)) {
			addMatchingFiles(otherDirectory, files);
		}
		if (files.size() <= filesToKeep) {
			return;
		}
		// newest first; equal times by name, newest name first
		files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
		for (File file : files.subList(Math.max(filesToKeep, 0), files.size())) {
			if (!file.delete()) {
				log.warn("Unable to delete " + file.getAbsolutePath());
			} else if (log.isDebugEnabled()) {
				log.debug("Deleted " + file.getAbsolutePath());
			}
		}
	}

	private void addMatchingFiles(File folder, List<File> files) {
		if (folder == null) {
			return;
		}
		File[] matching = folder.listFiles(f -> f.isFile() && pattern.matcher(f.getName()).matches());
		if (matching != null) {
			files.addAll(Arrays.asList(matching));
		}
	}

	private static boolean sameFolder(File a, File b) {
		if (a == null) {
			return false;
		}
		return a.getAbsoluteFile().toPath().normalize().equals(b.getAbsoluteFile().toPath().normalize());
	}
}
