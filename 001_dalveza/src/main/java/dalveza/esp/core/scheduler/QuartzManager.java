package dalveza.esp.core.scheduler;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.product.QuartzJobAdder;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzManager {
    /*
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(QuartzManager.class);

    private Scheduler scheduler = null;

    /*
     * Singleton bits
     */
    private static QuartzManager instance = new QuartzManager();

    public static QuartzManager getInstance() {
        return instance;
    }

    // prevent instantiation
    private QuartzManager() {
        // prevent instantiation
    }

    // scheduler accessor
    public Scheduler getScheduler() {
        return scheduler;
    }


    /**
     * Start the Quartz scheduler service.
     */
    public void startSchedulerService() {
        // Start up the Quartz scheduler
        SchedulerFactory schedulerFactory = new StdSchedulerFactory();
        try {
            this.scheduler = schedulerFactory.getScheduler();
            this.getScheduler().start();

        } catch (SchedulerException ex) {
            log.error("Error starting Quartz scheduler service: ", ex);
        }
        log.info("Started Quartz scheduler service.");
    }

    /**
     * Stop the Quartz scheduler service.
     */
    public void stopSchedulerService() {
        try {
            this.getScheduler().shutdown();
        } catch (SchedulerException ex) {
            log.error("Error stopping Quartz scheduler service: ", ex);
        }
        log.info("Stopped Quartz scheduler service.");
    }

    /**
     * Immediately runs the job identified by the supplied job and group names.
     * @param jobName The name of the job.
     * @param groupName The group name for grouping jobs.
     * @throws EspException if an error occurs.
     */
    public void triggerJob(String jobName, String groupName) throws EspException {
        try {
            getScheduler().triggerJob(jobName, groupName);
        } catch (SchedulerException ex) {
            throw new InternalServerException("Unable to trigger job '" + jobName + "'", ex);
        }
    }

    /**
     * Method used to add jobs to the scheduler. It passes the current Scheduler to the {@link QuartzJobAdder}
     * which then delegates to whichever products custom job adder class to add its jobs.
     */
    public void addJobs() {

        try {
            QuartzJobAdderIF adderInterface = new QuartzJobAdder();
            adderInterface.addJobs(this.getScheduler());
        }
        catch (Exception e) {
            log.error("Error adding Quartz jobs: ", e);
        }
    }
}
