/*
 * Edits Elasticsearch's YAML config and logging files under the server home to change its
 * path.repo snapshot location and its log directory, restarting Elasticsearch around each edit
 * through the platform's PlatformOperationsIF. Both setters validate the target directory, stop
 * Elasticsearch, rewrite the file via ConfiguratorUtils and start it again; a stop failure aborts
 * before the file is touched. Changing the backup directory also requires the main server to
 * report Stopped.
 */
package dalveza.esp.admin.system;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchConfigurator {

    private final static Logger log = LoggerFactory.getLogger(ElasticsearchConfigurator.class);

    private static final String CONFIG_FILE_NAME = "elasticsearch.yml";
    private static final String LOG_CONFIG_FILE_NAME = "logging.yml";
    private static final Path CONFIG_FILE;
    private static final Path LOG_CONFIG_FILE;
    private static final String CONF_PATH_REPO_KEY = "path.repo";
    private static final String LOG_CONF_APPENDER_KEY = "appender";
    private static final String LOG_CONF_FILE_KEY = "file";
    /**
     * Written into the log file path as literal text; the placeholder is not expanded here.
     */
    private static final String LOG_NAME = "${cluster.name}.log";

    static {
        // Server home is resolved once at class load; if it is null, the RuntimeException makes
        // class initialisation fail, and every later use of this class fails too.
        File serverHome = Manifest.getServerHome();

        if (null == serverHome) {
            throw new RuntimeException("Error determining server home.");
        }

        // For a server home of /opt/srv, this gives
        // /opt/srv/applications/elasticsearch/config/elasticsearch.yml.
        CONFIG_FILE = Paths.get(serverHome.getPath(), "applications/elasticsearch/config/", CONFIG_FILE_NAME);
        LOG_CONFIG_FILE = Paths.get(serverHome.getPath(), "applications/elasticsearch/config/", LOG_CONFIG_FILE_NAME);
    }

    public static void setLogDirectory(String logDir) throws AdminException {

        checkPath(logDir);

        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();

        try {
            operations.stopElasticsearch();
        } catch (IOException | AdminException e) {
            throw new AdminException("Error stopping es.");
        }

        // If restarting fails after this point, the new log path has already been written to disk.
        updateLogDir(logDir);

        try {
            operations.startElasticsearch();
        } catch (IOException | AdminException e) {
            throw new AdminException("Error restarting the es after changing es log config.");
        }
    }

    public static void setBackupDirectory(String backupDirectory) throws AdminException {

        checkPath(backupDirectory);

        // Unlike the log directory change, this one is refused unless the main server reports
        // Stopped.
        State state = State.getState(StateManager.getInstance().getServerState());

        if (State.Stopped != state) {
            throw new AdminException("Portfolio server must be stopped to update es config.");
        }

        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();

        try {
            operations.stopElasticsearch();
        } catch (IOException | AdminException e) {
            throw new AdminException("Error stopping es.");
        }

        updateBackupDir(backupDirectory);

        try {
            operations.startElasticsearch();
        } catch (IOException | AdminException e) {
            throw new AdminException("Error restarting the es after changing es config.");
        }
    }

    private static void checkPath(String path) throws AdminException {

        // Checks run in the order exists, is a directory, is writable, and each reports its own
        // invalid-parameter message.
        Path p = Paths.get(path);

        if (!p.toFile().exists()) {
            AdminException.invalidParameter("Path does not exist.");
        }

        if (!p.toFile().isDirectory()) {
            AdminException.invalidParameter("Specified path is not a directory.");
        }

        if (!p.toFile().canWrite()) {
            AdminException.invalidParameter("Specified path is not writable.");
        }
    }

    private static void updateBackupDir(String logDir) throws AdminException {

        Map<String, Object> esConfig = ConfiguratorUtils.getConfig(CONFIG_FILE);

        // The path.repo key is overwritten with the given path as a plain string, replacing any
        // list or placeholder value it held.
        esConfig.put(CONF_PATH_REPO_KEY, logDir);

        ConfiguratorUtils.setConfig(esConfig, CONFIG_FILE);
    }

    public static String getBackupDirectory() throws AdminException {

        String result = null;

        Object tmp = ConfiguratorUtils.getConfig(CONFIG_FILE).get(CONF_PATH_REPO_KEY);

        if (tmp != null) {
            result = tmp.toString();
        }

        if (result != null) {
            // For example "${path.home}/backups" with server home /opt/srv becomes
            // "/opt/srv/applications/elasticsearch/backups"; non-string values such as lists are
            // turned into text by toString first.
            result = result.replace("${path.home}", Paths.get(Manifest.getServerHome().getPath(), "applications/elasticsearch").toString());
        }

        return result;
    }

    private static void updateLogDir(String logDir) throws AdminException {

        Map<String, Object> logConfig = ConfiguratorUtils.getConfig(LOG_CONFIG_FILE);

        if (null == logConfig) {
            AdminException.internalError("Error parsing logging config");
        }

        // The logging file must hold appender, then file, then file again; each level is cast to a
        // map, so a non-map value there throws ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> appender = (Map<String, Object>) logConfig.get(LOG_CONF_APPENDER_KEY);

        if (null == appender) {
            AdminException.internalError("Error parsing logging config");
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> file = (Map<String, Object>) appender.get(LOG_CONF_FILE_KEY);

        if (null == file) {
            AdminException.internalError("Error parsing logging config");
        }

        // For example, logDir /var/log/es gives /var/log/es/${cluster.name}.log.
        file.put(LOG_CONF_FILE_KEY, Paths.get(logDir, LOG_NAME).toString());

        ConfiguratorUtils.setConfig(logConfig, LOG_CONFIG_FILE);
    }
}
