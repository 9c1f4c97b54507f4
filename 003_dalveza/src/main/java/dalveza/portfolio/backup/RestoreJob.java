/*
 * Restores a server from a backup zip archive, run as a Quartz job. The job stops the server,
 * checks the archive path and backup directory, and extracts the archive into a new subdirectory
 * of the backup directory. It then reads the manifest, checks the license asset cap, and puts back
 * configuration files, the PostgreSQL dump, the Elasticsearch snapshot, preferences, previews and
 * optional site, cert and script trees before restarting the server. Helpers pass results back as
 * booleans, and the first false skips every later step. The shared state and fault fields hold the
 * outcome, which execute reports to the scheduler at the end; some helpers set them directly.
 */
package dalveza.portfolio.backup;

import dalveza.esp.admin.system.ElasticsearchConfigurator;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.admin.postgresql.PostgreSQLAdminClient;
import dalveza.portfolio.admin.server.event.BackupRestoreEvent;
import dalveza.portfolio.backup.BackupRestoreScheduler.BackupRestoreFault;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.RTI.RTI_Events;
import dalveza.portfolio.server.dto.BackupRestoreStatus.BackupRestoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job for performing the actual restore operations.
 */
public class RestoreJob extends AbstractBackupRestoreJob implements StatefulJob {

	private static final Logger log = LoggerFactory.getLogger(RestoreJob.class);

	/*
	 * POSIX permissions to set on specific files when adding them back into
	 * place from the backup archive
	 */
	private static final String SYSTEM_FIELDS_POSIX_PERMS = "rw-rw-r--";
	private static final String KEYSTORE_POSIX_PERMS = "rw-rw-rw-";
	private static final String CATALOG_SETTINGS_POSIX_PERMS = "rw-r--r--";
	private static final String BRANDING_POSIX_PERMS = "rw-r--r--";
	private static final String CUSTOM_PREVIEWS_POSIX_PERMS = "rw-r--r--";
	/**
	 * Applied only to the extraction directory itself: owner and group get full access, others get
	 * none.
	 */
	private static final String EXTRACTED_ARCHIVE_PERMS = "rwxrwx---";
	private static final String NETPUBLISH_SITES_POSIX_PERMS = "rw-r--r--";
	private static final String NETPUBLISH_CERTS_POSIX_PERMS = "rw-r--r--";
	private static final String CUSTOM_SCRIPTS_POSIX_PERMS = "rw-r--r--";

