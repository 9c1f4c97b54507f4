package dalveza.portfolio.util;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the native agent, the server's helper process for what Java cannot do on
 * Windows and Mac OS X (resolving network volume paths, watching folders). The agent is the
 * program applications/bin/native-agent (native-agent.exe on Windows) of the server home; it
 * listens for requests (see NativeAgent) on localhost at the port given as its argument
 * "--port". There is no native agent on Linux: there initialize does nothing.
 */
public class NativeAgentManager {

	private static final Logger log = LoggerFactory.getLogger(NativeAgentManager.class);

	private static final String PORT_PREFERENCE = "nativeagent.port";
	private static final int DEFAULT_PORT = 40373;

	private static final NativeAgentManager instance = new NativeAgentManager();

	private Process process = null;
	private int port = -1;

	private NativeAgentManager() {
	}

	public static NativeAgentManager getInstance() {
		return instance;
	}

	/**
	 * Starts the native agent at the port of the preference nativeagent.port (default 40373).
	 */
	public void initialize() {
		int agentPort = DEFAULT_PORT;
		String value = new PreferencesManager().getDefaultPreference(PORT_PREFERENCE);
		if (value != null) {
			try {
				agentPort = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				log.warn("Ignoring invalid " + PORT_PREFERENCE + ": " + value);
			}
		}
		initialize(agentPort);
	}

	/**
	 * Starts the native agent at the given port, unless it runs already. Failures are logged: the
	 * server runs on without the agent (and reports that it does not run).
	 */
	public synchronized void initialize(int agentPort) {
		if (SystemUtils.IS_OS_LINUX) {
			log.info("No native agent on Linux");
			return;
		}
		if (isNativeAgentRunning()) {
			return;
		}
		File bin = new File(Manifest.getApplicationsDirectory(), "bin");
		File program = new File(bin, SystemUtils.IS_OS_WINDOWS ? "native-agent.exe" : "native-agent");
		if (!program.canExecute()) {
			log.error("Native agent not found: " + program.getAbsolutePath());
			return;
		}
		ProcessBuilder pb = new ProcessBuilder(program.getAbsolutePath(), "--port", Integer.toString(agentPort));
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(Manifest.getDefaultLoggingDirectory(), "native-agent.log")));
		try {
			process = pb.start();
			port = agentPort;
			log.info("Native agent started at port " + agentPort);
		} catch (IOException e) {
			log.error("Unable to start the native agent " + program.getAbsolutePath(), e);
		}
	}

	/**
	 * Stops the native agent if it runs.
	 */
	public synchronized void destroy() {
		if (process == null) {
			return;
		}
		process.destroy();
		try {
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		process = null;
		port = -1;
		log.info("Native agent stopped");
	}

	public synchronized boolean isNativeAgentRunning() {
		return process != null && process.isAlive();
	}

	/**
	 * @return the port the running native agent listens at, or -1 when it does not run
	 */
	synchronized int getPort() {
		return isNativeAgentRunning() ? port : -1;
	}
}
