/*
 * Tests how GlobalSettingsManager reads and writes settings, moves to a new work folder at
 * initialize, empties the work folder and removes stale entries by age. Before each test, the
 * server home and preferences-file system properties point into a temporary folder, so settings
 * are written there and the defaults are derived from that home. After each test, the checker
 * thread is stopped and both properties are put back as they were.
 */
package dalveza.portfolio.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobalSettingsManagerTest {

	/**
	 * Server home; the default upload folder and the work folder asserted below lie under it.
	 */
	private static final String HOME_PROPERTY = "dalveza.esp.server.home";
	private static final String PREFS_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedHome;
	private String savedPrefs;

	@Before
	public void isolate() {
		// The previous values are saved first so that restore can put them back after the test.
		savedHome = System.getProperty(HOME_PROPERTY);
		savedPrefs = System.getProperty(PREFS_PROPERTY);
		System.setProperty(HOME_PROPERTY, new File(tmp.getRoot(), "home").getPath());
		System.setProperty(PREFS_PROPERTY, new File(tmp.getRoot(), "prefs").getPath());
	}

	@After
	public void restore() {
		// Runs after every test, including those that never call initialize.
		GlobalSettingsManager.shutdownWorkFolderCheckerThread();
		restore(HOME_PROPERTY, savedHome);
		restore(PREFS_PROPERTY, savedPrefs);
	}

	private static void restore(String key, String value) {
		// An unset property is cleared rather than set, because System.setProperty rejects a null
		// value.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void settingsReadBackAfterAWriteAndFallBackToDefaults() {
		File home = new File(tmp.getRoot(), "home").getAbsoluteFile();
		assertEquals(new File(home, "data/uploads").getPath(), GlobalSettingsManager.getDefaultUploadFolder());
		assertFalse(GlobalSettingsManager.getMobileUploadsEnabled());

		GlobalSettingsManager.setDefaultUploadFolder("/srv/uploads");
		GlobalSettingsManager.setMobileUploadsEnabled(true);
		GlobalSettingsManager.setMobileUploadsCatalog("CAT-1");
		// The blacklist reads back split on commas and newlines, trimmed, with empty entries
		// dropped and case kept: "sky, Sea\ntree,," gives sky, Sea, tree in that order.
		GlobalSettingsManager.setValue(GlobalSetting.suggestedKeywordsBlacklist.getName(), "sky, Sea\ntree,,");
		assertEquals("/srv/uploads", GlobalSettingsManager.getDefaultUploadFolder());
		assertTrue(GlobalSettingsManager.getMobileUploadsEnabled());
		assertEquals("CAT-1", GlobalSettingsManager.getMobileUploadsCatalog());
		assertEquals(new LinkedHashSet<String>(Arrays.asList("sky", "Sea", "tree")), GlobalSettingsManager.getSuggestedKeywordsBlacklist());

		// a cleared catalog and an out-of-range or unreadable number fall back to the defaults
		GlobalSettingsManager.setMobileUploadsCatalog("");
		// Video priority defaults to 50, and 200 is outside its accepted range; "many" is not a
		// number, so the request limit falls back to 0.
		GlobalSettingsManager.setValue(GlobalSetting.videoPriority.getName(), "200");
		GlobalSettingsManager.setValue(GlobalSetting.mediaEngineRequestLimit.getName(), "many");
		assertEquals("", GlobalSettingsManager.getMobileUploadsCatalog());
		assertEquals(50, GlobalSettingsManager.getVideoPriority());
		assertEquals(0, GlobalSettingsManager.getMediaEngineRequestLimit());
	}

	@Test
	public void aNewWorkFolderTakesEffectAtInitialize() {
		String chosen = new File(tmp.getRoot(), "new-work").getAbsolutePath();
		// Setting only the transitional value leaves the work folder at home/work until initialize
		// switches to it, creates the directory and clears the transitional setting.
		GlobalSettingsManager.setValue(GlobalSetting.workFolderTransitional.getName(), chosen);
		assertEquals(new File(tmp.getRoot(), "home/work").getAbsolutePath(), GlobalSettingsManager.getWorkFolder(false));

		GlobalSettingsManager.initialize();

		assertEquals(chosen, GlobalSettingsManager.getWorkFolder(false));
		assertNull(GlobalSettingsManager.getWorkFolderTransitional());
		assertTrue(new File(chosen).isDirectory());
	}

	@Test
	public void cleanupEmptiesTheWorkFolderAndKeepsIt() throws Exception {
		// Passing true must yield an existing directory, since the test creates entries in it
		// straight away.
		File work = new File(GlobalSettingsManager.getWorkFolder(true));
		File job = new File(work, "job-1");
		assertTrue(job.mkdir());
		assertTrue(new File(job, "part.tmp").createNewFile());
		assertTrue(new File(work, "upload.tmp").createNewFile());

		GlobalSettingsManager.cleanupWorkFolder();

		assertTrue(work.isDirectory());
		assertEquals(0, work.list().length);
	}

	@Test
	public void theCheckerRemovesOnlyEntriesUntouchedSinceTheLimit() throws Exception {
		File work = tmp.newFolder("work");
		// limit is the cutoff time; old is one minute before it, so anything stamped with old
		// counts as stale.
		long limit = System.currentTimeMillis() - GlobalSettingsManager.WORK_FOLDER_MAX_AGE;
		long old = limit - 60000;

		File stale = new File(work, "stale.tmp");
		assertTrue(stale.createNewFile());
		assertTrue(stale.setLastModified(old));
		// an old folder with a file written lately is still in use
		File busy = new File(work, "busy");
		assertTrue(busy.mkdir());
		assertTrue(new File(busy, "growing.zip").createNewFile());
		// The folder is backdated after its file is created, because creating the file would reset
		// the folder's own modification time.
		assertTrue(busy.setLastModified(old));
		File fresh = new File(work, "fresh.tmp");
		assertTrue(fresh.createNewFile());

		// Only stale.tmp is older than the limit with nothing newer inside it, so it is the only
		// entry removed.
		GlobalSettingsManager.removeEntriesOlderThan(work, limit);

		assertFalse(stale.exists());
		assertTrue(busy.exists());
		assertTrue(fresh.exists());
	}
}
