package dalveza.portfolio.domain;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server-wide settings (see GlobalSetting), kept in the server preferences so that the main
 * server, the admin server and the admin command line, which run in separate JVMs, all see the
 * same values. A setting that is not set has the default given here.
 * <p>
 * The work folder holds the temporary files of jobs, uploads and downloads. It is emptied when
 * the server starts (cleanupWorkFolder), and while the server runs a checker thread removes what
 * jobs left behind in it and recreates it should it have gone. A new work folder chosen in the
 * admin server is stored as workFolderTransitional and becomes the work folder at the next start
 * (initialize).
 */
public class GlobalSettingsManager {

	private static final Logger log = LoggerFactory.getLogger(GlobalSettingsManager.class);

	private static final boolean DEFAULT_MOBILE_UPLOADS_ENABLED = false;
	private static final boolean DEFAULT_CREATE_AUTOSYNC_FOLDER = false;
	private static final boolean DEFAULT_SAVE_PREVIEWS = false;
	private static final boolean DEFAULT_ADD_NEW_USERS_TO_ALL_CATALOGS = false;
	private static final String DEFAULT_USER_ACCESS_LEVEL = "Reader";
	/** percentage of the processing threads that low-priority (video) items may take */
	private static final int DEFAULT_VIDEO_PRIORITY = 50;
	/** 0: as many simultaneous requests to the built-in media engine as it has processors */
	private static final int DEFAULT_MEDIA_ENGINE_REQUEST_LIMIT = 0;
	private static final String DEFAULT_S3_BUCKET_NAME = "dalveza-portfolio";

	/** how often the checker thread looks at the work folder */
	static final long WORK_FOLDER_CHECK_INTERVAL = TimeUnit.HOURS.toMillis(1);
	/** an entry of the work folder untouched for this long is left over and removed */
	static final long WORK_FOLDER_MAX_AGE = TimeUnit.HOURS.toMillis(24);

	private static Thread workFolderChecker = null;

	private GlobalSettingsManager() {
	}

	// ------------------------------------------------------------------
	// start and stop

	/**
	 * Makes a work folder chosen in the admin server the work folder and starts the work folder
	 * checker thread.
	 */
	public static synchronized void initialize() {
		String transitional = getWorkFolderTransitional();
		if (!isBlank(transitional)) {
			log.info("Work folder changes to " + transitional);
			setValue(GlobalSetting.workFolder.getName(), transitional);
			new PreferencesManager().removeDefaultPreference(GlobalSetting.workFolderTransitional.getName());
		}
		getWorkFolder(true);

		if (workFolderChecker == null) {
			workFolderChecker = new Thread(GlobalSettingsManager::checkWorkFolderPeriodically, "Work folder checker");
			workFolderChecker.setDaemon(true);
			workFolderChecker.start();
		}
	}

	public static synchronized void shutdownWorkFolderCheckerThread() {
		if (workFolderChecker != null) {
			workFolderChecker.interrupt();
			try {
				workFolderChecker.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			workFolderChecker = null;
		}
	}

	/**
	 * Deletes everything in the work folder (the folder itself stays). Failures are logged.
	 */
	public static void cleanupWorkFolder() {
		File workFolder = new File(getWorkFolder(false));
		if (workFolder.isDirectory()) {
			log.info("Cleaning up work folder " + workFolder);
			FileUtils.deleteFolderStructure(workFolder, false);
		}
	}

	private static void checkWorkFolderPeriodically() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(WORK_FOLDER_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
			File workFolder = new File(getWorkFolder(true));
			removeEntriesOlderThan(workFolder, System.currentTimeMillis() - WORK_FOLDER_MAX_AGE);
		}
	}

