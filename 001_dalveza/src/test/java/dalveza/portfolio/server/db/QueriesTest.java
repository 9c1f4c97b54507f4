/*
 * Checks the SQL behind NamedQuery: the names in queries.xml and the enum must match exactly,
 * schema.sql must seed the built-in roles and the administrator, and every statement must prepare.
 * The database tests share connectToScratchSchema, which connects or skips the test, recreates a
 * scratch schema and runs the script in it. Each database test drops that schema in a finally
 * block. column returns the first column of a query's rows.
 */
package dalveza.portfolio.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

/**
 * queries.xml holds one SQL text for each NamedQuery, and every one of them prepares against
 * schema.sql in PostgreSQL. The database is the server's (portfolio, user portfolio, password
 * portfolio on localhost:5432 unless the system properties dalveza.test.db.url/user/password
 * say otherwise); the test loads schema.sql into a scratch schema of it and drops that again.
 */
public class QueriesTest {

	/**
	 * Schema that the script is loaded into; it is recreated on each connection and dropped after
	 * each database test.
	 */
	private static final String SCRATCH_SCHEMA = "queries_test";

	@Test
	public void everyNamedQueryHasSqlAndNoSqlIsOrphaned() throws Exception {
		Properties p = new Properties();
		try (InputStream in = Queries.class.getResourceAsStream("queries.xml")) {
			p.loadFromXML(in);
		}
		// The set equality below catches both an enum constant without SQL and an entry in
		// queries.xml without a constant.
		Set<String> names = new HashSet<String>();
		for (NamedQuery q : NamedQuery.values()) {
			names.add(q.name());
			assertTrue(q.name(), !Queries.simpleQuery(q).trim().isEmpty());
		}
		assertEquals(names, p.stringPropertyNames());
	}

	@Test
	public void schemaSeedsTheBuiltInRolesAndAdministrator() throws Exception {
		try (Connection c = connectToScratchSchema()) {
			try {
				// Role names paired with their permission counts, sorted by name; any change to
				// the seed in schema.sql changes these strings.
				assertEquals(Arrays.asList("Catalog Administrator:18", "Editor:5", "Producer:13", "Publisher:17", "Reader:2"),
						column(c, "SELECT r.name || ':' || count(*) FROM role r JOIN role_permission rp ON rp.role_id = r.id GROUP BY r.name ORDER BY r.name"));
				assertEquals(Arrays.asList("Catalog Administrator"),
						column(c, "SELECT r.name FROM role r JOIN role_permission rp ON rp.role_id = r.id WHERE rp.perm = 'canAdministerCatalog'"));
				assertEquals(Arrays.asList("administrator"),
						column(c, "SELECT u.shortname FROM \"user\" u JOIN authentication_identity ai ON ai.identity = u.shortname"));
			} finally {
				dropScratchSchema(c);
			}
		}
	}

	@Test
	public void everyStatementPreparesAgainstTheSchema() throws Exception {
		List<String> failures = new ArrayList<String>();
		try (Connection c = connectToScratchSchema()) {
			try {
				for (NamedQuery q : NamedQuery.values()) {
					String sql = Queries.simpleQuery(q);
					// Queries with a {0} slot get an IN list, here "(1, 2)", filled in so the text
					// is valid SQL before it is prepared.
					if (sql.contains("{0}")) {
						sql = MessageFormat.format(sql, "(1, 2)");
					}
					// JDBI's :name binds become JDBC placeholders; describing the statement makes the server parse it
					try (PreparedStatement ps = c.prepareStatement(sql.replaceAll("(?<!:):[A-Za-z_][A-Za-z0-9_]*", "?"))) {
						ps.getParameterMetaData();
						ps.getMetaData();
					} catch (SQLException e) {
						// Failures are collected rather than thrown, so one run lists every
						// statement that does not prepare.
						failures.add(q.name() + ": " + e.getMessage());
					}
				}
			} finally {
				dropScratchSchema(c);
			}
		}
		if (!failures.isEmpty()) {
			fail(failures.size() + " statements do not prepare:\n" + String.join("\n", failures));
		}
	}

	/**
	 * Connects to the database and loads schema.sql into an empty scratch schema, splitting it
	 * into statements as the admin command line's script runner does.
	 */
	private static Connection connectToScratchSchema() throws IOException, SQLException {
		Connection c;
		try {
			c = DriverManager.getConnection(
					System.getProperty("dalveza.test.db.url", "jdbc:postgresql://localhost:5432/portfolio"),
					System.getProperty("dalveza.test.db.user", "portfolio"),
					System.getProperty("dalveza.test.db.password", "portfolio"));
		} catch (SQLException e) {
			// With the database unreachable, the assumption marks the test as skipped rather than
			// failed; the throw only keeps c definitely assigned on the path that continues.
			Assume.assumeNoException("PostgreSQL is not reachable", e);
			throw e;
		}
		String script;
		try (InputStream in = Queries.class.getResourceAsStream("schema.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement s = c.createStatement()) {
			// Dropping first clears a schema left by an earlier run that stopped before its
			// finally block.
			s.execute("DROP SCHEMA IF EXISTS " + SCRATCH_SCHEMA + " CASCADE");
			s.execute("CREATE SCHEMA " + SCRATCH_SCHEMA);
			// The search_path makes the unqualified table names in schema.sql and in the queries
			// resolve into the scratch schema.
			s.execute("SET search_path TO " + SCRATCH_SCHEMA);
			// Each piece up to a semicolon runs as one statement; any text after the last
			// semicolon is never run.
			Matcher m = Pattern.compile("([^;]*);").matcher(script);
			while (m.find()) {
				s.execute(m.group(1));
			}
		}
		// The returned connection keeps that search_path, so the callers' statements also run in
		// the scratch schema.
		return c;
	}

	private static void dropScratchSchema(Connection c) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.execute("DROP SCHEMA " + SCRATCH_SCHEMA + " CASCADE");
		}
	}

	/**
	 * Collects column 1 of every row as a string, in the order the rows arrive; the list
	 * comparisons rely on an ORDER BY or on a single row.
	 */
	private static List<String> column(Connection c, String sql) throws SQLException {
		List<String> result = new ArrayList<String>();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		}
		return result;
	}
}
