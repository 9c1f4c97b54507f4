/*
 * Runs SQLRunner's string and script forms against a live PostgreSQL database, and reads results
 * back through executeQueryReturnInt. Every test starts and ends with the table sqlrunner_test
 * dropped, and runs while the preferences-file property points into a temporary folder. One test
 * shows that a script file is applied as one transaction. The other shows that the last boolean of
 * the string form decides whether a failing statement throws.
 */
package dalveza.esp.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQLRunner against PostgreSQL on localhost: database dalveza_test, owned by the role dalveza_test
 * (password dalveza_test), which CI creates.
 */
public class SQLRunnerTest {

	/**
	 * System property naming the preferences file. Each test sets it to a file in the temporary
	 * folder and then restores the earlier value, or clears it if there was none.
	 */
	private static final String PREFS_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Properties connection = new Properties();
	private String savedPrefs;

	@Before
	public void connectToTheTestDatabase() throws Exception {
		savedPrefs = System.getProperty(PREFS_PROPERTY);
		System.setProperty(PREFS_PROPERTY, new File(tmp.getRoot(), ".preferences").getPath());
		connection.setProperty("db.url", "jdbc:postgresql://localhost:5432/dalveza_test");
		connection.setProperty("db.user", "dalveza_test");
		connection.setProperty("db.password", "dalveza_test");
		// Dropping the table first means a table left behind by an aborted run cannot make the
		// CREATE below fail.
		SQLRunner.execute(connection, "DROP TABLE IF EXISTS sqlrunner_test;", true, false);
	}

	@After
	public void cleanUp() throws Exception {
		// Drops the table so the database is left as the next test expects it, then restores the
		// property the way the CLI test does, since setProperty rejects null.
		SQLRunner.execute(connection, "DROP TABLE IF EXISTS sqlrunner_test;", true, false);
		if (null == savedPrefs) {
			System.clearProperty(PREFS_PROPERTY);
		} else {
			System.setProperty(PREFS_PROPERTY, savedPrefs);
		}
	}

	@Test
	public void aFileRunsInOneTransaction() throws Exception {
		SQLRunner.execute(connection, script("-- the table\n"
				+ "CREATE TABLE sqlrunner_test (id integer PRIMARY KEY, name varchar(20));\n"
				+ "INSERT INTO sqlrunner_test VALUES (1, 'one');\n"
				+ "INSERT INTO sqlrunner_test VALUES (2, 'two');\n"));
		// One CREATE and two INSERTs give a count of 2.
		assertEquals(2, SQLRunner.executeQueryReturnInt(connection, "SELECT COUNT(*) FROM sqlrunner_test;"));

		try {
			// Row 3 inserts fine but the second statement repeats key 1. If each statement were
			// committed on its own, the count would then be 3; the count of 2 checked in the catch
			// shows row 3 was rolled back along with the failure.
			SQLRunner.execute(connection, script("INSERT INTO sqlrunner_test VALUES (3, 'three');\n"
					+ "INSERT INTO sqlrunner_test VALUES (1, 'one again');\n"));
			fail("the second insert breaks the key");
		} catch (SQLException e) {
			// the first insert is undone with it
			assertEquals(2, SQLRunner.executeQueryReturnInt(connection, "SELECT COUNT(*) FROM sqlrunner_test;"));
		}
	}

	@Test
	public void aFailingStatementStopsUnlessFailuresAreIgnored() throws Exception {
		// With the last argument true, the error from dropping a missing index is swallowed; the
		// same call with false must throw SQLException.
		SQLRunner.execute(connection, "DROP INDEX ix_sqlrunner_no_such_index;", true, true);
		try {
			SQLRunner.execute(connection, "DROP INDEX ix_sqlrunner_no_such_index;", true, false);
			fail("there is no such index");
		} catch (SQLException e) {
			// expected
		}
	}

	/**
	 * Writes the SQL as UTF-8 to a new file in the temporary folder, which the rule deletes after
	 * the test.
	 */
	private File script(String sql) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
