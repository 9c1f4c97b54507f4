package dalveza.esp.deployment;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

/**
 * The layout of the server home, the folder that holds the server's data, logs, applications and
 * settings, shared by the main server, the admin server and the admin command line.
 * <p>
 * The server home is, in this order: the folder named by the system property
 * {@value #SERVER_HOME_PROPERTY}; the folder stored in the preference {@value #SERVER_HOME_PREFERENCE}
 * (so a process started with only the preferences file finds it); {@code ${user.home}/dalveza-esp}.
 * <pre>
 * &lt;server home&gt;/
 *   data/                     getDataDirectory()
 *     branding/               getDataBrandingDirectory()
 *     catalog-settings/       getCatalogSettingsDirectory()
 *       Custom/catalog-types/ getCustomTemplatesDirectory()
 *     custom-scripts/         getCustomScriptsDirectory()
 *     netpublish_sites/       getNetpublishSiteDirectory()
 *     netpublish_certs/       getNetpublishCertsDirectory()
 *   applications/             getApplicationsDirectory() (netpublish, elasticsearch, rti, bin, ...)
 *   logs/                     getDefaultLoggingDirectory()
 *   backups/                  getBackupsDirectory()
 *   factory-settings/         getFactorySettingsDirectory() (shipped defaults, e.g. catalog-settings)
 *   tomcat/                   the main server's Tomcat base (conf/server.xml)
 *   admin-server/             getAdminServerHome(): the admin server's Tomcat base (conf/server.xml)
 * </pre>
 * The folders are only named here, not created.
 */
public class Manifest {

	private static final String SERVER_HOME_PROPERTY = "dalveza.esp.server.home";
	private static final String SERVER_HOME_PREFERENCE = "server.home";
	private static final String DEFAULT_SERVER_HOME_NAME = "dalveza-esp";

	private Manifest() {
	}

	public static File getServerHome() {
		String home = System.getProperty(SERVER_HOME_PROPERTY);
		if (isBlank(home)) {
			home = new PreferencesManager().getDefaultPreference(SERVER_HOME_PREFERENCE);
		}
		if (isBlank(home)) {
			return new File(System.getProperty("user.home"), DEFAULT_SERVER_HOME_NAME).getAbsoluteFile();
		}
		return new File(home.trim()).getAbsoluteFile();
	}

	public static File getDataDirectory() {
		return new File(getServerHome(), "data");
	}

	public static File getDataBrandingDirectory() {
		return new File(getDataDirectory(), "branding");
	}

	public static File getCatalogSettingsDirectory() {
		return new File(getDataDirectory(), "catalog-settings");
	}

	/** Custom catalog templates: the catalog types of the custom catalog-settings locale. */
	public static File getCustomTemplatesDirectory() {
		return new File(new File(getCatalogSettingsDirectory(), "Custom"), "catalog-types");
	}

	public static File getCustomScriptsDirectory() {
		return new File(getDataDirectory(), "custom-scripts");
	}

	public static File getNetpublishSiteDirectory() {
		return new File(getDataDirectory(), "netpublish_sites");
	}

	public static File getNetpublishCertsDirectory() {
		return new File(getDataDirectory(), "netpublish_certs");
	}

	public static File getApplicationsDirectory() {
		return new File(getServerHome(), "applications");
	}

	public static File getDefaultLoggingDirectory() {
		return new File(getServerHome(), "logs");
	}

	public static File getBackupsDirectory() {
		return new File(getServerHome(), "backups");
	}

	public static File getFactorySettingsDirectory() {
		return new File(getServerHome(), "factory-settings");
	}

	public static File getAdminServerHome() {
		return new File(getServerHome(), "admin-server");
	}

	private static boolean isBlank(String s) {
		return null == s || s.trim().isEmpty();
	}
}
