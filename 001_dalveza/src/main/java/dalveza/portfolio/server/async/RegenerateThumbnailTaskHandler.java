/*
 * Handles regenerateThumbnail tasks asynchronously: it updates the asset from its original file
 * and queues a video preview when the extension can be transcoded.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.util.DamEspException;

public class RegenerateThumbnailTaskHandler extends TaskHandler
{
	public RegenerateThumbnailTaskHandler(JobProcessor processor) { super(processor); }

	public boolean willHandleTask(Task task) { return task.getType() == TaskType.regenerateThumbnail; }

	public boolean isAsync() { return true; }

	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
	{
		try
		{
			JobProcessingUtils.updateAssetById(pjob.catalogInfo.catalogGuid, pjob.username, state.assetId, state.originalPathInternal, state.originalPath, false, true, false, true, true, false);
			// The preview uses the job's catalog GUID and the asset id from the item state.
			if(MediaTypes.isExtensionSupportedForTranscode(state.fileExtension))
			{
				AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem(pjob.catalogInfo.catalogGuid, state.assetId));
			}
		}
		catch(DamEspException e)
		{
			// A DamEspException goes to the job's handler; only an OperationTimedOut result marks
			// the item done here.
			FaultCode fc = pjob.handleTaskException(e, state);
			if(FaultCode.OperationTimedOut == fc) { state.setDone(); }
		}
	}
}
