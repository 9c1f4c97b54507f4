/*
 * Quartz job that takes the Event stored under "SOURCE_EVENT" in the merged job and trigger data
 * map and hands it to ScriptManager so the scripts bound to that event run.
 */
package dalveza.portfolio.server.scripting;

import dalveza.portfolio.util.event.Event;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteScriptQuartzJob implements Job
{
    private static Logger log = LoggerFactory.getLogger( ExecuteScriptQuartzJob.class);
    
    @Override
    public void execute( JobExecutionContext context) throws JobExecutionException 
    {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Event event = (Event)dataMap.get( "SOURCE_EVENT");
        // Script failures are logged and swallowed, so Quartz never receives a
        // JobExecutionException from them.
        try { ScriptManager.invokeScriptsForEvent( event); }
        catch ( Exception e) { log.error( "Exception invoking scripts for event '" + event.toString() + "'", e); }
    }
    
}
