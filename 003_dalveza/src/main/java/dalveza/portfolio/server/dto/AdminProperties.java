package dalveza.portfolio.server.dto;

/**
 * The groups of settings and state the admin client asks the admin server for in one
 * request ("admin-properties"), named by the tokens of {@link Property}.
 */
public class AdminProperties {

	/**
	 * One group of admin properties; the token is the constant's name.
	 */
	public enum Property {
		serverStatus,
		licenses,
		loggingConfig,
		globalStatistics,
		mediaEngines,
		diagnosticDataStatus,
		directoryServiceDescription,
		ports,
		backupsConfiguration,
		backupRestoreStatus,
		reachoutMessages,
		globalSettings,
		emailServerConfiguration,
		brandingSettings
	}
}
