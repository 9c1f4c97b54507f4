/*
 * Trims rotated log files through DirectoryTrimmer on a daily Quartz schedule. addJob pairs the
 * job detail with a trigger that fires each day at 00:15 and registers both with the scheduler.
 * Quartz then calls execute, which runs reapLogs. reapLogs reads the log directory and retention
 * count from default preferences, builds one trimmer per file-name pattern with the same
 * directories and count, and trims them in order. Because reapLogs is static, it can also be
 * called directly without the scheduler.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.DirectoryTrimmer;

import java.io.File;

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

public class LogReaperJob implements Job {
	private static final Logger log = LoggerFactory.getLogger(LogReaperJob.class);

	public static final String JOB_NAME = "Log Reaper Job";
	public static final String TRIGGER_NAME = "Log Reaper Trigger";
	/**
	 * Used when log.max.logs is unset or is not an integer.
	 */
	private static final int DEFAULT_LOGS_TO_RETAIN = 10;

	/**
	 * Each pattern matches a log base name followed by three hyphen-separated digit groups, for
	 * example server.log.12-34-56, and one trimmer is built per pattern.
	 */
	private static final String SERVERLOG_PATTERN         = "server.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";
    private static final String USAGELOG_PATTERN          = "usage.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";

	private static final String ADMINLOG_PATTERN = "admin_server.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";

	private static final String MEDIAENGINELOG_PATTERN = "media-engine.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";

	private static final String ELASTICSEARCHLOG_PATTERN = "elasticsearch.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";
	
	private static final String MONGOLOG_PATTERN = "mongo.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";

	/**
	 * The two usage info patterns match a single digit run before a .log.gz suffix instead, for
	 * example usageinfo-42.log.gz.
	 */
	private static final String RTI_PATTERN = "usageinfo-\\p{Digit}+.log.gz";
	private static final String RTI_REQUEST_PATTERN = "usageinfo_request-\\p{Digit}+.log.gz";

    /**
     * Returns the job detail for the log reaper job.
     * @return Job detail for a fixed execution time daily log reaper job.
     * @see #getTrigger()
     */
    public static JobDetail getJobDetail() {
        // A null group puts the job in the scheduler's default group.
        JobDetail jobDetail = new JobDetail(LogReaperJob.JOB_NAME, null, LogReaperJob.class);

        return jobDetail;
    }

    /**
     * Returns daily trigger.
     * @return Trigger for a fixed execution time daily log reaper job.
     * @see #getJobDetail()
     */
    @SuppressWarnings("deprecation")
	public static Trigger getTrigger() {
        // should probably make these hours and minutes configurable
        Trigger trigger = TriggerUtils.makeDailyTrigger(LogReaperJob.TRIGGER_NAME, 0, 15);

        return trigger;
    }

	public void execute(JobExecutionContext context) throws JobExecutionException {
		log.debug("Starting scheduled log reaper job.");
        reapLogs();
		log.debug("Ended scheduled log reaper job.");
	}

	public static void reapLogs() {
		log.debug("Starting log reaping.");

		PreferencesManager preferences = new PreferencesManager();
		File currentLoggingDir = null;
		File defaultLoggingDir = null;
		// If log.dir is unset, server.home/logs is the only directory and defaultLoggingDir stays
		// null. If it is set, that directory becomes the current one and server.home/logs is
		// passed as the second directory.
		String currentLoggingDirString = preferences.getDefaultPreference("log.dir");
		if (null == currentLoggingDirString) {
			currentLoggingDir = new File(preferences.getDefaultPreference("server.home"), "logs");
		} else {
			currentLoggingDir = new File(currentLoggingDirString);
			defaultLoggingDir = new File(preferences.getDefaultPreference("server.home"), "logs");
		}

		String logsToRetainString = preferences.getDefaultPreference("log.max.logs");
		int logsToRetain = DEFAULT_LOGS_TO_RETAIN;
		// A value such as "abc" keeps the default of 10, while any integer, including zero or a
		// negative one, is passed to every trimmer as is.
		if (null != logsToRetainString) {
			try {
				logsToRetain = Integer.parseInt(logsToRetainString);
			} catch (NumberFormatException ex) {
				// keep the default
			}
		}

		DirectoryTrimmer serverTrimmer, usageTrimmer;
		DirectoryTrimmer adminTrimmer;
		DirectoryTrimmer meTrimmer;
		DirectoryTrimmer esTrimmer;
		DirectoryTrimmer mongoTrimmer;

		DirectoryTrimmer rtiTrimmer;
		DirectoryTrimmer rtiRequestTrimmer;

		serverTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, SERVERLOG_PATTERN, logsToRetain);
		usageTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, USAGELOG_PATTERN, logsToRetain);
		adminTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, ADMINLOG_PATTERN, logsToRetain);
		meTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, MEDIAENGINELOG_PATTERN, logsToRetain);
		esTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, ELASTICSEARCHLOG_PATTERN, logsToRetain);
		mongoTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, MONGOLOG_PATTERN, logsToRetain);
		rtiTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, RTI_PATTERN, logsToRetain);
		rtiRequestTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, RTI_REQUEST_PATTERN, logsToRetain);

		// The trims run one after another on this thread, so an unchecked exception from one would
		// skip all the later ones.
		serverTrimmer.trim();
		usageTrimmer.trim();
		adminTrimmer.trim();
        meTrimmer.trim();
		esTrimmer.trim();
		mongoTrimmer.trim();
		rtiTrimmer.trim();
		rtiRequestTrimmer.trim();

		log.debug("Ended log reaping.");
	}

    public static void addJob(Scheduler scheduler) {
        // A null scheduler is rejected at once. A SchedulerException is logged and not rethrown,
        // so callers get no sign of failure, and the closing debug message is written either way.
        if (scheduler == null) {
            throw new IllegalArgumentException("Scheduler param cannot be null.");
        }

        JobDetail jobDetail = LogReaperJob.getJobDetail();
        Trigger trigger = LogReaperJob.getTrigger();
        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException ex) {
            log.error("Could not schedule the log reaper job", ex);
        }
        log.debug("Scheduled automatic log reaper job.");
    }
}
