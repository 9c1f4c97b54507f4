/*
 * Checks the order in which the server home folder is resolved: the system property wins over the
 * preference, which wins over a folder under the user's home. It also checks that the custom
 * scripts and templates folders are built under whichever home wins. Each test points the
 * preferences at a file in a temporary folder and clears the home property, restoring both
 * afterwards, so the results depend neither on the machine nor on other tests.
 */
package dalveza.esp.deployment;

import static org.junit.Assert.assertEquals;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestTest {

	private static final String HOME_PROPERTY = "dalveza.esp.server.home";
	private static final String PREFS_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedHome;
	private String savedPrefs;

	@Before
	public void isolate() {
		savedHome = System.getProperty(HOME_PROPERTY);
		savedPrefs = System.getProperty(PREFS_PROPERTY);
		System.clearProperty(HOME_PROPERTY);
		// Redirecting the preferences file keeps the preference written by the test out of the
		// real store.
		System.setProperty(PREFS_PROPERTY, new File(tmp.getRoot(), "prefs").getPath());
	}

	@After
	public void restore() {
		restore(HOME_PROPERTY, savedHome);
		restore(PREFS_PROPERTY, savedPrefs);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void serverHomeComesFromPropertyThenPreferenceThenUserHome() {
		// With neither the property nor the preference set, the home falls back to dalveza-esp
		// under user.home.
		assertEquals(new File(System.getProperty("user.home"), "dalveza-esp").getAbsoluteFile(), Manifest.getServerHome());

		File fromPrefs = new File(tmp.getRoot(), "installed");
		new PreferencesManager().addDefaultPreference("server.home", fromPrefs.getPath());
		assertEquals(fromPrefs.getAbsoluteFile(), Manifest.getServerHome());
		assertEquals(new File(fromPrefs.getAbsoluteFile(), "data/custom-scripts"), Manifest.getCustomScriptsDirectory());

		File fromProperty = new File(tmp.getRoot(), "override");
		// The property is set while the preference is still present, so this proves that the
		// property takes precedence.
		System.setProperty(HOME_PROPERTY, fromProperty.getPath());
		assertEquals(fromProperty.getAbsoluteFile(), Manifest.getServerHome());
		assertEquals(new File(fromProperty.getAbsoluteFile(), "data/catalog-settings/Custom/catalog-types"),
				Manifest.getCustomTemplatesDirectory());
	}
}
