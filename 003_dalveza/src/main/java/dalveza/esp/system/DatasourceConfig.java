package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

/**
 * The connection to the server database (PostgreSQL) for the code that reaches it directly over
 * JDBC: the admin server and the admin command line (DbManager, the backup and restore jobs). The
 * values are the shared preferences below, with defaults for a PostgreSQL on this machine; the main
 * server's {@code jdbc/postgres} data source names the same database.
 * <ul>
 * <li>{@value #DRIVER_KEY}, default {@value #DEFAULT_DRIVER}</li>
 * <li>{@value #URL_KEY}, default {@value #DEFAULT_URL}</li>
 * <li>{@value #USER_KEY}, default {@value #DEFAULT_USER}</li>
 * <li>{@value #PASSWORD_KEY}, default {@value #DEFAULT_PASSWORD}</li>
 * </ul>
 */
public class DatasourceConfig {

	public static final String DRIVER_KEY = "db.driver";
	public static final String URL_KEY = "db.url";
	public static final String USER_KEY = "db.user";
	public static final String PASSWORD_KEY = "db.password";

	static final String DEFAULT_DRIVER = "org.postgresql.Driver";
	static final String DEFAULT_URL = "jdbc:postgresql://localhost:5432/portfolio";
	static final String DEFAULT_USER = "portfolio";
	static final String DEFAULT_PASSWORD = "portfolio";

	private DatasourceConfig() {
	}

	public static String getDriver() {
		return get(DRIVER_KEY, DEFAULT_DRIVER);
	}

	public static String getConnectionUrl() {
		return get(URL_KEY, DEFAULT_URL);
	}

	public static String getUserName() {
		return get(USER_KEY, DEFAULT_USER);
	}

	public static String getPassword() {
		return get(PASSWORD_KEY, DEFAULT_PASSWORD);
	}

	private static String get(String key, String defaultValue) {
		return new PreferencesManager().getDefaultPreference(key, defaultValue);
	}
}
