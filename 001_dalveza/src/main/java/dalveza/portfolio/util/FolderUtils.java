package dalveza.portfolio.util;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FileSystemObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The server's folders as the folder browsers and the health checks see them.
 */
public class FolderUtils {

	/** What is wrong with the work folder. */
	public enum WorkFolderError {
		doesNotExist,
		notAFolder,
		notWritable,
		insufficientSpace
	}

	private static final Comparator<File> BY_NAME = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			return FileUtils.FILESYSTEM_COLLATOR.compare(nameOf(a), nameOf(b));
		}
	};

	private FolderUtils() {
	}

	/** the name of a file, or the path of a file system root (which has no name) */
	private static String nameOf(File f) {
		String name = f.getName();
		return name.isEmpty() ? f.getPath() : name;
	}

	/**
	 * @param minFreeSpace the free space (bytes) the work folder's volume must have
	 * @return the problems of the work folder, none if it is usable
	 */
	public static List<WorkFolderError> checkWorkFolder(File workFolder, long minFreeSpace) {
		List<WorkFolderError> errors = new ArrayList<WorkFolderError>();
		if (!workFolder.exists()) {
			errors.add(WorkFolderError.doesNotExist);
		} else if (!workFolder.isDirectory()) {
			errors.add(WorkFolderError.notAFolder);
		} else {
			if (!Files.isWritable(workFolder.toPath())) {
				errors.add(WorkFolderError.notWritable);
			}
			if (workFolder.getUsableSpace() < minFreeSpace) {
				errors.add(WorkFolderError.insufficientSpace);
			}
		}
		return errors;
	}

	/**
	 * Lists a folder, ordered by name: its subfolders, and its files if includeFiles (only those with
	 * one of the suffixes, if any are given). Hidden entries are left out unless showHidden.
	 *
	 * @param parentPath the folder; null or empty for the file system roots
	 * @param fileSuffixes file name extensions (with or without the dot, any case), or null for all
	 * @throws DamEspException InvalidPath if the folder does not exist, InsufficientPrivileges if it
	 *         cannot be read
	 */
	public static File[] getFilesInFolder(String parentPath, boolean includeFiles, boolean showHidden, String[] fileSuffixes)
			throws DamEspException {
		if (parentPath == null || parentPath.isEmpty()) {
			File[] roots = File.listRoots();
			Arrays.sort(roots, BY_NAME);
			return roots;
		}

		File parent = new File(parentPath);
		if (!parent.isDirectory()) {
			throw new DamEspException(FaultCode.InvalidPath, "folder does not exist: " + parentPath);
		}
		File[] entries = parent.listFiles();
		if (entries == null) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, "unable to read the contents of folder " + parentPath);
		}

		List<File> result = new ArrayList<File>();
		for (File f : entries) {
			if (!showHidden && (f.isHidden() || f.getName().startsWith("."))) {
				continue;
			}
			if (f.isDirectory() || (includeFiles && hasSuffix(f.getName(), fileSuffixes))) {
				result.add(f);
			}
		}
		result.sort(BY_NAME);
		return result.toArray(new File[result.size()]);
	}

	private static boolean hasSuffix(String name, String[] suffixes) {
		if (suffixes == null || suffixes.length == 0) {
			return true;
		}
		String lowerName = name.toLowerCase(Locale.ROOT);
		for (String suffix : suffixes) {
			if (suffix == null || suffix.isEmpty()) {
				continue;
			}
			String s = suffix.toLowerCase(Locale.ROOT);
			if (lowerName.endsWith(s.startsWith(".") ? s : "." + s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The entries of getFilesInFolder as the folder browsers show them, in the same order.
	 */
	public static Set<FileSystemObject> getServerFolderContents(String parentPath, boolean includeFiles, boolean showHidden, String[] fileSuffixes)
			throws DamEspException {
		Set<FileSystemObject> result = new LinkedHashSet<FileSystemObject>();
		for (File f : getFilesInFolder(parentPath, includeFiles, showHidden, fileSuffixes)) {
			FileSystemObject fso = new FileSystemObject();
			fso.setName(nameOf(f));
			fso.setPath(f.getAbsolutePath());
			fso.setDirectory(f.isDirectory());
			result.add(fso);
		}
		return result;
	}
}
