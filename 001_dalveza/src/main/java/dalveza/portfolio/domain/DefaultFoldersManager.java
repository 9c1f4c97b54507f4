package dalveza.portfolio.domain;

import dalveza.esp.deployment.Manifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's default folders, used while the matching global setting is not set:
 * <pre>
 * &lt;server home&gt;/
 *   work/            getDefaultWorkFolder()
 *   data/
 *     uploads/       getDefaultUploadFolder()
 *     autosync/      getDefaultAutoSyncFolder()
 *     previews/      getDefaultRootPreviewsFolder()
 *     catalogs/      getDefaultCatalogsFolder()
 * </pre>
 */
public class DefaultFoldersManager {

	private static final Logger log = LoggerFactory.getLogger(DefaultFoldersManager.class);

	private DefaultFoldersManager() {
	}

	public static String getDefaultWorkFolder() {
		return new File(Manifest.getServerHome(), "work").getAbsolutePath();
	}

	public static String getDefaultUploadFolder() {
		return new File(Manifest.getDataDirectory(), "uploads").getAbsolutePath();
	}

	public static String getDefaultAutoSyncFolder() {
		return new File(Manifest.getDataDirectory(), "autosync").getAbsolutePath();
	}

	public static String getDefaultRootPreviewsFolder() {
		return new File(Manifest.getDataDirectory(), "previews").getAbsolutePath();
	}

	public static String getDefaultCatalogsFolder() {
		return new File(Manifest.getDataDirectory(), "catalogs").getAbsolutePath();
	}

	/**
	 * Creates the folders the server writes to, as the settings name them (the defaults while they
	 * are not set): the work folder, the mobile upload folder, the auto-sync home and the root of
	 * the saved previews. The server cannot run without its work folder; a failure with one of the
	 * others (e.g. a folder on a volume that is not mounted) is logged.
	 *
	 * @throws IOException if the work folder cannot be created
	 */
	public static void initializeDefaultFolders() throws IOException {
		createFolder(GlobalSettingsManager.getWorkFolder(false));

		String[] folders = {
			GlobalSettingsManager.getDefaultUploadFolder(),
			GlobalSettingsManager.getAutoSyncHomeFolder(),
			GlobalSettingsManager.getSavePreviewsFolder()
		};
		for (String folder : folders) {
			try {
				createFolder(folder);
			} catch (IOException | RuntimeException e) {
				log.error("Unable to create folder " + folder, e);
			}
		}
	}

	private static void createFolder(String folder) throws IOException {
		if (!Files.isDirectory(Paths.get(folder))) {
			log.info("Creating folder " + folder);
			Files.createDirectories(Paths.get(folder));
		}
	}
}