	/*
	 * POSIX permissions to set when extracting the backup archives
	 */
	private static final Set<PosixFilePermission> EXTRACT_PERMS;
	static {
		// All nine permission bits, used as the requested mode for every directory created while
		// extracting entries on non-Windows systems.
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		perms.add(PosixFilePermission.OTHERS_EXECUTE);
		perms.add(PosixFilePermission.OTHERS_READ);
		perms.add(PosixFilePermission.OTHERS_WRITE);
		perms.add(PosixFilePermission.GROUP_EXECUTE);
		perms.add(PosixFilePermission.GROUP_READ);
		perms.add(PosixFilePermission.GROUP_WRITE);
		perms.add(PosixFilePermission.OWNER_EXECUTE);
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.OWNER_WRITE);
		// Wrapped as unmodifiable because the set is a static constant shared by all jobs.
		EXTRACT_PERMS = Collections.unmodifiableSet(perms);
	}

	public RestoreJob() {
		super();
	}
	
	/**
	 * Outcome of the current run, written by execute and also by verifyArchiveContents and
	 * verifyAndExtractBackupArchive; execute checks fault for null to decide whether later stages
	 * run.
	 */
	private BackupRestoreState state = null;
	private BackupRestoreFault fault = null;
	
	/**
	 * Read from the manifest's backup-format-version key and used only by restoreCustomPreviews;
	 * it is still null if the manifest was never parsed.
	 */
	private String backupFormatVersion = null;
	
	/**
	 * Asset count from the manifest's num-assets key; processManifestFile must run before
	 * verifyAssetCapNotBreached reads it.
	 */
	private long backupNumberOfAssets;

	/**
	 * Runs the stages in a fixed order: shutdown, preflight, restore, restart. Each stage runs
	 * only while fault is still null. A failing stage sets RESTORE_FAILED with a fault and fires
	 * restoreFailed once. When any earlier stage failed, restartServer is not called here.
	 */
	@Override
	public void execute(JobExecutionContext context)
		throws JobExecutionException {
		
		RTI_Events.sendRTITrackEvent("Backup Restore", "Restore Job Executed");
		JobDataMap jobDataMap = context.getTrigger().getJobDataMap();
		// A missing key gives null here, which doPreflight reports as BAD_ARCHIVE.
		Path backupFile = (Path) jobDataMap.get("backup.archive");
		
		// Cleared so that this run's checks start from no fault.
		fault = null;
		state = null;

		// A failed shutdown sets fault, so preflight, restore and restart are all skipped and only
		// the final setState runs.
		if (!shutdownServer(Operation.restore)) {
			
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.LIFECYCLE_ERROR;
			BackupRestoreEvent.restoreFailed();
			
		}
		
		// doPreflight resets the fault, so only run it if shutdown succeeded
		BackupRestoreFault preflightFault = null == fault ? doPreflight(backupFile) : null;
		
		if (preflightFault != null) {

			state = BackupRestoreState.RESTORE_FAILED;
			fault = preflightFault;
			BackupRestoreEvent.restoreFailed();
			
		}
		
		if (null == fault) {
			if (!doRestore(backupFile)) {
				// verifyArchiveContents or the extraction step may already have set BAD_ARCHIVE
				// and fired restoreFailed; this check keeps that more specific fault and avoids a
				// second event. Any other false result from doRestore becomes INTERNAL_ERROR.
				if (null == fault) {
					state = BackupRestoreState.RESTORE_FAILED;
					fault = BackupRestoreFault.INTERNAL_ERROR;
					BackupRestoreEvent.restoreFailed();
				}
			}
		}

		if (null == fault) {
			// Success is reported only when restart succeeds and no fault was recorded; a failed
			// restart is reported as LIFECYCLE_ERROR.
			if (restartServer(Operation.restore)) {
				if (null == fault) {
					state = BackupRestoreState.RESTORE_COMPLETE;
					BackupRestoreEvent.restoreSuccess();
				}
			} else {
				
				state = BackupRestoreState.RESTORE_FAILED;
				fault = BackupRestoreFault.LIFECYCLE_ERROR;
				BackupRestoreEvent.restoreFailed();
			}
		}
		
		// Publishes the final state and fault, whether the run completed or failed.
		BackupRestoreScheduler.getInstance().setState(state, fault);

	}

	/**
	 * Performs preliminary steps to validate that the backup archive exists
	 * and is a regular file and that the current backup directory exists,
	 * but does not perform any of the actual restore steps.
	 * 
	 * @param backupFile an absolute path to a file assumed to be a backup file
	 * @return the fault found, or null if the preflight passed
	 */
	public BackupRestoreFault doPreflight(Path backupFile) {
		
		// Clears the shared field even though the result is returned rather than stored; execute
		// calls this only when fault is already null.
		fault = null;
		
		// A null path, a path that does not exist or a path to a directory all give BAD_ARCHIVE.
		if (null == backupFile || !backupFile.toFile().exists() ||
				!backupFile.toFile().isFile()) {
			return BackupRestoreFault.BAD_ARCHIVE;
		}
		
		try {
			// Any exception while resolving or checking the backup directory is mapped to
			// INTERNAL_ERROR rather than thrown out of the job.
			Path currentBackupDirectory = getBackupDir();
			
			if (!Files.isDirectory(currentBackupDirectory)) {
				log.error("Current backup directory does not exist or is not a directory: " + 
						currentBackupDirectory.toString());
				return BackupRestoreFault.INVALID_BACKUP_DIRECTORY;
			}
		} catch (Exception e) {
			log.error("Unexpected exception preflighting restore", e);
			return BackupRestoreFault.INTERNAL_ERROR;
		}
		
		return null;
	}
	
	/**
	 * Extracts the archive, then runs each restore step in turn, chaining them on one success flag
	 * so the first false skips the rest. Steps that already ran are not undone. Returns false on
	 * any failure; only archive problems set the shared fault here.
	 */
	private boolean doRestore(Path backupFile) {

		boolean success = true;

		// Moves the scheduler's progress state to data restore before any disk work begins.
		BackupRestoreScheduler.getInstance()
				.setState(BackupRestoreState.RESTORE_RESTORE_DATA);

		ZipFile zip = null;
		Path unzipDir = null;
		try {

			// create subdirectory of backup directory for extraction
			unzipDir = Files.createDirectories(
					getBackupDir().resolve(UUID.randomUUID().toString()));

			// increase security
			if (!OSUtils.isWin()) {
				getPermChanger(EXTRACTED_ARCHIVE_PERMS, true).chmod(unzipDir);
			}

			// The zip is closed in the finally block, even when verification or extraction fails.
			zip = new ZipFile(backupFile.toFile());
			// A false result here does not stop the chown below; the success chain after the try
			// block stops the restore steps.
			success = verifyAndExtractBackupArchive(zip, unzipDir);

			// all files/dirs contained in the archive should be owned by the
			// portfolio user
			if (!OSUtils.isWin()) {
				// The owner name comes from the jbossUser file; if the name is empty, the
				// exception is caught below and the restore fails.
				String user = getPortfolioUser();
				if (user == null || user.isEmpty()) {
					throw new Exception("Cannot determine portfolio user");
				}
				Runtime.getRuntime().exec(
						new String[] { "chown", "-R", user, unzipDir.toString() });
			}

		} catch (IOException ioe) {
			success = false;
			log.error("Error opening backup archive", ioe);
		} catch (Exception e) {
			success = false;
			log.error("Restore failed", e);

		} finally {
			ZipFile.closeQuietly(zip);
		}

		// The manifest must be parsed before the cap check and the custom previews step, because
		// both read fields it sets; if num-assets is absent, getLong throws and nothing is copied.
		if (success) {
			success = processManifestFile(unzipDir);
		}
		
		if (success) {
			success = verifyAssetCapNotBreached(unzipDir);
		}
		
		// Required configuration files are restored first, then the database and search index,
		// then preferences and the optional trees; this order is the order of the success chain.
		if (success) {
			success = restoreSystemFields(unzipDir);
		}
		if (success) {
			// Restore keystore
			success = restoreKeystore(unzipDir);
		}
		if (success) {
			// Restore branding
			success = restoreBranding(unzipDir);
		}
		if (success) {
			// Restore catalog-settings
			success = restoreCatalogSettings(unzipDir);
		}
		if (success) {
			success = restoreDatabase(unzipDir);
		}
		if (success) {
			success = restoreElasticSearch(unzipDir);
		}
		if (success) {
			success = restorePreferences(unzipDir);
		}
		if (success) {
			success = restoreCustomPreviews(unzipDir);
		}
		if (success) {
			success = restoreNetpublishSites(unzipDir);
		}
		if (success) {
			success = restoreNetpublishCerts(unzipDir);
		}
		if (success) {
			success = restoreCustomScripts(unzipDir);
		}

		// delete extracted backup contents -- size of archive * 2 will be
		// used on disk on each use of this feature otherwise
		if (success) {
			// Runs only when every step succeeded; after a failure, the extracted tree stays under
			// the backup directory.
			try {

				FileUtils.cleanDirectory(unzipDir.toFile());
				Files.delete(unzipDir);

			} catch (IOException e) {
				log.warn("Unable to delete all extracted backup contents, " +
						"administrator will need to manually delete: " + unzipDir, e);
			}
		}

		return success;

	}

	/**
	 * Copies the backed-up system-fields file over the live one, then sets rw-rw-r-- and the
	 * portfolio user as owner. An IOException from the copy, from reading the user file or from
	 * the chmod gives false.
	 */
	private boolean restoreSystemFields(Path unzipDir) {

		boolean success = true;
		Path systemFieldsFile = unzipDir.resolve("data/system-fields.xml");

		try {
			Files.copy(systemFieldsFile, getSystemFieldsFile(), StandardCopyOption.REPLACE_EXISTING);
			PermChanger changer = getPermChanger(SYSTEM_FIELDS_POSIX_PERMS, true);
			if (null != changer) {
				changer.chmod(getSystemFieldsFile());
			}
		} catch (IOException ioe) {
			log.error("Error restoring system-fields.", ioe);
			success = false;
		}

		return success;
	}

	/**
	 * Same copy-then-chmod pattern as restoreSystemFields, applied to the keystore with rw-rw-rw-
	 * permissions.
	 */
	private boolean restoreKeystore(Path unzipDir) {

		boolean success = true;
		Path keystoreFile = unzipDir.resolve("data/keystore");

		try {
			Files.copy(keystoreFile,  getKeystoreFile(),
					StandardCopyOption.REPLACE_EXISTING);
			PermChanger changer = getPermChanger(KEYSTORE_POSIX_PERMS, true);
			if (null != changer) {
				changer.chmod(getKeystoreFile());
			}
		} catch (IOException ioe) {
			log.error("Error restoring keystore file.", ioe);
			success = false;
		}

		return success;

	}

	/**
	 * Loads the backed-up preferences as a Properties file and copies selected keys into the
	 * current preferences. Each key is handled in its own try block, so one failure only logs a
	 * warning. The method returns true in every case, so preference problems never fail the
	 * restore.
	 */
	private boolean restorePreferences(Path unzipDir) {

		Path prefsFile = unzipDir.resolve("data/.preferences");

		PreferencesManager prefs = new PreferencesManager();

		Properties p = new Properties();

		try (InputStream in = Files.newInputStream(prefsFile)) {
			p.load(in);
		} catch (Exception e) {
			log.warn("Error loading preferences from backup.", e);
			// non-essential, so return true
			return true;
		}

		try {
			// Runs only when the backup carries a backup directory. If that directory resolves to
			// a different file than the current setting, Elasticsearch is pointed at it first. If
			// isSameFile cannot access either path, it throws, and neither setting is changed.
			String backupDir = p.getProperty("portfolio.backup.dir");
			if (null != backupDir) {
				String currentPrefs = prefs.getDefaultPreference("portfolio.backup.dir");

				//if current preference path and backup dir from archive don't match up,
				//we need to change path for elasticsearch as well
				if (!Files.isSameFile(Paths.get(currentPrefs), Paths.get(backupDir))) {
					ElasticsearchConfigurator.setBackupDirectory(backupDir);
				}

				prefs.addDefaultPreference("portfolio.backup.dir", backupDir);
			}
		} catch (Exception e) {
			log.warn("Error restoring backup directory from backed up preferences: ", e);
		}
		try {
			// Forced: the previews folder is written even when the backup lacks it, in which case
			// null is passed to addDefaultPreference.
			restorePrefFromProperties(GlobalSetting.defaultPreviewsFolder.getName(), p, prefs, true);
		} catch (Exception e) {
			log.warn("Error restoring preference + " + GlobalSetting.defaultPreviewsFolder.getName() + ": ", e);
		}
		try {
			restorePrefFromProperties("portfolio.backup.max.backups", p, prefs);
		} catch (Exception e) {
			log.warn("Error restoring preference portfolio.backup.max.backups: ", e);
		}
		try {
			restorePrefFromProperties("portfolio.backup.enabled", p, prefs);
		} catch (Exception e) {
			log.warn("Error restoring preference portfolio.backup.enabled: ", e);
		}
		try {
			restorePrefFromProperties("portfolio.backup.schedule", p, prefs);
		} catch (Exception e) {
			log.warn("Error restoring preference portfolio.backup.schedule: ", e);
		}
		try {
			// Also forced, like the previews folder; the keys that are not forced are left as they
			// are when missing from the backup.
			restorePrefFromProperties(GlobalSetting.defaultUploadFolder.getName(), p, prefs, true);
		} catch (Exception e) {
			log.warn("Error restoring preference " + GlobalSetting.defaultUploadFolder.getName() + ": ", e);
		}
		try {
			restorePrefFromProperties(GlobalSetting.suggestedKeywordsBlacklist.getName(), p, prefs);
		} catch (Exception e) {
			log.warn("Error restoring preference " + GlobalSetting.suggestedKeywordsBlacklist.getName() + ": ", e);
		}
		try {
			restorePrefFromProperties(GlobalSetting.mediaEngineRequestLimit.getName(), p, prefs);
		} catch (Exception e) {
			log.warn("Error restoring preference " + GlobalSetting.mediaEngineRequestLimit.getName() + ": ", e);
		}
		return true;
	}

	private void restorePrefFromProperties(String setting, Properties props,
			PreferencesManager prefs) {
		restorePrefFromProperties(setting, props, prefs, false);
	}

	/**
	 * Writes the backed-up value when one exists, or always when force is set. For example, a
	 * backup without portfolio.backup.schedule leaves the current schedule unchanged.
	 */
	private void restorePrefFromProperties(String setting, Properties props,
			PreferencesManager prefs, boolean force) {

		String value = props.getProperty(setting);

		if (value != null || force) {
			prefs.addDefaultPreference(setting, value);
		}

	}


	/**
	 * No existence check here, because verifyArchiveContents requires entries under
	 * data/catalog-settings/. Every file is copied to the same relative path under the catalog
	 * settings directory.
	 */
	private boolean restoreCatalogSettings(Path unzipDir) {

		boolean success = true;

		Path backupCatalogSettingsDir = unzipDir.resolve("data/catalog-settings/");

		try {

			Files.walkFileTree(backupCatalogSettingsDir, new RestoreFileVisitor(
					backupCatalogSettingsDir, Manifest.getCatalogSettingsDirectory().toPath(),
					getPermChanger(CATALOG_SETTINGS_POSIX_PERMS, true)));

		} catch (IOException e) {
			success = false;
			log.error("Error restoring branding assets.", e);
		}

		return success;

	}

	/**
	 * Branding is optional, so a missing directory counts as success. The one-argument PermChanger
	 * sets only permissions; ownership is not changed.
	 */
	private boolean restoreBranding(Path unzipDir) {

		boolean success = true;

		Path backupBrandingDir = unzipDir.resolve("data/branding/");
		if (!backupBrandingDir.toFile().exists() || !backupBrandingDir.toFile().isDirectory()) {
			log.info("No branding assets detected, skipping.");
			return success;
		}

		try {

			Files.walkFileTree(backupBrandingDir, new RestoreFileVisitor(
					backupBrandingDir, Manifest.getDataBrandingDirectory().toPath(),
					new PermChanger(BRANDING_POSIX_PERMS)));

		} catch (IOException e) {
			success = false;
			log.error("Error restoring branding assets.", e);
		}

		return success;
	}

	/**
	 * Registers the extracted data/es directory as a filesystem snapshot repository named backup.
	 * It closes any existing indices and then restores the snapshot named portfolio, blocking
	 * until it completes. Any exception from these requests fails the step.
	 */
	private boolean restoreElasticSearch(Path unzipDir) {

		boolean success = true;
		log.info("Starting elasticsearch restore.");

		try {

			JSONObject o = new JSONObject();
			o.put("type", "fs");
			JSONObject settings = new JSONObject();
			o.put("settings", settings);
			// Normalized so the repository location has no redundant path segments.
			settings.put("location", unzipDir.normalize().resolve("data/es/"));

			sendToElasticSearch("PUT", "/_snapshot/backup", o.toString(),
					null, -1);

			//Only close indices if some exist.
			String r = sendToElasticSearch("GET", "/_mapping", null, null, -1);
			// An empty mapping body {} means there are no indices; otherwise they are closed,
			// because Elasticsearch will not restore over open indices.
			if (null != r && !"{}".equals(r)) {
				log.info("Closing pre-existing indices...");
				sendToElasticSearch("POST", "/_all/_close", "", null, -1);
			}

			sendToElasticSearch("POST", "/_snapshot/backup/portfolio/_restore?wait_for_completion=true", "", null, -1);

		} catch (Exception e) {
			log.error("Error restoring elasticsearch indices", e);
			success = false;
		}

		finally {

			if (success) {
				log.info("Elasticsearch restore now complete.");
			} else {
				log.info("Elasticsearch restore did not complete successfully.");
			}
		}

		return success;

	}

	/**
	 * The previews directory holds one subdirectory per catalog, named by its GUID. Each
	 * subdirectory is matched to that catalog's preview path on disk and copied there file by
	 * file. Loose files and unknown GUIDs are skipped with a warning, while any other problem
	 * fails the step.
	 */
	private boolean restoreCustomPreviews(Path unzipDir) {
		boolean success = true;

		try {

			Map<String, String> catGuidToPreviews = new HashMap<String, String>();
			Map<String, String> catGuidToNumber = new HashMap<String, String>();

			// Fills both maps from current catalog data; the lookup depends on the backup format
			// version read from the manifest.
			BackupUtils.getCatalogDataForCustomPreviews(catGuidToPreviews,
					catGuidToNumber, BackupFormatVersion.getVersionForKey(backupFormatVersion));

			Path previews = unzipDir.normalize().resolve("previews/");
			// listFiles returns null when previews/ is missing, so a backup without custom
			// previews succeeds with nothing copied.
			File[] subdirs = previews.toFile().listFiles();
			if (null != subdirs) {
				for (File archiveDir : subdirs) {
					if (!archiveDir.isDirectory()) {
						// skip any normal files
						log.warn("A file, not a directory, was found in the archive under previews/: " + archiveDir.getName());
						continue;
					}

					String previewPath = catGuidToPreviews.get(archiveDir.getName());

					if (previewPath == null) {
						//sanity check: should never happen
						log.warn("A directory with no corresponding catalog information was found in the archive under previews/: " + archiveDir.getName());
						continue;
					}

					File destinationDir = new File(previewPath);
					if (!destinationDir.exists()) {
						if (!destinationDir.mkdirs()) {
							throw new Exception(
									"unable to create disk preview location: " +
											destinationDir.getAbsolutePath());
						}
					} else {
						if (destinationDir.isFile()) {
							throw new Exception(
									"disk preview path exists, but is not a " +
											"directory: " + destinationDir.getAbsolutePath());
						}
					}

					// The visitor records its failure in a field instead of throwing, so it is
					// checked and rethrown after the walk.
					CustomPreviewVisitor visitor = new CustomPreviewVisitor(
							archiveDir, destinationDir,
							getPermChanger(CUSTOM_PREVIEWS_POSIX_PERMS, true));
					Files.walkFileTree(archiveDir.toPath(), visitor);

					if (visitor.exception != null) {
						throw visitor.exception; //caught below, logged, and fails
					}
				}
			}

		} catch (Exception e) {
			log.error("error restoring custom previews", e);
			success = false;
		}

		return success;
	}

	/**
	 * Copies one catalog's preview tree into its destination directory, creating parent folders as
	 * needed. A folder that cannot be created stops the walk and is stored in the exception field.
	 */
	private static class CustomPreviewVisitor extends SimpleFileVisitor<Path> {
		private Path archiveDir;
		private Path destinationDir;
		private PermChanger permChanger;
		/**
		 * Set only when a parent folder cannot be created; read by restoreCustomPreviews after the
		 * walk.
		 */
		public Exception exception = null;

		public CustomPreviewVisitor(File archiveDir, File destinationDir, PermChanger changer) {
			this.archiveDir = archiveDir.toPath();
			this.destinationDir = destinationDir.toPath();
			permChanger = changer;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				throws IOException {

			//don't need to ensure directories were created for the source,
			//we're just operating on the list of files that may exist under
			//them
			if (file.toFile().isDirectory()) {
				return FileVisitResult.CONTINUE;
			}

			// Built by string joining, for example destination /p/cat with file
			// previews/GUID/a/b.jpg relative to the GUID directory gives /p/cat/a/b.jpg.
			String sDestinationPath = destinationDir.toString() +
					destinationDir.getFileSystem().getSeparator() +
					archiveDir.relativize(file);

			Path destinationPath = new File(sDestinationPath).toPath();

			//ensure parent directories exist for the file
			destinationPath.getParent().toFile().mkdirs();
			// The result of mkdirs is not used because it is also false when the folder already
			// existed; checking existence covers both cases.
			if (!destinationPath.getParent().toFile().exists()) {
				exception = new Exception("unable to create preview subfolder: " +
						destinationPath.getParent());
				//reduce needless noisiness, stop walking the file tree
				return FileVisitResult.TERMINATE;
			}

			Files.copy(file, destinationPath, StandardCopyOption.REPLACE_EXISTING);

			if (null != permChanger) {
				permChanger.chmod(destinationPath);
			}

			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Hands the extracted dump file to the PostgreSQL admin client. Only InterruptedException and
	 * IOException are caught and turned into false.
	 */
	private boolean restoreDatabase(Path unzipDir) {

		boolean success = true;

		Path p = unzipDir.resolve("db/dbdump.out");

		try {
			log.info("Starting database restore.");
			PostgreSQLAdminClient.pgRestore(p);
		} catch (InterruptedException | IOException e) {

			log.error("Error restoring database", e);
			success = false;

		} finally {

			if (success) {
				log.info("Database restore now complete.");
			} else {
				log.info("Database restore did not complete successfully.");
			}
		}

		return success;

	}

	/**
	 * Optional tree: a missing directory is success; otherwise files are copied into the
	 * netpublish site directory with rw-r--r-- and the portfolio user as owner.
	 */
	private boolean restoreNetpublishSites(Path unzipDir) {

		boolean success = true;

		Path sitesDir = unzipDir.resolve("data/netpublish_sites/");
		if (!sitesDir.toFile().exists()) {
			log.info("No netpublish sites detected, skipping.");
			return success;
		}

		try {

			Files.walkFileTree(sitesDir, new RestoreFileVisitor(sitesDir,
					Manifest.getNetpublishSiteDirectory().toPath(),
					getPermChanger(NETPUBLISH_SITES_POSIX_PERMS, true)));

		} catch (IOException e) {
			success = false;
			log.error("Error restoring netpublish sites.", e);
		}

		return success;
	}

	/**
	 * Same optional copy as restoreNetpublishSites, applied to the certificates directory.
	 */
	private boolean restoreNetpublishCerts(Path unzipDir) {

		boolean success = true;

		Path sslDir = unzipDir.resolve("data/netpublish_certs/");
		if (!sslDir.toFile().exists()) {
			log.info("No netpublish certs detected, skipping.");
			return success;
		}

		try {

			Files.walkFileTree(sslDir, new RestoreFileVisitor(sslDir,
					Manifest.getNetpublishCertsDirectory().toPath(),
					getPermChanger(NETPUBLISH_CERTS_POSIX_PERMS, true)));

		} catch (IOException e) {
			success = false;
			log.error("Error restoring netpublish certs.", e);
		}

		return success;
	}

	/**
	 * Same optional copy, applied to custom scripts.
	 */
	private boolean restoreCustomScripts(Path unzipDir) {

		boolean success = true;

		Path sitesDir = unzipDir.resolve("data/custom-scripts/");
		if (!sitesDir.toFile().exists()) {
			log.info("No custom scripts detected, skipping.");
			return success;
		}

		try {

			Files.walkFileTree(sitesDir, new RestoreFileVisitor(sitesDir,
					Manifest.getCustomScriptsDirectory().toPath(),
					getPermChanger(CUSTOM_SCRIPTS_POSIX_PERMS, true)));

		} catch (IOException e) {
			success = false;
			log.error("Error restoring custom scripts.", e);
		}


		return success;

	}

	/**
	 * Checks the required entries first and extracts nothing if any is missing. Then it writes
	 * every entry under unzipDir, creating parent directories as it goes. Any failure sets
	 * BAD_ARCHIVE on the shared fields and fires restoreFailed itself.
	 */
	private boolean verifyAndExtractBackupArchive(ZipFile zip, Path unzipDir) {

		boolean success = true;

		success = verifyArchiveContents(zip);

		if (!success) {
			return success;
		}

		try {

			Enumeration<ZipArchiveEntry> entries = zip.getEntries();

			ZipArchiveEntry entry = null;
			String entryName = null;
			Path p;

			while (entries.hasMoreElements()) {

				entry = entries.nextElement();
				entryName = entry.getName();
				p = Paths.get(unzipDir.toString(), entryName);

				// reject entries that would be written outside the extraction directory
				if (!p.normalize().startsWith(unzipDir.normalize())) {
					throw new IOException("Archive entry outside of extraction directory: " + entryName);
				}

				// Parent directories are created per entry because zip entries may appear in any
				// order.
				if (!OSUtils.isWin()) {
					Files.createDirectories(p.getParent(), PosixFilePermissions
							.asFileAttribute(EXTRACT_PERMS));
				} else {
					Files.createDirectories(p.getParent());

				}

				// No REPLACE_EXISTING here, so writing the same path twice, such as from duplicate
				// entry names, throws and ends as BAD_ARCHIVE.
				Files.copy(zip.getInputStream(entry), p);

			}

		} catch (Exception e) {
			log.error("Error extracting backup archive.", e);
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			success = false;
		}

		return success;
	}

	/**
	 * Both manifest keys are required: a missing file, bad JSON or a missing key gives false and
	 * stops the restore before any live file is touched.
	 */
	private boolean processManifestFile(Path unzipDir) {
		
		Path manifestFilePath = unzipDir.resolve("manifest.json");
		try (BufferedReader br = Files.newBufferedReader(manifestFilePath, StandardCharsets.UTF_8)) {
			String manifestString = IOUtils.toString(br);
			
			JSONObject json = new JSONObject(manifestString);
			
			backupNumberOfAssets = json.getLong("num-assets");
			
			backupFormatVersion = json.getString("backup-format-version");
			
		} catch (Exception e) {
			log.error("Error parsing backup manifest: ", e);
			return false;
		}
		return true;
	}

	/**
	 * Compares the backup's asset count with the license; an exception from the check is treated
	 * as a failure.
	 */
	private boolean verifyAssetCapNotBreached(Path unzipDir) {
		
		try {
			
			if (!LicenseUtils.isAssetCapReached(backupNumberOfAssets)) {
				return true;
			} else {
				log.error("Error restoring from backup: maximum number of assets licensed exceeded.");
				return false;
			}
			
		} catch (Exception e) {
			log.error("Restore failed: Could not verify asset cap not breached.", e);
			return false;
		}

	}
	
	/**
	 * Checks required content in a fixed order: manifest, system fields, keystore, preferences,
	 * catalog settings, search index and database dump. Single files are matched by exact entry
	 * name, and the two directories by name prefix. The first missing item sets BAD_ARCHIVE, fires
	 * restoreFailed and returns false.
	 */
	private boolean verifyArchiveContents(ZipFile zip) {

		ZipArchiveEntry entry = zip.getEntry("manifest.json");
		if (null == entry) {
			log.error("Backup archive does not contain manifest.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}

		entry = zip.getEntry("data/system-fields.xml");
		if (null == entry) {
			log.error("Backup archive does not contain system-fields configuration.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}

		entry = zip.getEntry("data/keystore");
		if (null == entry) {
			log.error("Backup archive does not contain keystore.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}

		entry = zip.getEntry("data/.preferences");
		if (null == entry) {
			log.error("Backup archive does not contain preferences.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}

		Enumeration<ZipArchiveEntry> entries = zip.getEntries();
		boolean hasCatalogSettings = false;
		boolean hasSearchBackup = false;
		// The scan stops early once both prefixes have been seen.
		while (entries.hasMoreElements() && (!hasCatalogSettings || !hasSearchBackup)) {
			entry = entries.nextElement();
			if (!hasCatalogSettings && entry.getName().startsWith("data/catalog-settings/")) {
				hasCatalogSettings = true;
			}
			if (!hasSearchBackup && entry.getName().startsWith("data/es/")) {
				hasSearchBackup = true;
			}
		}

		if (!hasCatalogSettings) {
			log.error("Backup archive does not contain catalog-settings.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}
		if (!hasSearchBackup) {
			log.error("Backup archive does not contain search index backup.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}

		entry = zip.getEntry("db/dbdump.out");
		if (null == entry) {
			log.error("Backup archive does not contain database backup assets.");
			state = BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreFault.BAD_ARCHIVE;
			BackupRestoreEvent.restoreFailed();
			return false;
		}

		return true;
	}

	/**
	 * Mirrors every file under searchDir into the same relative path under destinationDir,
	 * replacing existing files and then applying the perm changer.
	 */
	private class RestoreFileVisitor extends SimpleFileVisitor<Path> {

		private Path searchDir;
		private Path destinationDir;
		private PermChanger permChanger;

		RestoreFileVisitor(Path searchDir, Path destinationDir,
				PermChanger changer) {
			this.searchDir = searchDir;
			this.destinationDir = destinationDir;
			permChanger = changer;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				throws IOException {

			Path relativePath = searchDir.relativize(file);
			Path destinationPath = destinationDir.resolve(relativePath);

			// if no subdirs, only parents are created
			if (!Files.exists(destinationPath)) {
				Files.createDirectories(destinationPath.getParent());
			}

			Files.copy(file, destinationPath,
					StandardCopyOption.REPLACE_EXISTING);

			if (null != permChanger) {
				permChanger.chmod(destinationPath);
			}

			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Sets POSIX permissions and, when an owner name is given, the file owner; on Windows chmod
	 * does nothing.
	 */
	private static class PermChanger {

		private String owner = null;
		private String perms = null;

		PermChanger(String perms) {
			this.perms = perms;
		}

		PermChanger(String perms, String owner) {
			this.owner = owner;
			this.perms = perms;
		}

		public void chmod(Path p) throws IOException {
			if (!OSUtils.isWin()) {
				if (null != owner) {
					UserPrincipalLookupService userLookup =
							FileSystems.getDefault().getUserPrincipalLookupService();
					// An unknown user name makes the lookup throw, so the calling restore step
					// fails.
					UserPrincipal user = userLookup.lookupPrincipalByName(owner);
					Files.setOwner(p, user);
				}

				// perms must be a nine-character rwx string such as rw-r--r--.
				Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms));
			}
		}

	}

	/**
	 * Always returns a PermChanger. The owner is filled in only when requested on a non-Windows
	 * system, and reading the user file can throw IOException.
	 */
	private static PermChanger getPermChanger(String posixPerms,
			boolean usePortfolioUser) throws IOException {

		PermChanger pc = null;
		String owner = null;

		if (usePortfolioUser && !OSUtils.isWin()) {
			owner = getPortfolioUser();
		}

		pc = new PermChanger(posixPerms, owner);
		return pc;

	}

	/**
	 * Reads the owner name from the jbossUser file under the admin server home and decodes it as
	 * UTF-8. Trimming drops a trailing newline. A missing file throws IOException.
	 */
	private static String getPortfolioUser() throws IOException {

		File portfolioUserFile =
				new File (Manifest.getAdminServerHome(), "jbossUser");

		byte[] encoded = Files.readAllBytes(portfolioUserFile.toPath());

		String owner = StandardCharsets.UTF_8.decode(
				ByteBuffer.wrap(encoded)).toString().trim();

		return owner;
	}

}
