/*
 * Keeps one process-wide instance that owns a Quartz scheduler holding two durable jobs, one for
 * backup and one for restore, along with the backup/restore state, fault and disk-space figures
 * that the jobs update and status callers read. init creates and starts the scheduler and
 * registers both jobs. When preferences enable backups and give a schedule, init also attaches a
 * cron trigger to the backup job. getInstance runs init first, and init keeps retrying on later
 * calls until it gets through. Immediate runs go through backupNow and restoreFromBackup, which
 * refuse while inProgress reports an active phase. Backup settings, the last completed date and
 * the last file name are read from PreferencesManager, and the last two are cached on the instance
 * after the first non-null read.
 */
package dalveza.portfolio.backup;

import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;
import dalveza.portfolio.admin.server.event.BackupRestoreEvent;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.BackupRestoreStatus.BackupRestoreState;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.EmailUtils;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the backup and restore services.
 */
public class BackupRestoreScheduler {
    
    private static final Logger log = LoggerFactory.getLogger(BackupRestoreScheduler.class);

    /**
     * Each fault carries a fixed numeric index, and getStatus reports that index rather than the
     * enum; for example, BAD_ARCHIVE is reported as fault code 3.
     */
    public static enum BackupRestoreFault {

        INTERNAL_ERROR(1),
        LIFECYCLE_ERROR(2),
        BAD_ARCHIVE(3),
        INSUFFICIENT_SPACE(4),
        INVALID_BACKUP_DIRECTORY(5);

        private int index;

