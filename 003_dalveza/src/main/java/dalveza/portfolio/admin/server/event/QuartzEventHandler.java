package dalveza.portfolio.admin.server.event;

import dalveza.portfolio.admin.server.quartz.SendBackupRestoreEmailJob;
import dalveza.portfolio.util.event.BaseEventDispatcher;
import dalveza.portfolio.util.event.Event;
import dalveza.portfolio.util.event.Handler;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event dispatcher that handles Server Events of different Types This is the
 * Main DispatchService that is configured in the BaseEventDispatcher
 */
public class QuartzEventHandler implements Handler
{
    private static final Logger log = LoggerFactory.getLogger(QuartzEventHandler.class);

    private Scheduler scheduler;

    private static final QuartzEventHandler INSTANCE;

    /**
     * Initialize Scheduler.
     */
    static
    {
        try
        {
            INSTANCE = new QuartzEventHandler();
            INSTANCE.scheduler = new StdSchedulerFactory().getScheduler();
            INSTANCE.scheduler.start();
            // set this object as the default handler!!
            BaseEventDispatcher.setDefaultHandler(INSTANCE);
        }
        catch (SchedulerException e)
        {
            log.error("Event scheduler service initialization failed: ", e);
            throw new RuntimeException("Event scheduler service initialization failed", e);
        }
        log.info("Event scheduler service initialization complete.");
    }

    /**
     * Shutdown the dispatcher.
     */
    public static void shutdown()
    {
        try
        {
            INSTANCE.scheduler.shutdown();
        }
        catch (SchedulerException e)
        {
            log.debug(e.getMessage(), e);
            log.error("Error stopping trigger action scheduler service.");
        }
        log.info("trigger action scheduler service shutdown complete.");
    }

    /**
     * Get singleton instance of this class.
     * 
     * @return singleton instance of this class
     */
    public final static QuartzEventHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Handle a particular Event
     * @param event The Event to be processed
     */
    public void handle(Event event)
    {
        // we only handle BackupRestoreEvents for now.
        try
        {
            if (event instanceof BackupRestoreEvent)
            {
                BackupRestoreEvent e = (BackupRestoreEvent)event;
                JobDetail d = new JobDetail("backup/restore email notification: " + e.getBackupEventType(),
                        SendBackupRestoreEmailJob.class);
                d.getJobDataMap().put(SendBackupRestoreEmailJob.BACKUP_RESTORE_EVENT_KEY, e);

                // trigger immediate execution of these.
                getInstance().scheduler.scheduleJob(d, new SimpleTrigger(e.getBackupEventType().toString()));
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        log.debug("Handled event type: " + event.getClass().getName());
    }

}
