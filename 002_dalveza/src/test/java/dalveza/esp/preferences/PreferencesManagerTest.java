/*
 * Tests PreferencesManager against a real properties file in a temporary folder, named through a
 * system property each test sets and then restores. Written values must reach the file at once, be
 * readable by a new manager, and disappear on removal or on a null value. A rewrite of the file by
 * another writer must show on the next read and survive the manager's next write.
 */
package dalveza.esp.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesManagerTest {

	private static final String FILE_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedProperty;
	private File file;

	/**
	 * The old value is kept so restoreProperty can put it back, or clear the property if there was
	 * none, and later tests in the same JVM see the earlier setting.
	 */
	@Before
	public void pointAtTemporaryFile() {
		savedProperty = System.getProperty(FILE_PROPERTY);
		// The data folder does not exist yet, so the first write must create it for readFile to
		// succeed.
		file = new File(tmp.getRoot(), "data/.preferences");
		System.setProperty(FILE_PROPERTY, file.getPath());
	}

	@After
	public void restoreProperty() {
		if (savedProperty == null) {
			System.clearProperty(FILE_PROPERTY);
		} else {
			System.setProperty(FILE_PROPERTY, savedProperty);
		}
	}

	/**
	 * Loads the file anew on each call, so the assertions see what is on disk, not what the
	 * manager holds.
	 */
	private Properties readFile() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	@Test
	public void valuesWrittenArePersistedToTheFile() throws Exception {
		PreferencesManager pm = new PreferencesManager();
		assertNull(pm.getDefaultPreference("server.home"));
		assertEquals("fallback", pm.getDefaultPreference("server.home", "fallback"));

		pm.addDefaultPreference("server.home", "/srv/dalveza");
		// Backslashes and a non-ASCII letter check that the value survives the escaping of the
		// properties format unchanged.
		pm.addDefaultPreference("log.dir", "C:\\logs\\ü");
		assertEquals("/srv/dalveza", readFile().getProperty("server.home"));
		assertEquals("C:\\logs\\ü", readFile().getProperty("log.dir"));
		assertEquals("/srv/dalveza", new PreferencesManager().getDefaultPreference("server.home", "fallback"));

		pm.addDefaultPreference("a", "1");
		pm.addDefaultPreference("b", "2");
		pm.removeDefaultPreference("server.home");
		// never-set was not stored; removing it must not throw.
		pm.removeDefaultPreferences(new HashSet<String>(Arrays.asList("a", "b", "never-set")));
		// A null value removes the key, as the containsKey check below requires.
		pm.addDefaultPreference("log.dir", null);
		Properties left = readFile();
		assertFalse(left.containsKey("server.home"));
		assertFalse(left.containsKey("a"));
		assertFalse(left.containsKey("b"));
		assertFalse(left.containsKey("log.dir"));
		assertNull(new PreferencesManager().getDefaultPreference("a"));
	}

	@Test
	public void writesOfOtherProcessesAreSeen() throws Exception {
		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference("esp.port.http", "8090");
		assertEquals("8090", pm.getDefaultPreference("esp.port.http"));

		// another process rewrites the file in place
		Properties other = readFile();
		other.setProperty("esp.port.http", "8095");
		other.setProperty("log.level", "DEBUG");
		try (OutputStream out = new FileOutputStream(file)) {
			other.store(out, null);
		}
		// The manager must read the file again instead of answering from the values it wrote
		// itself.
		assertEquals("8095", pm.getDefaultPreference("esp.port.http"));
		assertEquals("DEBUG", pm.getDefaultPreference("log.level"));

		// a write from here keeps what the other process wrote
		pm.addDefaultPreference("log.max.logs", "5");
		Properties merged = readFile();
		assertEquals("8095", merged.getProperty("esp.port.http"));
		assertEquals("DEBUG", merged.getProperty("log.level"));
		assertEquals("5", merged.getProperty("log.max.logs"));
	}
}
