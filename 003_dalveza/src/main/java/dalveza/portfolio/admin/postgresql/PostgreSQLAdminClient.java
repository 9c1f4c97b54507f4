package dalveza.portfolio.admin.postgresql;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.DatasourceConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dumps and restores the server database with PostgreSQL's client programs, for the backup and
 * restore jobs. The database is the one of {@link DatasourceConfig}; the programs are taken from the
 * folder of the preference {@value #BIN_DIRECTORY_KEY}, else from the PATH. The dump is in pg_dump's
 * custom format, which pg_restore reads.
 */
public class PostgreSQLAdminClient {

	private static final Logger log = LoggerFactory.getLogger(PostgreSQLAdminClient.class);

	private static final String BIN_DIRECTORY_KEY = "postgresql.bin.dir";

	private static final String JDBC_PREFIX = "jdbc:";

	private static final long READY_POLL_MILLIS = 1000;

	/** The pg_dump under way, so that a backup can be cancelled. */
	private static volatile Process pgDump;

	private PostgreSQLAdminClient() {
	}

	/**
	 * Dumps the database into the file.
	 *
	 * @return whether pg_dump finished without error (false too when it was cancelled)
	 */
	public static boolean pgDump(Path file) {
		List<String> command = command("pg_dump", "--format=custom", "--file=" + file.toAbsolutePath());
		try {
			Process process = start(command);
			pgDump = process;
			try {
				return 0 == finish(process, "pg_dump", true);
			} finally {
				pgDump = null;
			}
		} catch (IOException e) {
			log.error("pg_dump failed.", e);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.error("Interrupted while waiting for pg_dump.", e);
			return false;
		}
	}

	/** Stops the pg_dump under way, if any. */
	public static void cancelPgDump() {
		Process process = pgDump;
		if (null != process) {
			log.info("Cancelling pg_dump.");
			process.destroy();
		}
	}

	/**
	 * Restores the dump into the database, replacing the objects it holds, in one transaction.
	 *
	 * @throws IOException when pg_restore cannot run or fails (nothing is then restored)
	 */
	public static void pgRestore(Path file) throws InterruptedException, IOException {
		List<String> command = command("pg_restore", "--clean", "--if-exists", "--no-owner", "--single-transaction",
				"--exit-on-error");
		command.add(file.toAbsolutePath().toString());
		int exitCode = finish(start(command), "pg_restore", true);
		if (0 != exitCode) {
			throw new IOException("pg_restore of " + file + " failed with exit code " + exitCode + ".");
		}
	}

	/**
	 * Waits until PostgreSQL accepts connections (pg_isready).
	 *
	 * @param timeoutSeconds how long to wait at most
	 * @throws IOException when it does not accept connections in that time
	 */
	public static void checkIsPostgreSQLReady(int timeoutSeconds) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (true) {
			Process process = start(command("pg_isready"));
			// not ready yet is no error
			if (0 == finish(process, "pg_isready", false)) {
				return;
			}
			if (System.currentTimeMillis() >= deadline) {
				throw new IOException("PostgreSQL did not accept connections within " + timeoutSeconds + " seconds.");
			}
			Thread.sleep(READY_POLL_MILLIS);
		}
	}

	/**
	 * Logs in to the database and runs a query.
	 *
	 * @throws IOException when that fails
	 */
	public static void testPostgreSQLConnection() throws IOException {
		try {
			Class.forName(DatasourceConfig.getDriver());
			try (Connection connection = DriverManager.getConnection(DatasourceConfig.getConnectionUrl(),
					DatasourceConfig.getUserName(), DatasourceConfig.getPassword());
					Statement statement = connection.createStatement()) {
				statement.execute("SELECT 1");
			}
		} catch (ClassNotFoundException | SQLException e) {
			throw new IOException("Cannot connect to the database: " + e.getMessage(), e);
		}
	}

	/** The program with the connection options, then the given arguments. */
	private static List<String> command(String program, String... arguments) {
		List<String> command = new ArrayList<String>();
		String binDirectory = new PreferencesManager().getDefaultPreference(BIN_DIRECTORY_KEY);
		command.add(null == binDirectory || binDirectory.trim().isEmpty() ? program
				: new File(binDirectory.trim(), program).getAbsolutePath());
		command.add("--dbname=" + connectionUri());
		command.add("--username=" + DatasourceConfig.getUserName());
		if (!"pg_isready".equals(program)) {
			command.add("--no-password");
		}
		command.addAll(Arrays.asList(arguments));
		return command;
	}

	/**
	 * The libpq URI of the JDBC URL: {@code jdbc:postgresql://host:port/db?...} gives
	 * {@code postgresql://host:port/db} (the JDBC parameters are the driver's own), and the short form
	 * {@code jdbc:postgresql:db} the database on localhost.
	 */
	static String connectionUri() {
		String url = DatasourceConfig.getConnectionUrl();
		if (url.startsWith(JDBC_PREFIX)) {
			url = url.substring(JDBC_PREFIX.length());
		}
		int query = url.indexOf('?');
		if (query >= 0) {
			url = url.substring(0, query);
		}
		if (!url.startsWith("postgresql://")) {
			url = "postgresql://localhost/" + url.substring(url.indexOf(':') + 1);
		}
		return url;
	}

	private static Process start(List<String> command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PGPASSWORD", DatasourceConfig.getPassword());
		log.debug("Running " + command);
		return builder.start();
	}

	/**
	 * Waits for the program, logging what it printed (as an error when it failed and failing is one);
	 * returns its exit code.
	 */
	private static int finish(Process process, String program, boolean failureIsError) throws IOException, InterruptedException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			in.transferTo(output);
		}
		int exitCode = process.waitFor();
		String text = output.toString(StandardCharsets.UTF_8.name()).trim();
		if (0 != exitCode && failureIsError) {
			log.error(program + " exited with " + exitCode + (text.isEmpty() ? "" : ": " + text));
		} else if (0 != exitCode) {
			log.debug(program + " exited with " + exitCode + (text.isEmpty() ? "" : ": " + text));
		} else if (!text.isEmpty()) {
			log.info(program + ": " + text);
		}
		return exitCode;
	}
}
