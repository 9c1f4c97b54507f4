/*
 * Tests that a WatchFolder's sync settings survive conversion to legacy values and back. The
 * helper reads the legacy sync frequency, start time and scan frequency from one folder and passes
 * them to updateFromLegacyValues on a fresh one, and the test then compares the restored settings.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WatchFolderTest {

	private static WatchFolder throughTheDatabase(WatchFolder f) {
		WatchFolder back = new WatchFolder();
		back.updateFromLegacyValues(f.legacySyncFrequencyInSeconds(), f.getSyncStartTimeInSecondsFromMidnight(),
				f.legacyScanFrequency());
		return back;
	}

	@Test
	public void syncSettingsSurviveTheirLegacyForm() {
		WatchFolder scheduled = new WatchFolder();
		scheduled.setSynchronize(SyncOptions.onSchedule);
		// 3600 seconds is one hour and 7200 seconds from midnight is two hours in. Both come back
		// intact, and continuous scanning stays off.
		scheduled.setSyncFrequencyInSeconds(3600);
		scheduled.setSyncStartTimeInSecondsFromMidnight(7200);
		WatchFolder back = throughTheDatabase(scheduled);
		assertEquals(SyncOptions.onSchedule, back.getSynchronize());
		assertEquals(3600, back.getSyncFrequencyInSeconds());
		assertEquals(7200, back.getSyncStartTimeInSecondsFromMidnight());
		assertFalse(back.getScanContinuouslyForChanges());

		// The default folder syncs when changes are found, with a frequency of 0 and continuous
		// scanning on.
		back = throughTheDatabase(WatchFolder.makeDefaultWatchFolder("/srv/files"));
		assertEquals(SyncOptions.whenChangesAreFound, back.getSynchronize());
		assertEquals(0, back.getSyncFrequencyInSeconds());
		assertTrue(back.getScanContinuouslyForChanges());

		// A new folder with nothing set comes back with a null sync option.
		back = throughTheDatabase(new WatchFolder());
		assertNull(back.getSynchronize());
	}
}