        private BackupRestoreFault(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
    
    /**
     * restoreFromBackup stores the archive Path under this key in the JobDataMap it hands to the
     * restore job.
     */
    public static final String BACKUP_ARCHIVE_JOB_KEY = "backup.archive";
    
    /**
     * A single trigger name is shared by scheduleBackup and unscheduleBackup, so at most one cron
     * trigger drives the backup job, and each reschedule replaces the previous one.
     */
    private static final String TRIGGER_NAME = "Portfolio Backup Trigger";
    private static final String BACKUP_JOB_NAME = "Portoflio Backup Job";
    private static final String RESTORE_JOB_NAME = "Portoflio Restore Job";

    private static final BackupRestoreScheduler INSTANCE = new BackupRestoreScheduler();
    
    private static final int DEFAULT_BACKUP_RETAIN_COUNT = 1;
    
    /**
     * This is set only after init gets through scheduler creation, and it is cleared only by a
     * successful shutdown, so a later getInstance can start a new scheduler.
     */
    private static volatile boolean initialized = false;

    public static BackupRestoreScheduler getInstance() {
        init();
        return INSTANCE;
    }

    /**
     * The method is synchronized so concurrent first callers create only one scheduler. If
     * scheduler setup throws, it returns with the flag still false, so the next call tries again.
     * A failure to schedule the cron trigger is only logged, and initialization still counts as
     * complete. addJob with replace set to true overwrites any job already stored under the same
     * name.
     */
    public static synchronized void init() {

        if (!initialized) {

            try {

                JobDetail backupJobDetail = new JobDetail(BACKUP_JOB_NAME, BackupJob.class);
                // A durable job stays stored with no trigger attached. That lets triggerJob fire
                // it on demand and lets the cron trigger be removed and re-added without losing
                // the job.
                backupJobDetail.setDurability(true);

                JobDetail restoreJobDetail = new JobDetail(RESTORE_JOB_NAME, RestoreJob.class);
                restoreJobDetail.setDurability(true);
                
                INSTANCE.scheduler = new StdSchedulerFactory().getScheduler();
                INSTANCE.scheduler.addJob(backupJobDetail, true);
                INSTANCE.scheduler.addJob(restoreJobDetail, true);
                INSTANCE.scheduler.start();
                
            } catch (SchedulerException e) {
                log.error("Backup scheduler service initialization failed: ", e);
                return;
            }

            if (areBackupsEnabled()) {
                String backupSchedule = getBackupSchedule();
                if (null != backupSchedule) {
                    try {
                        INSTANCE.scheduleBackup(backupSchedule);
                    } catch (EspException e) {
                        log.error("Unable to schedule backup for schedule: ", e);
                    }
                }
            }

            log.info("Backup scheduler service initialization complete.");
            initialized = true;

        }

    }

    /**
     * If scheduler.shutdown throws, initialized stays true, so getInstance will not start a new
     * scheduler afterwards.
     */
    public static void shutdown() {

        try {
            INSTANCE.scheduler.shutdown();
            initialized = false;
        } catch (SchedulerException e) {
            log.debug(e.getMessage(), e);
            log.error("Error stopping backup scheduler service.");
        }

        log.info("Backup scheduler service shutdown complete.");

    }

    /**
     * A missing or unrecognised value counts as disabled, because parseBoolean returns true only
     * for "true", ignoring case.
     */
    public static final boolean areBackupsEnabled() {
        PreferencesManager prefs = new PreferencesManager();
        boolean backupEnabled = Boolean.parseBoolean(prefs.getDefaultPreference("portfolio.backup.enabled"));
        return backupEnabled;
    }
    
    /**
     * Notifications require both an enabled email server configuration and the email preference
     * set to true. A storage error is logged and treated as disabled.
     */
    public static boolean areBackupNotificationsEnabled() {
        PreferencesManager prefs = new PreferencesManager();
        try {
            EmailServerConfiguration config = EmailUtils.getEmailServerConfigurationFromStorage();
            if (! config.isEnabled()) {
                return false;
            }
            return Boolean.parseBoolean(prefs.getDefaultPreference("portfolio.backup.notifications.email"));
        } catch (DamEspException e) {
            log.info("Error retrieving setting from preference", e);
            return false;
        }
    }

    public static final String getBackupSchedule() {
        PreferencesManager prefs = new PreferencesManager();
        return prefs.getDefaultPreference("portfolio.backup.schedule");
    }

    public static final String getBackupDir() {
        PreferencesManager prefs = new PreferencesManager();
        return prefs.getDefaultPreference("portfolio.backup.dir");
    }
    
    /**
     * A missing or non-numeric value falls back to 1; for example, "5" gives 5 and "five" gives 1.
     * There is no range check, so "0" or a negative number is returned as is.
     */
    public static final int getBackupRetainCount() {
        PreferencesManager prefs = new PreferencesManager();
        String retainCount = prefs.getDefaultPreference("portfolio.backup.max.backups");
        int result = DEFAULT_BACKUP_RETAIN_COUNT;
        try {
            result = Integer.parseInt(retainCount);
        } catch (NumberFormatException | NullPointerException e) {
            log.debug("Invalid retain count found in preferences, defaulting to " + DEFAULT_BACKUP_RETAIN_COUNT + ".");
        }
        return result;
    }
    
    /**
     * The cache is filled only by a non-null value, so while the preference is absent every call
     * reads PreferencesManager again.
     */
    public static String getLastCompletedDate() {
        if (null == INSTANCE.lastCompletedDate) {
            PreferencesManager prefs = new PreferencesManager();
            INSTANCE.lastCompletedDate = prefs.getDefaultPreference("portfolio.backup.last");
        }
        return INSTANCE.lastCompletedDate;
    }
    
    /**
     * Writes through to the cache and to preferences, so the value survives a restart and later
     * reads skip the preference lookup.
     */
    public static void setLastCompletedDate(String date) {
        INSTANCE.lastCompletedDate = date;
        PreferencesManager prefs = new PreferencesManager();
        prefs.addDefaultPreference("portfolio.backup.last", date);
    }
    
    public static String getLastCompletedBackupFileName() {
        if (null == INSTANCE.lastCompletedFileName) {
            PreferencesManager prefs = new PreferencesManager();
            INSTANCE.lastCompletedFileName = prefs.getDefaultPreference("portfolio.backup.last.file");
        }
        return INSTANCE.lastCompletedFileName;
    }
    
    public static void setLastCompletedBackupFileName(String fileName) {
        INSTANCE.lastCompletedFileName = fileName;
        PreferencesManager prefs = new PreferencesManager();
        prefs.addDefaultPreference("portfolio.backup.last.file", fileName);
    }

    private Scheduler scheduler;

    /**
     * State starts at NONE with no fault, and both space figures start at -1 until a job reports
     * them through the synchronized setters.
     */
    private BackupRestoreState state = BackupRestoreState.NONE;
    private BackupRestoreFault fault = null;
    private String lastCompletedDate;
    private String lastCompletedFileName;
    private long spaceRequired = -1;
    private long spaceAvailable = -1;

    private BackupRestoreScheduler() {
        // do nothing
    }

    /**
     * Fires the stored backup job once, apart from the cron schedule, and passes no job data. If
     * the scheduler refuses, a backup-failed event is raised before the exception is wrapped.
     */
    public void backupNow() throws EspException {
        if (!inProgress()) {
            try {
                scheduler.triggerJob(BACKUP_JOB_NAME, null);
            } catch (SchedulerException e) {
                String msg = "Error triggering immediate backup job '" + BACKUP_JOB_NAME + "'";
                log.error(msg, e);
                BackupRestoreEvent.backupFailed();
                throw new EspException(msg, e);
            }
        } else {
            throw new EspException("Could not initiate backup, backup already in progress.");
        }
    }

    /**
     * Asks Quartz to interrupt any running instance of the backup job. Any exception it throws is
     * logged and wrapped in EspException.
     */
    public void cancelBackup() throws EspException {
        try {
            scheduler.interrupt(BACKUP_JOB_NAME, null);
        } catch (Exception e) {
            String msg = "Error cancelling backup";
            log.error(msg, e);
            throw new EspException(msg, e);
        }
    }
    
    /**
     * The old trigger is always removed first, so a null or blank expression leaves backups
     * unscheduled, which acts as disabling them. Invalid cron syntax surfaces as a wrapped
     * ParseException.
     */
    public void scheduleBackup(String cronExpression) throws EspException {
        unscheduleBackup();
        if (null != cronExpression && !cronExpression.trim().isEmpty()) {
            try {
                CronTrigger trigger = new CronTrigger();
                trigger.setName(TRIGGER_NAME);
                trigger.setCronExpression(cronExpression);
                trigger.setJobName(BACKUP_JOB_NAME);
                scheduler.scheduleJob(trigger);
            } catch (SchedulerException | ParseException e) {
                String msg = "Error scheduling backup job: ";
                log.error(msg, e);
                throw new EspException(msg, e);
            }
        }
        log.info("Scheduled backup service: " + cronExpression);
    }

    /**
     * Quartz's unscheduleJob returns false instead of throwing when no such trigger exists, so
     * calling this with nothing scheduled is not an error.
     */
    public void unscheduleBackup() throws EspException {
        try {
            scheduler.unscheduleJob(TRIGGER_NAME, null);
        } catch (SchedulerException e) {
            String msg = "Error removing backup job from scheduler";
            log.error(msg, e);
            throw new EspException(msg, e);
        }
        log.info("Unscheduled backup scheduler service.");
    }

    /**
     * Get the next backup date.
     */
    public static String getNextBackupDate() {
        String result = null;
        // The date is computed from the stored schedule preference, not from the live trigger, so
        // it follows preferences even if scheduling failed. The result is null when backups are
        // disabled, no schedule is set, or the expression does not parse.
        if(areBackupsEnabled() && null != getBackupSchedule()) {
            try {
                CronExpression cron = new CronExpression(getBackupSchedule());
                if(null != cron) {
                    Date nextValidDate = cron.getNextValidTimeAfter(new Date());
                    result = ISO8601.dateToString(nextValidDate);
                }
            } catch (ParseException e) {
                log.info("Error getting trigger to determine next backup time.", e);
            }
        }
        return result;
    }
    
    /**
     * The archive path reaches the restore job only through the job data map. If triggering fails,
     * state becomes RESTORE_FAILED so getStatus reports it, and a restore-failed event is raised.
     */
    public void restoreFromBackup(Path backupArchive) throws EspException {
        if (!inProgress()) {
            try {
                JobDataMap jobDataMap = new JobDataMap();
                jobDataMap.put(BACKUP_ARCHIVE_JOB_KEY, backupArchive);
                scheduler.triggerJob(RESTORE_JOB_NAME, null, jobDataMap);
            } catch (SchedulerException e) {
                String msg = "Error triggering immediate restore job '" + RESTORE_JOB_NAME + "'";
                log.error(msg, e);
                setState(BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED);
                BackupRestoreEvent.restoreFailed();
                throw new EspException(msg, e);
            }
        } else {
            throw new EspException("Could not initiate backup, backup already in progress.");
        }
    }

    /**
     * Builds a new snapshot DTO on each call. The fault code is set only when a fault was
     * recorded, and the last date comes through the cached preference read.
     */
    public BackupRestoreStatus getStatus() {

        BackupRestoreStatus status = new BackupRestoreStatus();
        status.setCurrentOperationState(state);

        if (null != fault) {
            status.setFaultCode(fault.getIndex());
        }

        status.setLastCompleteDate(this.getLastCompletedDate());
        status.setSpaceRequired(spaceRequired);
        status.setSpaceAvailable(spaceAvailable);

        return status;
    }

    public synchronized BackupRestoreState getState() {
        return this.state;
    }

    /**
     * Delegates with a null fault, so any fault recorded earlier is cleared.
     */
    public synchronized void setState(BackupRestoreState state) throws IllegalStateException {
        setState(state, null);
    }
    
    public synchronized void setState(BackupRestoreState state, BackupRestoreFault fault) {
        this.state = state;
        this.fault = fault;
    }
    
    public synchronized void setSpaceRequired(long spaceRequired) {
        this.spaceRequired = spaceRequired;
    }

    public synchronized void setSpaceAvailable(long spaceAvailable) {
        this.spaceAvailable = spaceAvailable;
    }
    
    /**
     * Returns true for the three backup phases and the three restore phases that stop the server,
     * move data or restart it. NONE, failure states and any other state count as idle.
     */
    public synchronized boolean inProgress() {
        if (BackupRestoreState.BACKUP_BACKING_UP_DATA.equals(state) ||
            BackupRestoreState.BACKUP_RESTARTING_SERVER.equals(state) ||
            BackupRestoreState.BACKUP_SHUTTING_DOWN_SERVER.equals(state) ||
            BackupRestoreState.RESTORE_RESTARTING_SERVER.equals(state) ||
            BackupRestoreState.RESTORE_RESTORE_DATA.equals(state) ||
            BackupRestoreState.RESTORE_SHUTTING_DOWN_SERVER.equals(state))
        {
            return true;
        } else {
            return false;
        }
    }
}
