/*
 * Drives the ESP server and its helper services on a Unix-like host by running external scripts
 * and commands. The ESP server's start and stop scripts come from EspServerProperties, and
 * subclasses turn each script path into a command line. Helper services are loaded and unloaded as
 * launchd jobs through sudo launchctl. The autostart feature writes or removes a StartupItem
 * directory holding a shell script and a StartupParameters.plist. Every child process has its
 * stdout and then its stderr copied into the log.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;
import dalveza.esp.system.TomcatConfigurator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UnixOperations implements PlatformOperationsIF {

    private static final Logger log = LoggerFactory.getLogger(UnixOperations.class);

    /**
     * Cache for the autostart directory, filled on the first getAutoStartDir call. It is declared
     * before the constants below so it is already null when their initialisers call
     * getAutoStartDir.
     */
    private static String autoStartDir = null;
    /**
     * With the default directory /Library/StartupItems/DalvezaServer this becomes
     * /Library/StartupItems/DalvezaServer/StartupParameters.plist; a slash is inserted only when
     * the directory lacks a trailing one.
     */
    private static final String AUTOSTART_PLIST = getAutoStartDir() + (getAutoStartDir().endsWith("/") ? "" : "/") + "StartupParameters.plist";
    private static final String AUTOSTART_SCRIPT = getAutoStartScript();
    /**
     * Message used for every autostart failure, because writing or deleting under the startup
     * items folder normally needs root.
     */
    final static String AUTOSTART_ERR = "Try modifying autostart setting as root user or use sudo.";
    private static final String MONGO_LAUNCHD_PLIST = "/Library/LaunchDaemons/com.dalveza.portfolio.mongod.plist";
    private static final String ES_LAUNCHD_PLIST = "/Library/LaunchDaemons/com.dalveza.portfolio.server.elasticsearch.plist";
    private static final String RTI_LAUNCHD_PLIST = "/Library/LaunchDaemons/com.dalveza.portfolio.usageinfo.plist";

    /**
     * Reads the autostart.dir default preference once and falls back to
     * /Library/StartupItems/DalvezaServer when it is null. Later calls return the cached value, so
     * a preference changed at run time is not seen.
     */
    public static String getAutoStartDir() {
        if (autoStartDir == null) {
            autoStartDir = new PreferencesManager().getDefaultPreference("autostart.dir");
            if (autoStartDir == null) {
                autoStartDir = "/Library/StartupItems/DalvezaServer";
            }
        }
        return(autoStartDir);
    }

    /**
     * Joins the directory from MacOperations.getAutoStartDir and the script name, adding a slash
     * if needed. For a directory of /a/B the result is /a/B/B, the script named after its own
     * folder.
     */
    private static String getAutoStartScript() {
        String autoStartDir = MacOperations.getAutoStartDir();
        if (!autoStartDir.endsWith("/")) {
            autoStartDir += "/";
        }
        return autoStartDir + getAutoStartScriptName();
    }

    /**
     * Returns the last path component of the autostart directory, or null when the path contains
     * no slash.
     */
    private static String getAutoStartScriptName() {
        String autoStartDir = MacOperations.getAutoStartDir();
        String lastPathComponent = null;
        boolean hasTrailingSlash = autoStartDir.endsWith("/");
        // On a trailing slash the search starts one character earlier so the final slash is
        // skipped. For /a/B/ (length 5) the search starts at index 3 and finds the slash at 2.
        int pos = autoStartDir.lastIndexOf('/', hasTrailingSlash ? autoStartDir.length() - 2 : autoStartDir.length() - 1);
        if (pos != -1) {
            // For /a/B/ this gives "B/", and the next step trims the slash to leave "B".
            lastPathComponent = autoStartDir.substring(pos + 1);

            if (hasTrailingSlash) {
                lastPathComponent = lastPathComponent.substring(0, lastPathComponent.length() - 1);
            }
        }
        return lastPathComponent;
    }

    /**
     * Returns as soon as the launcher thread starts and does not wait for the server to come up. A
     * missing start script setting surfaces as an IOException carrying the ConfigException
     * message.
     */
    @Override
    public void startServer() throws IOException {
        String startScriptValue = null;
        try {
            startScriptValue = EspServerProperties.getStartScript();
        } catch (ConfigException e) {
            throw new IOException(e.getMessage());
        }
        final String startScriptPath = startScriptValue;
        Thread thread = new Thread() {
            public synchronized void run() {
                try {
                    String[] cmdAndOptions = getStartupCommandAndOptions(startScriptPath);
                    Process proc = new ProcessBuilder(cmdAndOptions).start();
                    // stdout is read to its end before stderr is read at all.
                    handleProcessStream(proc.getInputStream(), false);
                    handleProcessStream(proc.getErrorStream(),  true);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
        // Daemon thread, so a server that keeps its output streams open does not stop the JVM from
        // exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Unlike startServer, this blocks: it joins the stop-script thread and only then runs the kill
     * script to remove any ESP process still left.
     */
    @Override
    public void stopServer() throws IOException {

        String stopScriptValue = null;
        try {
            stopScriptValue = EspServerProperties.getStopScript();
        } catch (ConfigException e) {
            throw new IOException(e.getMessage());
        }
        final String scriptPath = stopScriptValue;
        Thread thread = new Thread() {
            public synchronized void run() {
                try {
                    Process proc = new ProcessBuilder(getStartupCommandAndOptions(scriptPath)).start();
                    handleProcessStream(proc.getInputStream(), false);
                    handleProcessStream(proc.getErrorStream(), true);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
        // Not a daemon; the join below waits until both output streams of the stop script reach
        // end of stream. An interrupt during the join is swallowed and the kill step still runs.
        thread.start();
        try {
            thread.join();
        } catch (Exception ignored) {
            // nothing we can do here
        }

        killRemainingEspProcess();
    }

    /**
     * Builds the full command array for a start or stop script path; stopServer uses it for the
     * stop script as well.
     */
    protected abstract String[] getStartupCommandAndOptions(String script);

    /**
     * Enabling writes both autostart files and any other value deletes them. Every IOException is
     * replaced by one carrying AUTOSTART_ERR, so the original message is not passed on.
     */
    @Override
    public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException {
        if (autoStart.equals(EspAdminFacade.AutostartValue.enabled)) {
            try {
                writeAutostartFiles();
            } catch (IOException e) {
                throw new IOException(AUTOSTART_ERR);
            }
        } else {
            try {
                deleteAutostartFiles();
            } catch (IOException e) {
                throw new IOException(AUTOSTART_ERR);
            }
        }
    }

    /**
     * Reports "enabled" only when both the script and the plist exist; one alone counts as
     * disabled.
     */
    @Override
    public String getAutostart() {
        File script = new File(AUTOSTART_SCRIPT);
        File plist = new File(AUTOSTART_PLIST);

        return script.exists() && plist.exists() ? "enabled" : "disabled";

    }

    @Override
    public void startAdminServer() throws IOException, AdminException {
        
    }

    @Override
    public void stopAdminServer() throws IOException, AdminException {

        String stopScriptPath = null;
        try {
            stopScriptPath = EspServerProperties.getAdminStopScriptForMac();
        } catch (ConfigException e) {
            throw new java.io.IOException(e.getMessage());
        }
        new ProcessBuilder(stopScriptPath, "shutdown").start();
    }

    /**
     * Writes the new admin HTTP port into the Tomcat config, then restarts the admin server with a
     * two-second pause. The stop and start go through an operations object from
     * PlatformOperationsFactory, not through this instance.
     */
    public void setAdminServerPort(int portNumber) throws IOException, AdminException {

        TomcatConfigurator.setHttpPort(TomcatConfigurator.Instance.admin, portNumber);

        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
        operations.stopAdminServer();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new AdminException(e);
        }
        operations.startAdminServer();
    }

    /**
     * Stop, wait two seconds, then start, using factory-made operations. An interrupt during the
     * wait is wrapped in AdminException and the start is skipped.
     */
    @Override
    public void restartAdminServer() throws IOException, AdminException {
        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
        operations.stopAdminServer();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new AdminException(e);
        }
        operations.startAdminServer();
    }
    @Override
    public void startMongo () throws IOException, AdminException {
        startService(MONGO_LAUNCHD_PLIST, "mongo");
    }

    @Override
    public void stopMongo() throws IOException, AdminException {
        stopService(MONGO_LAUNCHD_PLIST, "mongo");
    }

    @Override
    public void startElasticsearch() throws IOException, AdminException {
        startService(ES_LAUNCHD_PLIST, "elasticsearch");
    }

    @Override
    public void stopElasticsearch() throws IOException, AdminException {
        stopService(ES_LAUNCHD_PLIST, "elasticsearch");
    }

    /**
     * Only the RTI job is loaded and unloaded with the -w flag of launchctl.
     */
    @Override
    public void startRTI() throws IOException, AdminException {
        startService(RTI_LAUNCHD_PLIST, "rti", true);
    }

    @Override
    public void stopRTI() throws IOException, AdminException {
        stopService(RTI_LAUNCHD_PLIST, "rti", true);
    }

    /**
     * Generates an rc.common StartupItem: a shell script whose StartService runs the configured
     * start script and StopService runs the stop script with -S. It also writes a plist that names
     * the item after the directory's last component, with OrderPreference Late.
     */
    private static void writeAutostartFiles() throws IOException {
        String startScriptPath = null;
        String stopScriptPath = null;
        try {
            startScriptPath = EspServerProperties.getStartScript();
            stopScriptPath = EspServerProperties.getStopScript();
        } catch (ConfigException e) {
            throw new java.io.IOException(e.getMessage());
        }
        // mkdir creates only the last directory level, so the parent startup items folder must
        // already exist.
        File dir = new File(getAutoStartDir());
        dir.mkdir();
        File script = new File(AUTOSTART_SCRIPT);
        String startupItemName = getAutoStartScriptName();
        // FileWriter truncates an existing script, so enabling twice rewrites the files rather
        // than appending.
        BufferedWriter out = new BufferedWriter(new FileWriter(script));
        out.write("#!/bin/sh\n");
        out.write(". /etc/rc.common\n\n");
        out.write("# " + startupItemName + " StartupItem Script\n\n");
        out.write("StartService ()\n");
        out.write("{\n");
        out.write("\tConsoleMessage \"" + startupItemName + " starting up\"\n");
        out.write("\t\"");
        out.write(startScriptPath);
        out.write("\"\n");
        out.write("}\n\n");
        out.write("StopService ()\n");
        out.write("{\n");
        out.write("\tConsoleMessage \"" + startupItemName + " shutting down\"\n");
        out.write("\t\"");
        out.write(stopScriptPath);
        out.write("\" -S\n");
        out.write("}\n\n");
        out.write("RestartService ()\n");
        out.write("{\n");
        out.write("\tStopService\n");
        out.write("\tStartService\n");
        out.write("}\n\n");
        out.write("RunService \"$1\"\n");
        out.close();
        // chmod is launched but not waited for, so the method can return before the script is
        // executable.
        new ProcessBuilder("chmod", "a+x", AUTOSTART_SCRIPT).start();

        File plist = new File(AUTOSTART_PLIST);
        out = new BufferedWriter(new FileWriter(plist));
        out.write("{\n");
        out.write("\tDescription       = \"" + startupItemName + "\";\n");
        out.write("\tProvides          = (\"" + startupItemName + "\");\n");
        out.write("\tOrderPreference   = \"Late\";\n");
        out.write("}\n");
        out.close();
        new ProcessBuilder("chown", "root", getAutoStartDir());
        new ProcessBuilder("chown", "root", AUTOSTART_PLIST);
        new ProcessBuilder("chown", "root", AUTOSTART_SCRIPT);
        new ProcessBuilder("chgrp", "wheel", getAutoStartDir());
        new ProcessBuilder("chgrp", "wheel", AUTOSTART_PLIST);
        new ProcessBuilder("chgrp", "wheel", AUTOSTART_SCRIPT);
    }

    /**
     * Deletes the script, then the plist, then the directory. The directory has to come last
     * because File.delete removes only empty directories. Each step is tried even after an earlier
     * failure, and a single IOException is thrown at the end.
     */
    private static void deleteAutostartFiles() throws IOException {
        File script = new File(AUTOSTART_SCRIPT);
        File plist = new File(AUTOSTART_PLIST);
        File dir = new File(getAutoStartDir());
        boolean failFlag = false;
        if (script.exists()) {
            if (!script.delete()) {
                failFlag = true;
            }
        }
        if (plist.exists()) {
            if (!plist.delete()) {
                failFlag = true;
            }
        }
        if (dir.exists()) {
            if (!dir.delete()) {
                failFlag = true;
            }
        }

        if (failFlag) {
            throw new IOException(AUTOSTART_ERR);
        }

    }

    /**
     * Runs the configured kill script with no arguments on its own thread and waits for both of
     * its output streams to close before returning.
     */
    private void killRemainingEspProcess() throws IOException {
        String killScriptValue = null;
        try {
            killScriptValue = EspServerProperties.getKillEspScript();
        } catch (ConfigException e) {
            throw new java.io.IOException(e.getMessage());
        }
        final String killRemainingEspScriptPath = killScriptValue;
        Thread thread = new Thread() {
            public synchronized void run() {
                try {
                    Process proc = null;
                    proc = new ProcessBuilder(killRemainingEspScriptPath).start();
                    handleProcessStream(proc.getInputStream(), false);
                    handleProcessStream(proc.getErrorStream(), true);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (Exception ignored) {
            // nothing actionable here
        }
    }

    /**
     * Copies a child process stream into the log until end of stream, logging each read of up to
     * 5000 bytes as its own message. The bytes are decoded with the platform default charset. It
     * is at error level when error is true and at debug level otherwise.
     */
    protected void handleProcessStream(InputStream in, boolean error) throws IOException {
        byte[] buf = new byte[5000];
        int bytesRead;
        // read returns -1 only at end of stream, so this loop blocks until the child closes the
        // stream.
        while ((bytesRead = in.read(buf)) >= 0) {
            if (error) {
                log.error(new String(buf, 0, bytesRead));
            } else {
                log.debug(new String(buf, 0, bytesRead));
            }
        }
    }

    /**
     * These four overloads only fix the isStart and doForce flags, forwarding to startStopService;
     * the two-argument forms use doForce false.
     */
    private void startService(String launchdPlist, String humanReadableName) throws IOException, AdminException {
        startStopService(true, false, launchdPlist, humanReadableName);
    }
    private void stopService(String launchdPlist, String humanReadableName) throws IOException, AdminException {
        startStopService(false, false, launchdPlist, humanReadableName);
    }
    private void startService(String launchdPlist, String humanReadableName, boolean doForce) throws IOException, AdminException {
        startStopService(true, doForce, launchdPlist, humanReadableName);
    }
    private void stopService(String launchdPlist, String humanReadableName, boolean doForce) throws IOException, AdminException {
        startStopService(false, doForce, launchdPlist, humanReadableName);
    }

    /**
     * Builds sudo launchctl load|unload [-w] plist. For example, stopping RTI runs sudo launchctl
     * unload -w /Library/LaunchDaemons/com.dalveza.portfolio.usageinfo.plist. It drains the output
     * and then waits for the process to exit.
     */
    private void startStopService(boolean isStart, boolean doForce, String launchdPlist, String humanReadableName) throws IOException, AdminException {
        String operation = isStart ? "load" : "unload";
        String humanReadableOperation = isStart ? "start " : "stop ";

        ArrayList<String> cmdAndOptions = new ArrayList<>();
        cmdAndOptions.add("sudo");
        cmdAndOptions.add("launchctl");
        cmdAndOptions.add(operation);
        if (doForce) {
            cmdAndOptions.add("-w");
        }
        cmdAndOptions.add(launchdPlist);
        Process p;
        try {
            p = new ProcessBuilder(cmdAndOptions).start();

            handleProcessStream(p.getInputStream(), false);
            handleProcessStream(p.getErrorStream(), true);
            // Waits for launchctl to finish so callers such as the vault configurator act only
            // after the load or unload completes.
            p.waitFor();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (InterruptedException ie) {
            log.error(ie.getMessage(), ie);
            throw new AdminException("Unable to " + humanReadableOperation + humanReadableName + ". ", ie);
        }
    }
}
