/*
 * Runs an interruptible Quartz backup job. It checks free space, stops the server, and writes a
 * zip holding a database dump, an Elasticsearch snapshot, custom previews and settings and site
 * folders. It then restarts the server and reports the outcome to BackupRestoreScheduler. execute
 * drives this sequence and carries a state and fault pair: once a fault is set, later work is
 * skipped, but after a shutdown attempt the restart is still tried. The volatile interrupted flag,
 * set by interrupt from another thread, is read between steps and inside the preview and snapshot
 * loops. The archive is built under a random name in a .tmp subfolder and moved to its timestamped
 * name only when every step succeeded; older archives beyond the retention count are deleted only
 * after a successful, uninterrupted run.
 */
package dalveza.portfolio.backup;

import dalveza.esp.admin.system.ElasticsearchConfigurator;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.product.ServerVersionProperties;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.admin.postgresql.PostgreSQLAdminClient;
import dalveza.portfolio.admin.server.event.BackupRestoreEvent;
import dalveza.portfolio.backup.BackupRestoreScheduler.BackupRestoreFault;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.RTI.RTI_Events;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.BackupRestoreStatus.BackupRestoreState;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.zip.GeneralPurposeBit;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupJob extends AbstractBackupRestoreJob implements InterruptableJob
{
	private static final Logger log = LoggerFactory.getLogger(BackupJob.class);
    /**
     * Fixed once in the static block below and written into each archive's manifest.json as
     * portfolio-version.
     */
    private static final String SERVER_VERSION;
    // if no version is found for the server we will default to 1.0
    private static final String DEFAULT_SERVER_VERSION = "1.0";

    // file format version -- which describes the structure of a backup.
    // not necessarily related to Portfolio version
    private static final String BACKUP_FORMAT_VERSION = "1.1";

	/**
	 * Used twice: as the sleep between snapshot status requests, and as the interval argument to
	 * the scrolling asset queries for custom previews.
	 */
	private static final int ES_POLLING_INTERVAL_MS = 2000;
	private static final int BACKUP_PREFLIGHT_PAUSE_MS = 2000;

	/**
	 * Volatile because interrupt runs on a different thread from execute; without it the running
	 * job might never see the flag change.
	 */
	private volatile boolean interrupted = false;

	static {
		// Only an exception keeps DEFAULT_SERVER_VERSION here; if the properties load but lack the
		// key, the empty-string default of getProperty is used instead.
		String v = DEFAULT_SERVER_VERSION;
		try {
			Properties versionProperties = ServerVersionProperties.getServerProperties();
			v = versionProperties.getProperty("version.product.esp", "");
		} catch(Exception e) {
			log.error("Error getting portfolio version, default to: "+DEFAULT_SERVER_VERSION, e);
		}
		SERVER_VERSION = v;
	}

	@Override
	public void execute(JobExecutionContext context)
		throws JobExecutionException {

        RTI_Events.sendRTITrackEvent("Backup Restore", "Backup Job Executed");

		// A null fault means no step has failed yet; every later stage checks it before doing more
		// work, so the first failure wins.
		BackupRestoreFault fault = null;
		BackupRestoreState state = null;

		//Don't do anything if the backup/restore scheduler has determined that a backup or restore process is in progress.
		if (BackupRestoreScheduler.getInstance().inProgress())
		{
			log.info("Cancelling backup job, a previously scheduled backup/restore job is already in progress.");
			return;
		}

		// The state is published before the two-second pause and the size estimates, so the
		// scheduler already reports preflight while they run.
		BackupRestoreScheduler.getInstance().setState(BackupRestoreState.BACKUP_PREFLIGHT);

		// preflightBackup returns false both for a real failure and for an interrupt, so the
		// interrupted flag decides which outcome is reported. A failed space check that threw an
		// exception is reported as INSUFFICIENT_SPACE too.
		if (!preflightBackup()) {

			if (interrupted) {
				state = BackupRestoreState.BACKUP_CANCELLED;
				fault = null;
			} else {
				state = BackupRestoreState.BACKUP_FAILED;
				fault = BackupRestoreFault.INSUFFICIENT_SPACE;
				BackupRestoreEvent.backupFailed();
			}

			BackupRestoreScheduler.getInstance().setState(state, fault);
			return;
		}

		// A failed shutdown still falls through to the restart attempt below; only the archive
		// creation and backup steps are skipped.
		if (!shutdownServer(Operation.backup)) {
			state = BackupRestoreState.BACKUP_FAILED;
			fault = BackupRestoreFault.LIFECYCLE_ERROR;
			BackupRestoreEvent.backupFailed();
		}

		Path backupArchive = null;

		// backupArchive is only the target path here; no file exists at it until doBackup moves
		// the finished temp archive into place.
		if (null == fault) {
			try {
				backupArchive = getNewBackupFile();
			} catch (EspException e) {
				log.error("Error creating backup file", e);
				state = BackupRestoreState.BACKUP_FAILED;
				fault = BackupRestoreFault.INTERNAL_ERROR;
				BackupRestoreEvent.backupFailed();
			}
		}

		String completionTimestamp = null;
		if (null == fault) {
			// The completion timestamp is taken only on success and is later stored as the last
			// completed date by backupSuccess.
			if (doBackup(backupArchive)) {
				state = BackupRestoreState.BACKUP_COMPLETE;
				completionTimestamp = ISO8601.dateToString(new Date());
			} else {
				state = BackupRestoreState.BACKUP_FAILED;
				fault = BackupRestoreFault.INTERNAL_ERROR;
				BackupRestoreEvent.backupFailed();
			}
		}

		// resume server
		if (restartServer(Operation.backup)) {

			// An interrupt after a successful restart overrides any earlier outcome, including a
			// completed backup, and the archive is removed. A completed archive is therefore never
			// kept for a cancelled job.
			if (interrupted) {
				// set state to cancelled and delete archive
				state = BackupRestoreState.BACKUP_CANCELLED;
				fault = null;
				deletePathIfExistsAndWarn(backupArchive);
			} else {
				// this notifies the scheduler with success and keeps state set to BACKUP_COMPLETE
				if (null == fault) {
					// Culling runs after the new archive is on disk, so it counts toward the
					// retention limit. For example, with a limit of 3 and 3 older archives, the
					// oldest one is removed.
					backupSuccess(completionTimestamp, backupArchive.getFileName().toString(), true);
					cullBackups();
				}
			}
		} else { // server restart failed

			// Outcomes when the restart fails: a completed backup keeps its archive and is
			// reported as successful but with a failed restart. Any other case ends as
			// LIFECYCLE_ERROR, and the archive is deleted only when the earlier fault was
			// INTERNAL_ERROR.
			if (null == fault && BackupRestoreStatus.BackupRestoreState.BACKUP_COMPLETE == state) {
				// even though backup succeeded, server failed to restart properly
				// notify scheduler that backup was successful, but restart failed
				backupSuccess(completionTimestamp, backupArchive.getFileName().toString(), false);
				fault = BackupRestoreFault.LIFECYCLE_ERROR;
			} else {
				// delete archive after an internal error
				if (BackupRestoreFault.INTERNAL_ERROR.equals(fault))
					deletePathIfExistsAndWarn(backupArchive);

				// notify scheduler that backup failed, and restart failed

				fault = BackupRestoreFault.LIFECYCLE_ERROR;
				BackupRestoreEvent.backupFailed();
			}
		}

		// Final publication of the result. On the success path backupSuccess has already set
		// BACKUP_COMPLETE, and this call repeats it with a null fault.
		BackupRestoreScheduler.getInstance().setState(state, fault);
	}

	/**
	 * Records the date and file name of the last good backup on the scheduler, then raises one of
	 * two success events depending on whether the server came back up.
	 */
	private synchronized void backupSuccess(String completionTimestamp, String backupFileName, boolean serverRestartSucces) {
		BackupRestoreScheduler.setLastCompletedDate(completionTimestamp);
		BackupRestoreScheduler.setLastCompletedBackupFileName(backupFileName);
		BackupRestoreScheduler.getInstance().setState(BackupRestoreState.BACKUP_COMPLETE);
		if (serverRestartSucces) {
			BackupRestoreEvent.backupSuccess(completionTimestamp);
		} else {
			BackupRestoreEvent.backupSuccessServerRestartFailed(completionTimestamp);
		}
	}

	/**
	 * Estimates the archive size from its largest inputs and compares it with the usable space on
	 * the backup directory's file store. Both numbers are also pushed to the scheduler for
	 * display.
	 */
	private boolean preflightBackup() {

		boolean success = true;
		// A fixed ten-megabyte floor, so even an empty installation needs some free space.
		long minimumBackupSize = 10_000_000;
		long spaceRequired = minimumBackupSize;

		// brief pause before checking the available space
		try {
			// An interrupt during this pause is swallowed; a pending cancel is still honoured by
			// the interrupted check on return.
			Thread.sleep(BACKUP_PREFLIGHT_PAUSE_MS);
		} catch (InterruptedException e) {}

		try
		{
			FileStore store = Files.getFileStore(getBackupDir());
			long usableSpace = store.getUsableSpace();

			BackupRestoreScheduler.getInstance().setSpaceAvailable(usableSpace);

			// Worked example: previews 2,000,000,000 + index 3,000,000,000 + database estimate
			// 100,000,000 + sites 50,000,000 + scripts 0, plus the 10,000,000 floor, gives
			// 5,160,000,000 bytes required; with 4,000,000,000 usable the preflight fails.
			spaceRequired += sizeCustomPreviews();
			spaceRequired += elasticSearchIndexSize();
			spaceRequired += estimatedUncompressedDatabaseSize();
			spaceRequired += sizeDirectory(Manifest.getNetpublishSiteDirectory());
			spaceRequired += sizeDirectory(Manifest.getCustomScriptsDirectory());

			BackupRestoreScheduler.getInstance().setSpaceRequired(spaceRequired);

			if (spaceRequired > usableSpace)
			{
				success = false;
				log.error("Insufficient storage space for backup. "+String.valueOf(spaceRequired)+" bytes needed, "+String.valueOf(usableSpace)+" bytes available.");
			} else {
				log.info("Estimated backup size "+String.valueOf(spaceRequired)+" bytes. "+String.valueOf(usableSpace)+" bytes available.");
			}
		}
		catch (Exception e)
		{
			success = false;
			log.error("Error checking space for backup: "+e.getMessage(), e);
			BackupRestoreEvent.backupFailed();
		}

		// An interrupt turns an otherwise successful preflight into false, which execute reports
		// as cancelled rather than failed.
		return success && !interrupted;
	}

	/**
	 * Produces the finished archive at backupArchive in three phases: the database dump and
	 * Elasticsearch snapshot go to temporary locations, those and the other data are zipped into a
	 * temp file, and the temp file is moved into place. Temporary dump and snapshot files are
	 * removed whatever the outcome.
	 */
	private boolean doBackup(Path backupArchive) {

		boolean success = true;
		BackupRestoreScheduler.getInstance().setState(BackupRestoreState.BACKUP_BACKING_UP_DATA);

		// dump the database to a temporary file
		Path dbBackupTmpFile = null;
		try {
			// The dump file is a hidden, randomly named file inside the backup directory, so the
			// dump is written to the same volume that preflight checked.
			dbBackupTmpFile = getPgDumpFile();
		} catch (IOException e) {
			success = false;
			log.error("Error creating database dump file for backup.", e);
		}

		if (!interrupted) {
			log.info("Starting database backup.");
			success = PostgreSQLAdminClient.pgDump(dbBackupTmpFile);

			if (success && !interrupted) {
				log.info("Database backup now complete.");
				// After the dump, the job waits for PostgreSQL to report ready and then tests a
				// connection. A failure here is only logged and does not change success.
				int timeout = 180;
				try {
					PostgreSQLAdminClient.checkIsPostgreSQLReady(timeout);
					PostgreSQLAdminClient.testPostgreSQLConnection();
					log.info("PostgreSQL ready");
				} catch (IOException | InterruptedException e) {
					log.error("Gave up waiting for PostgreSQL", e);
				}
			}
			else if (interrupted) {
				log.info("Database backup was interrupted.");
			} else {
				log.info("Database backup did not complete successfully.");
			}
		}

		// snapshot elasticsearch into a temporary folder
		Path elasticSearchBackupTmpFolder = null;
		try {
			elasticSearchBackupTmpFolder = getElasticSearchTmpBackupFolder();
		} catch (IOException e) {
			success = false;
			log.error("Error creating elasticsearch backup folder.", e);
		}

		try {
			// This must run before the snapshot: the snapshot folder is created inside the
			// preferences backup directory, so Elasticsearch's configured backup location has to
			// match it. A failure here blocks the snapshot.
			ensureEsBackupLocationMatchesPreferences();
		} catch (Exception e) {
			success = false;
			log.error("Error synchronizing backup location between preferences and elasticsearch config.", e);
		}

		if (!interrupted && success) {
			log.info("Starting elasticsearch snapshot.");
			success = makeElasticSearchBackup(elasticSearchBackupTmpFolder);

			if (success && !interrupted) {
				log.info("Elasticsearch snapshot now complete.");
			} else if (interrupted) {
				log.info("Elasticsearch snapshot was interrupted.");
			} else {
				log.info("Elasticsearch snapshot did not complete successfully.");
			}
		}

		// create temp file in backup location for temp zip
		Path tempBackupArchive = null;
		try {
			// The temp archive sits in a .tmp folder beside the target, so the later move stays on
			// the same file store.
			tempBackupArchive = getTempBackupArchive(backupArchive);
		} catch (IOException ioe) {
			log.error("Error creating temp file for backup.", ioe);
			success = false;
		}

		if (!interrupted && success) {
			// zip the results into a zip archive in the backup location
			try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(tempBackupArchive.toFile())) {

				if (!interrupted)
					success = addBrandingAssets(zip);

				if (!interrupted && success)
					success = addCatalogSettings(zip);

				if (!interrupted && success)
					success = addDbBackup(zip, dbBackupTmpFile);

				if (!interrupted && success) {
					success = addBackupCustomPreviews(zip);
				}

				if (!interrupted && success)
					success = addElasticSearchBackup(zip, elasticSearchBackupTmpFolder);

				if (!interrupted && success)
					success = addKeystore(zip);

				if (!interrupted && success)
					success = addPreferences(zip);

				if (!interrupted && success)
					success = addSystemFields(zip);

				if (!interrupted && success)
					success = addManifestToBackup(zip);

				if (!interrupted && success)
					success = addNetpublishSites(zip);

				if (!interrupted && success)
					success = addNetpublishCerts(zip);

				if (!interrupted && success)
					success = addCustomScripts(zip);

				if (!interrupted && success) {
					zip.flush();
				}

			} catch (IOException e) {
				success = false;
				log.error("Error creating backup", e);
			} finally {
				// The finally block runs after try-with-resources has closed the zip, so the
				// archive's central directory is complete before the move. Files.move without
				// options fails if the target name already exists, and that failure fails the
				// backup.
				if (success && !interrupted) {
					try {
						Files.move(tempBackupArchive, backupArchive);
					} catch (IOException ioe) {
						log.error("Error moving backup to destination. Temp backup file: "+tempBackupArchive+" destination: "+backupArchive);
						success = false;
					}
				} else {
					log.error("Error adding files to backup archive.");
					try {
						// Reached on failure and on interrupt alike, so no partial zip is left in
						// the .tmp folder.
						Files.deleteIfExists(tempBackupArchive);
					} catch (IOException ioe) {
						log.error("Error deleting failed backup: "+tempBackupArchive.toString());
					}
				}

				if (interrupted)
					log.info("Backup archive creation interrupted.");
			}

		}

		// do cleanup
		// shouldn't fail the backup if any of these steps fail

		try {
			// Cleanup errors only log a warning; by this point the archive has either been moved
			// into place or discarded.
			if (null != dbBackupTmpFile)
				Files.deleteIfExists(dbBackupTmpFile);

			if (null != elasticSearchBackupTmpFolder)
				FileUtils.deleteFolderStructure(elasticSearchBackupTmpFolder.toFile(), true);
		}
		catch (IOException e) {
			log.warn("Error cleaning up backup temp file: ", e);
		}


		return success;
	}

	/**
	 * Compares the backup directory from preferences with the one in the Elasticsearch
	 * configuration and rewrites the configuration when they differ. It rewrites when no directory
	 * is configured, or when the configured one exists and resolves to a different file. A
	 * configured path that no longer exists is left unchanged. Files.isSameFile throws if a path
	 * cannot be accessed, and doBackup then fails the backup.
	 */
	private void ensureEsBackupLocationMatchesPreferences() throws Exception {

		Path prefsBackupDir = getBackupDir();
		String esConfigBackupDirString = ElasticsearchConfigurator.getBackupDirectory();

		boolean shouldChangeConfig = (esConfigBackupDirString == null);

		if (esConfigBackupDirString != null) {
			Path esConfigBackupDir = Paths.get(esConfigBackupDirString);

			if (esConfigBackupDir.toFile().exists()) {
				if (!Files.isSameFile(prefsBackupDir, esConfigBackupDir))
					shouldChangeConfig = true;
			}
		}

		if (shouldChangeConfig) {
			log.info("Updating elasticsearch backup directory to match preferences: "+prefsBackupDir);
			ElasticsearchConfigurator.setBackupDirectory(prefsBackupDir.toString());
			int kSecondsToWait = 60;
			log.info("Waiting "+kSecondsToWait+" seconds for elasticsearch to restart.");
			// Any config change costs a fixed one-minute pause; nothing here checks that
			// Elasticsearch is back before the snapshot is requested.
			Thread.sleep((long) (kSecondsToWait*1000));
		}
	}

	private Path getTempBackupArchive(Path targetArchive) throws IOException {
		Path backupDir = targetArchive.getParent();
		// Creates the .tmp folder on first use. Each call returns a fresh UUID name inside it but
		// does not create the file itself; the zip stream does that.
		Path tmpBackupDir = backupDir.resolve(".tmp");

		if (!Files.exists(tmpBackupDir))
			Files.createDirectory(tmpBackupDir);

		return tmpBackupDir.resolve(UUID.randomUUID().toString());
	}

	@Override
	public void interrupt()
			throws UnableToInterruptJobException {
		interrupted = true;
		// Besides setting the flag, a running database dump is cancelled directly, because the
		// dump is a single blocking call with no flag checks inside it.
		PostgreSQLAdminClient.cancelPgDump();
	}

	private Path getPgDumpFile() throws IOException {
		String name = UUID.randomUUID().toString();
		Path backupDir = getBackupDir();
		// Files.createFile fails if the name already exists, so a UUID collision surfaces as an
		// IOException rather than reusing a file.
		return Files.createFile(backupDir.resolve("."+name+".tmp"));
	}

	private Path getElasticSearchTmpBackupFolder() throws IOException{
		String name = UUID.randomUUID().toString();
		Path result = Files.createDirectories(getBackupDir().resolve(name));
		if (!OSUtils.isWin()){
			// On POSIX systems the folder is opened to every user, so whichever account writes the
			// snapshot data into it can do so.
			Files.setPosixFilePermissions(result, PosixFilePermissions.fromString("rwxrwxrwx"));
		}
		return result;
	}

	private Path getNewBackupFile() throws EspException {

		// Every field is zero-padded and fixed-width, so names such as
		// portfolio_2021-03-04T05-06-07.089Z.zip sort by text in time order; cullBackups relies on
		// this.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS'Z'");

		Date d = new Date();
		String ts = dateFormat.format(d);

		Path backupFile = getBackupDir().resolve("portfolio_"+ts+".zip");

		return backupFile;
	}

	private boolean addBrandingAssets(ZipArchiveOutputStream zip) {
		boolean success = true;
		File brandingDir = Manifest.getDataBrandingDirectory();

		// A missing or null branding directory is not an error; the section is simply left out and
		// success stays true.
		if (null != brandingDir && brandingDir.exists()) {
			try {
				Files.walkFileTree(brandingDir.toPath(), new BackupFileVisitor(zip, brandingDir.toPath(), "data/branding/"));
			} catch (IOException e) {
				success = false;
				log.error("Error backing up branding resources.", e);
			}
		}

		return success;
	}

	private boolean addElasticSearchBackup(ZipArchiveOutputStream zip, Path tmpFolder) {
		boolean success = true;
		if (tmpFolder.toFile().exists()) {
			try {
				Files.walkFileTree(tmpFolder, new BackupFileVisitor(zip, tmpFolder, "data/es/"));
			} catch (IOException e) {
				success = false;
				log.error("Error writing elasticsearch data to archive", e);
			}
			// The snapshot folder is deleted as soon as it has been zipped, even when zipping
			// failed; doBackup's cleanup also covers runs where this step was never reached.
			FileUtils.deleteFolderStructure(tmpFolder.toFile(), true);
		}
		return success;
	}

    private boolean addCatalogSettings(ZipArchiveOutputStream zip) {
        boolean success = true;
        File dir = Manifest.getCatalogSettingsDirectory();

        if (null != dir && dir.exists()) {
            try {
                Files.walkFileTree(dir.toPath(), new BackupFileVisitor(zip, dir.toPath(), "data/catalog-settings/"));
            } catch (IOException e) {
                success = false;
                log.error("Error backing up catalog settings.", e);
            }
        }

        return success;
    }

	/**
	 * Asset field visitor that copies each asset's still preview file into the zip. It is static,
	 * so it reaches only the static addFileToZip and getArchiveEntry helpers and not the job's
	 * state.
	 */
	private static class CustomPreviewSaver extends AssetFieldsReader {
		ZipArchiveOutputStream zip;
		Path previewPath;
		String archivePrefix;

		public CustomPreviewSaver(String catalogId, ZipArchiveOutputStream zip, String previewPath) {
			super();
			this.zip = zip;
			this.previewPath = (new File(previewPath)).toPath();
			// Entry names become previews/<catalogId>/<path of the preview relative to the
			// catalog's preview root>, which keeps each catalog's folder layout inside the
			// archive.
			archivePrefix = "previews/" + catalogId + "/";
		}

		@Override
		protected boolean getFieldValues(String key, Object val) {
			boolean result = true;
			// Only the _id field is acted on; it is used to locate the asset's preview file on
			// disk, and assets without one are passed over.
			if ("_id".equals(key)) {
				File preview = PreviewUtils.getStillDiskPreviewFile(val.toString(), previewPath.toString());
				if (preview.exists()) {
					result = addFileToZip(getArchiveEntry(archivePrefix + previewPath.relativize(preview.toPath()).toString()), preview.toPath(), zip);
				}
			}
			return result;
		}
	}

	/**
	 * Companion to CustomPreviewSaver that adds up preview file sizes instead of copying them. One
	 * instance is made per catalog, so its total covers a single catalog.
	 */
	private static class CustomPreviewSizer extends AssetFieldsReader {
		private long cumulativeSizeOfPreviews = 0l;
		private Path previewPath;

		public CustomPreviewSizer(String catalogId, String previewPath) {
			this.previewPath = (new File(previewPath)).toPath();
		}

		public long getCumulativeSize() {
			return cumulativeSizeOfPreviews;
		}

		@Override
		protected boolean getFieldValues(String key, Object val) {
			boolean result = true;
			if ("_id".equals(key)) {
				File preview = PreviewUtils.getStillDiskPreviewFile(val.toString(), previewPath.toString());
				if (preview.exists()) {
					cumulativeSizeOfPreviews += org.apache.commons.io.FileUtils.sizeOf(preview);
				}
			}
			return result;
		}
	}

	// Selects the assets whose Flags value in ES is 8 or higher,
	// which marks assets with custom previews.
	private String getCustomPreviewsQuery() throws JSONException {
		// Builds a body of the form {"filter":{"range":{"Flags":{"gte":"8"}}},"fields":[]}. The
		// empty fields array asks for no stored fields, and the reader above needs only _id.
		JSONObject wrappedQuery = new JSONObject();
		JSONObject query = new JSONObject();
		wrappedQuery.put("filter", query);

		JSONArray fields = new JSONArray();
		wrappedQuery.put("fields", fields);

		JSONObject rangeField = new JSONObject();
		query.put("range", rangeField);
		JSONObject range = new JSONObject();
		rangeField.put("Flags", range);

		range.put("gte", "8");

		return wrappedQuery.toString();
	}

	/**
	 * Template shared by the preview sizing and preview saving passes. It walks every catalog with
	 * a preview folder, scrolls over that catalog's custom-preview assets with a fresh reader, and
	 * lets subclasses decide the result type and the values for default, interrupted and failed
	 * runs. It is an inner class so that it can read the job's interrupted flag.
	 */
	private abstract class CustomPreviewsProcessor<T> {
		protected T result;
		protected AssetFieldsReader reader;

		public CustomPreviewsProcessor() {
			result = defaultResult();
			reader = null;
		}

		public T process() {
			try {
				Map<String, String> catGuidToPreviews = new HashMap<>();
				Map<String, String> catGuidToNumber = new HashMap<>();

				// Fills two maps keyed by catalog GUID: one with the catalog's preview folder, and
				// one with the number used in its Elasticsearch index name, cat_<number>.
				BackupUtils.getCatalogDataForCustomPreviews(catGuidToPreviews, catGuidToNumber);

				for (String guid : catGuidToPreviews.keySet()) {
					// The interrupt is checked only between catalogs, so a catalog already being
					// scrolled finishes first.
					if (interrupted) {
						result = interruptedResult();
						break;
					}

					String previewPath = catGuidToPreviews.get(guid);

					// A catalog whose preview folder is missing is skipped with a warning; the
					// result is left as it is, so the backup still succeeds without those
					// previews.
					if (new File(previewPath).exists()) {
						reader = getAssetFieldsReader(guid, previewPath);

						ElasticSearch.ProcessAssetsByScrolling processor = new ElasticSearch.ProcessAssetsByScrolling(
								"/cat_" + catGuidToNumber.get(guid) + "/" + "asset" + "/",
								getCustomPreviewsQuery(), ES_POLLING_INTERVAL_MS, reader);

						processor.process();

						// Runs after each catalog, while reader still holds that catalog's reader;
						// the sizing subclass adds the per-catalog total here.
						postProcess();
					} else {
						log.warn("Unable to access previews at '"+previewPath+"'. Custom previews will not be saved in backup.");
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// Any exception, from the catalog lookup, the query or the scroll, replaces
				// everything gathered so far with the failure value.
				result = failureResult();
			}
			return result;
		}

		protected abstract AssetFieldsReader getAssetFieldsReader(String catalogId, String previewPath);
		protected abstract T defaultResult();
		protected abstract T interruptedResult();
		protected abstract T failureResult();
		protected void postProcess() {
			// only override if needed;
		}
	}

	/**
	 * Saving pass: true unless an exception or interrupt occurs. Per-file copy results go to the
	 * reader and are not read back here.
	 */
	private class BackupCustomPreviewsProcessor extends CustomPreviewsProcessor<Boolean> {
		private ZipArchiveOutputStream zip;

		public BackupCustomPreviewsProcessor(ZipArchiveOutputStream zip) {
			super();
			this.zip = zip;
		}

		@Override
		protected AssetFieldsReader getAssetFieldsReader(String guid, String previewPath) {
			return new CustomPreviewSaver(guid, zip, previewPath);
		}

		@Override
		protected Boolean defaultResult() {
			return true;
		}

		@Override
		protected Boolean interruptedResult() {
			return false;
		}

		@Override
		protected Boolean failureResult() {
			return false;
		}
	}

	/**
	 * Sizing pass, used by preflight. For example, catalogs holding 3,000,000 and 5,000,000 bytes
	 * of previews give 8,000,000. An interrupt returns the partial sum so far, and an exception
	 * returns 0.
	 */
	private class SizeCustomPreviewsProcessor extends CustomPreviewsProcessor<Long> {

		@Override
		protected AssetFieldsReader getAssetFieldsReader(String guid, String previewPath) {
			return new CustomPreviewSizer(guid, previewPath);
		}

		@Override
		protected Long defaultResult() {
			return 0l;
		}

		@Override
		protected Long interruptedResult() {
			return result;
		}

		@Override
		protected Long failureResult() {
			return 0l;
		}

		@Override
		protected void postProcess() {
			result += ((CustomPreviewSizer)reader).getCumulativeSize();
		}
	}

	private boolean addBackupCustomPreviews(ZipArchiveOutputStream zip) {
		return new BackupCustomPreviewsProcessor(zip).process();
	}

	private long sizeCustomPreviews() {
		return new SizeCustomPreviewsProcessor().process();
	}

	/**
	 * Sums the sizes of regular files under the directory tree. AtomicLong serves as a mutable
	 * holder the anonymous visitor can update. A null, missing or non-directory argument gives 0,
	 * and an I/O error returns the partial sum reached so far.
	 */
	private long sizeDirectory(File f) {
		AtomicLong size = new AtomicLong(0);
		if (null != f && f.exists() && f.isDirectory()) {
			try {
				Files.walkFileTree(f.toPath(), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						size.addAndGet(attrs.size());
						return super.visitFile(file, attrs);
					}
				});
			} catch (IOException ioe) {
				log.error("Error calculating size of "+f.getName()+" directory", ioe);
			}
		}
		return size.longValue();
	}

	// Debugging helper: writes only the custom previews into a new backup archive.
	public static void debugBackupCustomPreviews() throws Exception {
		// Writes straight to a new timestamped archive name, without the temp file, the server
		// shutdown or the scheduler state updates used by execute.
		BackupJob job = new BackupJob();
		Path archive = job.getNewBackupFile();
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(archive.toFile())) {
			job.addBackupCustomPreviews(zip);
		}
	}

	private boolean addDbBackup(ZipArchiveOutputStream zip, Path dbBackupFile) {
		return addFileToZip(getArchiveEntry("db/dbdump.out"), dbBackupFile, zip);
	}

	private boolean addKeystore(ZipArchiveOutputStream zip) {
		return addFileToZip(getArchiveEntry("data/keystore"), getKeystoreFile(), zip);
	}

	private boolean addPreferences(ZipArchiveOutputStream zip) {
		boolean success = true;
		// The file named by this system property takes precedence; the preferences initializer is
		// asked only when the property is unset.
		String systemPrefsFile = System.getProperty("dalveza.esp.preferences.FileBasedPreferencesFactory.file");

		if (null == systemPrefsFile) {
			systemPrefsFile = PortfolioPreferencesInitializer.getPreferencesFile();

			if (null == systemPrefsFile) {
				success = false;
				log.error("Could not determine preferences location for backup.");
			}
		}

		Path prefsFile = null;
		if (success) {
			prefsFile = Paths.get(systemPrefsFile);

			if (!prefsFile.toFile().exists()) {
				success = false;
				log.error("Preferences do not exist for backup.");
			}

			if (success) {
				success = addFileToZip(getArchiveEntry("data/.preferences"), prefsFile, zip);
			}
		}
		return success;
	}

	private boolean addManifestToBackup(ZipArchiveOutputStream zip) {
		boolean success = true;

		String manifest = null;
		// Stays 0 when the license lookup fails; a missing count does not fail the backup.
		long numAssets = 0;

		try
		{
			numAssets = LicenseUtils.getTotalAssetCount();
		}
		catch (Exception e1)
		{
			log.warn("Could not get asset count");
		}

		try {
			JSONObject mf = new JSONObject();
			mf.put("portfolio-version", SERVER_VERSION);
			mf.put("created", ISO8601.dateToString(new Date()));
			mf.put("backup-format-version", BACKUP_FORMAT_VERSION);
			mf.put("num-assets", numAssets);

			// Pretty-printed with an indent of two spaces; the created timestamp is taken now,
			// after the data sections, not at job start.
			manifest = mf.toString(2);
		} catch (JSONException e) {
			log.error("Error creating manifest.", e);
			success = false;
		}

		if (success) {
			try {
				try (PrintStream out = new PrintStream(zip)) {
					zip.putArchiveEntry(getArchiveEntry("manifest.json"));
					out.print(manifest);
				}
				catch (IOException ioe) {
					log.error("Error writing manifest to backup", ioe);
					success = false;
				}
			} finally {
				try {
					zip.closeArchiveEntry();
				} catch (IOException ioe) {
					log.error ("Error adding manifest to backup zip.", ioe);
					success = false;
				}
			}
		}

		return success;
	}

	private boolean addSystemFields(ZipArchiveOutputStream zip) {
		return addFileToZip(getArchiveEntry("data/system-fields.xml"), getSystemFieldsFile(), zip);
	}

	private boolean addNetpublishSites(ZipArchiveOutputStream zip) {
		boolean success = true;
		File dir = Manifest.getNetpublishSiteDirectory();

		if (null != dir && dir.exists()) {
			try {
				Files.walkFileTree(dir.toPath(), new BackupFileVisitor(zip, dir.toPath(), "data/netpublish_sites/"));
			} catch (IOException e) {
				success = false;
				log.error("Error backing up netpublish sites.", e);
			}
		}

		return success;
	}

	private boolean addNetpublishCerts(ZipArchiveOutputStream zip) {
		boolean success = true;
		File dir = Manifest.getNetpublishCertsDirectory();

		// Unlike the other folder sections, this one also requires a directory, so a plain file at
		// this location is skipped.
		if (null != dir && dir.exists() && dir.isDirectory()) {
			try {
				Files.walkFileTree(dir.toPath(), new BackupFileVisitor(zip, dir.toPath(), "data/netpublish_certs/"));
			} catch (IOException e) {
				success = false;
				log.error("Error backing up netpublish certs.", e);
			}
		}

		return success;
	}

	private boolean addCustomScripts(ZipArchiveOutputStream zip) {
		boolean success = true;
		File dir = Manifest.getCustomScriptsDirectory();

		if (null != dir && dir.exists()) {
			try {
				Files.walkFileTree(dir.toPath(), new BackupFileVisitor(zip, dir.toPath(), "data/custom-scripts/"));
			} catch (IOException e) {
				success = false;
				log.error("Error backing up custom scripts", e);
			}
		}

		return success;
	}

	/**
	 * Static so the static CustomPreviewSaver can use it. closeArchiveEntry sits in finally so an
	 * entry opened before a failed copy is still closed before the next one starts. Either failure
	 * yields false.
	 */
	private static boolean addFileToZip(ZipArchiveEntry entry, Path fileToAdd, ZipArchiveOutputStream zip) {
		boolean success = true;
		try {
			zip.putArchiveEntry(entry);
			Files.copy(fileToAdd, zip);
		} catch (IOException e) {
			log.error("Error adding file to backup zip: "+fileToAdd, e);
			success = false;
		} finally {

			try {
				zip.closeArchiveEntry();
			} catch (IOException e) {
				success = false;
				log.error("Error closing backup zip entry: "+fileToAdd, e);
			}

		}
		return success;
	}

	private static ZipArchiveEntry getArchiveEntry(String entryName) {
		ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
		GeneralPurposeBit bit = new GeneralPurposeBit();
		// Sets the zip UTF-8 name flag so entry names containing non-ASCII characters are decoded
		// as UTF-8 by readers that honour it.
		bit.useUTF8ForNames(true);
		entry.setGeneralPurposeBit(bit);
		return entry;
	}

	/**
	 * Keeps only the newest retain-count archives matching portfolio_*.zip in the scheduler's
	 * backup directory. Names are sorted as text, which the fixed-width timestamp makes oldest
	 * first. For example, with retain 3 and 5 archives, diff is 2 and the first two sorted names
	 * are deleted. A failed delete is logged, and the rest are still tried.
	 */
	private boolean cullBackups() {
		log.info("Culling backups...");
		boolean success = true;

		Map<String, Path> backups = new HashMap<>();

		try (DirectoryStream<Path> ds = Files.newDirectoryStream(FileSystems.getDefault().getPath(BackupRestoreScheduler.getBackupDir()),
			"portfolio_*.zip")) {
			for (Path p : ds) {
				backups.put(p.getFileName().toString(), p);
			}
		}
		catch (IOException e) {
			success = false;
			log.warn("Error culling backups.", e);
		}

		if (success) {
			int retain = BackupRestoreScheduler.getBackupRetainCount();

			if (backups.size() > retain) {
				List<String> fileNames = new ArrayList<String>();
				fileNames.addAll(backups.keySet());
				Collections.sort(fileNames);

				int diff = backups.size() - retain;

				for (int i = 0; i < diff; i++) {
					Path p = backups.get(fileNames.get(i));

					try {
						Files.delete(p);
					} catch (IOException ioe) {
						success = false;
						log.warn("Unable to remove expired backup.", ioe);
					}
				}
			}
		}
		log.info("Culling backups complete.");
		return success;
	}

	/**
	 * Adds each visited file as an entry named prefix plus its path relative to searchDir. For
	 * example, with searchDir /d/branding and prefix data/branding/, the file
	 * /d/branding/logo/a.png becomes data/branding/logo/a.png.
	 */
	private class BackupFileVisitor extends SimpleFileVisitor<Path> {

		private ZipArchiveOutputStream zip;
		private Path searchDir;
		private String prefix;

		BackupFileVisitor(ZipArchiveOutputStream zip, Path searchDir, String prefix) {
			super();
			this.zip = zip;
			this.searchDir = searchDir;
			this.prefix = prefix;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
				throws IOException {
			boolean success = addFileToZip(getArchiveEntry(prefix+searchDir.relativize(file).toString()), file, zip);

			if (!success) {
				log.error("Error adding "+file.toString()+" to backup archive.");
				// TERMINATE stops the walk so no further files from this tree are added after the
				// first failed one.
				return FileVisitResult.TERMINATE;
			}

			return FileVisitResult.CONTINUE;
		}

	}

	/**
	 * Registers a filesystem snapshot repository named backup that points at the temp folder,
	 * starts a snapshot named portfolio in it, and then blocks until the status poll reports no
	 * running snapshot. The repository has to be registered first, or the snapshot request has
	 * nowhere to write.
	 */
	public boolean makeElasticSearchBackup(Path elasticSearchTmpBackupFolder) {
		boolean success;
		try {

			// register the snapshot repository
			JSONObject repository = new JSONObject();
			repository.put("type", "fs");
			JSONObject settings = new JSONObject();
			repository.put("settings", settings);
			settings.put("location", elasticSearchTmpBackupFolder.toString());
			sendToElasticSearch("PUT", "/_snapshot/backup", repository.toString(), null, -1L);
			// create snapshot -- not waiting for completion
			sendToElasticSearch("PUT", "/_snapshot/backup/portfolio", "", null, -1L);
			// poll until the snapshot has completed
			success = pollForElasticSearchSnapshotCompletion();
		} catch (Exception e) {
			log.error("Error creating elasticsearch backup", e);
			success = false;
		}
		return success;
	}

	/**
	 * Reads _all.total.store.size_in_bytes from the cluster stats, the store size of all indices
	 * combined. Any missing key or request error is logged and yields 0, so preflight then leaves
	 * the index out of its estimate.
	 */
	private long elasticSearchIndexSize() throws Exception {
		long indexSize = 0l;
		JSONObject parsedResult = null;

		try {
			String result = sendToElasticSearch("GET", "/_stats", "", null, -1L);
			log.debug(result);

			parsedResult = new JSONObject(result);

			// find total size of all indices, which returns a whole hierarchy
			// of sizes per index.
			if (parsedResult != null)
				parsedResult = parsedResult.getJSONObject("_all");

			if (parsedResult != null)
				parsedResult = parsedResult.getJSONObject("total");

			if (parsedResult != null)
				parsedResult = parsedResult.getJSONObject("store");

			if (parsedResult != null)
				indexSize = parsedResult.getLong("size_in_bytes");

		} catch (Exception e) {
			log.error("Error getting snapshot size", e);
		}
		return indexSize;
	}

	private long estimatedUncompressedDatabaseSize() throws Exception {
		long recordCount = 0;
		long estimatedSizePerRecord = 2500; // very conservative guess about bytes of uncompressed data per record
		JSONObject parsedResult = null;

		try {
			String result = sendToElasticSearch("GET", "/_count", "", null, -1L);
			log.debug(result);

			parsedResult = new JSONObject(result);

			if (parsedResult != null)
				recordCount = parsedResult.getLong("count");

		} catch (Exception e) {
			log.error("Error getting record count", e);
		}

		// Worked example: 40,000 documents times 2,500 bytes gives a 100,000,000-byte estimate. A
		// failed count leaves recordCount at 0.
		return recordCount*estimatedSizePerRecord;
	}

	/**
	 * Repeatedly asks for the status of snapshots currently running in the backup repository,
	 * pausing ES_POLLING_INTERVAL_MS between requests. An empty snapshots array ends the loop with
	 * success. An interrupt flag or an interrupted sleep ends it with false, and request or parse
	 * errors propagate to makeElasticSearchBackup.
	 */
	private boolean pollForElasticSearchSnapshotCompletion() throws Exception {

		boolean success = false;
		JSONObject parsedResult = null;

		while (true && !interrupted) {

			/*
			 * {"snapshots":[{"snapshot":"portfolio","repository":"backup","state":"SUCCESS",
			 *   "shards_stats":{"initializing":0,"started":0,"finalizing":0,"done":5,"failed":0,"total":5},
			 *
			 *   Failed state
			 *   {"snapshots":[{"snapshot":"portfolio","repository":"backup","state":"FAILED",
			 *   "shards_stats":{"initializing":0,"started":0,"finalizing":0,"done":4,"failed":1,"total":5},
			 *   "stats":{"incremental":{},"processed":{},"total":{}},
			 *   "indices":{"cat_1":{"shards_stats":{"initializing":0,"started":0,"finalizing":0,"done":5,"failed":0,"total":5},
			 *   "stats":{"incremental":{"file_count":0,"size_in_bytes":0},"processed":{"file_count":0,"size_in_bytes":0},
			 *   "total":{"file_count":0,"size_in_bytes":0}},"shards":{"0":{"stage":"DONE",
			 *   "stats":{"incremental":{"file_count":0,"size_in_bytes":0},"processed":{"file_count":0,"size_in_bytes":0},
			 *   "total":{"file_count":0,"size_in_bytes":0}}},"1":{"stage":"DONE",
			 *   "stats":{"incremental":{"file_count":0,"size_in_bytes":0},"processed":{"file_count":0,"size_in_bytes":0},
			 *   "total":{"file_count":0,"size_in_bytes":0}}},"2":{"stage":"DONE","stats":{"incremental":{"file_count":0,"size_in_bytes":0},
			 *   "processed":{"file_count":0,"size_in_bytes":0},"total":{"file_count":0,"size_in_bytes":0}}},
			 *   "3":{"stage":"DONE","stats":{"incremental":{"file_count":0,"size_in_bytes":0},
			 *   "processed":{"file_count":0,"size_in_bytes":0},"total":{"file_count":0,"size_in_bytes":0}}},
			 *   "4":{"stage":"FAILURE","stats":{"incremental":{"file_count":8,"size_in_bytes":811169},
			 *   "processed":{"file_count":1,"size_in_bytes":811169},"total":{"file_count":8,"size_in_bytes":811169}}}}}}}]}
			 */

			String result = sendToElasticSearch("GET", "/_snapshot/backup/_status", "", null, -1L);
			log.debug(result);

			parsedResult = new JSONObject(result);
			JSONArray snapshots = parsedResult.getJSONArray("snapshots");

			if (snapshots.length() == 0) {
				success = true;
				break;
			}

			try {
				Thread.sleep(ES_POLLING_INTERVAL_MS);
			} catch (InterruptedException e) {
				log.error("Error polling for elasticsearch snapshot status", e);
				success = false;
				break;
			}
		}

		return success;
	}

	/**
	 * Used only on the cancel and failure paths; a delete error just logs a warning so the
	 * reported outcome is not changed.
	 */
	private static void deletePathIfExistsAndWarn(Path p) {

		try {
			Files.deleteIfExists(p);
		} catch (IOException ioe) {
			if (null != p)
				log.warn("After failed backup, we could not delete the backup archive: "+p.toString());
		}

	}
}
