/*
 * Runs the netpublish Node.js server as a child process and restarts it whenever it exits.
 * initialize builds one ProcessBuilder and starts a supervisor thread. That thread first kills a
 * stale process recorded in the process-id file and probes port 8085, then loops: start node, wait
 * for it to exit, pause a second, start again. The static process field is shared by that thread
 * and shutdown, which raises the thread's stop flag and destroys the current process so the wait
 * returns.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetPublishServerManager {
    private static final Logger log = LoggerFactory.getLogger(NetPublishServerManager.class);

    private static Process process = null;
    private static NetPublishServerManagerThread processManager = null;
    /**
     * The netpublish install lives under the server home in applications/netpublish; both the node
     * binary and its script are resolved from here.
     */
    private static File getNetPublishServerDir() {
        return new File(Manifest.getServerHome() + File.separator + "applications" + File.separator + "netpublish");
    }

    /**
     * Start-up errors are only logged, so the host server keeps running without netpublish.
     */
    public static void initialize() {
        try {
            processManager = new NetPublishServerManagerThread(createProcessBuilder());
            processManager.start();
        } catch (Exception e) {
            log.error("unable to start netpublish server", e);
        }
    }

    /**
     * For example, with esp.port.http set to 8080 the command is the bundled node binary, bin/www,
     * --SERVER_PORT, 8080. With no preference the port flag is left out.
     */
    private static ProcessBuilder createProcessBuilder() {
        PreferencesManager prefs = new PreferencesManager();
        String port = prefs.getDefaultPreference("esp.port.http");
        File serverDir = getNetPublishServerDir();
        List<String> args = new ArrayList<String>();

        String nodeExe = SystemUtils.IS_OS_WINDOWS ? "node.exe" : "node";
        args.add(serverDir.getAbsolutePath() + File.separator + nodeExe);
        args.add(serverDir.getAbsolutePath() + File.separator + "bin" + File.separator + "www");

        if (port != null) {
            args.add("--SERVER_PORT");
            args.add(port);
        }

        ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(serverDir);

        // append stdout and stderr of the node process to netpublish.log
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(GlobalSettingsManager.getLogFolder() + File.separator + "netpublish.log")));
        // stderr is merged into stdout so both go to the same appended netpublish.log, whose path
        // is fixed when the builder is made.
        pb.redirectErrorStream(true);

        return pb;
    }

    private static class NetPublishServerManagerThread extends Thread {
        /**
         * Set by shutdown; the loop checks it only after a node process has ended and the
         * one-second pause has passed.
         */
        public boolean isShuttingDown = false;
        private ProcessBuilder processBuilder;

        public NetPublishServerManagerThread(final ProcessBuilder processBuilder) {
            this.processBuilder = processBuilder;
        }

        @Override
        public void run() {

            // check if the process-id file exists. if it does, read the pid from it and delete
            // the file, then kill the process with that id if it is still running by that
            // name. then proceed with the start
            File f = new File(getNetPublishServerDir() + File.separator + "process-id");
            if (f.exists()) {
                try {
                    List<String> lines = Files.readAllLines(f.toPath(), Charset.forName("UTF-8"));
                    // The file is deleted before the kill is attempted, so a failed kill is not
                    // retried on the next start.
                    f.delete();
                    if (lines.size() > 0) {
                        String pid = lines.get(0).trim();
                        ProcessUtilities.killProcessWithProcessIdAndName(pid, 
                                SystemUtils.IS_OS_WINDOWS ? "node.exe" : "node");
                    }
                } catch (Exception e) {
                    log.error("unable to read NP pid file", e);
                }
            }

            // first check that we can listen on the port
            try {
                // A bind that fails is only logged; the thread still goes on to start node.
                final InetSocketAddress addr = new InetSocketAddress(8085);
                final ServerSocket testingPort = new ServerSocket();
                testingPort.bind(addr);
                testingPort.close();
            } catch (Exception e) {
                log.error("Unable to listen on netpublish port. Netpublish server may be unable to run.");
            }

            while (!isShuttingDown) {
                try {
                    if (UtilityServlet.log_netpublish) {
                        // Set before each start, so a change to log_netpublish takes effect the
                        // next time node is restarted.
                        processBuilder.environment().put("DEBUG","netpublish,netpublish-generator");
                    } else {
                        processBuilder.environment().remove("DEBUG");
                    }
                    process = processBuilder.start();
                } catch (Exception e) {
                    log.error("Unable to start node", e);
                    // A failed start ends the supervisor thread for good instead of retrying.
                    return;
                }

                try {
                    // Returns when node exits on its own or when shutdown destroys it.
                    int exitValue = process.waitFor();
                    log.info("netpublish node process exited with code " + exitValue);
                }
                catch (InterruptedException e) {
                    log.info("Interrupted waiting for netpublish node process", e);
                } catch (Exception e) {
                    log.error("Unexpected exception retrieving exit value for netpublish node process", e);
                }

                // this is to prevent a tight loop on creating new processes if something is wrong
                try { Thread.sleep(1000); } catch (Exception e) { }

                // Destroying here also covers a wait that ended by interrupt while node was still
                // running.
                if (process != null) {
                    log.info("destroying node process");
                    process.destroy();
                    process = null;
                }
            }
        }
    }

    /**
     * Stops the restart loop and kills the running node process. If initialize never ran there is
     * no thread to stop and only the process field is checked.
     */
    public static void shutdown() {
        if (processManager != null) {
            processManager.isShuttingDown = true;
        }
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
