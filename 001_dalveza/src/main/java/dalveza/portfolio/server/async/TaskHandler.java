/*
 * Base for the handlers a JobProcessor uses. Subclasses say which tasks they accept and process
 * each item, and may override the initialize, onFinishJob and cleanup hooks, which do nothing
 * here.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.Task;

public abstract class TaskHandler
{

	protected JobProcessor pjob;

	public TaskHandler(JobProcessor jobProcessor)
	{
		this.pjob = jobProcessor;
	}

	public abstract boolean willHandleTask(Task task);
	public abstract void handleTask(Task task, JobProcessor.JobItemState state) throws Exception;
	
	public void initialize() throws Exception {
	    ;
	}
	public void onFinishJob(Task task) throws Exception {
	    ;
	}
	public void cleanup() {
	    ;
	}
	
	public boolean isAsync()
	{
		return false;
	}
}
