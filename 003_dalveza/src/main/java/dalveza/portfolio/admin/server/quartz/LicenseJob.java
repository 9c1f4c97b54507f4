/*
 * Schedules and runs a daily Quartz job that calls Bonfire.getLicensingInfoAndActivate. addJob
 * registers the job and its trigger with a given scheduler. Quartz then creates a LicenseJob
 * instance and calls execute at each firing.
 */
package dalveza.portfolio.admin.server.quartz;

import dalveza.portfolio.admin.server.bonfire.Bonfire;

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

/**
 * The Quartz Job to run the License Job.
 */
public class LicenseJob implements Job
{
    private static final Logger log = LoggerFactory.getLogger(LicenseJob.class);

    public static final String JOB_NAME = "License Job";
    public static final String TRIGGER_NAME = "License Job Trigger";

    public static void addJob(Scheduler scheduler)
    {
        if (scheduler == null)
        {
            throw new IllegalArgumentException("Scheduler param cannot be null.");
        }

        // A null group puts the job in the scheduler's default group; scheduling a second job
        // under the same name and group makes scheduleJob throw, which is only logged below.
        JobDetail jobDetail = new JobDetail(JOB_NAME, null, LicenseJob.class);
        
        // This will happen once a day (at midnight)
        Trigger trigger = TriggerUtils.makeDailyTrigger(TRIGGER_NAME, 0, 0);
        try
        {
            scheduler.scheduleJob(jobDetail, trigger);
        }
        catch (SchedulerException e)
        {
            log.error("Could not schedule the License job", e);
        }
        log.debug("Scheduled automatic License job.");
    }

    public void execute(JobExecutionContext context) throws JobExecutionException
    {        
        // Every exception is caught and logged here, so the job never reports failure to Quartz
        // and the next daily run still fires.
        try
        {
            log.debug("Started running License job");
            // Execute the getLicensingInfoAndActivate method
            Bonfire.getLicensingInfoAndActivate();
            log.debug("Finished running License job");
        }
        catch (Exception e)
        {
            log.error("Could not get licensing info and activate");
        }
    }
}
