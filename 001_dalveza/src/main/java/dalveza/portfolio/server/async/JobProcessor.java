/*
 * Runs one asynchronous job over a set of assets, moving each asset through the job's ordered task
 * list and reporting progress in a single shared JobStatus. The constructor resolves the catalog,
 * an optional asset-to-version map and a handler for each task type it knows; call() then runs
 * processJob, which loads asset ids from the query, initializes the handlers and loops the assets.
 * Runs of synchronous tasks execute on the calling thread, while the rest go to the
 * AssetProcessingEngine subqueue and come back through doneQueue via addToCompletedAsyncItemQueue.
 * Counters live in status, guarded by its monitor, and error details live in extendedDetails,
 * guarded by this object. At the end the handlers finish and clean up, the subqueue is destroyed
 * and the job's completion semaphore is released.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.JobStatusType;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.VaultDiskCache;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A JobProcessor object which implements Callable as a means to execute a job.
 * JobProcessor uses handlers to perform and manage the delegation of work.</p>
 * <p>This class has various methods for logging errors and job errors. A single job
 * can cause multiple errors and these are recorded via the ExtendedDetail enumeration which allows
 * the TaskHandler to communicate information about the specific error.</p>
 */
public class JobProcessor implements Callable<JobStatus> {
    private static final Logger log = LoggerFactory.getLogger(JobProcessor.class);
    /**
     * Set from job.getDestinationTask() at the start of processJob and null before that; its type
     * decides how each item's content path and destination folder are prepared.
     */
    public Task destinationTask;


    /**
     * Used to hold JobItemState objects that have finished executing the asyncronous tasks.
     */
    BlockingQueue<JobItemState> doneQueue = new LinkedBlockingQueue<JobItemState>();

    protected String username;
    protected String anonymousUsername;
    protected boolean isAnonymousUser = false;
    protected Cache.CatalogInfo catalogInfo;
    protected AssetQuery query;
    /**
     * Stays empty unless initializeAssetIdsFromQuery replaces it with the query result, so with a
     * null query doProcessAssets creates no items.
     */
    protected List<String> assetIds = new ArrayList<String>();
    protected Job job;
    private Task[] tasks;
    protected String archivePath;

    /**
     * Set by cancel(); doProcessAssets checks it after each loop pass, and cancelOrCompleteJob
     * uses it to choose between canceled and complete.
     */
    protected boolean shouldCancel;
    /**
     * When true, every asset fetched in initializeJobItemState is also appended to the status
     * asset data.
     */
    private boolean saveAssetData = false;

    // Optional mapping of Asset Ids to versions ids.. In this case, if a version id is provided,
    // the file will be downloaded from the cache location instead of the 'live' location
    //
    private Map<String, String> assetIdToVersion;

    /**
     * Keyed by the Task objects of this job; a task whose type has no handler has no entry, so
     * handleTask does nothing for it while the item still advances past it.
     */
    protected Map<Task, TaskHandler> taskHandlers;

    /**
     * When false, initializeJobItemState skips resolving the content path and the file-access
     * checks.
     */
    private boolean loadContent = true;

    private Set<String> assetFields = new HashSet<String>();
    /**
     * Always kept in assetFields, because initializeJobItemState reads these three values from
     * every fetched asset.
     */
    private static final String[] requiredAssetFields = { "Path", "Filename", "Extension Win" };
    /**
     * Shared with worker threads and used as the lock for counter updates and status changes.
     */
    private JobStatus status;

    /**
     * Names are stored through toString() as attribute names in extendedDetails.
     */
    public static enum ExtendedDetail {
        assetNotFound,
        assetContentsNotAccessible,
        assetInsufficientPrivileges,
        fatalException,
        processingFailedForAsset,
        inaccessiblePreviewFolder,
        assetCapReached, assetCheckedOutByAnotherUser, assetCheckedOut, assetLocked,
    }

