/*
 * Keeps a recurring Quartz job that runs DirectoryServicePeriodicSyncJob, and lets callers queue
 * one-off runs of the same job class. init reads the sync interval from the database, builds a
 * trigger with getTrigger, and then either schedules the job or replaces the trigger stored as
 * "Identity Service Trigger" in the default group. changeTimeInterval swaps that same trigger for
 * one with a new interval, while syncNow uses a separate "Continuance" group so one-off runs never
 * collide with the periodic schedule. A static volatile flag records that init has finished, and
 * getInstance runs init before handing back the stateless singleton.
 */
package dalveza.portfolio.server.directoryservices;

import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.util.DamEspException;

import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryServicesScheduler
    {

        private static final Logger log = LoggerFactory.getLogger( DirectoryServicesScheduler.class );

        /**
         * Created eagerly when the class loads; the instance holds no fields, so all scheduling
         * state lives in Quartz and in the static flag below.
         */
        private static DirectoryServicesScheduler INSTANCE = new DirectoryServicesScheduler();
        
        /**
         * Set only after the database read succeeds, so a null scheduler or a DamEspException
         * leaves it false and the next init call tries again.
         */
        private static volatile boolean initialized = false;
        
        /**
         * Default sync interval in minutes.
         */
        private static final int DEFAULT_SYNC_INTERVAL_MINS = 60; 


        public static DirectoryServicesScheduler getInstance()
            {
                // Every call goes through init; once the flag is set, this is only a flag check.
                init();
                return INSTANCE;
            }


        public static void init() 
            {


                if ( !initialized )
                    {
                        // Get an instance of the Quartz scheduler
                        QuartzManager qm = QuartzManager.getInstance();
                        Scheduler scheduler = qm.getScheduler();

                        // Returns before the flag is set, so the whole setup is retried on a later
                        // call.
                        if ( null == scheduler )
                            {
                                log.error( "Error retrieving scheduler for directory service syncing." );
                                return;
                            }


                        // See if we need to schedule the job, or reschedule its trigger
                        boolean previouslyScheduled;
                        try
                            {
                                // Any failure while looking up the trigger counts as not
                                // scheduled, which leads to scheduleJob rather than rescheduleJob.
                                previouslyScheduled = ( null != scheduler.getTrigger( "Identity Service Trigger", Scheduler.DEFAULT_GROUP ) );
                            }
                        catch ( Exception e )
                            {
                                previouslyScheduled = false;
                            }

                        JobDetail jobDetail = getJobDetail();

                        // on a database error we log and stay uninitialized, so the next call tries again
                        try
                            {
                                // The semaphore covers both the database read and the scheduling;
                                // leave sits in the finally block so it is also released when the
                                // DamEspException path returns.
                                CriticalOperationSemaphore.getInstance().enter();

                                DB db = new DB();
                                DirectoryServiceDescription service = db.getDirectoryService();
                                int updateIntervalMins = DEFAULT_SYNC_INTERVAL_MINS;
                                // Only a positive stored interval is used. A stored value of 15
                                // gives 15 minutes, while a missing service or a stored 0 falls
                                // back to 60.
                                if ( null != service 
                                        && 0 < service.getUpdateInterval().intValue() )
                                    {
                                        updateIntervalMins = service.getUpdateInterval();
                                    }
                                Trigger trigger = getTrigger( updateIntervalMins );

                                try
                                    {
                                        if ( !previouslyScheduled )
                                            {
                                                scheduler.scheduleJob( jobDetail, trigger );
                                            }
                                        else
                                            {
                                                scheduler.rescheduleJob( "Identity Service Trigger", Scheduler.DEFAULT_GROUP, trigger );
                                            }
                                    }
                                catch ( SchedulerException se )
                                    {
                                        // A scheduling failure is only logged here, so init still
                                        // goes on to mark itself initialized and will not try to
                                        // schedule again.
                                        log.error( "Could not schedule the identity-service update job", se );
                                    }
                                log.info( "Directory services scheduler initialization complete." );
                            }
                        catch ( DamEspException dee )
                            {
                                log.error( "Error scheduling directory service sync job: ", dee );
                                return;
                            }
                        finally
                            {
                                CriticalOperationSemaphore.getInstance().leave();
                            }
                        // Reached only after the database branch completes without a
                        // DamEspException.
                        initialized = true;
                    }
            }

        /**
         * Leaves any jobs and triggers registered in Quartz as they are.
         */
        public static void shutdown()
            {
                // nothing to do
                log.info( "Directory services scheduler shutdown complete." );
            }


        /**
         * Schedules a one-off sync to run a few seconds from now.
         */
        public static void syncNow() 
            {
                log.info( "Scheduling a one off directory service sync (likely a continuation)" );
                QuartzManager qm = QuartzManager.getInstance();
                Scheduler scheduler = qm.getScheduler();

                if ( null == scheduler )
                    {
                        log.error( "IDENTITY UPDATE continuation failure: Quartz scheduler object came back null." );
                        return;
                    }

                // See if the continuance trigger already exists
                boolean previouslyScheduled = false;

                JobDetail jobDetail = null;

                try
                    {
                        // Uses its own trigger name and "Continuance" group, so this lookup never
                        // finds the periodic trigger.
                        previouslyScheduled = ( null != scheduler.getTrigger( "Identity Service Continuance Trigger", "Continuance" ) );
                    }
                catch ( Exception e )
                    {
                        previouslyScheduled = false;
                    }



                // Built on every call but only handed to Quartz when no continuance trigger exists
                // yet; otherwise the stored job is reused.
                jobDetail = new JobDetail( "Continuance Job",
                                           "Continuance",
                                           DirectoryServicePeriodicSyncJob.class );




                long millisecondsFromNowToRun = 5000;

                // A null end time with a repeat count of 0 makes this fire exactly once. Called at
                // time T, it runs at T + 5000 ms.
                SimpleTrigger oneOffTrigger = new SimpleTrigger( "Identity Service Continuance Trigger",
                                                                 "Continuance",
                                                                 new Date( System.currentTimeMillis() + millisecondsFromNowToRun ),
                                                                 null, 0, 0 );
                // Binds the trigger to the job stored as "Continuance Job" in "Continuance", the
                // same identity as the JobDetail above.
                oneOffTrigger.setJobName( "Continuance Job" );
                oneOffTrigger.setJobGroup( "Continuance" );




                try
                    {
                        // If an earlier continuance trigger has not fired yet, it is replaced and
                        // the run moves to 5 s from now, so quick repeated calls merge into one
                        // run.
                        if ( !previouslyScheduled )
                            {
                                scheduler.scheduleJob( jobDetail, oneOffTrigger );
                            }
                        else
                            {
                                scheduler.rescheduleJob( "Identity Service Continuance Trigger",
                                                         "Continuance",
                                                         oneOffTrigger );
                            }
                    }
                catch ( SchedulerException se )
                    {
                        log.error( "Problem scheduling identity-update continuance job", se );
                    }
                catch ( Exception e )
                    {
                        // Catches any other failure as well, so a scheduling problem never
                        // propagates to the caller of syncNow.
                        log.error( "Problem scheduling identity-update continuance job", e );
                    }



            }


        /**
         * Sets the update interval of Directory Services
         * @param interval - minutes between synchronizations
         */
        public static void changeTimeInterval( int interval )
            {
                // Only the Quartz trigger changes here; the interval stored in the database and
                // read by init is left alone. When the scheduler is null, the call does nothing.
                QuartzManager qm = QuartzManager.getInstance();
                Scheduler scheduler = qm.getScheduler();

                if ( null != scheduler )
                    {
                        // See if we need to add the job, or reschedule, or schedule
                        boolean previouslyScheduled = false;
                        try
                            {
                                previouslyScheduled = ( null != scheduler.getTrigger( "Identity Service Trigger", Scheduler.DEFAULT_GROUP ) );
                            }
                        catch ( Exception e )
                            {
                                previouslyScheduled = false;
                            }

                        Trigger trigger = getTrigger( interval );

                        try
                            {
                                if ( !previouslyScheduled )
                                    {
                                        // The job is registered together with the trigger when no
                                        // trigger exists yet, for example when init has never
                                        // succeeded.
                                        JobDetail jobDetail = getJobDetail();
                                        scheduler.scheduleJob( jobDetail, trigger );
                                    }
                                else
                                    {
                                        scheduler.rescheduleJob( "Identity Service Trigger", Scheduler.DEFAULT_GROUP, trigger );
                                    }
                            }
                        catch ( SchedulerException se )
                            {
                                log.error( "Problem changing scheduled identity-service update time", se );
                            }
                    }
            }


        public static Trigger getTrigger( int intervalInMinutes )
            {
                // The minutely trigger repeats every intervalInMinutes minutes with no end.
                Trigger trigger = TriggerUtils.makeMinutelyTrigger( intervalInMinutes );
                // set n minutes out to protect from cascading back to back execution if the last job
                // didn't finish before the next job is scheduled to start.
                long intervalInMillis = (long)intervalInMinutes * 60 * 1000;
                Date nowPlusInterval = new Date( System.currentTimeMillis() + intervalInMillis ); 
                trigger.setStartTime( nowPlusInterval );

                // These names must match the lookups and rescheduleJob calls, which use "Identity
                // Service Trigger" in the default group, and the job name from getJobDetail.
                trigger.setName( "Identity Service Trigger" );
                trigger.setJobName( "Identity Service Update" );
                return trigger;
            }



        /**
         * Private constructor enforces singleton usage
         */
        private DirectoryServicesScheduler() {};


        /**
         * Reports the status kept by UpdateCatalogMembershipsFromIdentityMappings; this class
         * keeps no in-progress state of its own.
         */
        public synchronized boolean inProgress()
            {
                return UpdateCatalogMembershipsFromIdentityMappings.isInProgress();
            }


        /**
         * The name and group form the identity that the trigger from getTrigger points at, so
         * changing one requires changing the other.
         */
        private static JobDetail getJobDetail()
            {
                return new JobDetail( "Identity Service Update", Scheduler.DEFAULT_GROUP, DirectoryServicePeriodicSyncJob.class );
            }


    } // end DSS
