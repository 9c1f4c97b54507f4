/*
 * Checks that DirectoryTrimmer, given a current folder, a former folder, a file-name pattern and a
 * count, keeps only the newest matching files across both folders and leaves every non-matching
 * file alone. Each test builds empty files in a temporary folder and backdates their modification
 * times, so their order depends on age rather than on name.
 */
package dalveza.esp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTrimmerTest {

	private static final String SERVERLOG_PATTERN = "server.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates an empty file and sets its modification time daysAgo whole days back, at 86400000 ms
	 * per day, so a larger daysAgo means an older file.
	 */
	private File log(File folder, String name, long daysAgo) throws Exception {
		File f = new File(folder, name);
		assertTrue(f.createNewFile());
		assertTrue(f.setLastModified(System.currentTimeMillis() - daysAgo * 86400000L));
		return f;
	}

	@Test
	public void keepsTheNewestMatchingFilesOfBothFolders() throws Exception {
		File current = tmp.newFolder("logs-now");
		File former = tmp.newFolder("logs");
		File newest = log(current, "server.log.2024-05-04", 1);
		File second = log(current, "server.log.2024-05-03", 2);
		File third = log(former, "server.log.2024-05-02", 3);
		File oldest = log(former, "server.log.2024-05-01", 4);
		File older = log(current, "server.log.2024-04-30", 5);
		File other = log(current, "usage.log.2024-01-01", 100);
		File live = log(current, "server.log", 200);

		// Five files match, spread over both folders; keeping 3 by modification time leaves the
		// ones 1, 2 and 3 days old and deletes the 4- and 5-day ones.
		new DirectoryTrimmer(current, former, SERVERLOG_PATTERN, 3).trim();

		assertTrue(newest.exists());
		assertTrue(second.exists());
		assertTrue(third.exists());
		assertFalse(oldest.exists());
		assertFalse(older.exists());
		// files of other kinds stay, however old
		assertTrue(other.exists());
		assertTrue(live.exists());
	}

	@Test
	public void theSameFolderTwiceCountsItsFilesOnce() throws Exception {
		File logs = tmp.newFolder("logs");
		log(logs, "server.log.2024-05-02", 1);
		log(logs, "server.log.2024-05-01", 2);

		// The trailing "/." names the same folder a second way; with a limit of 2, both files stay
		// only if each is counted once.
		new DirectoryTrimmer(logs, new File(logs.getPath() + "/."), SERVERLOG_PATTERN, 2).trim();

		assertEquals(2, logs.list().length);
	}
}
