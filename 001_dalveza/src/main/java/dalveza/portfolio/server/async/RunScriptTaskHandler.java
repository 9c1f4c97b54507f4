/*
 * Connects a runScript task to a script through ScriptManager, calling up to three entry points
 * over a job's life: onJobInitialize from initialize, onJobEachAsset from handleTask, and
 * onJobFinalize from onFinishJob. Each call receives a JsParams object holding the task, the job
 * processor and its catalog GUID. Per-asset calls also receive a JsItemState copy of the item.
 * initialize and onFinishJob check hasEntryPoint before invoking, while handleTask does not;
 * RunScriptJobProcessor makes that check before running its asset loop.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.scripting.ScriptManager;

public class RunScriptTaskHandler extends TaskHandler {
	/**
	 * Read only by initialize. handleTask and onFinishJob use the task passed to them, which hides
	 * this field.
	 */
	private final Task task;

	public RunScriptTaskHandler(JobProcessor pjob, Task task) {
		super(pjob);

		this.task = task;
	}

	@Override
	public boolean willHandleTask(Task task) {
		return task.getType() == TaskType.runScript;
	}

	@Override
	public boolean isAsync() {
		// Overrides the base default of false.
		return true;
	}

	/**
	 * Read-only view of a job item for scripts, exposed only through getters. Fields are copied
	 * once at construction, so later changes to the JobItemState are not seen, although the Asset
	 * reference is shared.
	 */
	public static class JsItemState {
        private String assetId;
        private String versionId;
        private Asset asset;
        private String filename;
        private String originalPath;
        private String originalPathInternal;
        private String productPath;
        private String productPathInternal;
        private String destinationFolder;
        private String destinationFolderInternal;
        private String fileExtension;
        private boolean wasConverted = false;
        /**
         * Defaults for an instance built with the no-argument constructor.
         */
        private int taskIndex = -1;
        private int order = 0;

        public JsItemState() {
        }
        public JsItemState(JobProcessor.JobItemState it) {
            assetId = it.assetId;
            versionId = it.versionId;
            asset = it.asset;
            filename = it.filename;
            originalPath = it.originalPath;
            originalPathInternal = it.originalPathInternal;
            productPath = it.productPath;
            productPathInternal = it.productPathInternal;
            destinationFolder = it.destinationFolder;
            destinationFolderInternal = it.destinationFolderInternal;
            fileExtension = it.fileExtension;
            wasConverted = it.wasConverted;
            taskIndex = it.taskIndex;
            order = it.order;
        }

		public String getAssetId() { return assetId; }
		public String getVersionId() { return versionId; }
		public Asset getAsset() { return asset; }
		public String getFilename() { return filename; }
		public String getOriginalPath() { return originalPath; }
		public String getOriginalPathInternal() { return originalPathInternal; }
		public String getProductPath() { return productPath; }
		public String getProductPathInternal() { return productPathInternal; }
		public String getDestinationFolder() { return destinationFolder; }
		public String getDestinationFolderInternal() { return destinationFolderInternal; }
		public String getFileExtension() { return fileExtension; }
		public boolean getWasConverted() { return wasConverted; }
		public int getTaskIndex() { return taskIndex; }
		public int getOrder() { return order; }
	}

	public static class JsParams {
	    private Task task;
        private JsItemState itemState;
        private String catalogId;
        private JobProcessor jobProcessor;

        public JsParams() {
        }
        /**
         * jp must be non-null because its catalogInfo is read. A null item state leaves itemState
         * null, as in the initialize and finalize calls.
         */
        public JsParams(Task task, JobProcessor jp, JobProcessor.JobItemState it) {
            this.task = task;
            this.catalogId = jp.catalogInfo.catalogGuid;
            this.jobProcessor = jp;
            if (it != null)
                itemState = new JsItemState(it);
        }

		public Task getTask() { return task; }
		public String getCatalogId() { return catalogId; }
		public JsItemState getItemState() { return itemState; }
		public JobProcessor getJobProcessor() { return jobProcessor; }
	}

	@Override
	public void initialize() throws Exception {
	    // Taken from the task captured at construction, not from a method argument.
	    String scriptName = task.valueForSetting(TaskSetting.scriptName);
	    if (ScriptManager.hasEntryPoint(scriptName,
                    ScriptManager.EntryPoint.onJobInitialize))
            ScriptManager.invokeScriptForEntryPoint(scriptName,
                            ScriptManager.EntryPoint.onJobInitialize,
                            new JsParams(task, pjob, null));
	}

	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception {
		// No hasEntryPoint check here, so a missing entry point reaches invokeScriptForEntryPoint.
		ScriptManager.invokeScriptForEntryPoint(task.valueForSetting(TaskSetting.scriptName),
		                ScriptManager.EntryPoint.onJobEachAsset,
		                new JsParams(task, pjob, state));
	}

	@Override
	public void onFinishJob(Task task) throws Exception {
	    String scriptName = task.valueForSetting(TaskSetting.scriptName);
        // Without an onJobFinalize entry point, finishing the job calls no script.
        if (ScriptManager.hasEntryPoint(scriptName,
                        ScriptManager.EntryPoint.onJobFinalize))
            ScriptManager.invokeScriptForEntryPoint(task.valueForSetting(TaskSetting.scriptName),
                            ScriptManager.EntryPoint.onJobFinalize,
                            new JsParams(task, pjob, null));
	}
}
