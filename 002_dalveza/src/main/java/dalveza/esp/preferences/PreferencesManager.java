package dalveza.esp.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's default preferences: a java.util.Properties file shared by the main server, the admin
 * server and the admin command line, which run in separate JVMs. The file is the one named by the
 * system property {@value #PREFERENCES_FILE_PROPERTY}, else {@code ${user.home}/dalveza-esp/data/.preferences}.
 * It is read anew on every call, so one process sees what another wrote; a change is a read, modify
 * and write of the whole file under a lock on it. Adding a null value removes the preference.
 */
public class PreferencesManager {

	private static final Logger log = LoggerFactory.getLogger(PreferencesManager.class);

	private static final String PREFERENCES_FILE_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	public String getDefaultPreference(String key) {
		return getDefaultPreference(key, null);
	}

	public String getDefaultPreference(String key, String defaultValue) {
		Path file = preferencesFile();
		Properties props = new Properties();
		if (Files.exists(file)) {
			try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
				props = load(raf);
			} catch (IOException e) {
				log.error("Unable to read preferences file " + file, e);
			}
		}
		return props.getProperty(key, defaultValue);
	}

	public void addDefaultPreference(String key, String value) {
		update(key, value, null);
	}

	public void removeDefaultPreference(String key) {
		removeDefaultPreferences(Collections.singleton(key));
	}

	public void removeDefaultPreferences(Set<String> keys) {
		update(null, null, keys);
	}

	/** Sets key to value (null removes it) and removes the keys to remove, under a lock on the file. */
	private static synchronized void update(String key, String value, Set<String> keysToRemove) {
		Path file = preferencesFile();
		try {
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw");
					FileChannel channel = raf.getChannel();
					FileLock lock = channel.lock()) {
				Properties props = load(raf);
				if (key != null) {
					if (value == null) {
						props.remove(key);
					} else {
						props.setProperty(key, value);
					}
				}
				if (keysToRemove != null) {
					props.keySet().removeAll(keysToRemove);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				props.store(out, null);
				raf.setLength(0);
				raf.write(out.toByteArray());
			}
		} catch (IOException e) {
			log.error("Unable to write preferences file " + file, e);
		}
	}

	private static Properties load(RandomAccessFile raf) throws IOException {
		byte[] content = new byte[(int) raf.length()];
		raf.seek(0);
		raf.readFully(content);
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(content));
		return props;
	}

	private static Path preferencesFile() {
		String name = System.getProperty(PREFERENCES_FILE_PROPERTY);
		if (name == null || name.trim().isEmpty()) {
			return Paths.get(System.getProperty("user.home"), "dalveza-esp", "data", ".preferences");
		}
		return Paths.get(name.trim());
	}
}
