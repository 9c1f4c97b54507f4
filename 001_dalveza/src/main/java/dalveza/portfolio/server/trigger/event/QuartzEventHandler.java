/*
 * Turns dispatched events into one-shot Quartz jobs. initialize creates and starts a scheduler on
 * the single instance and makes that instance the dispatcher's default handler; shutdown stops the
 * scheduler. For each event, handle picks the job classes, always including the script job and
 * adding the gallery email job for gallery-changed events. It stores the event in each job's data
 * map under SOURCE_EVENT and schedules the job to fire once.
 */
package dalveza.portfolio.server.trigger.event;

import dalveza.portfolio.server.scripting.ExecuteScriptQuartzJob;
import dalveza.portfolio.server.trigger.quartz.SendGalleryChangedEmailJob;
import dalveza.portfolio.util.event.BaseEventDispatcher;
import dalveza.portfolio.util.event.Event;
import dalveza.portfolio.util.event.Handler;

import java.util.HashSet;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzEventHandler implements Handler
{
    private static final Logger log = LoggerFactory.getLogger (QuartzEventHandler.class);
    
    private Scheduler scheduler;
    /**
     * The only instance; its scheduler field is set by initialize alone, so initialize must run
     * before handle or shutdown.
     */
    private static final QuartzEventHandler INSTANCE = new QuartzEventHandler();
    
    public static void initialize()
    {
        try
        {
            INSTANCE.scheduler = new StdSchedulerFactory().getScheduler();
            INSTANCE.scheduler.start();
            
            // The handler is registered only after the scheduler has started, so no event reaches
            // handle while the scheduler field is still null.
            BaseEventDispatcher.setDefaultHandler (INSTANCE);
        }
        catch (SchedulerException e)
        {
            log.error ("Trigger action scheduler service initialization failed: ", e);
            // Start-up failure is rethrown unchecked, so the caller cannot go on without a
            // scheduler.
            throw new RuntimeException ("Trigger action scheduler service initialization failed", e);
        }
        
        log.info ("Trigger action scheduler service initialization complete.");
    }
    
    public static void shutdown()
    {
        try
        {
            // If initialize never ran, scheduler is null here and this throws a
            // NullPointerException, which the SchedulerException catch does not handle.
            INSTANCE.scheduler.shutdown();
        }
        catch (SchedulerException e)
        {
            log.debug (e.getMessage(), e);
            log.error ("Error stopping trigger action scheduler service.");
        }
        
        log.info ("trigger action scheduler service shutdown complete.");
    }
    
    public static final QuartzEventHandler getInstance()
    {
        return INSTANCE;
    }
    
    private static String createJobName (Class<?> jobClass, Event sourceEvent)
    {
        // The name joins the job class with the event text, for example
        // "SendGalleryChangedEmailJob,GALLERY_CHANGED_EVENT: catalogId=...", so each job class
        // gets its own name for the same event.
        return jobClass.getSimpleName() + "," + sourceEvent.toString();
    }
    
    private static void scheduleJobs (Event event, Set<Class<? extends Job>> jobClasses) throws Exception
    {
        for (Class<? extends Job> jobClass : jobClasses)
        {
            String jobName = createJobName (jobClass, event);
            JobDetail d = new JobDetail (jobName, jobClass);
            // The job reads the event back under this key; SendGalleryChangedEmailJob expects
            // exactly "SOURCE_EVENT".
            d.getJobDataMap().put ("SOURCE_EVENT", event);
            // An equal event may still have a trigger pending under this name. Removing it first
            // lets the new schedule replace it instead of failing on a duplicate name.
            getInstance().scheduler.unscheduleJob (jobName, d.getGroup());
            // A SimpleTrigger made with only a name fires once, as soon as the scheduler can run
            // it.
            getInstance().scheduler.scheduleJob (d, new SimpleTrigger (jobName));
        }
    }
    
    public void handle (Event event)
    {
        try
        {
            Set<Class<? extends Job>> jobClasses = new HashSet<Class<? extends Job>>();
            switch (event.getType())
            {
            case GalleryChangedEvent.GALLERY_CHANGED_EVENT:
                jobClasses.add(SendGalleryChangedEmailJob.class);
                break;
            default:
                break;
            }

            // The script job is added for every event type, after the type-specific ones.
            jobClasses.add(ExecuteScriptQuartzJob.class);
            scheduleJobs (event, jobClasses);
        }
        catch (Exception e)
        {
            log.debug (e.getMessage(), e);
        }
        
        log.debug ("Handled event type: " + event.getClass().getName());        
    }
}
