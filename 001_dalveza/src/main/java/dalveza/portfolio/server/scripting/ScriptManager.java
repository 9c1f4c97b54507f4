/*
 * Loads every regular file ending in .js from the custom-scripts folder under the data directory
 * and compiles each one in its own Nashorn engine. Each compiled script goes into a static map
 * keyed by file name, along with the entry points, permissions, schedule and job options that its
 * getProperties function declares. initialize must run first: it starts the Quartz scheduler,
 * performs one synchronous rescan, then starts a thread that rescans every ten seconds,
 * recompiling files whose modification time grew and dropping entries whose files disappeared.
 * Server events, scheduled jobs and direct callers all reach scripts through this map, and each
 * rescan that finds a change bumps the all-catalogs change-status counter.
 */
package dalveza.portfolio.server.scripting;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.ServerScript;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.trigger.event.AssetCatalogedEvent;
import dalveza.portfolio.server.trigger.event.GalleryChangedEvent;
import dalveza.portfolio.server.trigger.event.MetadataUpdatedEvent;
import dalveza.portfolio.util.event.Event;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptManager
{
    /**
     * Constant names serve both as JavaScript function names and as the strings stored in each
     * entry's triggerPoints, so renaming one breaks matching against existing scripts.
     */
    public static enum EntryPoint { onCataloged, onMetadataUpdated, onGalleryChanged, onSchedule, onJobInitialize, onJobEachAsset, onJobFinalize };

    private static final Logger log = LoggerFactory.getLogger(ScriptManager.class);

    private static NashornScriptEngineFactory engineFactory = new NashornScriptEngineFactory();
    /**
     * Keyed by the file name including its extension, for example "tag.js"; the public readers go
     * through synchronized methods.
     */
    private static Map<String, ScriptEntry> scripts = new HashMap<>();
    /**
     * Resolved once when the class loads, so Manifest must already know the data directory by
     * then.
     */
    private static final String scriptsFolder = new File(Manifest.getDataDirectory(), "custom-scripts").getAbsolutePath();
    /**
     * Milliseconds the monitor thread sleeps between rescans.
     */
    private static final int SCAN_INTERVAL = 10000;
    /**
     * Quartz group shared by every script job and trigger; within it, names come from each
     * script's eventId.
     */
    private static final String kGroupName = "scripts";

    /**
     * Maps the event type to an entry-point function name, then calls that function in each loaded
     * script that declared it; other event types return before any script is touched. An exception
     * thrown by one script propagates out of the loop, so scripts later in the iteration do not
     * receive that event.
     */
    public static void invokeScriptsForEvent(Event event) throws Exception
    {
        String functionName = null;

        switch ( event.getType() )
        {
            case "ASSET_CATALOGED_EVENT":
                functionName = EntryPoint.onCataloged.toString();
                break;
            case "METADATA_UPDATED_EVENT":
                functionName = EntryPoint.onMetadataUpdated.toString();
                break;
            case "GALLERY_CHANGED_EVENT":
                functionName = EntryPoint.onGalleryChanged.toString();
                break;
            default:
                return;
        }

        // Iterates a copy made under the class lock, so entries added or removed meanwhile do not
        // affect this loop.
        Collection<ScriptEntry> entries = ScriptManager.getScriptEntries();

        for ( ScriptEntry entry : entries )
        {
            // Entries whose file failed to load have a null script and are skipped.
            if ( entry.script != null && entry.triggerPoints.contains( functionName ) )
            {
                // Each script owns its engine, so the function is resolved in that script's
                // globals only.
                Invocable invocableEngine = (Invocable)entry.script.getEngine();

                // The cast below assumes each type string is produced only by the matching event
                // class.
                switch ( event.getType() )
                {
                    case "ASSET_CATALOGED_EVENT":
                        AssetCatalogedEvent assetCatalogedEvent = (AssetCatalogedEvent)event;

                        // The script function receives (catalogId, assetId).
                        invocableEngine.invokeFunction(functionName, assetCatalogedEvent.catalogId, assetCatalogedEvent.assetId);
                        break;

                    case "METADATA_UPDATED_EVENT":
                        MetadataUpdatedEvent metadataUpdatedEvent = (MetadataUpdatedEvent)event;
                        // Adds the changes value as a third argument after catalog and asset ids.
                        invocableEngine.invokeFunction(functionName, metadataUpdatedEvent.catalogId, metadataUpdatedEvent.assetId,
                                metadataUpdatedEvent.changes);
                        break;

                    case "GALLERY_CHANGED_EVENT":
                        GalleryChangedEvent galleryChangeEvent = (GalleryChangedEvent)event;
                        // Passes five arguments in this order: catalog guid, gallery id, whether
                        // items were added, the asset query and the asset count.
                        invocableEngine.invokeFunction(functionName, galleryChangeEvent.getCatalogGuid(),
                                galleryChangeEvent.getGalleryId(), galleryChangeEvent.getWereItemsAdded(),
                                galleryChangeEvent.getAssetQuery(), galleryChangeEvent.getAssetCount());
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns false for an unknown name; a script that failed to load has an empty triggerPoints
     * set, so it also yields false.
     */
    public static boolean hasEntryPoint(String scriptName, EntryPoint entryPoint) throws Exception
    {
        ScriptEntry scriptEntry = getScriptEntry(scriptName);

        return ( scriptEntry == null ) ? false : scriptEntry.triggerPoints.contains(entryPoint.toString());
    }

    /**
     * Passes params as the single argument to the function; scheduled runs pass null. Throws for
     * an unknown name, or for a file that is known but failed to load.
     */
    public static void invokeScriptForEntryPoint(String scriptName, EntryPoint entryPoint, Object params) throws Exception
    {
        ScriptEntry scriptEntry = getScriptEntry(scriptName);

        if( scriptEntry == null )
        {
            throw new Exception("Unknown script '" + scriptName + "'");
        }

        if( scriptEntry.script == null )
        {
            throw new Exception("Script not available '" + scriptName + "'");
        }

        ((Invocable)scriptEntry.script.getEngine()).invokeFunction(entryPoint.toString(), params);
    }

    /**
     * Returns true on the first declared match; an empty array yields false.
     */
    private static boolean hasAnyEntryPoint(ScriptEntry scriptEntry, EntryPoint[] entryPoints)
    {
        boolean result = false;
        for ( EntryPoint ep : entryPoints )
        {
            if ( scriptEntry.triggerPoints.contains(ep.toString()) )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A null perms set means no filtering, and canAdministerCatalog passes every script. Otherwise
     * the user must hold every permission the script declared, so a script declaring none always
     * passes. Example: a script requiring {A, B} with a user holding only {A} gives false.
     */
    private static boolean arePermissionsSatisfied(ScriptEntry scriptEntry, Set<UserPermission> perms)
    {
        boolean result = ( perms == null ) ? true : perms.contains(UserPermission.canAdministerCatalog);

        if ( !result )
        {
            result = true;
            for ( UserPermission perm : scriptEntry.permissions )
            {
                if ( !perms.contains(perm) )
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds fresh ServerScript descriptors rather than exposing entries, copying display name,
     * file name and the three job options.
     */
    public synchronized static Set<ServerScript> getScriptsWithAnyOf(EntryPoint[] entryPoints, Set<UserPermission> perms)
    {
        Set<ServerScript> result = new HashSet<>();
        for ( Map.Entry<String, ScriptEntry> entry : scripts.entrySet() )
        {
            ScriptEntry scriptEntry = entry.getValue();
            if ( hasAnyEntryPoint(scriptEntry, entryPoints) && arePermissionsSatisfied(scriptEntry, perms) )
            {
                ServerScript script = new ServerScript(scriptEntry.displayName, scriptEntry.filename);
                script.setHasDownloadResult(scriptEntry.hasDownloadResult);
                script.setProcessCurrentOrganizer(scriptEntry.processCurrentOrganizer);
                script.setProcessNoAssets(scriptEntry.processNoAssets);
                result.add(script);
            }
        }
        return result;
    }

    /**
     * Job-capable means declaring onJobEachAsset or onJobFinalize; a script with only
     * onJobInitialize does not qualify.
     */
    public synchronized static boolean canBeRunAsJob(String scriptName, Set<UserPermission> perms)
    {
        ScriptEntry entry = scripts.get(scriptName);
        return entry != null && hasAnyEntryPoint(entry, new EntryPoint[] { EntryPoint.onJobEachAsset, EntryPoint.onJobFinalize }) &&
                arePermissionsSatisfied(entry, perms);
    }

    /**
     * ScriptEntry holds all the necessary objects that refer to a script used by custom script feature.
     * This includes compiled script instances, trigger information, scheduling information, etc.
     */
    public static class ScriptEntry
    {
        /**
         * Null when compiling, evaluating or reading properties failed.
         */
        protected CompiledScript script;
        /**
         * The file's lastModified at load time; rescan reloads only when the file's current time
         * is later.
         */
        public long modified;
        /**
         * Display name starts as the file name and is overridden only when the script supplies
         * one.
         */
        protected ScriptEntry(CompiledScript script, long modified, String filename) { this.script = script; this.modified = modified; this.filename = filename; this.displayName = filename; };
        /**
         * Removes this script's Quartz job by eventId from the scripts group, using the outer
         * scheduler, so initialize must have run.
         */
        protected void shutdown() throws Exception
        {
            scheduler.deleteJob(eventId, kGroupName);
        }

        public Set<String>              triggerPoints = new HashSet<>();
        public Set<UserPermission>      permissions = new HashSet<>();
        public String                   cronExpression = null;
        public String                   eventId = null;
        public String                   filename;
        public String                   displayName;
        public boolean                  hasDownloadResult = false;
        public boolean                  processCurrentOrganizer = false;
        public boolean                  processNoAssets = false;
    }

    /**
     * InvokeScriptJob is a Quartz Job used by scheduled scripts.
     */
    public static class InvokeScriptJob implements Job
    {
        /**
         * Reads the script name that rescan stored under "scriptName", logs and wraps any failure
         * in JobExecutionException, and clears the database handle in finally whether or not the
         * script succeeded.
         */
        public void execute(JobExecutionContext context)
            throws JobExecutionException
        {
            String scriptName = (String)context.getJobDetail().getJobDataMap().get("scriptName");
            try
            {
                runScheduledScript(scriptName);
            }
            catch (Exception e)
            {
                log.error("Exception running scheduled script " + scriptName, e);
                throw new JobExecutionException(e);
            }
            finally
            {
                DB.clearHandle();
            }
        }
    }

    private static void runScheduledScript(String scriptName) throws Exception
    {
        // onSchedule is invoked with a null argument.
        invokeScriptForEntryPoint(scriptName, EntryPoint.onSchedule, null);
    }

    /**
     * ScriptMonitorThread monitors the directory where scripts are stored to see if new scripts have been added,
     * removed or updated.
     *
     * If script have been added, updated or removed, this thread will process those changes and maintain the scripts
     * collection.
     */
    private static class ScriptMonitorThread extends Thread
    {
        /**
         * Set by shutdown together with an interrupt to end the loop.
         */
        public boolean done = false;
        public ScriptMonitorThread()
        {
            super("ScriptMonitorThread");
        }
        public void run()
        {
            // Sleeps before scanning because initialize already performed the first scan. An
            // interrupt ends the sleep early; one more rescan then runs before done is checked
            // again.
            while ( !done )
            {
                try
                {
                    Thread.sleep(SCAN_INTERVAL);
                }
                catch ( Exception e ) {}

                try
                {
                    rescan(new File(scriptsFolder));
                }
                catch ( Exception e )
                {
                    // Failures are logged and the loop keeps going, so a bad scan does not stop
                    // monitoring.
                    log.error("Rescan of scripts folder failed", e);
                }
            }
        }
    };

    private synchronized static ScriptEntry getScriptEntry(String name) throws Exception
    {
        return scripts.get(name);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    public synchronized static Set<ScriptEntry> getScriptEntries()
    {
        Set<ScriptEntry> entries = new HashSet<>();
        entries.addAll(scripts.values());
        return entries;
    }

    /**
     * Loads new or changed .js files, drops entries whose files are gone, schedules jobs for
     * scripts declaring scheduleInfo, and reports whether anything changed.
     */
    private static void rescan(File scriptsFolder) throws Exception
    {
        // now add any new or replace any implementations that have changed by checking modified date.

        if ( !scriptsFolder.isDirectory() )
        {
            log.debug("The folder '" + scriptsFolder.getAbsolutePath() + "' does not exist or is not a directory.");
            return;
        }

        File[] files = scriptsFolder.listFiles();

        // Let's create a list of the potential scripts so we can remove the obsolete ones.
        Set<String> scriptsToRemove = new HashSet<>();
        Set<ScriptManager.ScriptEntry> scheduledEntries = new HashSet<>();
        // Starts with every known name; each file found below removes its own name, leaving only
        // scripts whose files vanished.
        scriptsToRemove.addAll(scripts.keySet());
        boolean foundChanges = false;

        for ( File f : files )
        {
            // Subdirectories and files without the .js suffix are ignored.
            if ( f.isFile() && f.getName().endsWith(".js") )
            {
                long lastModified = f.lastModified();
                String scriptName = f.getName();
                ScriptEntry entry = scripts.get(scriptName);
                scriptsToRemove.remove(scriptName);

                // Reloads new files and files that are newer than their entry. Example:
                // entry.modified 1000 and file time 2000 reloads; equal times skip the file.
                if ( entry == null || entry.modified < lastModified )
                {
                    // Indicate if this is a new entry or update
                    boolean newScript = ( entry == null );

                    foundChanges = true;
                    if ( entry != null )
                        entry.shutdown();

                    // A fresh ES6-mode engine per script keeps scripts from sharing globals; each
                    // one sees a "portfolio" object backed by ScriptInterface.
                    NashornScriptEngine engine = (NashornScriptEngine)engineFactory.getScriptEngine("--language=es6");
                    Compilable compilableEngine = (Compilable)engine;
                    engine.put("portfolio", new ScriptInterface());

                    try (Reader reader = new FileReader(f))
                    {
                        CompiledScript script = compilableEngine.compile(reader);
                        // Evaluating runs top-level code so the script's functions exist before
                        // getProperties is called.
                        script.eval();

                        Invocable invocable = (Invocable)script.getEngine();
                        @SuppressWarnings("unchecked")
                        Map<?, ?> purpose = (Map<?, ?>)invocable.invokeFunction("getProperties");
                        @SuppressWarnings("unchecked")
                        Map<?, ?> triggerPoints = (Map<?, ?>)purpose.get("triggerPoints");
                        @SuppressWarnings("unchecked")
                        Map<?, ?> scheduleInfo = (Map<?, ?>)purpose.get("scheduleInfo");
                        @SuppressWarnings("unchecked")
                        Map<?, ?> permissions = (Map<?, ?>)purpose.get("permissions");
                        String displayName = (String)purpose.get("displayName");
                        Boolean hasDownloadResult = (Boolean)purpose.get("hasDownloadResult");
                        Boolean processCurrentOrganizer = (Boolean)purpose.get("processCurrentOrganizer");
                        Boolean processNoAssets = (Boolean)purpose.get("processNoAssets");

                        // The new entry replaces the map slot before its trigger points and
                        // permissions are filled in.
                        entry = new ScriptEntry(script, lastModified, scriptName);

                        // A script with a display name also supplies its job options
                        if ( displayName != null )
                        {
                            entry.displayName = displayName;
                            entry.hasDownloadResult = Boolean.TRUE.equals(hasDownloadResult);
                            entry.processCurrentOrganizer = Boolean.TRUE.equals(processCurrentOrganizer);
                            entry.processNoAssets = Boolean.TRUE.equals(processNoAssets);
                        }

                        scripts.put(scriptName, entry);

                        if ( triggerPoints != null )
                        {
                            for ( Object triggerValue : triggerPoints.values() )
                            {

                                try
                                {
                                    // valueOf serves only to log unrecognised names here.
                                    EntryPoint.valueOf(triggerValue.toString());
                                }
                                catch ( Exception ex )
                                {
                                    log.error("Invalid trigger point value: " + triggerValue.toString());
                                }

                                entry.triggerPoints.add(triggerValue.toString());
                            }
                        }

                        // Unrecognised permission names are logged and left out of the set.
                        if ( permissions != null )
                        {
                            for ( Object permissionValue : permissions.values() )
                            {
                                try
                                {
                                    UserPermission perm = UserPermission.valueOf(permissionValue.toString());
                                    entry.permissions.add(perm);
                                }
                                catch ( Exception ex )
                                {
                                    log.error("Invalid permission value '" + permissionValue.toString() + "'");
                                }
                            }
                        }
                        // Declaring scheduleInfo implies the onSchedule trigger; cronExpression
                        // and eventId come from it, and the job is registered after the file loop.
                        if ( scheduleInfo != null )
                        {
                            if ( !entry.triggerPoints.contains(EntryPoint.onSchedule.toString()) )
                            {
                                entry.triggerPoints.add(EntryPoint.onSchedule.toString());
                            }
                            entry.cronExpression = (String)scheduleInfo.get("cronExpression");
                            entry.eventId = (String)scheduleInfo.get("eventId");
                            scheduledEntries.add(entry);
                        }

                        log.info("custom script '" + scriptName + "' was " + ( newScript ? "added" : "updated" ) );
                    }
                    catch (Exception e)
                    {
                        log.error("exception processing script " + f.getName(), e);
                        scripts.put(scriptName, new ScriptEntry(null, lastModified, scriptName));
                    }
                }
            }
        }

        // Removals count as changes even when no file was reloaded.
        if ( !scriptsToRemove.isEmpty() )
        {
            foundChanges = true;
        }

        // Drop the scripts whose files are gone.
        for ( String scriptName : scriptsToRemove )
        {
            // Deletes the removed script's scheduled job as well.
            ScriptEntry entry = scripts.remove(scriptName);
            if ( entry != null )
                entry.shutdown();
        }

        for ( ScriptManager.ScriptEntry entry : scheduledEntries )
        {
            // The job is named by eventId and carries the file name for InvokeScriptJob; addJob's
            // true flag replaces a stored job of the same name.
            JobDetail job = new JobDetail(entry.eventId, kGroupName, InvokeScriptJob.class);
            job.getJobDataMap().put("scriptName", entry.filename);

            // The trigger takes both its own name and its job's name from eventId in the same
            // group, firing on the script's cron expression.
            CronTrigger trigger = new CronTrigger(entry.eventId, kGroupName, entry.eventId, kGroupName, entry.cronExpression);
            scheduler.addJob(job, true);
            scheduler.scheduleJob(trigger);
        }

        // if we did find any changes, so tell the world.
        if ( foundChanges )
        {
            // Signals clients across all catalogs that the script list changed.
            Cache.incrementChangeStatusNumber(
                "ALL_CATALOGS",
                ChangeStatusType.serverScriptsModified);
        }
    }

    private static ScriptMonitorThread scriptMonitorThread;
    private static Scheduler scheduler;

    /**
     * Order matters: the scheduler starts first because rescan schedules jobs. Scheduler failure
     * aborts with a RuntimeException, while a failed first scan is only logged and monitoring
     * still starts.
     */
    public static void initialize()
    {
        try
        {
            scheduler = new StdSchedulerFactory().getScheduler();
            scheduler.start();
        }
        catch ( SchedulerException e )
        {
            log.error("Trigger action scheduler service initialization failed: ", e);
            throw new RuntimeException("Trigger action scheduler service initialization failed", e);
        }

        // Scripts are loaded and their jobs scheduled once synchronously.
        try {
            rescan(new File(scriptsFolder));
        } catch (Exception e) {
            log.error("Initial rescan of scripts folder failed", e);
        }

        // From here forward we react to changes as if they were separate events.
        scriptMonitorThread = new ScriptMonitorThread();
        scriptMonitorThread.start();

        log.info("Trigger action scheduler service initialization complete.");
    }

    /**
    * Shutdown any thread that is running the scheduled scripts and any Job if we are to shutdown
    * the server.
    */
    public static void shutdown()
    {
        try
        {
            // Requires initialize to have run, since both fields are set only there; the interrupt
            // cuts the current sleep short so the thread exits sooner.
            scriptMonitorThread.done = true;
            scriptMonitorThread.interrupt();
            // Stops Quartz, so no further scheduled scripts fire.
            scheduler.shutdown();
        }
        catch ( SchedulerException e )
        {
            log.debug(e.getMessage(), e);
            log.error("Error stopping trigger action scheduler service.");
        }

        log.info("trigger action scheduler service shutdown complete.");
    }
}
