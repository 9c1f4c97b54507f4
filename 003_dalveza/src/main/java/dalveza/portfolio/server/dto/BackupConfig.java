package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The backup settings of the admin server: whether backups run on a schedule, on which
 * week days and at what time ("h:mm:AM" / "h:mm:PM"), where they go, how many are kept
 * and whether an e-mail is sent when one ends; plus the next and most recent backup.
 * The schedule is stored as a Quartz cron expression (see {@link #deriveCronExpression()}).
 */
public class BackupConfig {

	// Quartz day-of-week names, index 0 = Sunday (Quartz day 1)
	private static final String[] DAY_NAMES = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	private boolean areBackupsScheduled;
	private boolean[] scheduledDays = new boolean[7];
	private String backupScheduledTime;
	private String backupsDirectory;
	private String defaultBackupsDirectory;
	private int backupsRetainCount;
	private String nextScheduledBackup;
	private String mostRecentBackupFilename;
	private boolean isEmailNotificationEnabled;

	public BackupConfig() {
	}

	public boolean isAreBackupsScheduled() {
		return areBackupsScheduled;
	}

	public void setAreBackupsScheduled(boolean areBackupsScheduled) {
		this.areBackupsScheduled = areBackupsScheduled;
	}

	public boolean isAreBackupsScheduledSunday() {
		return scheduledDays[0];
	}

	public void setAreBackupsScheduledSunday(boolean scheduled) {
		scheduledDays[0] = scheduled;
	}

	public boolean isAreBackupsScheduledMonday() {
		return scheduledDays[1];
	}

	public void setAreBackupsScheduledMonday(boolean scheduled) {
		scheduledDays[1] = scheduled;
	}

	public boolean isAreBackupsScheduledTuesday() {
		return scheduledDays[2];
	}

	public void setAreBackupsScheduledTuesday(boolean scheduled) {
		scheduledDays[2] = scheduled;
	}

	public boolean isAreBackupsScheduledWednesday() {
		return scheduledDays[3];
	}

	public void setAreBackupsScheduledWednesday(boolean scheduled) {
		scheduledDays[3] = scheduled;
	}

	public boolean isAreBackupsScheduledThursday() {
		return scheduledDays[4];
	}

	public void setAreBackupsScheduledThursday(boolean scheduled) {
		scheduledDays[4] = scheduled;
	}

	public boolean isAreBackupsScheduledFriday() {
		return scheduledDays[5];
	}

	public void setAreBackupsScheduledFriday(boolean scheduled) {
		scheduledDays[5] = scheduled;
	}

	public boolean isAreBackupsScheduledSaturday() {
		return scheduledDays[6];
	}

	public void setAreBackupsScheduledSaturday(boolean scheduled) {
		scheduledDays[6] = scheduled;
	}

	/**
	 * The time of day backups run at, as "h:mm:AM" or "h:mm:PM" (hour 1-12).
	 */
	public String getBackupScheduledTime() {
		return backupScheduledTime;
	}

	public void setBackupScheduledTime(String backupScheduledTime) {
		this.backupScheduledTime = backupScheduledTime;
	}

	public String getBackupsDirectory() {
		return backupsDirectory;
	}

	public void setBackupsDirectory(String backupsDirectory) {
		this.backupsDirectory = backupsDirectory;
	}

	/**
	 * The backup directory used when none is set.
	 */
	public String getDefaultBackupsDirectory() {
		return defaultBackupsDirectory;
	}

	public void setDefaultBackupsDirectory(String defaultBackupsDirectory) {
		this.defaultBackupsDirectory = defaultBackupsDirectory;
	}

	public int getBackupsRetainCount() {
		return backupsRetainCount;
	}

	public void setBackupsRetainCount(int backupsRetainCount) {
		this.backupsRetainCount = backupsRetainCount;
	}

	/**
	 * ISO 8601 date of the next scheduled backup.
	 */
	public String getNextScheduledBackup() {
		return nextScheduledBackup;
	}

	public void setNextScheduledBackup(String nextScheduledBackup) {
		this.nextScheduledBackup = nextScheduledBackup;
	}

	public String getMostRecentBackupFilename() {
		return mostRecentBackupFilename;
	}

	public void setMostRecentBackupFilename(String mostRecentBackupFilename) {
		this.mostRecentBackupFilename = mostRecentBackupFilename;
	}

	public boolean isIsEmailNotificationEnabled() {
		return isEmailNotificationEnabled;
	}

	public void setIsEmailNotificationEnabled(boolean isEmailNotificationEnabled) {
		this.isEmailNotificationEnabled = isEmailNotificationEnabled;
	}

	/**
	 * The Quartz cron expression of the schedule, e.g. "0 30 14 ? * MON,FRI" for
	 * 2:30:PM on Mondays and Fridays. Null when backups are not scheduled, no week day
	 * is chosen, or the time is missing or not of the form "h:mm:AM"/"h:mm:PM".
	 */
	public String deriveCronExpression() {
		if (!areBackupsScheduled || null == backupScheduledTime) {
			return null;
		}

		String[] parts = backupScheduledTime.trim().split(":");
		if (3 != parts.length) {
			return null;
		}
		int hour;
		int minute;
		try {
			hour = Integer.parseInt(parts[0].trim());
			minute = Integer.parseInt(parts[1].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		String period = parts[2].trim().toUpperCase(Locale.ROOT);
		if (hour < 1 || hour > 12 || minute < 0 || minute > 59
				|| !("AM".equals(period) || "PM".equals(period))) {
			return null;
		}
		int hourOfDay = (hour % 12) + ("PM".equals(period) ? 12 : 0);

		List<String> days = new ArrayList<String>();
		for (int i = 0; i < DAY_NAMES.length; i++) {
			if (scheduledDays[i]) {
				days.add(DAY_NAMES[i]);
			}
		}
		if (days.isEmpty()) {
			return null;
		}

		return "0 " + minute + " " + hourOfDay + " ? * " + String.join(",", days);
	}

	/**
	 * Takes the time and week days from a cron expression of the form
	 * deriveCronExpression makes ("sec min hour ? * days"); the days may be names or
	 * Quartz numbers (1 = Sunday), lists, ranges, or "*" / "?" for every day.
	 * A null or unreadable expression leaves the time unset and no day chosen.
	 */
	public void applyCronExpression(String cronExpression) {
		backupScheduledTime = null;
		scheduledDays = new boolean[7];
		if (null == cronExpression) {
			return;
		}

		String[] fields = cronExpression.trim().split("\\s+");
		if (fields.length < 6) {
			return;
		}
		int minute;
		int hourOfDay;
		try {
			minute = Integer.parseInt(fields[1]);
			hourOfDay = Integer.parseInt(fields[2]);
		}
		catch (NumberFormatException e) {
			return;
		}
		if (minute < 0 || minute > 59 || hourOfDay < 0 || hourOfDay > 23) {
			return;
		}

		boolean[] days = parseDaysOfWeek(fields[5]);
		if (null == days) {
			return;
		}

		int hour = (0 == hourOfDay % 12) ? 12 : hourOfDay % 12;
		backupScheduledTime = hour + ":" + (minute < 10 ? "0" : "") + minute + ":" + (hourOfDay < 12 ? "AM" : "PM");
		scheduledDays = days;
	}

	// The days of a Quartz day-of-week field, or null when it cannot be read.
	private static boolean[] parseDaysOfWeek(String field) {
		boolean[] days = new boolean[7];
		if ("*".equals(field) || "?".equals(field)) {
			for (int i = 0; i < days.length; i++) {
				days[i] = true;
			}
			return days;
		}
		for (String item : field.split(",")) {
			String[] range = item.split("-");
			if (range.length > 2) {
				return null;
			}
			int first = dayIndex(range[0]);
			int last = (2 == range.length) ? dayIndex(range[1]) : first;
			if (first < 0 || last < 0) {
				return null;
			}
			for (int i = first; ; i = (i + 1) % 7) {
				days[i] = true;
				if (i == last) {
					break;
				}
			}
		}
		return days;
	}

	// 0 = Sunday ... 6 = Saturday, or -1
	private static int dayIndex(String day) {
		String d = day.trim().toUpperCase(Locale.ROOT);
		for (int i = 0; i < DAY_NAMES.length; i++) {
			if (DAY_NAMES[i].equals(d)) {
				return i;
			}
		}
		try {
			int n = Integer.parseInt(d);
			return (n >= 1 && n <= 7) ? n - 1 : -1;
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
