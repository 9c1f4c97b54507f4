/*
 * Checks that BackupConfig turns its schedule (an h:mm:AM/PM time plus one flag per weekday) into
 * a cron expression and parses such an expression back. It also checks that an unusable schedule
 * gives null instead of an expression.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackupConfigTest {

	@Test
	public void scheduleBecomesCronExpressionAndBack() {
		BackupConfig c = new BackupConfig();
		c.setAreBackupsScheduled(true);
		c.setBackupScheduledTime("2:05:PM");
		c.setAreBackupsScheduledMonday(true);
		c.setAreBackupsScheduledFriday(true);
		// 2:05 PM gives minute 5 and hour 14. The day of month is ?, because the days are named in
		// the day-of-week field: MON,FRI.
		assertEquals("0 5 14 ? * MON,FRI", c.deriveCronExpression());

		c.setBackupScheduledTime("12:30:am");
		c.setAreBackupsScheduledFriday(false);
		c.setAreBackupsScheduledSunday(true);
		// 12:30 am gives hour 0, and lower-case am is accepted. Sunday is listed before Monday.
		assertEquals("0 30 0 ? * SUN,MON", c.deriveCronExpression());

		BackupConfig read = new BackupConfig();
		read.applyCronExpression("0 5 14 ? * MON,FRI");
		assertEquals("2:05:PM", read.getBackupScheduledTime());
		assertTrue(read.isAreBackupsScheduledMonday());
		assertTrue(read.isAreBackupsScheduledFriday());
		assertFalse(read.isAreBackupsScheduledSunday());

		// 6-2 is a range that wraps past the end of the week. With 1 as Sunday, it covers Friday
		// (6), Saturday, Sunday and Monday (2) but not Wednesday. Hour 12 reads back as 12:00:PM.
		read.applyCronExpression("0 0 12 ? * 6-2");
		assertEquals("12:00:PM", read.getBackupScheduledTime());
		assertTrue(read.isAreBackupsScheduledFriday() && read.isAreBackupsScheduledSaturday()
				&& read.isAreBackupsScheduledSunday() && read.isAreBackupsScheduledMonday());
		assertFalse(read.isAreBackupsScheduledWednesday());
	}

	@Test
	public void noScheduleWithoutDaysTimeOrScheduling() {
		BackupConfig c = new BackupConfig();
		c.setAreBackupsScheduled(true);
		c.setBackupScheduledTime("9:00:AM");
		// Scheduling is on and the time is valid but no day is set, so there is no expression.
		assertNull(c.deriveCronExpression());

		c.setAreBackupsScheduledTuesday(true);
		c.setBackupScheduledTime("13:00:PM");
		// Hour 13 cannot go with PM, so the time is rejected even though Tuesday is now set.
		assertNull(c.deriveCronExpression());

		c.setBackupScheduledTime("9:00:AM");
		c.setAreBackupsScheduled(false);
		assertNull(c.deriveCronExpression());

		// An expression that cannot be parsed clears the time and every day flag, including the
		// Tuesday set earlier.
		c.applyCronExpression("not a cron expression");
		assertNull(c.getBackupScheduledTime());
		assertFalse(c.isAreBackupsScheduledTuesday());
	}
}