	/**
	 * Deletes the entries of the folder in which nothing was modified since the given time.
	 */
	static void removeEntriesOlderThan(File folder, long time) {
		File[] entries = folder.listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			try {
				if (lastModifiedWithin(entry.toPath()) < time) {
					log.info("Removing left-over work folder entry " + entry);
					FileUtils.deleteFolderStructure(entry);
				}
			} catch (IOException e) {
				log.warn("Unable to check work folder entry " + entry + ": " + e.getMessage());
			}
		}
	}

	/** @return the latest modification time of the file or of anything in the folder */
	private static long lastModifiedWithin(Path path) throws IOException {
		final long[] latest = { 0 };
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
				latest[0] = Math.max(latest[0], attrs.lastModifiedTime().toMillis());
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				latest[0] = Math.max(latest[0], attrs.lastModifiedTime().toMillis());
				return FileVisitResult.CONTINUE;
			}
		});
		return latest[0];
	}

	// ------------------------------------------------------------------
	// folders

	/**
	 * @param ensureExists create the folder if it does not exist (failures are logged)
	 * @return the absolute path of the work folder
	 */
	public static String getWorkFolder(boolean ensureExists) {
		String folder = getString(GlobalSetting.workFolder, DefaultFoldersManager.getDefaultWorkFolder());
		if (ensureExists) {
			File f = new File(folder);
			if (!f.isDirectory() && !f.mkdirs()) {
				log.error("Unable to create work folder " + folder);
			}
		}
		return folder;
	}

	/**
	 * @return the work folder that takes effect at the next start, or null if none was chosen
	 */
	public static String getWorkFolderTransitional() {
		return getString(GlobalSetting.workFolderTransitional, null);
	}

	public static String getDefaultUploadFolder() {
		return getString(GlobalSetting.defaultUploadFolder, DefaultFoldersManager.getDefaultUploadFolder());
	}

	public static void setDefaultUploadFolder(String folder) {
		setValue(GlobalSetting.defaultUploadFolder.getName(), folder);
	}

	public static String getAutoSyncHomeFolder() {
		return getString(GlobalSetting.defaultAutosyncFolder, DefaultFoldersManager.getDefaultAutoSyncFolder());
	}

	public static String getSavePreviewsFolder() {
		return getString(GlobalSetting.defaultPreviewsFolder, DefaultFoldersManager.getDefaultRootPreviewsFolder());
	}

	public static String getCatalogsFolder() {
		return getString(GlobalSetting.catalogsFolder, DefaultFoldersManager.getDefaultCatalogsFolder());
	}

	/**
	 * @return the folder of the server logs: the log.dir preference, else the default logging folder
	 */
	public static String getLogFolder() {
		String folder = new PreferencesManager().getDefaultPreference("log.dir");
		return isBlank(folder) ? Manifest.getDefaultLoggingDirectory().getAbsolutePath() : folder;
	}

	// ------------------------------------------------------------------
	// mobile uploads, auto-sync, previews, users

	public static boolean getMobileUploadsEnabled() {
		return getBoolean(GlobalSetting.mobileUploadsEnabled, DEFAULT_MOBILE_UPLOADS_ENABLED);
	}

	public static void setMobileUploadsEnabled(boolean enabled) {
		setValue(GlobalSetting.mobileUploadsEnabled.getName(), Boolean.toString(enabled));
	}

	/**
	 * @return the id of the catalog mobile uploads go to, "" when there is none
	 */
	public static String getMobileUploadsCatalog() {
		return getString(GlobalSetting.mobileUploadsCatalog, "");
	}

	/**
	 * @param catalogId the id of the catalog mobile uploads go to, "" for none
	 */
	public static void setMobileUploadsCatalog(String catalogId) {
		setValue(GlobalSetting.mobileUploadsCatalog.getName(), catalogId);
	}

	public static boolean getCreateDefaultAutoSyncFolder() {
		return getBoolean(GlobalSetting.createAutosyncFolder, DEFAULT_CREATE_AUTOSYNC_FOLDER);
	}

	public static boolean getSavePreviews() {
		return getBoolean(GlobalSetting.savePreviews, DEFAULT_SAVE_PREVIEWS);
	}

	public static boolean getAddNewUsersToAllCatalogs() {
		return getBoolean(GlobalSetting.addNewUsersToAllCatalogs, DEFAULT_ADD_NEW_USERS_TO_ALL_CATALOGS);
	}

	/**
	 * @return the name of the role new users get
	 */
	public static String getDefaultAccessLevel() {
		return getString(GlobalSetting.defaultUserAccessLevel, DEFAULT_USER_ACCESS_LEVEL);
	}

	// ------------------------------------------------------------------
	// processing

	/**
	 * @return the percentage (1-100) of the processing threads that low-priority (video) items may use
	 */
	public static int getVideoPriority() {
		int value = getInt(GlobalSetting.videoPriority, DEFAULT_VIDEO_PRIORITY);
		return (value > 0 && value <= 100) ? value : DEFAULT_VIDEO_PRIORITY;
	}

	/**
	 * @return the most requests sent to the built-in media engine at once, 0 for no limit
	 */
	public static int getMediaEngineRequestLimit() {
		return getInt(GlobalSetting.mediaEngineRequestLimit, DEFAULT_MEDIA_ENGINE_REQUEST_LIMIT);
	}

	/**
	 * @return the keywords never suggested by smart keywording; the setting lists them separated by
	 *         commas or line breaks
	 */
	public static Set<String> getSuggestedKeywordsBlacklist() {
		Set<String> result = new LinkedHashSet<String>();
		String value = getString(GlobalSetting.suggestedKeywordsBlacklist, "");
		for (String keyword : value.split("[,\\r\\n]")) {
			if (!keyword.trim().isEmpty()) {
				result.add(keyword.trim());
			}
		}
		return result;
	}

	// ------------------------------------------------------------------
	// single sign-on, S3, maps

	/** @return the single sign-on service principal, or null */
	public static String getSsoPrincipal() {
		return getString(GlobalSetting.ssoPrincipal, null);
	}

	/** @return the single sign-on secret key, or null */
	public static String getSsoSecretKey() {
		return getString(GlobalSetting.ssoSecretKey, null);
	}

	/** @return the S3 bucket of S3 catalogs and previews */
	public static String getS3BucketName() {
		return getString(GlobalSetting.s3BucketName, DEFAULT_S3_BUCKET_NAME);
	}

	/** @return the tile URL of the map base layer NetPublish sites show, or null for the site's own */
	public static String getMapBasemapUrl() {
		return getString(GlobalSetting.mapBasemapUrl, null);
	}

	/** @return the attribution of the map base layer, or null */
	public static String getMapBasemapAttribution() {
		return getString(GlobalSetting.mapBasemapAttribution, null);
	}

	/** @return the highest zoom level of the map base layer, or null */
	public static Integer getMapBasemapMaxZoom() {
		String value = getString(GlobalSetting.mapBasemapMaxZoom, null);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			log.warn("Ignoring invalid " + GlobalSetting.mapBasemapMaxZoom.getName() + ": " + value);
			return null;
		}
	}

	// ------------------------------------------------------------------
	// storage

	/**
	 * Stores a setting; a null value removes it, so that it has its default again.
	 */
	public static void setValue(String name, String value) {
		new PreferencesManager().addDefaultPreference(name, value);
	}

	private static String getString(GlobalSetting setting, String defaultValue) {
		String value = new PreferencesManager().getDefaultPreference(setting.getName());
		return isBlank(value) ? defaultValue : value;
	}

	private static boolean getBoolean(GlobalSetting setting, boolean defaultValue) {
		String value = getString(setting, null);
		return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	private static int getInt(GlobalSetting setting, int defaultValue) {
		String value = getString(setting, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			log.warn("Ignoring invalid " + setting.getName() + ": " + value);
			return defaultValue;
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
