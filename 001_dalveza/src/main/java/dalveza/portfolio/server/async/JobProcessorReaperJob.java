/*
 * Quartz job that purges old jobs from AsyncJobManager: each firing calls
 * AsyncJobManager.removeOldJobs, and addJob registers this class with a scheduler under fixed job
 * and trigger names on an hourly trigger.
 */
package dalveza.portfolio.server.async;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProcessorReaperJob implements Job{

	private static final Logger log = LoggerFactory.getLogger(JobProcessorReaperJob.class);

	/**
	 * Because these names are fixed, a second addJob on the same scheduler clashes with the job
	 * already stored, which surfaces as a logged SchedulerException.
	 */
	public static final String JOB_NAME              = "JobProcessor Reaper Job";
	public static final String TRIGGER_NAME          = "JobProcessor Reaper Trigger";

	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		AsyncJobManager.removeOldJobs();
	}

	/**
	 * This function adds a job which will occur every hour
	 * to reap old jobs from the JobProcessor
	 *
	 * @param scheduler used to schedule the job
	 */
	public static void addJob(Scheduler scheduler)
	{
		if (scheduler == null) throw new IllegalArgumentException("Scheduler param cannot be null.");

		JobDetail jobDetail = new JobDetail(JOB_NAME, null, JobProcessorReaperJob.class);
		Trigger trigger = TriggerUtils.makeHourlyTrigger(TRIGGER_NAME);

		try {
			// A scheduling failure is logged and swallowed, so callers never see the error.
			scheduler.scheduleJob(jobDetail, trigger);
		}
		catch (SchedulerException se) {
			log.error("Could not schedule the JobProcessor reaper job", se);
		}

		log.debug("Scheduled automatic JobProcessor reaper job.");
	}

}
