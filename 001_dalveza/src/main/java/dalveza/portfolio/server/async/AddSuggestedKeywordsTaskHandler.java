/*
 * Handles addSuggestedKeywords tasks asynchronously for a job. initialize loads the catalog's
 * smart keyword settings once, and each handleTask call merges them with per-task overrides before
 * passing the asset, user and file extension to KeywordSuggester.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.KeywordSuggester;

public class AddSuggestedKeywordsTaskHandler extends TaskHandler {

	/**
	 * Null until initialize runs, and handleTask dereferences it, so initialize must be called
	 * first.
	 */
	private SmartKeywordsSettings settings;

	public AddSuggestedKeywordsTaskHandler(JobProcessor job) {
		super(job);
	}

	@Override
	public void initialize() throws Exception {
		// The job's catalog GUID is mapped to the catalog's internal id, which the settings query
		// needs.
		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(pjob.catalogInfo.catalogGuid);
		DB db = new DB();
		settings = db.getSmartKeywordsSettings(catInfo.internalId);
	}

	@Override
	public boolean willHandleTask(Task task) {
		return (task.getType() == TaskType.addSuggestedKeywords);
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception {
		int maximumCount;
		String language = task.valueForSetting(TaskSetting.language);
		if (null == language) {
			language = "en";
		}
		
		String modelName = task.valueForSetting(TaskSetting.model);
		if (null == modelName) {
			modelName = "SK_ENGINE_GENERAL";
		}

		// Engine defaults for the chosen model apply unless the task overrides them. For example,
		// a maximumCount of "5" replaces the engine's keyword count, while an absent
		// minimumProbability keeps the engine's confidence level. A non-numeric override throws
		// NumberFormatException out of handleTask.
		float minimumProbability = settings.getConfidenceLevelForEngine(modelName);
		maximumCount = settings.getNumKeywordsForEngine(modelName);

		String maximumCountSetting = task.valueForSetting(TaskSetting.maximumCount);
		if (null != maximumCountSetting)
			maximumCount = Integer.valueOf(maximumCountSetting);

		String minimumProbabilitySetting = task.valueForSetting(TaskSetting.minimumProbability);
		if (null != minimumProbabilitySetting)
			minimumProbability = Float.valueOf(minimumProbabilitySetting);

		
        KeywordSuggester.addSuggestedKeywords(
        	pjob.catalogInfo.catalogGuid,
        	state.assetId, 
        	maximumCount, 
        	minimumProbability, 
        	modelName, 
        	language, 
        	state.pjob.username,
        	state.fileExtension);        
	}

}
