package dalveza.portfolio.preferences;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the default server preferences other parts read without a fallback of their own: the
 * server home (read by the licence manager, the log reaper and the logging configuration) and the
 * backup folder. Each is written once, when it is not set yet; values set before stay.
 */
public class PortfolioPreferencesInitializer {

	private static final Logger log = LoggerFactory.getLogger(PortfolioPreferencesInitializer.class);

	private static final String PREFERENCES_FILE_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	private PortfolioPreferencesInitializer() {
	}

	public static void init() {
		PreferencesManager prefs = new PreferencesManager();
		setIfAbsent(prefs, "server.home", Manifest.getServerHome().getAbsolutePath());
		setIfAbsent(prefs, "portfolio.backup.dir", Manifest.getBackupsDirectory().getAbsolutePath());
	}

	/**
	 * For running parts of the server outside of it (e.g. a main method): keeps the preferences in
	 * a file of the temporary folder unless a preferences file is named already, then writes the
	 * defaults.
	 */
	public static void initForTesting() {
		if (System.getProperty(PREFERENCES_FILE_PROPERTY) == null) {
			File file = new File(System.getProperty("java.io.tmpdir"), "dalveza-test.preferences");
			System.setProperty(PREFERENCES_FILE_PROPERTY, file.getAbsolutePath());
		}
		init();
	}

	/**
	 * @return the path of the preferences file: the one the system property
	 *         dalveza.esp.preferences.FileBasedPreferencesFactory.file names, else the default one
	 *         (as PreferencesManager finds it)
	 */
	public static String getPreferencesFile() {
		String name = System.getProperty(PREFERENCES_FILE_PROPERTY);
		if (name == null || name.trim().isEmpty()) {
			return Paths.get(System.getProperty("user.home"), "dalveza-esp", "data", ".preferences").toString();
		}
		return Paths.get(name.trim()).toString();
	}

	private static void setIfAbsent(PreferencesManager prefs, String key, String value) {
		if (prefs.getDefaultPreference(key) == null) {
			log.info("Setting default preference " + key + " = " + value);
			prefs.addDefaultPreference(key, value);
		}
	}
}
