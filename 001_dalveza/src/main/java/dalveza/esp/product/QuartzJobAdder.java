/*
 * Registers four maintenance jobs with a Quartz Scheduler. Each job is added in its own try block,
 * so when one fails to register the failure is logged and the rest are still added.
 */
package dalveza.esp.product;

import dalveza.esp.core.scheduler.LogReaperJob;
import dalveza.esp.core.scheduler.QuartzJobAdderIF;
import dalveza.portfolio.server.async.JobProcessorReaperJob;
import dalveza.portfolio.server.audit.AuditEventsReaperJob;
import dalveza.portfolio.server.usage.UsageJob;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzJobAdder implements QuartzJobAdderIF {
	private static final Logger log = LoggerFactory.getLogger(QuartzJobAdder.class);

	/**
	 * No exception leaves this method, so the caller cannot tell whether any job was added;
	 * failures show up only in the error log.
	 */
	public void addJobs(Scheduler scheduler) {
		try {
			LogReaperJob.addJob(scheduler);
			
		} catch (Exception e) {
           log.error("Failed adding the LogReaperJob.", e);
		}
		try {
			UsageJob.addJob(scheduler);
			
		} catch (Exception e) {
           log.error("Failed adding the UsageJob.", e);
		}
		try {
			// reap obsolete job processor entries
			JobProcessorReaperJob.addJob(scheduler);
			
		} catch (Exception e) {
           log.error("Failed adding the JobProcessor Reaper Job", e);
		}
		try {
			// reap obsolete audit events
			AuditEventsReaperJob.addJob(scheduler);
			
		} catch (Exception e) {
           log.error("Failed adding the Audit Events Reaper Job", e);
		}
	}
}
