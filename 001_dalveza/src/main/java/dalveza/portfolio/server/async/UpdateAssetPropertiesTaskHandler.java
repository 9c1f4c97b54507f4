/*
 * Applies the field changes of an updateAssetProperties task to each asset in a job. initialize
 * must run before handleTask. It turns the job's destination task into FieldValuesChange entries
 * and loads the catalog's field definitions, which every handleTask call then reuses.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;

import java.util.Map;

public class UpdateAssetPropertiesTaskHandler extends TaskHandler
{
	private FieldValuesChange[] changes;
	private Map<String, FieldDefinition> fieldDefs;

	public UpdateAssetPropertiesTaskHandler(JobProcessor job)
	{
		super(job);
	}

	@Override
	public boolean willHandleTask(Task task)
	{
		return task.getType() == TaskType.updateAssetProperties;
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
	{
		try
		{
			// True only when the setting equals the string true exactly; null or any other value
			// gives false.
			boolean embed = Boolean.toString(true).equals(task.valueForSetting(TaskSetting.embed));
			UpdateAssetFieldValues.updateFieldValuesForSingleAsset(
				state.assetId, pjob.catalogInfo, changes, fieldDefs, embed, null, pjob.username, null);
		}
		catch (DamEspException e)
		{
			// The job's handler turns the exception into a fault code. Only OperationTimedOut
			// marks the item done. Exceptions other than DamEspException pass to the caller.
			FaultCode fc = pjob.handleTaskException(e, state);
			if(FaultCode.OperationTimedOut.equals(fc))
			{
				state.setDone();
			}
		}
	}

	@Override
	public void initialize() throws Exception
	{
		changes = ManagerUtils.updateAssetPropertiesTaskToFieldValuesChanges(pjob.destinationTask);
		fieldDefs = (new DB()).getFieldDefinitionMap(pjob.catalogInfo.internalId);
	}
}
