package dalveza.portfolio.server.util;

import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.util.PortfolioPath;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderStructureUtils {

	private static final Logger log = LoggerFactory.getLogger(FolderStructureUtils.class);

	/*
	 * parse the folder structure under a given folder and create it in the given destination.
	 *
	 * sourceFolder:                   the folder whose structure is replicated. This is a vanilla filesystem path.
	 * destinationCatalogId:           catalog id in which to duplicate the folder structure
	 * relativeDestinationInternalPath the relative path under the root of destinationCatalogId where the new folder structure should go.
	 *                                 uses : not \ to separate the nodes
	 * watchFolderId                   identifies the watch folder under destinationCatalogId from which the relative path originates
	 */
	public static void copyFolderStructureForFilesystemCatalog(Path sourceFolder, String destinationCatalogId, String relativeDestinationInternalPath, String watchFolderId) throws Exception {
		// DirectoryStructureCreator always continues into subdirectories
		Files.walkFileTree(sourceFolder, new DirectoryStructureCreator(sourceFolder, destinationCatalogId, relativeDestinationInternalPath, watchFolderId));
	}

	/*
	 * parse the folder structure under a given folder and create it in the given destination.
	 *
	 * sourceFolder:          		the structure to be replicated
	 * destinationCatalogId:		catalog id in which to duplicate the folder structure
	 * relativeDestinationInternalPath	the relative path under the root of destinationCatalogId where the new folder structure should go.
 	 *					uses : not \ to separate the nodes
	 * watchFolderId		identifies the watch folder under destinationCatalogId from which the relative path originates
	 */

	public static void copyFolderStructureForVaultCatalog(Folder sourceFolder, String destinationCatalogId, String relativeDestinationInternalPath, String watchFolderId) throws Exception {
		walkFolderTree(sourceFolder, "",  new FolderVisitor(destinationCatalogId, relativeDestinationInternalPath, watchFolderId));
	}


	/*
	 * find the source folder inside a vault-type folder tree, using the : syntax
	 * return: the Folder entry represented by sourceFolderPath, or null if not found
	 */
	public static Folder getSourceFolder(Folder tree, String sourceFolderPath) {
		if (sourceFolderPath.equals(":"))
			return tree;
		String[] sourceComponents = sourceFolderPath.substring(1).split(":");
		Folder result = tree;
		for (String c : sourceComponents) {
			Folder[] subfolders = result.getSubfolders();

			// no subfolders - stop descending
			if (subfolders == null)
				break;

			Folder newResult = null;
			for (Folder f : subfolders) {
				if (c.equals(f.getName())) {
					newResult = f;
					break;
				}
			}
			result = newResult;

			if (result == null)
				break;
		}
		return result;
	}

	/*
	 * remove a single leading and/or trailing colon from a catalog folder path
	 */
	protected static String stripLeadingAndTrailingColon(String s) {
		String result = s;
		if (result.startsWith(":"))
			result = result.substring(1);
		if (result.endsWith(":"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/*
	 * visitor class to be passed in to the walkFolderTree routine, which responds to each folder visited by creating it in the given catalog at the given directory
	 */
	protected static class FolderVisitor {
		String destinationCatalogId;
		String baseRelativePath;
		String watchFolderId;

		public FolderVisitor(String destinationCatalogId, String basePath, String watchFolderId) {
			this.destinationCatalogId = destinationCatalogId;
			this.baseRelativePath = stripLeadingAndTrailingColon(basePath);
			this.watchFolderId = watchFolderId;
		}

		/*
		 * path is a colon-separated string giving the path relative to the base
		 */
		public boolean visitFolder(Folder folder, String path) {
			String relativeInternal = this.baseRelativePath + (this.baseRelativePath.isEmpty() || path.isEmpty() ? "" : ":") +  path;
			try {
				CreateSubfolder.createSubfolder_internal(destinationCatalogId, relativeInternal, watchFolderId);
			} catch (Exception e) {
				log.error("unable to create subfolder '" + relativeInternal);
			}
			return true;
		}
	};


	/*
	 * walk the folder tree, calling a visit function for each folder. always visit the given node, then its descendants, following the tree structure of the specified subfolder nodes
	 *
	 * path: the prefix string for this point in the structure. colon separated string
	 * visitor: visit function for each folder. returning false halts the tree walk.
	 * returns false if the visit was terminated, true if it was completed
	 */
	protected static boolean walkFolderTree(Folder folder, String path, FolderVisitor visitor) {
		boolean result = visitor.visitFolder(folder, path);

		if (result) {
			Folder[] subfolders = folder.getSubfolders();

			if (subfolders != null) {
				for (Folder sub : subfolders) {
					result = walkFolderTree(sub, (path.isEmpty() ? "" : path + ":") + sub.getName(), visitor);
					if (!result)
						break;
				}
			}
		}

		return result;
	}

	/*
	 * helper file visitor for mirroring the folder structure in the filesystem as folders in the catalog, for which a given watch folder is the base. a recursive copy is made.
	 */
	protected static class DirectoryStructureCreator extends SimpleFileVisitor<Path> {

		  private Path sourceFolder;
		  private String destinationCatalogId;
		  private String baseRelativePath;
		  private String watchFolderId;

		  public DirectoryStructureCreator(Path sourceFolder, String destinationCatalogId, String basePath, String watchFolderId) {
			this.sourceFolder = sourceFolder;
			this.destinationCatalogId = destinationCatalogId;
			this.baseRelativePath = stripLeadingAndTrailingColon(basePath);
			this.watchFolderId = watchFolderId;
		  }

		  @Override
		  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) {
			Path relative = sourceFolder.relativize(dir);
			// the source folder itself maps to baseRelativePath
			String relativeInternal = baseRelativePath;
			if (!relative.toString().isEmpty()) {
				relativeInternal = relativeInternal + ":" + (SystemUtils.IS_OS_WINDOWS ? relative.toString().replace('\\', ':') : PortfolioPath.relativePathHfsToPosix(relative.toString()));
		        }
			try {
				CreateSubfolder.createSubfolder_internal(destinationCatalogId, relativeInternal, watchFolderId);
			} catch (Exception e) {
				log.error("unable to create subfolder '" + relativeInternal);
			}
		    	return FileVisitResult.CONTINUE;
		  }
	}

}
