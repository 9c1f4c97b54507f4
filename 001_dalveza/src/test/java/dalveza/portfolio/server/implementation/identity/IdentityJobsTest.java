/*
 * Runs the Login, ListRoles, CreateUser and ListUsers jobs against a real PostgreSQL schema
 * created fresh for this class from the server's schema.sql. Setup loads the script into a
 * randomly named schema and binds a PGSimpleDataSource for that schema behind a proxy JNDI
 * context. It also writes a preferences file that points the server home at a temporary folder.
 * Teardown clears DB's cached handle, drops the schema and deletes the folder. The tests share the
 * schema, so a user created by one test stays visible to later ones, and every login is as
 * administrator with a SHA-256 hex password.
 */
package dalveza.portfolio.server.implementation.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.util.DamEspException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The identity jobs of IdentityApi run through the server's own command classes against
 * schema.sql loaded into a scratch schema of the test database (dalveza_test on localhost:5432
 * unless the system properties dalveza.test.db.url/user/password say otherwise). The server's DB
 * finds that schema through JNDI java:comp/env/jdbc/postgres, answered by a context factory of
 * this test; the server home and preferences file are a temporary folder.
 */
public class IdentityJobsTest {

	/**
	 * TestContextFactory answers only this exact name.
	 */
	private static final String JNDI_NAME = "java:comp/env/jdbc/postgres";
	/**
	 * The dashes are removed and the first 12 hex characters kept, so the name is a plain
	 * identifier that can be used unquoted in the SQL below.
	 */
	private static final String SCHEMA = "identity_jobs_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

	/**
	 * Set once in setup and returned by every context the factory hands out. It stays null if
	 * setup stopped before binding, and teardown checks for that.
	 */
	private static DataSource dataSource;
	private static Path home;

	/** Answers the data source's JNDI name with the scratch schema's data source. */
	public static class TestContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// A dynamic proxy implements Context. A lookup of JNDI_NAME returns the data source
			// and close does nothing; any other call or name throws NameNotFoundException. The
			// method name is tested first, so args[0] is read only for lookup.
			return (Context) java.lang.reflect.Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> {
						if ("lookup".equals(method.getName()) && JNDI_NAME.equals(String.valueOf(args[0]))) {
							return dataSource;
						}
						if ("close".equals(method.getName())) {
							return null;
						}
						throw new javax.naming.NameNotFoundException(method.getName() + " " + Arrays.toString(args));
					});
		}
	}

	@BeforeClass
	public static void loadSchemaAndBindDataSource() throws Exception {
		String url = System.getProperty("dalveza.test.db.url", "jdbc:postgresql://localhost:5432/dalveza_test");
		String user = System.getProperty("dalveza.test.db.user", "dalveza_test");
		String password = System.getProperty("dalveza.test.db.password", "dalveza_test");
		String script;
		// schema.sql is read from the class path, from DB's own package.
		try (InputStream in = DB.class.getResourceAsStream("schema.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = connect(url, user, password); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA " + SCHEMA);
			// search_path makes the script's unqualified names land in the new schema. It holds
			// for this connection only, which runs the whole script.
			s.execute("SET search_path TO " + SCHEMA);
			// Each run of text ending in a semicolon is executed as one statement, and text after
			// the last semicolon is not run. The script must therefore use semicolons only to end
			// statements.
			Matcher m = Pattern.compile("([^;]*);").matcher(script);
			while (m.find()) {
				s.execute(m.group(1));
			}
		}

		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(url);
		ds.setUser(user);
		ds.setPassword(password);
		// setCurrentSchema makes every connection the server opens through this data source see
		// the scratch schema.
		ds.setCurrentSchema(SCHEMA);
		dataSource = ds;
		// From here on, every new InitialContext in this JVM is built by TestContextFactory;
		// nothing here resets the property.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());

		home = Files.createTempDirectory("identity-jobs");
		Files.createDirectories(home.resolve("data"));
		Path prefs = home.resolve("data").resolve(".preferences");
		// Backslashes become slashes because a properties-style file would read a backslash as an
		// escape. ISO-8859-1 is that format's encoding.
		Files.write(prefs, ("server.home=" + home.toString().replace("\\", "/") + "\n").getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("dalveza.esp.server.home", home.toString());
		System.setProperty("dalveza.esp.preferences.FileBasedPreferencesFactory.file", prefs.toString());
	}

	@AfterClass
	public static void dropSchema() throws Exception {
		if (dataSource == null) {
			return;
		}
		// The cached handle is cleared before DROP SCHEMA, so that no cached connection outlives
		// the schema.
		DB.clearHandle();
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			s.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
		}
		if (home != null) {
			try (java.util.stream.Stream<Path> paths = Files.walk(home)) {
				// Reverse order puts children before their parents, so each directory is already
				// empty when it is deleted.
				paths.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	public void adminLogsInWithThePasswordHashAndIsRefusedWithAnother() throws Exception {
		// Relies on schema.sql seeding an administrator whose stored hash matches the SHA-256 of
		// "password". Any other hash is InvalidCredentials.
		assertNotNull(login("password"));
		try {
			login("wrong");
			fail("login with a wrong password");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidCredentials, e.getFaultCode());
		}
	}

	@Test
	public void listRolesReturnsTheSeededRoles() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Role r : new ListRoles(login("password")).invoke()) {
			names.add(r.getName());
		}
		// Sorting makes the comparison independent of the order ListRoles returns the roles in.
		Collections.sort(names);
		assertEquals(Arrays.asList("Catalog Administrator", "Editor", "Producer", "Publisher", "Reader"), names);
	}

	@Test
	public void createdUserIsListedAndCannotBeCreatedTwice() throws Exception {
		String session = login("password");
		User u = new User();
		u.setName("jdoe");
		// The password is sent as lower-case SHA-256 hex, the same form login uses.
		u.setPassword(sha256Hex("secret"));
		new CreateUser(session, u).invoke();

		List<String> names = new ArrayList<String>();
		for (User listed : new ListUsers(session, null, Arrays.asList("*")).invoke()) {
			names.add(listed.getName());
		}
		assertTrue(names.toString(), names.contains("jdoe"));

		User again = new User();
		again.setName("jdoe");
		again.setPassword(sha256Hex("other"));
		try {
			// A second CreateUser of the same name is DuplicateItem, even with another password.
			new CreateUser(session, again).invoke();
			fail("second user of the same name");
		} catch (DamEspException e) {
			assertEquals(FaultCode.DuplicateItem, e.getFaultCode());
		}
	}

	private static String login(String password) throws Exception {
		return new Login("administrator", sha256Hex(password), false).invoke();
	}

	private static String sha256Hex(String s) throws Exception {
		// Hex.encodeHexString already produces lower case, so toLowerCase leaves the text
		// unchanged.
		return Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
	}

	private static Connection connect(String url, String user, String password) throws SQLException {
		try {
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			// e is non-null, so assumeNoException always throws. In @BeforeClass this skips the
			// class's tests instead of failing them, and teardown then returns early because
			// dataSource is null. The throw below is never reached; it exists because the method
			// must return or throw.
			Assume.assumeNoException("PostgreSQL is not reachable", e);
			throw e;
		}
	}
}
