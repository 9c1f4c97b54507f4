/*
 * Runs scheduled synchronization for watch folders by pairing a static map of watch-folder id to
 * processor with a Quartz scheduler. register always records the processor. For folders set to
 * sync on schedule, it also adds a Quartz job and a cron trigger that share one name built from
 * the folder id. When the trigger fires, SyncWatchfolderJob reads the id back from the job data,
 * finds the processor in the map and queues a manual sync request. initialize must run before
 * register or unregister, because both use the scheduler field.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.WatchFolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchFolderScheduler
{   
    private static final Logger log = LoggerFactory.getLogger(WatchFolderScheduler.class);
	
	/**
	 * Stays null until initialize runs.
	 */
	private static Scheduler scheduler;
	
	/**
	 * Quartz builds SyncWatchfolderJob from its class with no reference to this scheduler, so the
	 * job reaches processors only through this static, concurrent map.
	 */
	private static final Map<String, WatchFolderProcessor> watchFolderIdMapProcessor = new ConcurrentHashMap<String, WatchFolderProcessor>();
	
	static final String kQuartzGroupName = "watchfolders";
	
	static final String kWatchFolderIdKey = "watchFolderId";
	
	public static void initialize() throws Exception
	{
        scheduler = (new StdSchedulerFactory()).getScheduler();
        scheduler.start();
	}
	
	public static void register(WatchFolderProcessor processor)
	{
		WatchFolder watchFolder = processor.getWatchFolder();
		
		// Added even when the folder has no schedule, and kept when scheduling fails below.
		watchFolderIdMapProcessor.put(watchFolder.getWatchFolderId(), processor);
		
		if (watchFolder.getSynchronize() == SyncOptions.onSchedule)
		{
			String cronExpression = computeCronExpression(watchFolder);
			
			String quartzJobId = watchFolderJobName(watchFolder);
			
	        // Jobs and triggers are named "watchfolder-" plus the folder id, which lets unregister
	        // find the job again from the folder alone.
	        JobDetail job = new JobDetail(quartzJobId, kQuartzGroupName, WatchFolderScheduler.SyncWatchfolderJob.class);
	        job.getJobDataMap().put(kWatchFolderIdKey, watchFolder.getWatchFolderId());
	        
	        try
	        {
	            // The trigger takes the same name as the job and points at it through the job name
	            // and group arguments.
	            CronTrigger trigger = new CronTrigger(quartzJobId, kQuartzGroupName, quartzJobId, kQuartzGroupName, cronExpression);

	            // The job is added with replace set to true before the trigger is scheduled,
	            // because the trigger refers to the job by name.
	            scheduler.addJob(job, true);
	            scheduler.scheduleJob(trigger);
	        }
	        catch (Exception e)
	        {
	    		// Failures are logged, not rethrown, so register still returns normally.
	    		log.error("Unable to schedule synchronization for watchfolder " + watchFolder.getPath(), e);
	        }
		}
	}

	public static void unregister(WatchFolderProcessor processor)
	{
		watchFolderIdMapProcessor.remove(processor.getWatchFolder().getWatchFolderId());
		
		try
		{
			// Deleting a Quartz job also removes its triggers.
			scheduler.deleteJob(watchFolderJobName(processor.getWatchFolder()), kQuartzGroupName);
		}
		catch (Exception e)
		{
			log.error("unable to delete watchfolder job", e);
		}
	}
	
    public static class SyncWatchfolderJob implements Job
    {
        public void execute(JobExecutionContext context) throws JobExecutionException
        {
        	// The folder id stored by register is how a firing links back to the current
        	// processor.
        	String watchFolderId = (String) context.getJobDetail().getJobDataMap().get(kWatchFolderIdKey);
        	
        	try
        	{
        		WatchFolderProcessor processor = watchFolderIdMapProcessor.get(watchFolderId);
            	if (processor != null)
            	{
    				AutoSyncLogger logger = new AutoSyncLogger(watchFolderId, processor.getWatchFolder().getPath());
    				logger.log(1, "Executing onSchedule sync job");
            		// Queues a request on the processor, so the sync runs there instead of on the
            		// Quartz thread.
            		processor.addRequest(WatchFolderProcessor.Request.manualSync(""));
            	}
            	else
            	{
            		log.warn("Processor for watchFolderId "+ watchFolderId + " not found. Unable to sync on schedule.");
            	}
        	}
        	catch (Exception e)
        	{
            	log.error("Unable to add sync request for watchfolder " + watchFolderId, e);
            	// Wrapping the failure lets Quartz see that this firing failed.
            	throw new JobExecutionException(e);
        	}
        }        	
    }
	
	/**
	 * Builds a Quartz cron string (seconds, minutes, hours, day of month, month, day of week) from
	 * the frequency and a start offset. For example, offset 3725 gives seconds 5, minutes 2 and
	 * hours 1. With frequency 900 this yields "5 2/15 * * * ?", which fires at :02:05, :17:05 and
	 * so on each hour. Frequency 7200 gives "5 2 1/2 * * ?", and 86400 gives "5 2 1 * * ?".
	 */
	static String computeCronExpression(WatchFolder wf)
	{
		int MINUTE = 60;
		int HOUR = 3600;
		int DAY = 86400;
		
		int frequency = wf.getSyncFrequencyInSeconds();
		int offset = wf.getSyncStartTimeInSecondsFromMidnight();
		
		int seconds = offset % 60;
		int minutes = (offset / 60) % 60;
		int hours = (offset / 3600);
		
		String result = seconds + " ";
		if (frequency == MINUTE) result += "* * * * ?";
		else if (frequency < HOUR) result += (minutes % (frequency / 60)) + "/" + (frequency / 60) + " * * * ?";
		else if (frequency == HOUR) result += minutes + " * * * ?";
		else if (frequency < DAY) result += minutes + " " + (hours % (frequency / 3600)) + "/" + (frequency / 3600) + " * * ?";
		else result += minutes + " " + hours + " * * ?";
		
		return result;
	}

	private static String watchFolderJobName(WatchFolder watchFolder)
	{
		return "watchfolder-" + watchFolder.getWatchFolderId();
	}
}
