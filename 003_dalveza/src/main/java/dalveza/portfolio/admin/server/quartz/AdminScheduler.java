/*
 * Holds a single Quartz scheduler for the admin server, created and started lazily on first use
 * and loaded with the license job. getInstance runs init on every call. init is synchronized and
 * guarded by the volatile flag, so setup happens once unless it fails; on failure the flag stays
 * false and the next call retries. shutdown stops the scheduler and clears the flag so a later
 * init builds a fresh one.
 */
package dalveza.portfolio.admin.server.quartz;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main scheduler service class for the Portfolio Admin Server.
 * 
 */
public class AdminScheduler
{
    private static final Logger log = LoggerFactory.getLogger(AdminScheduler.class);

    private Scheduler scheduler;

    private static final AdminScheduler INSTANCE = new AdminScheduler();

    private static volatile boolean initialized = false;

    public static AdminScheduler getInstance()
    {
        init();
        
        return INSTANCE;
    }
    
    public static synchronized void init()
    {
        if (!initialized)
        {
            try
            {
                INSTANCE.scheduler = new StdSchedulerFactory().getScheduler();
                INSTANCE.scheduler.start();
                
                // Failures inside addJobs are caught and logged there, so a job that cannot be
                // added does not stop the scheduler from being marked initialized.
                addJobs();
            }
            catch (SchedulerException e)
            {
                log.error("Admin scheduler service initialization failed: ", e);
                
                return;
            }
            
            log.info("Admin scheduler service initialization complete.");
            
            initialized = true;
        }
    }

    public static void shutdown()
    {
        try
        {
            // Uses the scheduler created by init, so init must have succeeded first.
            INSTANCE.scheduler.shutdown();
            initialized = false;
        }
        catch (SchedulerException e)
        {
            log.debug(e.getMessage(), e);
            log.error("Error stopping admin scheduler service.");
        }
        log.info("Admin scheduler service shutdown complete.");
    }
    
    public static void addJobs()
    {
        try
        {
            LicenseJob.addJob(INSTANCE.scheduler);
        }
        catch (Exception e)
        {
            log.error("Failed adding the License Job.", e);
        }
    }
}
