package dalveza.portfolio.server.dto;

/**
 * The main server's logging settings: log directory, log level and how many old logs
 * to keep. An unset value (null) leaves the setting as it is when applied.
 */
public class LoggingConfig {

	private String logDirectory;
	private String logLevel;
	private Integer numOfLogsToRetain;

	public LoggingConfig() {
	}

	public String getLogDirectory() {
		return logDirectory;
	}

	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public Integer getNumOfLogsToRetain() {
		return numOfLogsToRetain;
	}

	public void setNumOfLogsToRetain(Integer numOfLogsToRetain) {
		this.numOfLogsToRetain = numOfLogsToRetain;
	}
}