    /**
     * With no explicit version map and an assetsById query, the versions are taken from the query
     * values instead; for example, the values a1:v3 and a2 give the map {a1=v3}, so only a1 is
     * read from a version.
     */
    JobProcessor(String username, String catalogId, AssetQuery query, Job job, Map<String, String> assetIdToVersion) throws Exception {
        assetFields = new HashSet<String>();
        assetFields.addAll(Arrays.asList(requiredAssetFields));

        this.shouldCancel = false;

        this.username = username;
        this.query = query;
        this.job = job;

        if (null != catalogId) {
            try {
            	// The DB handle is cleared in finally, so it is released even when the catalog
            	// lookup throws.
            	catalogInfo = Cache.getCachedCatalogInfo(catalogId);
            } finally {
       			DB.clearHandle();
            }
        }

        boolean shouldSplit = ((null == assetIdToVersion) &&
        		(null != query) &&
        		(null != query.getQueryTerm()) &&
        		QueryOperator.assetsById.equals(query.getQueryTerm().getOperator()));

        if (shouldSplit)
        	assetIdToVersion = JobProcessor.this.splitAssetIdToVersion(query, assetIdToVersion);

        this.assetIdToVersion = assetIdToVersion;

        // The order of this array is the order in which every item walks through the tasks.
        this.tasks = job.getTasks();
        this.archivePath = null;

        status = new JobStatus();

        // The status job id is a fresh UUID; it is separate from job.getJobId(), which
        // addArchivePathDetail uses for the download link.
        String jobId = new UUID().toString();

        status.setJobId(jobId);
        status.setTimeSubmitted(ISO8601.dateToString(new Date(System.currentTimeMillis())));
        status.setStatus(JobStatusType.queued);
        status.setCatalogId(catalogId);
        status.setDescription(job.getDescription());

        // Both counters are seeded with "0" so that incrementNumericJobDetail finds existing
        // numeric values and updateJobErrorCount can parse them.
        status.addJobDetail(JobDetailType.currentIndex, "0");
        status.addJobDetail(JobDetailType.filesWithErrors, "0");

        // Handlers are built last because each one receives this processor.
        this.taskHandlers = getTaskHandlersForJob(job);

    }
    public void setAnonymousUsername(boolean isAnonymousUser, String anonUser){
        this.isAnonymousUser = isAnonymousUser;
        anonymousUsername = anonUser;
    }

    @Override
    public JobStatus call() {
        // doProcessAssets loops only while the status is inProgress, so a cancel() that changes
        // the status also ends the loop.
        status.setStatus(JobStatusType.inProgress);

        try {
            processJob();
        } catch (Exception e) {
            // A failure is recorded as a fatalException detail but does not skip
            // cancelOrCompleteJob, so the completion semaphore is still released.
            synchronized (status) {
                //log to console
                log.error("Fatal exception thrown in job", e);
                addExtendedDetail(ExtendedDetail.fatalException, e.getMessage());
            }

        }

        cancelOrCompleteJob();
        return status;
    }

    private void cancelOrCompleteJob() {
        synchronized (status) {
            if (shouldCancel) {
                status.setStatus(JobStatusType.canceled);
            } else {
                status.setStatus(JobStatusType.complete);
            }

            status.setTimeCompleted(ISO8601.dateToString(new Date(System.currentTimeMillis())));

            // Only a complete job has its unprocessed files added to the error count; a canceled
            // job keeps the counts it reached.
            if (status.getStatus().equals(JobStatusType.complete)) {
                updateJobErrorCount();
            }
        }
        // Released after the final status and completion time are set, so anything waiting on the
        // semaphore sees the finished status.
        job.completionSemaphore.release();

        System.out.println("Job " + status.getJobId() + " completed.");
    }

    protected int getTotalFiles() {
        return assetIds.size();
    }

