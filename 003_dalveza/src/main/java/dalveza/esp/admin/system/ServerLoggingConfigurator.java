/*
 * Reads and writes the server-wide logging settings (level, directory and backup-log count), which
 * are kept as default preferences, and pushes level and directory changes out to the component
 * configurators before saving them. Every method is static and synchronized on the class, so a
 * setter's read-compare-write cannot interleave with another call here.
 */
package dalveza.esp.admin.system;

import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.TomcatConfigurator;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ServerLoggingConfigurator {

    private static final int DEFAULT_LOGS_TO_RETAIN = 10;
    private static final String DEFAULT_LOG_LEVEL = "INFO";

    public synchronized static String getLoggingLevel() {
        PreferencesManager pm = new PreferencesManager();
        // Falls back to INFO when no level has been stored, so callers always get a non-null level
        // string.
        return pm.getDefaultPreference("log.level", DEFAULT_LOG_LEVEL);
    }

    public synchronized static void setLoggingLevel(String logLevel) throws EspException {
        // The stored level is lowercased and compared with the argument as given; Tomcat and RTI
        // are reconfigured only when they differ, while the preference below is written in
        // uppercase either way.
        if(!getLoggingLevel().toLowerCase().equals(logLevel)) {
            try {
                TomcatConfigurator.setLoggingLevel(logLevel);
                RtiLoggingConfigurator.setLoggingLevel(logLevel);
            }
            catch(AdminException ae) {
                // The AdminException is dropped and replaced by a fixed message, so its cause is
                // not carried into the EspException.
                throw new EspException("There was an error updating the logging configuration.");
            }
        }
        PreferencesManager pm = new PreferencesManager();
        pm.addDefaultPreference("log.level", logLevel.toUpperCase());
    }

    public synchronized static String getLogDirectory() {
        PreferencesManager prefs = new PreferencesManager();
        // The default is the absolute path of the logs folder under the server.home preference,
        // used only when log.dir is unset.
        Path defaultLogDir = Paths.get(prefs.getDefaultPreference("server.home"), "logs");
        PreferencesManager pm = new PreferencesManager();
        return pm.getDefaultPreference("log.dir", defaultLogDir.toAbsolutePath().toString());
    }

    public synchronized static void setLogDirectory(String path) throws AdminException {
        // Each component is reconfigured before the preference is saved; if one throws, the
        // components before it have already moved to the new directory while log.dir keeps the old
        // value.
        TomcatConfigurator.setLogDirectory(path);
        VaultConfigurator.setVaultLogDir(path);
        ElasticsearchConfigurator.setLogDirectory(path);
        RtiLoggingConfigurator.setLogDirectory(path);

        PreferencesManager pm = new PreferencesManager();
        pm.addDefaultPreference("log.dir", path);
    }

    public synchronized static int getMaxBackupLogs() {
        PreferencesManager pm = new PreferencesManager();
        String s = pm.getDefaultPreference("log.max.logs",  Integer.toString(DEFAULT_LOGS_TO_RETAIN));
        try {
            return Integer.parseInt(s);
        }
        catch(NumberFormatException nfe) {
            return DEFAULT_LOGS_TO_RETAIN;
        }
    }

    public synchronized static void setMaxBackupLogs(int maxBackupLogs) {
        // Writes only when the value changes, so setting the current count again leaves the
        // preferences untouched.
        if(getMaxBackupLogs() != maxBackupLogs) {
            PreferencesManager pm = new PreferencesManager();
            pm.addDefaultPreference("log.max.logs", Integer.toString(maxBackupLogs));
        }
    }
}
