package dalveza.portfolio.server.audit;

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
 * Job Class to clean up asset deletion events in elastic search
 */
public class AuditEventsReaperJob implements Job {

    public static final String JOB_NAME = "Audit Events Reaper Job";
    public static final String TRIGGER_NAME = "Audit Events Reaper Trigger";
    private static final Logger log = LoggerFactory.getLogger(AuditEventsReaperJob.class);

    /**
     * Adds this {@link AuditEventsReaperJob} to the given {@link Scheduler}, to run daily at 3:15.
     * @param scheduler the scheduler to which to add this job.
     */
    public static void addJob(Scheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("Scheduler param cannot be null.");
        }
        JobDetail jobDetail = new JobDetail(JOB_NAME, null, AuditEventsReaperJob.class);
        Trigger trigger = TriggerUtils.makeDailyTrigger(TRIGGER_NAME, 3, 15);
        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            log.error("Could not schedule the Audit Events Reaper job", e);
        }
        log.debug("Scheduled automatic Audit Events Reaper job.");
    }

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.debug("Starting scheduled audit event reaper job.");
        Audit.reapAssetDeletionEvents();
        log.debug("Ended scheduled audit event reaper job.");
    }

}
