/*
 * Reads and rewrites the MongoDB config file kept under the server home, mainly the storage.dbPath
 * and systemLog.path entries. Every getter and setter reloads the whole file through
 * ConfiguratorUtils, and every setter writes it back whole. Changing either location checks the
 * target directory and stops the vault through the platform operations. It then rewrites the
 * config and starts the vault again.
 */
package dalveza.esp.admin.system;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.util.OSUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *  Class that manages the mongod config file (mongod.conf)
 *
 */
public class VaultConfigurator {

    private static final Logger log = LoggerFactory.getLogger(VaultConfigurator.class);

    private static final String DEFAULT_VAULT_HOME_MAC = "/Library/Dalveza/Portfolio/mongodb/";
    private static final String DEFAULT_VAULT_HOME_WIN = "C:\\ProgramData\\Dalveza\\Portfolio\\mongodb";
    /**
     * Set once in the static block, so the config location is fixed when the class is first
     * loaded.
     */
    private static final String DEFAULT_MONGOD_CONF;

    private static final String MONGO_CONF_STORAGE = "storage";
    private static final String MONGO_CONF_SYSTEMLOG = "systemLog";
    private static final String MONGO_CONF_PATH = "path";
    private static final String DESTINATION = "destination";
    private static final String LOG_APPEND = "logAppend";
    private static final String MONGO_CONF_DBPATH = "dbPath";
    private static final String MONGOD_LOG_NAME = "mongo.log";


    static {
        // Windows uses mongod.cfg and other systems mongod.conf, both under
        // applications/mongodb/conf in the server home.
        File serverHome = Manifest.getServerHome();
        Path p = null;
        if (OSUtils.isWin()) {
            p = Paths.get(serverHome.getPath(), "applications/mongodb/conf/mongod.cfg");
        } else {
            p = Paths.get(serverHome.getPath(), "applications/mongodb/conf/mongod.conf");
        }
        DEFAULT_MONGOD_CONF = p.toString();
    }
    /**
     * Fixed install default, distinct from getVaultHome, which reads the live config.
     */
    public static String getDefaultVaultHome() {
        if (OSUtils.isWin()) {
            return DEFAULT_VAULT_HOME_WIN;
        }
        return DEFAULT_VAULT_HOME_MAC;
    }

    /**
     * Returns storage.dbPath from the config file. The config map is null when loading failed, and
     * the storage section may be absent.
     */
    public static String getVaultHome() {
        Map<String, Object> config = getMongoConfig();
        String path = null;
        Map<String, String> storage = (Map<String, String>) config.get(MONGO_CONF_STORAGE);
        path = storage.get(MONGO_CONF_DBPATH);
        return path;
    }

    /**
     * Order matters: the path is checked, then the server must report Stopped, and only then is
     * Mongo stopped, rewritten and restarted. A failed stop leaves the config untouched, but a
     * failed start happens after the new path is already saved.
     */
    public static void setVaultHome(String vaultHomePath) throws AdminException {

        VaultConfigurator.checkPath(vaultHomePath);

        // the server must be stopped
        State state = State.getState(StateManager.getInstance().getServerState());
        if (State.Stopped != state) {
            throw new AdminException("Portfolio server must be stopped to update vault home");
        }

        // The low-level IOException or AdminException is logged and replaced by a short
        // AdminException message.
        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
        //stop the vault
        try {
            operations.stopMongo();
        } catch (IOException |AdminException e) {
            log.error(e.getMessage(), e);
            throw new AdminException("Error stopping vault.");
        }

        //update the vault home
        VaultConfigurator.updateVaultHome(vaultHomePath);

        // restart the vault
        try {
            operations.startMongo();
        } catch (IOException| AdminException e) {
            log.error(e.getMessage(), e);
            throw new AdminException("Error restarting the vault after changing vault location.");
        }
    }

    /**
     * Derives the directory from systemLog.path. For example, /var/log/dalveza/mongo.log yields
     * /var/log/dalveza.
     */
    public static String getVaultLogDir() {
        String logDir = null;

        Map<String, Object> config = getMongoConfig();
        Map<String, String> systemLog = (Map<String, String>) config.get(MONGO_CONF_SYSTEMLOG);
        String log = systemLog.get(MONGO_CONF_PATH);
        logDir = Paths.get(log).getParent().toString();

        return logDir;
    }

    /**
     * Unlike setVaultHome, this does not require the server to be stopped. It takes a directory
     * and stores the log file path as that directory plus mongo.log.
     */
    public static void setVaultLogDir(String logDir) throws AdminException {
        VaultConfigurator.checkPath(logDir);

        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
        // stop the vault
        try {
            operations.stopMongo();
        } catch (IOException | AdminException e) {
            log.error(e.getMessage(), e);
            throw new AdminException("Error stopping vault.");
        }

        VaultConfigurator.updateVaultLogDir(Paths.get(logDir, MONGOD_LOG_NAME).toString());

        // restart the vault
        try {
            operations.startMongo();
        } catch (IOException | AdminException e ) {
            log.error(e.getMessage(), e);
            throw new AdminException("Error restarting the vault after changing vault log config.");
        }
    }

    /**
     * Tests existence, then directory-ness, then writability, passing a message to
     * AdminException.invalidParameter for each test that fails.
     */
    private static void checkPath(String path) throws AdminException {
        // check the path param
        Path p = Paths.get(path);
        // does it exist?
        if (!p.toFile().exists()) {
            AdminException.invalidParameter("Path does not exist.");
        }
        // is a directory?
        if (!p.toFile().isDirectory()) {
            AdminException.invalidParameter("Specified path is not a directory.");
        }
        // can I write to it?
        if (!p.toFile().canWrite()) {
            AdminException.invalidParameter("Specified path is not writable.");
        }
    }

    /**
     * Replaces the whole storage section with a map holding only dbPath, so other keys that were
     * in that section are not kept.
     */
    private static void updateVaultHome(String vaultPath) throws AdminException {
        Map<String, Object> vaultConfig = getMongoConfig();
        Map<String, String> storage = new HashMap<>();
        storage.put(MONGO_CONF_DBPATH, vaultPath);
        vaultConfig.put(MONGO_CONF_STORAGE, storage);
        setMongoConfig(vaultConfig);
    }

    /**
     * Replaces the whole systemLog section with destination file, the given path and logAppend
     * true, which drops any other log settings.
     */
    private static void updateVaultLogDir(String logDir) throws AdminException {
      Map<String, Object> vaultConfig = getMongoConfig();
      Map<String, Object> systemLog = new HashMap<>();
      systemLog.put(DESTINATION, "file");
      systemLog.put(MONGO_CONF_PATH, logDir);
      systemLog.put(LOG_APPEND, true);
      vaultConfig.put(MONGO_CONF_SYSTEMLOG, systemLog);
      setMongoConfig(vaultConfig);
    }

    private static void setMongoConfig(Map<String, Object> config) throws AdminException {
        Path p = Paths.get(DEFAULT_MONGOD_CONF);
        ConfiguratorUtils.setConfig(config, p);
    }

    /**
     * Returns null after logging when the file cannot be loaded, instead of throwing.
     */
    private static Map<String, Object> getMongoConfig() {
        Path p = Paths.get(DEFAULT_MONGOD_CONF);
        Map<String, Object> config = null;
        try {
            config = ConfiguratorUtils.getConfig(p);
        } catch (AdminException e) {
            log.error("Error loading mongo config file: ", e);
        }
        return config;
    }
}
