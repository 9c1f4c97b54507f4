package dalveza.portfolio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs and ends operating system processes.
 */
public class ProcessUtilities {

	private static final Logger log = LoggerFactory.getLogger(ProcessUtilities.class);

	private ProcessUtilities() {
	}

	/**
	 * Runs a command and copies what it writes to its standard output into out; what it writes to
	 * its standard error is logged.
	 *
	 * @param timeoutSeconds how long the command may run; 0 or less for no limit
	 * @return the command's exit code
	 * @throws IOException if the command cannot be started, or runs longer than the timeout (it is
	 *         then ended)
	 */
	public static int invokeProcessAndReadOutputToStream(List<String> command, ByteArrayOutputStream out, int timeoutSeconds)
			throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).start();
		process.getOutputStream().close();

		Thread errorReader = new Thread(() -> {
			try (InputStream err = process.getErrorStream()) {
				String text = IOUtils.toString(err, Charset.defaultCharset()).trim();
				if (!text.isEmpty()) {
					log.warn(command.get(0) + ": " + text);
				}
			} catch (IOException e) {
				log.debug("unable to read the error output of " + command.get(0), e);
			}
		}, "stderr of " + command.get(0));
		errorReader.setDaemon(true);
		errorReader.start();

		Thread outputReader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				IOUtils.copy(in, out);
			} catch (IOException e) {
				log.debug("unable to read the output of " + command.get(0), e);
			}
		}, "stdout of " + command.get(0));
		outputReader.setDaemon(true);
		outputReader.start();

		if (timeoutSeconds > 0) {
			if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException(command.get(0) + " did not end within " + timeoutSeconds + " seconds");
			}
		} else {
			process.waitFor();
		}
		outputReader.join();
		errorReader.join();
		return process.exitValue();
	}

	/**
	 * Ends the process with the given id if it is still running the named program (so that a process
	 * id recorded earlier and since reused by another program is left alone).
	 *
	 * @param processName the program's file name, e.g. "node"
	 */
	public static void killProcessWithProcessIdAndName(String processId, String processName) {
		long pid = Long.parseLong(processId.trim());
		Optional<ProcessHandle> handle = ProcessHandle.of(pid);
		if (!handle.isPresent() || !handle.get().isAlive()) {
			return;
		}
		String command = handle.get().info().command().orElse("");
		String program = command.substring(Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\')) + 1);
		if (!program.equalsIgnoreCase(processName)) {
			log.info("process " + pid + " runs " + command + ", not " + processName + "; left running");
			return;
		}
		log.info("ending process " + pid + " (" + processName + ")");
		handle.get().destroy();
		try {
			handle.get().onExit().get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			handle.get().destroyForcibly();
		}
	}
}
