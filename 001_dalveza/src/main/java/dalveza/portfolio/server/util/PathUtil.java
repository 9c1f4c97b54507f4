/*
 * Path helpers: a fixed base catalog path and a search for a file name not yet used in a folder.
 */
package dalveza.portfolio.server.util;

import dalveza.portfolio.server.manager.ManagerUtils;

import java.io.File;

public class PathUtil {

	/**
	 * Returns ":" for every catalogId.
	 */
	public static String getBaseCatalogPath(String catalogId) throws Exception {
		return ":";
	}

	/**
	 * Tries base-1.ext, base-2.ext and so on until none exists. For example, with report.pdf and
	 * report-1.pdf taken, the result is report-2.pdf. The first existence check uses the passed
	 * file.
	 */
	public static java.io.File getUniqueFilename(File file, String resolvedFolderPath, String tmpFilename) {
		String extension = ManagerUtils.getExtension(tmpFilename);
		String baseFilename = ManagerUtils.getBaseFilename(tmpFilename);
		int i = 0;
		while (file.exists()) {
			i++;
			tmpFilename = baseFilename + "-" + i;
			if (extension.length() > 0) {
				tmpFilename += "." + extension;
			}

			String path = resolvedFolderPath + File.separator + tmpFilename;
			file = new File(path);
		}
		return file;
	}

}
