/*
 * Contract for registering jobs with a given Quartz scheduler.
 */
package dalveza.esp.core.scheduler;

import org.quartz.Scheduler;

public interface QuartzJobAdderIF {
	public void addJobs(Scheduler scheduler);
}
