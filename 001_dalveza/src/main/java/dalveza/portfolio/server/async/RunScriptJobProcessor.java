/*
 * Runs a job whose destination task names a script. The inherited per-asset processing runs only
 * when that script defines the onJobEachAsset entry point; otherwise no asset is processed.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.scripting.ScriptManager;

public class RunScriptJobProcessor extends JobProcessor {
    public RunScriptJobProcessor(String username, String dbId, AssetQuery query, Job job) throws Exception {
        super(username, dbId, query, job, null);
    }
    @Override
    protected void doProcessAssets() throws Exception {
        Task destinationTask = this.job.getDestinationTask();
        // The script name comes from the destination task's scriptName setting.
        if (ScriptManager.hasEntryPoint(destinationTask.valueForSetting(TaskSetting.scriptName),
                        ScriptManager.EntryPoint.onJobEachAsset))
            super.doProcessAssets();
    }
}