    /**
     * Items never counted in currentIndex are counted as errors; for example, 10 files,
     * currentIndex 7 and 2 errors give filesWithErrors 5. A missing or non-numeric detail throws,
     * and the error is ignored, leaving the count unchanged.
     */
    private void updateJobErrorCount() {
        try {
            int totalFiles = assetIds.size();
            int currentIndex = Integer.valueOf(getExistingJobDetail(JobDetailType.currentIndex).getValue());
            Attribute errorsAttribute = getExistingJobDetail(JobDetailType.filesWithErrors);
            int filesWithErrors = Integer.valueOf(errorsAttribute.getValue());
            if (currentIndex < totalFiles) {
                errorsAttribute.setValue(String.valueOf(filesWithErrors + (totalFiles - currentIndex)));
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }

    public void setSaveAssetData(boolean v) {
        saveAssetData = v;
    }

    /**
     * Only values that split into exactly two parts at ':' are used, so a2 and a:b:c are skipped.
     * If no value qualifies, the given default map is returned.
     */
    private Map<String, String> splitAssetIdToVersion(AssetQuery query, Map<String, String> defaultAssetIdToVersion) {
        HashMap<String, String> tmpAssetIdToVersion = new HashMap<String, String>();
        String[] values = query.getQueryTerm().getValues();
        for (String value : values) {
            String[] assetIdAndVersion = value.split(":");
            if (assetIdAndVersion.length == 2) {
                tmpAssetIdToVersion.put(assetIdAndVersion[0], assetIdAndVersion[1]);
            }
        }
        if (tmpAssetIdToVersion.size() > 0) {
            return tmpAssetIdToVersion;
        } else {
            return defaultAssetIdToVersion;
        }
    }

    /**
     * Returns false when no archive path is set or the delete fails.
     */
    public boolean cleanupWork() {
        boolean result = false;

        if (archivePath != null) {
            File archiveFile = new File(archivePath);
            result = archiveFile.delete();
        }

        return result;
    }

    private ArrayList<Attribute> extendedDetails = new ArrayList<Attribute>();

    /**
     * Once this many details are stored, addExtendedDetail drops any new ones.
     */
    private static final int MAX_COUNT_EXTENDED_DETAILS = 1000;

    /**
     * Locks on this, the same lock as addExtendedDetail, and returns a new array, so callers never
     * iterate the live list.
     */
    public synchronized Attribute[] getExtendedDetails() {
        return extendedDetails.toArray(new Attribute[0]);
    }

    public void addStatusDetail(JobDetailType type, String value) {
        synchronized (status) {
            status.addJobDetail(type, value);
        }
    }

    /**
     * Linear scan of the status details, comparing each attribute name with the enum name; returns
     * null when absent.
     */
    public Attribute getExistingJobDetail(JobDetailType type) {
        Attribute[] details = status.getJobDetails();

        for (Attribute a : details) {
            if (a.getName().equals(type.name())) {
                return a;
            }
        }

        return null;
    }

    /**
     * Updates the value in place when the detail exists, and otherwise appends a new detail.
     */
    public void setJobDetail(JobDetailType type, String value) {
        Attribute a = getExistingJobDetail(type);

        if (a != null) {
            a.setValue(value);
        } else {
            status.addJobDetail(type, value);
        }
    }

    /**
     * Runs under the status lock so that counter updates from several threads are not lost. A
     * value that is not numeric is left as it is. A missing detail is created with the value "1".
     */
    public void incrementNumericJobDetail(JobDetailType type, long amount) {
        synchronized (status) {
            Attribute a = getExistingJobDetail(type);

            if (a != null) {
                try {
                    long l = Long.valueOf(a.getValue());
                    a.setValue(String.valueOf(l + amount));
                }
                catch (Exception e) {
                    // do nothing
                }
            } else {
                status.addJobDetail(type, "1");
            }
        }
    }

    private void incrementNumericJobDetail(JobDetailType type) {
        incrementNumericJobDetail(type, 1);
    }

    protected void incrementCurrentIndex() {
        incrementNumericJobDetail(JobDetailType.currentIndex);
    }

    protected void incrementFilesWithErrors() {
        incrementNumericJobDetail(JobDetailType.filesWithErrors);
    }

    /**
     * Locks on this rather than on status, so it can be called while the status lock is held, as
     * in call().
     */
    protected synchronized void addExtendedDetail(ExtendedDetail type, String value) {
        // limit the number of stored extended details
        if (extendedDetails.size() < MAX_COUNT_EXTENDED_DETAILS) {
            extendedDetails.add(new Attribute(type.toString(), value));
        }
    }

    protected void addArchivePathDetail() {
        // The link carries job.getJobId(), not the status job id.
        addStatusDetail(JobDetailType.downloadLocation, "/FileTransfer/download?jobId=" + job.getJobId());
    }

    /**
     * The handler decides whether a task is async. An ingestAssets task with no handler counts as
     * async, and a null task, which peekTask returns at the end of the list, counts as sync.
     */
    protected boolean isAsyncTask(Task task) {
        if (null == task)
            return false;

        TaskHandler handler = taskHandlers.get(task);
        if (null != handler)
            return handler.isAsync();
        else if (TaskType.ingestAssets == task.getType())
            return true;
        else
            return false;
    }

    public void addToCompletedAsyncItemQueue(JobItemState state) {
        try {
            // The queue is a LinkedBlockingQueue with no capacity given; the item is taken again
            // by doneQueue.take() in doProcessAssets.
            doneQueue.put(state);
        } catch (Exception e) {
            addExtendedDetail(ExtendedDetail.fatalException, "Out of queue space");
            log.error("Unable to add JobItemState to queue after asynchronous processing");
        }
    }

    /**
     * Asset ids are loaded before the handlers are initialized, and the DB handle is cleared even
     * when either step throws.
     */
    protected void initializeGlobalState() throws Exception {
        try {
            if (null != query)
                initializeAssetIdsFromQuery();

            for (TaskHandler handler : taskHandlers.values()) {
                handler.initialize();
            }
        } finally {
            DB.clearHandle();
        }
    }

    /**
     * Runs the query on the search server for this catalog with no fields requested and collects
     * only the ids through the reader. Any failure is rethrown wrapped as a DamEspException.
     */
    protected void initializeAssetIdsFromQuery() throws DamEspException {
        AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
        resultOptions.setPageSize(Integer.MAX_VALUE);
        resultOptions.setStartingIndex(0);

        try {
            resultOptions.setPageSize(-1);
            resultOptions.setFieldNames(new String[] {});
            AssetIdsQueryReader reader = new AssetIdsQueryReader();
            ElasticSearchServer.processAssets(catalogInfo.catalogGuid, query, resultOptions, reader);
            assetIds = reader.ids;
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Setting taskIndex to 0 is what marks the item as initialized. If the asset cannot be
     * fetched, an assetNotFound detail and an error are recorded and the item is ended. A missing
     * extension becomes "". The destination folder then depends on the destination task: the work
     * folder for download, nothing set for move or copy, and the parent folders of the asset path
     * and the content file otherwise.
     */
    private void initializeJobItemState(JobItemState state, DB db) throws Exception {
        state.taskIndex = 0;
        state.wasConverted = false;

        try {

            // get the asset data for this item
            state.asset = ElasticSearchServer.getAssetById(catalogInfo.catalogGuid, state.assetId, assetFields, null);
            state.filename = state.asset.getSingleValueForName("Filename");
            state.originalPathInternal = state.asset.getSingleValueForName("Path");
            state.productPathInternal = state.originalPathInternal;
            state.fileExtension = state.asset.getSingleValueForName("Extension Win");

            if (null == state.fileExtension) {
                state.fileExtension = "";
            }

            if (saveAssetData)
                status.getAssetData().add(state.asset);
        } catch (Exception e) {
            addExtendedDetail(ExtendedDetail.assetNotFound, state.assetId);
            incrementFilesWithErrors();
            state.setDone();
            return;
        }

        File assetContents = null;

        // get the actual asset contents (if needed)
        if (this.loadContent == true && destinationTask.needsAssetContents()) {
        	boolean shouldTerminate = initializeAssetVersionAndPath(state, state.asset);
        	if (shouldTerminate)
        		return;

	        if (state.productPath != null) {
		        assetContents = new File(state.productPath);

		        shouldTerminate = initializeFilenameData(assetContents, state);
		        if (shouldTerminate)
		        	return;
	        } else {
                state.productPath = "";
	        }
        }

        if (destinationTask.getType() == TaskType.download) {
            state.destinationFolder = GlobalSettingsManager.getWorkFolder(true);
            state.destinationFolderInternal = null;
        } else if ((destinationTask.getType() == TaskType.moveAssets) || (destinationTask.getType() == TaskType.copyAssets)) {
            // do nothing
        } else {
            state.destinationFolderInternal = PortfolioPath.parentPath(state.originalPathInternal);
            if (assetContents != null) {
            	state.destinationFolder = assetContents.getParent();
            }
        }
    }

    /**
     * Returns true when the item was ended. An unreadable or missing file is always counted as an
     * error, but move, copy and export continue anyway; in that case originalPath and filename
     * still come from the content file.
     */
    private boolean initializeFilenameData(File assetContents, JobItemState state) {
    	if (!assetContents.exists() || !assetContents.canRead()) {
            addExtendedDetail(ExtendedDetail.assetContentsNotAccessible, state.originalPathInternal);
            incrementFilesWithErrors();

            if (destinationTask.getType() != TaskType.moveAssets && 
            		   destinationTask.getType() != TaskType.copyAssets &&
            		   destinationTask.getType() != TaskType.exportAssets	) {
            	state.setDone();
            	return true;
            }
        }

        state.originalPath = state.productPath;
        state.filename = assetContents.getName();

        return false;
    }

	/**
	 * Returns true when the item was ended. The version comes from the map by asset id, so an
	 * asset without an entry uses a null version. If the path cannot be acquired, the detail names
	 * the internal path, or the filename when that path is null or the text "null". Only
	 * moveAssets continues after a failure.
	 */
	private boolean initializeAssetVersionAndPath(JobItemState state, Asset asset) {
		try {
        	if (null != assetIdToVersion)
        		state.versionId = assetIdToVersion.get(asset.getAssetId());
        	state.productPath = StorageUtil.acquirePathForAsset(asset, state.versionId, catalogInfo, true);
        	state.originalPath = state.productPath;
        } catch (Exception e) {
        	if (null != state.originalPathInternal && 0 != state.originalPathInternal.compareTo("null")) {
                addExtendedDetail(ExtendedDetail.assetContentsNotAccessible, state.originalPathInternal);
        	} else {
                addExtendedDetail(ExtendedDetail.assetContentsNotAccessible, state.filename);
        	}
            incrementFilesWithErrors();

            if (destinationTask.getType() != TaskType.moveAssets)	{
            	state.setDone();
            	return true;
            }
        }

		return false;
	}

    /**
     * popTask has already advanced the index, so a task without a handler is passed over.
     */
    protected void handleTask(Task task, JobItemState state) throws Exception {
        TaskHandler handler = taskHandlers.get(task);

        if (null != handler) {
            handler.handleTask(task, state);
        }
    }

    /**
     * Fault codes not listed here map to processingFailedForAsset.
     */
    protected static ExtendedDetail extendedDetailFromFaultCode(FaultCode code) {
        ExtendedDetail detail = null;

        switch (code) {
            case FileNotFound:
                detail = ExtendedDetail.assetContentsNotAccessible;
                break;
            case ItemNotFound:
                detail = ExtendedDetail.assetNotFound;
                break;
            case InsufficientPrivileges:
                detail = ExtendedDetail.assetInsufficientPrivileges;
                break;
            case FileCheckedOut:
                detail = ExtendedDetail.assetCheckedOutByAnotherUser;
                break;
            case FileLocked:
                detail = ExtendedDetail.assetLocked;
                break;
            default:
                detail = ExtendedDetail.processingFailedForAsset;
                break;
        }

        return detail;
    }

    /**
     * Calls onFinishJob once per task, in job order, skipping tasks that have no handler.
     */
    protected void doFinishJob(Task destinationTask) throws Exception {

        for (Task t : tasks) {
            TaskHandler handler = taskHandlers.get(t);
            if (null != handler) {
                handler.onFinishJob(t);
            }
        }
    }

    /**
     * Called from processJob's finally block, so handlers are cleaned up on failure as well.
     */
    protected void cleanup() {
        for (TaskHandler handler : taskHandlers.values()) {
            handler.cleanup();
        }
    }

    /**
     * The item is initialized on first use. The task is popped before it runs, so a task that
     * throws still counts as consumed.
     */
    private void processOneTask(JobItemState state) throws Exception {
         try {
              if (false == state.isInitialized()) {
                        initializeJobItemState(state, new DB());
              }

              if (state.isDone())
                  return;


              Task task = state.popTask();
              handleTask(task, state);
         } finally {
             DB.clearHandle();
         }
    }

    /**
     * Runs the run of tasks whose async flag equals asyncTasks, and stops at the first task that
     * differs or when the item is done. For tasks A (sync), B (async), C (sync): a sync call runs
     * A and stops at B, an async call runs B, and the next sync call runs C. An uninitialized item
     * in a sync call returns at once, so the first pass hands every new item to the engine, and
     * the item is initialized only in a call with asyncTasks true.
     */
    public void processConsecutiveTasks(JobItemState state, boolean asyncTasks) throws Exception {
        if (false == state.isInitialized()) {
            if (!asyncTasks) {
                return;
            } else {
                try {
                    initializeJobItemState(state, new DB());
                } finally {
                    DB.clearHandle();
                }
            }
        }

        Task task = null;
        while (false == state.isDone()) {
            task = state.peekTask();
            if (isAsyncTask(task) != asyncTasks) {
                break;
            }
            try {
                processOneTask(state);
            } catch (Exception e) {
                log.error("Processing failed for task " + task.getType() + " for asset " + state.assetId + ", " + state.originalPathInternal, e);
                handleTaskException(e, state);
                state.setDone();
            }
        }
    }

    /**
     * Converts the exception to a fault code, records the matching detail with the internal path
     * (or the asset id when that path is null), counts one error and returns the code.
     */
    public final FaultCode handleTaskException(Exception e, JobItemState state) {
        DamEspException dee = DamEspException.damEspExceptionForException(e);
        ExtendedDetail detail = extendedDetailFromFaultCode(dee.getFaultCode());
        String detailValue = state.originalPathInternal;
        if (null == detailValue)
            detailValue = state.assetId;

        addExtendedDetail(detail, detailValue);
        incrementFilesWithErrors();

        return dee.getFaultCode();
    }

    /**
     * Items are numbered in assetIds order and start on the ready list. Each pass either runs a
     * ready item's sync tasks, or blocks until a worker returns an item. The loop ends when both
     * lists are empty, when the status leaves inProgress, or when shouldCancel is set.
     */
    protected void doProcessAssets() throws Exception {
        List<JobItemState> readyList = new LinkedList<JobItemState>();
        Set<JobItemState> asyncList = new HashSet<JobItemState>();

        status.addJobDetail(JobDetailType.totalFiles, String.valueOf(getTotalFiles()));
        AssetProcessingEngine.instance().createSubqueue(status.getJobId());

        int order = 0;
        for (String id : assetIds) {
            JobItemState state = new JobItemState();
            state.assetId = id;
            state.pjob = this;
            state.order = order++;
            readyList.add(state);
        }

        while (status.getStatus() == JobStatusType.inProgress) {
            JobItemState state = null;

            if (!readyList.isEmpty()) {
                state = readyList.remove(0);
                processConsecutiveTasks(state, false);
                if (!state.isDone()) {
                    asyncList.add(state);
                    MultiQueue.QueueItem qi = new QueueItems.ProcessJobItem(catalogInfo.catalogName, state);
                    // If the engine refuses the item, it is ended and put straight on doneQueue.
                    // It stays in asyncList, so the next take moves it back to the ready list,
                    // where it is counted as finished.
                    if (false == AssetProcessingEngine.instance().addItem(status.getJobId(), qi)) {
                        // there was a problem enqueuing this -- mark it as finished so that we continue processing.
                        log.info("ProcessJobItem " + qi.hashId() + " not added to queue");
                        state.setDone();
                        doneQueue.put(state);
                    }
                } else {
                    // currentIndex is raised here once for each finished item.
                    state.setDone();
                    incrementCurrentIndex();
                }
            } else if (asyncList.isEmpty()) {
                return; // job is either done or stopped due to error.
            } else {
                // pull a state from the queue
                try {
                    // Blocks until a worker returns an item. On interrupt, every in-flight item is
                    // ended and the exception is passed on.
                    state = doneQueue.take();
                } catch (InterruptedException e) {
                    for (JobItemState stateToAbort : asyncList) {
                        stateToAbort.setDone();
                    }
                    throw e;
                }
                asyncList.remove(state);
                readyList.add(state);
            }

            if (shouldCancel)
                break;
        }
    }

    /**
     * An exception is held until the finally block has destroyed the subqueue, cleaned up the
     * handlers and cleared the DB handle; it is then rethrown to call().
     */
    private void processJob() throws Exception {
        destinationTask = job.getDestinationTask();
    	Exception caughtException = null;
        try {
            initializeGlobalState();

            doProcessAssets();

            doFinishJob(destinationTask);
        } catch (Exception e) {
        	caughtException = e;
        	log.error("Exception processing job", e);
        } finally {
        	try {
        		AssetProcessingEngine.instance().destroySubqueue(status.getJobId());
        	} catch (Exception e1) {
        		log.error("error destroying subqueue", e1);
        	}

        	cleanup();
            DB.clearHandle();

        	if (null != caughtException)
        		throw caughtException;
        }
    }

    public String getJobId() {
        return status.getJobId();
    }

    public JobStatus getCurrentStatus() {
        // Returns status.copy(true) rather than the live object that worker threads update.
        return status.copy(true);
    }

    public void cancel() {
        // The flag is set before the status changes; either one stops the processing loop, and
        // cancelOrCompleteJob later reports canceled.
        shouldCancel = true;
        synchronized (status) {
            status.setStatus(JobStatusType.canceled);
        }
    }

    // contains all the information about one asset being processed by the job
    static class JobItemState {
        public String assetId;
        public String versionId;
        public String filename;
        public String originalPath;
        public String originalPathInternal;
        public String productPath;
        public String productPathInternal;
        public String destinationFolder;
        public String destinationFolderInternal;
        public String fileExtension;
        public Asset asset;

        // in case we're converting, we may need to modify this.
        public boolean wasConverted = false;
        /**
         * -1 means not initialized; otherwise it is the index of the next task, and it equals the
         * tasks length once every task has run.
         */
        public int taskIndex = -1;
        /**
         * Position of the asset in assetIds, starting at 0.
         */
        public int order = 0;
        private boolean isFinalized = false;

        JobProcessor pjob;
        public boolean isInitialized() {
            return (taskIndex >= 0);
        }
        public boolean isDone() {
        	// Done when ended explicitly, or once an initialized item has passed its last task.
        	return (isFinalized || (isInitialized() && taskIndex >= pjob.tasks.length));
        }

        /**
         * Safe to call more than once: only the first call releases the cached vault file for
         * originalPath (in vault catalogs) and drops the asset reference.
         */
        public void setDone() {
        	if (isFinalized)
        		return;

            if (pjob.catalogInfo.isVault() && originalPath != null) {
                VaultDiskCache.releaseCachedFile(new File(originalPath));
            }
            isFinalized = true;
            asset = null;
        }
        /**
         * Returns null when the item is done or not initialized, which isAsyncTask treats as sync.
         */
        public Task peekTask() {
            Task result = null;
            if (!isDone() && taskIndex >= 0 && taskIndex < pjob.tasks.length) {
                result = pjob.tasks[taskIndex];
            }
            return result;
        }
        public Task popTask() {
            Task result = peekTask();
            if (result != null)
                taskIndex += 1;

            return result;
        }
    }

    /**
     * Task types not listed here, such as ingestAssets, get no handler. The rename, saveOnDisk,
     * move, copy, export and runScript handlers also receive their own task.
     */
    private Map<Task, TaskHandler> getTaskHandlersForJob(Job j) {
        Map<Task, TaskHandler> result = new HashMap<Task, TaskHandler>();

        for (Task task : j.getTasks()) {
            TaskHandler handler = null;
            switch (task.getType()) {
                case convert:
                    handler = new ConvertTaskHandler(this);
                    break;
                case updateAssetProperties:
                    handler = new UpdateAssetPropertiesTaskHandler(this);
                    break;
                case exportData:
                    handler = new ExportDataTaskHandler(this);
                    break;
                case download:
                    handler = new DownloadTaskHandler(this);
                    break;
                case updatePath:
                    handler = new UpdatePathTaskHandler(this);
                    break;
                case rename:
                    handler = new RenameTaskHandler(this, task);
                    break;
                case lock:
                case unlock:
                    handler = new LockUnlockTaskHandler(this);
                    break;
                case saveOnDisk:
                    handler = new SaveOnDiskTaskHandler(this, task);
                    break;
                case regenerateThumbnail:
                    handler = new RegenerateThumbnailTaskHandler(this);
                    break;
                case moveAssets:
                    handler = new MoveAssetsTaskHandler(this, task);
                    break;
                case copyAssets:
                    handler = new CopyAssetsTaskHandler(this, task);
                    break;
			case exportAssets:
                handler = new ExportAssetsTaskHandler(this, task); 
                break;
	        case fixContentVersions:
			    handler = new FixContentVersionsTaskHandler(this);
			    break;
            case addSuggestedKeywords:
                handler = new AddSuggestedKeywordsTaskHandler(this);
                break;
            case runScript:
            	handler = new RunScriptTaskHandler(this, task);
            	break;
            case computeGeoSearchFields:
                handler = new ComputeGeoSearchFieldsTaskHandler(this);
                break;
            default:
                break;
            }
            if (null != handler) {
                result.put(task, handler);
            }
        }

        return result;
    }

    public AssetQuery getQuery() {
        return query;
    }

    public String getUsername() {
        return username;
    }

    public Job getJob() {
        return job;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String path) {
        this.archivePath = path;
        addArchivePathDetail();
    }

    public boolean getLoadContent() {
        return loadContent;
    }

    public void setLoadContent(boolean v) {
        this.loadContent = v;
    }

    /**
     * Returns a new list, so changes made by the caller do not affect assetFields.
     */
    public List<String> getAssetFields() {
        List<String> result = new ArrayList<String>();

        result.addAll(assetFields);
        return result;
    }

    /**
     * The required fields are added back after clearing, and each element is added through
     * toString().
     */
    public void setAssetFields(List<?> fields) {
        assetFields.clear();
        assetFields.addAll(Arrays.asList(requiredAssetFields));
        for (Object o : fields) {
            assetFields.add(o.toString());
        }
    }
}
