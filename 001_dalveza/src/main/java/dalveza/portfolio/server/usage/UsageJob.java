/*
 * Builds a usage snapshot of the server and writes it to the usage log, and optionally sends it as
 * RTI events. addJob schedules the job on an hourly trigger. The last-snapshot time is stored as a
 * server property, and doExecute returns early unless 24 hours have passed or force is set, so
 * hourly runs give at most one snapshot a day. Each section of the snapshot is logged as its own
 * line, as an array or an object depending on its key.
 */
package dalveza.portfolio.server.usage;

import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.db.DB;

import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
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

public class UsageJob implements Job
{
    private static final Logger log = LoggerFactory.getLogger(UsageJob.class);

    public static final String JOB_NAME = "Usage Job";
    public static final String TRIGGER_NAME = "UsageJob Trigger";
    
    public static void addJob(Scheduler scheduler)
    {
        // A null scheduler is rejected before any job or trigger is built.
        if (scheduler == null) { throw new IllegalArgumentException("Scheduler param cannot be null."); }

        // Create the Job
        JobDetail jobDetail = new JobDetail(JOB_NAME, null, UsageJob.class);

        // Create a the trigger that fires the job every hour.
        Trigger trigger = TriggerUtils.makeHourlyTrigger(TRIGGER_NAME);

        // Schedule the Job
        try
        {
            // A scheduling failure is logged and not rethrown, so start-up continues without the
            // usage job.
            scheduler.scheduleJob(jobDetail, trigger);
        }
        catch (SchedulerException e)
        {
            log.error("Could not schedule the UsageJob job", e);
        }

        log.debug("Scheduled automatic UsageJob job.");
    }

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
    	// Scheduled runs send RTI events and never force, so the 24-hour check always applies to
    	// them.
    	doExecute(true, false);
    }
    
    public void doExecute(boolean sendRTIEvent, boolean force) {
    	final String kLastUsageSnapshot = "last usage snapshot";
    	long now = System.currentTimeMillis();
    	if(!force) {
	    	// check if snapshot has been done in the last 24 hrs
	    	long lastUsage = 0;
	    	try {
	    		String sLastUsage = new DB().getServerProperty(kLastUsageSnapshot);
	    		if(sLastUsage != null) {
	    			lastUsage = Long.valueOf(sLastUsage);
	    		}
	    	} catch(Exception e) {
	    		log.error("unable to retrieve last usage timestamp", e);
	    	}
	    	// The window is 86,400,000 ms. With lastUsage 1,000, a run at now 86,400,999 returns,
	    	// and a run at now 86,401,000 goes on.
	    	if(now < (lastUsage + (1000 * 60 * 60 * 24))) {
	    		return;
	    	}
    	}

    	try {
    		// The timestamp is saved before the snapshot is built, so a later failure still counts
    		// as today's snapshot. A failed save is only logged, so the next hourly run tries
    		// again.
    		new DB().setServerProperty(kLastUsageSnapshot, String.valueOf(now));
    	}
    	catch(Exception e) {
    		log.error("unable to set usage snapshot timestamp", e);
    	}

		JSONObject snapshot = getUsageSnapshot();
		writeUsageSnapshotToLog(snapshot);
		if(sendRTIEvent) RTI_Utils.sendEventsForUsageSnapshot(snapshot);
    }
    
    /**
     * Builds one JSON object with a key per section. putOpt skips a section whose value is null,
     * so that key is left out and is never logged.
     */
    public JSONObject getUsageSnapshot() {
		JSONObject snapshot = new JSONObject();
		try
		{
			snapshot.putOpt("JVM_PROPERTIES", UsageSnapshotUtils.getJvmProperties() );
			snapshot.putOpt("SERVER_PROPERTIES", UsageSnapshotUtils.getServerProperties() );
            snapshot.putOpt("CATALOGS", UsageSnapshotUtils.getCatalogsInfo() );
            snapshot.putOpt("DISK_INFO", UsageSnapshotUtils.getDiskInfo() );
	    	snapshot.putOpt("MEDIA_ENGINES", UsageSnapshotUtils.getMediaEngines() );
	    	snapshot.putOpt("LDAP_CONFIG", UsageSnapshotUtils.getLdapConfig() );
	    	snapshot.putOpt("TOP_EXTENSIONS", UsageSnapshotUtils.getTopExtensions() );
	    	snapshot.putOpt("USER_INFO", UsageSnapshotUtils.getUserInfo() );
	    	snapshot.putOpt("PORTS_CONFIG", UsageSnapshotUtils.getPortsConfig() );
	    	snapshot.putOpt("EMAIL_CONFIG", UsageSnapshotUtils.getEmailConfig() );
	    	snapshot.putOpt("BACKUP_CONFIG", UsageSnapshotUtils.getBackupConfig() );
	    	snapshot.putOpt("SERVER_SCRIPT_INFO", UsageSnapshotUtils.getServerScriptInfo() );
		} 
		catch (JSONException e) 
		{
			log.error("Could not make JSON from usage snapshot", e);
		}
		finally
		{
			// clearHandle runs whether or not building succeeds, after all the UsageSnapshotUtils
			// calls have used the database.
			DB.clearHandle();

        }
		
		return snapshot;
    }
    
    /**
     * Lists the sections whose values are JSON arrays; all other keys are read as objects. A new
     * array section must be added here.
     */
    private static boolean isArray(String key)
    {
    	switch (key)
    	{
    	case "CATALOGS":
    	case "DISK_INFO":
    	case "MEDIA_ENGINES":
    	case "LDAP_CONFIG":
    	case "TOP_EXTENSIONS":
    	case "SERVER_SCRIPT_INFO":
    		return true;
    	}
    	return false;
    }
    
    void writeUsageSnapshotToLog(JSONObject snapshot)
    {
    	try
    	{
        	Iterator<String> keys = snapshot.keys();
        	// optJSONArray and optJSONObject give null when the value has the other type, and
        	// UsageLog skips nulls. So a key put in the wrong group is dropped without warning.
        	keys.forEachRemaining(key -> 
        	{
        		if (isArray(key))
        		{
                    UsageLog.log(key, snapshot.optJSONArray(key));
        		}
        		else 
        		{
                    UsageLog.log(key, snapshot.optJSONObject(key));
        		}
        	});
    	}
    	finally
    	{
    		DB.clearHandle();
    	}
    }
}
