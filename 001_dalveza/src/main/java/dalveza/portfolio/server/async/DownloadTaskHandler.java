/*
 * Handles download tasks by collecting each job item's file into one zip archive in the work
 * folder. initialize opens the archive, then handleTask runs once per item. For vault catalogs
 * without an exact-binary request, it first embeds the asset's metadata into the file and, for
 * checkouts, records the metadata read back from it. It then adds the file to the archive and
 * audits the download. cleanup closes the archive, then publishes its path on the job or deletes
 * it if empty; the stream and name set are shared by all items, so the add methods are
 * synchronized.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclass of TaskHandler that processes download task items.
 *
 */
public class DownloadTaskHandler extends TaskHandler {

    private static final Logger log = LoggerFactory.getLogger(DownloadTaskHandler.class);


    /**
     * Main constructor.
     *
     * @param jobProcessor  the JobProcessor with which we're associated.
     */
    public DownloadTaskHandler(JobProcessor jobProcessor) {
        super(jobProcessor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean willHandleTask(Task task) {

        return (task.getType() == TaskType.download);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception {

        // Metadata embedding and checkout bookkeeping apply to vault catalogs only; other catalogs
        // go straight to archiving.
        if(pjob.catalogInfo.isVault()) {
            try {

                if (!Boolean.TRUE.toString().equals(task.valueForSetting(TaskSetting.exactBinary)))
                {
                    // Set embedded metadata - if not "Exact Binary" download is requested.

                    DB db = new DB();
                    Asset asset = null;

                    // Without a version id the current asset is used; with one, that version's
                    // stored metadata is loaded and its Filename replaces the item's filename for
                    // the archive and the audit.
                    if (state.versionId == null) {
                        // get asset by provided asset id
                        asset = ElasticSearchServer.getAssetById(pjob.catalogInfo.catalogGuid, state.assetId, pjob.catalogInfo.fieldDefinitionMap.keySet(), null);
                    } else {
                        // get asset by version info.
                        asset = ElasticSearchServer.getAssetFromVersionMetadata(pjob.catalogInfo.catalogGuid, state.assetId, state.versionId, pjob.catalogInfo.fieldDefinitionMap, null);
                        state.filename = asset.getSingleValueForName("Filename");
                    }

                    boolean isLocked = ImplementationUtils.checkIsLocked(pjob.catalogInfo.catalogGuid, asset.getAssetId());

                    // Don't download if the asset is locked.
                    if (isLocked) {
                        // A locked asset stops this item before anything is archived or audited.
                        throw new DamEspException(FaultCode.FileLocked, "Cannot download; asset is locked.");
                    }

                    try {
                        MetadataEmbedder metaEmbedder = new MetadataEmbedder();
                        metaEmbedder.embed(pjob.catalogInfo.catalogGuid, state.productPath, asset, db.getMetadataMappings(pjob.catalogInfo.internalId));
                    }
                    catch (DamEspException e) {
                        // Only DamEspException from embedding is logged and swallowed, and the
                        // file is still downloaded without embedded metadata; other exceptions
                        // propagate.
                        log.error("Error while applying metadata to file " + state.filename, e);
                    }

                    if (Boolean.TRUE.toString().equals(task.valueForSetting(TaskSetting.forCheckout)))
                    {
                        // Record the file's metadata, as extracted after embedding, for the checked-out asset.

                        if (ElasticSearchServer.isCheckedOutByUser(pjob.catalogInfo.catalogGuid, state.assetId,
                                pjob.username))
                        {
                            Cataloger c = null;
                            Asset fileMetadata = null;
                            Map<String,FieldDefinition> nameMapFieldDefinition = null;
                            
                            try
                            {
                                // The cataloger is borrowed from the pool and handed back in
                                // finally, even when extraction throws.
                                c = CatalogerPool.catalogerForCatalog(pjob.catalogInfo.catalogGuid);
                        
                                fileMetadata = c.extractMetadata(state.assetId, state.productPath);
                                
                                nameMapFieldDefinition = c.getNameMapFieldDefinition();
                            }
                            finally
                            {
                                CatalogerPool.returnCataloger(c);
                            }

                            // Nothing is saved when extraction returns null.
                            if (fileMetadata != null)
                            {
                                ElasticSearchServer.saveOriginalFileMetadataInCheckout(pjob.catalogInfo.catalogGuid,
                                        fileMetadata, nameMapFieldDefinition);
                            }
                        }
                    }
                }
            }
            finally
            {
                // Clears the handle used by the DB instance above, also when the lock check or
                // embedding throws.
                DB.clearHandle();
            }
        }

	    // Runs for every catalog type; for vault catalogs the file now carries any embedded
	    // metadata.
	    addToArchive(state);

        // Anonymous downloads are audited under the job's anonymous name, and the filename is the
        // one addToArchive settled on.
        String username = pjob.isAnonymousUser ? pjob.anonymousUsername : pjob.username;
        Audit.recordAssetDownloaded(pjob.catalogInfo.catalogGuid, state.assetId, state.filename, username);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() throws Exception {

        // Each job writes a freshly named zip, and entry names are encoded as UTF-8.
        downloadArchivePath = getNewArchiveFilePath();
        zos = new ZipArchiveOutputStream(new File(downloadArchivePath));
		zos.setEncoding("UTF-8");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() {

        // Close failures are only logged, so the archive is still published or deleted below.
        try {
            if (null != zos) {
                zos.close();
            }
        } catch (Exception e) {
            log.error("error cleaning up after job", e);
        }

        if (hasEntries()) {
            pjob.archivePath = downloadArchivePath;
            pjob.addArchivePathDetail();

            // The filename detail is added only for a one-file archive, using the first name added
            // in its original case.
            if (archiveFilenames.size() == 1) {
                pjob.addStatusDetail(JobDetailType.downloadFilename, firstArchiveFilename);
            }
        } else {
            if (downloadArchivePath != null) {
                // Deletion errors are ignored; an archive with no entries is discarded rather than
                // offered for download.
                try {
                    (new File(downloadArchivePath)).delete();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns a new zip file (archive) path.
     */
    private static String getNewArchiveFilePath() {

        // Returns null if there is no work folder; otherwise the path is the work folder, a
        // separator, a random UUID and .zip, so each job gets its own file.
        String path = GlobalSettingsManager.getWorkFolder(true);

        if (path == null) {
            return null;
        }

        path = path + File.separator + UUID.randomUUID().toString() + ".zip";

        return path;
    }

    /*
     * Determines filename uniqueness within the archive, creates ZipArchiveEntry
     * with that filename and then adds resource.
     */
    public synchronized void addToArchive(JobProcessor.JobItemState state) throws Exception {
        // The unique name is written back to state.filename so the audit record uses the name the
        // entry actually has.
        state.filename = JobProcessingUtils.getUnusedName(state.filename, archiveFilenames, null);
        addToArchive(state.filename, state.productPath, state.originalPath);
    }

    /**
     * Add the specified file to the archive.
     *
     * @param  filename          Filename of entry.
     * @param  productPath       Path to entry.
     * @param  originalPath      Path to original.
     * @throws java.lang.Exception  on error.
     */
    public synchronized void addToArchive(String filename, String productPath, String originalPath) throws Exception {

        // Track entries in archive.

        filename = JobProcessingUtils.getUnusedName(filename, archiveFilenames, null);
        // Names are stored lower-cased, while firstArchiveFilename keeps the original case.
        archiveFilenames.add(filename.toLowerCase());

        if (firstArchiveFilename == null) {
            firstArchiveFilename = filename;
        }

        ZipArchiveEntry zipEntry = new ZipArchiveEntry(filename);

        // Require 1 gigabyte of free space beyond the file

		long diskspace = NativeAgent.getVolumeDiskspace(downloadArchivePath);

        // Free space minus the file size must stay at least 1 GiB (1073741824 bytes): with 3 GiB
        // free, a 2.5 GiB file leaves 0.5 GiB, so the add is refused before the entry is written.
        if ((diskspace - (new File(productPath)).length()) < 1073741824L) {
            throw new Exception("Unable to complete download archive - available disk space on work folder volume below 1 gigabyte");
        }

        // The entry is opened, the file streamed in and flushed, then closed before the next entry
        // starts; synchronization keeps different items from interleaving in the shared stream.
        zos.putArchiveEntry(zipEntry);

        Path path = FileSystems.getDefault().getPath(productPath);
        Files.copy(path, zos);
		zos.flush();

        zos.closeArchiveEntry();

        // Cleanup: delete the product file if it is a temporary copy.
        if (!productPath.equals(originalPath)) 
            (new File(productPath)).delete();
    }

    /**
     * cleanup uses this to choose between publishing and deleting the archive.
     */
    public boolean hasEntries() {
        return archiveFilenames.size() > 0;
    }

    /**
     * The filenames in the current Archive.
     */
    private Set<String> archiveFilenames = new HashSet<>();

    /**
     * The first filename added to the archive.
     */
    private String firstArchiveFilename = null;

    /**
     * The zip output stream.
     */
    private ZipArchiveOutputStream zos = null;

    /**
     * The path to the zip file.
     */
    private String downloadArchivePath = null;
}
