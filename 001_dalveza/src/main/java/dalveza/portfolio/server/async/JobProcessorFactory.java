/*
 * Chooses the JobProcessor subclass from the type of the job's destination task, and uses the base
 * JobProcessor for every other type.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;

import java.util.Map;

public class JobProcessorFactory
{

    /**
     * Not every subclass receives every argument: ingestAssets takes no query or version map,
     * cleanUpVault takes no catalog, and runScript takes no version map.
     */
    public static JobProcessor createJobProcessor(String username, String catalogId, AssetQuery query, Job job,
            Map<String, String> assetIdToVersion) throws Exception
    {

        JobProcessor result = null;
        Task destinationTask = job.getDestinationTask();

        switch (destinationTask.getType())
        {
            case ingestAssets:
                result = new IngestAssetsJobProcessor(username, catalogId, job);
                break;
            case contactSheet:
                result = new ContactSheetJobProcessor(username, catalogId, query, job, assetIdToVersion);
                break;
            case importData:
                result = new ImportDataJobProcessor(username, catalogId, query, job, assetIdToVersion);
                break;
            case cleanUpVault:
                result = new CleanUpVaultJobProcessor(username, job);
                break;
            case runScript:
            	result = new RunScriptJobProcessor(username, catalogId, query, job);
            	break;
            default:
                result = new JobProcessor(username, catalogId, query, job, assetIdToVersion);
                break;
        }

        return result;

    }

}
