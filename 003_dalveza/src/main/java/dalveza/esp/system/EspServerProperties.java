package dalveza.esp.system;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

/**
 * Where the installation keeps the scripts that start and stop the servers on Unix, and the main
 * server's Tomcat folder. Each is a shared preference, by default a file under the server home:
 * <ul>
 * <li>{@value #START_SCRIPT_KEY}: starts the main server, default {@code applications/bin/start-server.sh}</li>
 * <li>{@value #STOP_SCRIPT_KEY}: stops the main server, default {@code applications/bin/stop-server.sh}</li>
 * <li>{@value #KILL_SCRIPT_KEY}: kills what is left of the main server's processes, default
 * {@code applications/bin/kill-server.sh}</li>
 * <li>{@value #ADMIN_STOP_SCRIPT_KEY}: stops the admin server (called with {@code shutdown}), default
 * {@code applications/bin/stop-admin-server.sh}</li>
 * <li>{@value #TOMCAT_HOME_KEY}: the main server's Tomcat base, default {@code tomcat}</li>
 * </ul>
 * A setting that names no existing file or folder is a {@link ConfigException}.
 */
public class EspServerProperties {

	public static final String START_SCRIPT_KEY = "esp.script.start";
	public static final String STOP_SCRIPT_KEY = "esp.script.stop";
	public static final String KILL_SCRIPT_KEY = "esp.script.kill";
	public static final String ADMIN_STOP_SCRIPT_KEY = "admin.script.stop";
	public static final String TOMCAT_HOME_KEY = "tomcat.home";

	private static final String SCRIPTS_DIRECTORY = "bin";

	private EspServerProperties() {
	}

	public static String getStartScript() throws ConfigException {
		return script(START_SCRIPT_KEY, "start-server.sh");
	}

	public static String getStopScript() throws ConfigException {
		return script(STOP_SCRIPT_KEY, "stop-server.sh");
	}

	public static String getKillEspScript() throws ConfigException {
		return script(KILL_SCRIPT_KEY, "kill-server.sh");
	}

	public static String getAdminStopScriptForMac() throws ConfigException {
		return script(ADMIN_STOP_SCRIPT_KEY, "stop-admin-server.sh");
	}

	public static String getTomcatHome() throws ConfigException {
		File home = setting(TOMCAT_HOME_KEY, new File(Manifest.getServerHome(), "tomcat"));
		if (!home.isDirectory()) {
			throw new ConfigException("The Tomcat folder " + home + " (preference " + TOMCAT_HOME_KEY + ") does not exist.");
		}
		return home.getAbsolutePath();
	}

	private static String script(String key, String defaultName) throws ConfigException {
		File script = setting(key, new File(new File(Manifest.getApplicationsDirectory(), SCRIPTS_DIRECTORY), defaultName));
		if (!script.isFile()) {
			throw new ConfigException("The script " + script + " (preference " + key + ") does not exist.");
		}
		return script.getAbsolutePath();
	}

	private static File setting(String key, File defaultFile) {
		String value = new PreferencesManager().getDefaultPreference(key);
		return null == value || value.trim().isEmpty() ? defaultFile : new File(value.trim());
	}
}
