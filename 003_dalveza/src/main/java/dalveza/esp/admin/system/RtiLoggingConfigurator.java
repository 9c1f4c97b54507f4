package dalveza.esp.admin.system;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.server.RTI.RTI_Events;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for changing RTI's logging settings directly in the UsageInfo.yml configuration file.
 * 
 */
public class RtiLoggingConfigurator {

  private final static Logger log = LoggerFactory.getLogger(RtiLoggingConfigurator.class);

  private static final String LOG_CONFIG_FILENAME = "UsageInfo.yml";
  private static final String LOG_FILENAME = "usageinfo.log";
  private static final String LOG_ARCHIVE_FILENAME = "usageinfo-%d.log.gz";
  private static final String REQUEST_LOG_FILENAME = "usageinfo_request.log";
  private static final String REQUEST_LOG_ARCHIVE_FILENAME = "usageinfo_request-%d.log.gz";
  private static final String KEY_LOGGING = "logging";
  private static final String KEY_LOG_LEVEL = "level";
  private static final String KEY_LOG_APPENDERS = "appenders";
  private static final String KEY_LOG_THRESHOLD = "threshold";
  private static final String KEY_SERVER = "server";
  private static final String KEY_REQUEST_LOG = "requestLog";
  private static final String KEY_LOG_FILENAME = "currentLogFilename";
  private static final String KEY_LOG_ARCHIVE_FILENAME = "archivedLogFilenamePattern";
  private static final Path LOG_CONFIG_FILE;

  static {
    File serverHome = Manifest.getServerHome();
    if (null == serverHome) {
      throw new RuntimeException("Error determining server home.");
    }

    LOG_CONFIG_FILE = Paths.get(serverHome.getPath(), "applications/rti/", LOG_CONFIG_FILENAME);
  }

  /**
   * Set the directory where log files get written.
   * 
   * If RTI is running when this method is called, it will be stopped and restarted.
   * 
   * @throws AdminException
   */
  @SuppressWarnings("unchecked")
  public static void setLogDirectory(String logDir) throws AdminException {
    startStopRTIIfEnabled(false);

    // Read the config file
    Map<String, Object> esConfig = ConfiguratorUtils.getConfig(LOG_CONFIG_FILE);

    log.debug("RTI config before update: " + ConfiguratorUtils.configToString(esConfig));

    /*
     * Update the logDir values
     */
    Map<String, Object> server = (Map<String, Object>) esConfig.get(KEY_SERVER);
    Map<String, Object> requestLog = (Map<String, Object>) server.get(KEY_REQUEST_LOG);
    List<Map<String, String>> appenders = (List<Map<String, String>>) requestLog.get(KEY_LOG_APPENDERS);
    Map<String, String> appender = appenders.get(0);
    appender.put(KEY_LOG_FILENAME, logDir + "/" + REQUEST_LOG_FILENAME);
    appender.put(KEY_LOG_ARCHIVE_FILENAME, logDir + "/" + REQUEST_LOG_ARCHIVE_FILENAME);

    Map<String, Object> logging = (Map<String, Object>) esConfig.get(KEY_LOGGING);
    List<Map<String, String>> loggingAppenders = (List<Map<String, String>>) logging.get(KEY_LOG_APPENDERS);
    Map<String, String> loggingAppender = loggingAppenders.get(0);
    loggingAppender.put(KEY_LOG_FILENAME, logDir + "/" + LOG_FILENAME);
    loggingAppender.put(KEY_LOG_ARCHIVE_FILENAME, logDir + "/" + LOG_ARCHIVE_FILENAME);

    // Save the config
    ConfiguratorUtils.setConfig(esConfig, LOG_CONFIG_FILE);

    log.debug("RTI config after update: " + ConfiguratorUtils.configToString(esConfig));

    startStopRTIIfEnabled(true);
  }

  /*
   * Change the logging level in the RTI configuration.
   */
  @SuppressWarnings("unchecked")
  public static void setLoggingLevel(String logLevel) throws AdminException {
    startStopRTIIfEnabled(false);

    // Read the config file
    Map<String, Object> esConfig = ConfiguratorUtils.getConfig(LOG_CONFIG_FILE);

    log.debug("RTI config before update: " + ConfiguratorUtils.configToString(esConfig));

    // Change the values
    logLevel = logLevel.toUpperCase();
    Map<String, Object> logging = (Map<String, Object>) esConfig.get(KEY_LOGGING);
    logging.put(KEY_LOG_LEVEL, logLevel);
    List<Map<String, String>> appenders = (List<Map<String, String>>) logging.get(KEY_LOG_APPENDERS);
    Map<String, String> appender = appenders.get(0);
    appender.put(KEY_LOG_THRESHOLD, logLevel);

    // Save the config
    ConfiguratorUtils.setConfig(esConfig, LOG_CONFIG_FILE);

    log.debug("RTI config after update: " + ConfiguratorUtils.configToString(esConfig));

    startStopRTIIfEnabled(true);
  }

  /*
   * Start or stop the RTI service. Used when changing config options.
   */
  public static void startStopRTI(boolean isStart) {
    PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();

    try {
      if (isStart) {
        operations.startRTI();
      } else {
        RTI_Events.sendRTITrackEvent("RTI", "Disabled", true);
        // waiting 2 sec to allow sending Disabled(true) RTI event before RTI service stopping.
        Thread.sleep(2000);
        operations.stopRTI();
      }
    } catch (InterruptedException | IOException | AdminException e) {
      log.error("Could not " + (isStart ? "start" : "stop") + " RTI Service", e);
    }
  }

  /*
   * Start or stop the RTI service if it is enabled.
   */
  private static void startStopRTIIfEnabled(boolean isStart) {
    // Determine whether the RTI service is enabled.  If not, no need to restart it.
    String enabledString = new PreferencesManager().getDefaultPreference("rti.enabled");
    if ((null != enabledString) && (Boolean.valueOf(enabledString))) {
      startStopRTI(isStart);
    }
  }

}
