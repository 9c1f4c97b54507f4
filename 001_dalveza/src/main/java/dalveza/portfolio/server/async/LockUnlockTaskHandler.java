/*
 * Handles lock and unlock tasks by setting one asset's locked flag in a database transaction. Any
 * failure is recorded on the job as an extended detail and an error count instead of being
 * rethrown.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.util.DamEspException;

public class LockUnlockTaskHandler extends TaskHandler
{

	public LockUnlockTaskHandler(JobProcessor job)
	{
		super(job);
	}

	@Override
	public boolean willHandleTask(Task t)
	{
		return t.getType() == TaskType.lock || t.getType() == TaskType.unlock;
	}

	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
	{
		String assetId = state.assetId;
		try {
			boolean isLock = task.getType() == TaskType.lock;
			// A non-numeric assetId fails here and is recorded as a processing failure, like any
			// other error.
			DB.SetIsLockedTransaction tx = new DB.SetIsLockedTransaction(Long.valueOf(assetId), isLock);
			tx.execute();
		} catch (Exception e) {
			DamEspException ex = DamEspException.damEspExceptionForException(e);
			// A checked-out asset gets its own detail; every other fault, including one with no
			// code, is recorded as processingFailedForAsset.
			if (ex.getFaultCode() != null && ex.getFaultCode().equals(FaultCode.FileCheckedOut)) {
				pjob.addExtendedDetail(JobProcessor.ExtendedDetail.assetCheckedOut, assetId);
			} else {
				pjob.addExtendedDetail(JobProcessor.ExtendedDetail.processingFailedForAsset, assetId);
			}
			pjob.incrementFilesWithErrors();
		}
	}
}
