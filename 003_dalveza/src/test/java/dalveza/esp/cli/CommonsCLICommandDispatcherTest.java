/*
 * Tests that the admin command line turns arguments into a context and runs the command an option
 * names, by pointing the dispatcher's config-file system property at the admin command map and
 * catching everything printed to System.out in a byte buffer. The @Before method sets both pieces
 * of JVM-wide state and the @After method puts them back, so other test classes see the property
 * and stream they had before. The dispatch tests read the buffer through output(); the context
 * test reads values straight from CommonsCLIContext.
 */
package dalveza.esp.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The admin command line's dispatch, with its command map as EspAdminMain names it.
 */
public class CommonsCLICommandDispatcherTest {

	private String savedConfig;
	private PrintStream savedOut;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void useTheAdminCommandMap() {
		// Saved before it is overwritten, so restore() can bring back whatever value the JVM had,
		// including none.
		savedConfig = System.getProperty(CommonsCLICommandDispatcher.CONFIG_FILE_PROPERTY);
		System.setProperty(CommonsCLICommandDispatcher.CONFIG_FILE_PROPERTY, "/dalveza/esp/admin/cli/esp-admin-cli-config.xml");
		savedOut = System.out;
		// The buffer collects everything the dispatcher prints. With autoflush on, what println
		// writes is already in the buffer when the assertions read it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restore() {
		System.setOut(savedOut);
		// System.setProperty throws NullPointerException on a null value, so a property that was
		// unset before is cleared rather than set back.
		if (null == savedConfig) {
			System.clearProperty(CommonsCLICommandDispatcher.CONFIG_FILE_PROPERTY);
		} else {
			System.setProperty(CommonsCLICommandDispatcher.CONFIG_FILE_PROPERTY, savedConfig);
		}
	}

	@Test
	public void runsTheCommandOfTheOptionGiven() throws Exception {
		new CommonsCLICommandDispatcher().dispatch(new CommonsCLIContext(new String[] { "-username", "bob", "-orly" }));
		// Passing output() as the message shows what was printed if the expected reply is missing.
		assertTrue(output(), output().contains("YA RLY."));
	}

	@Test
	public void withoutACommandOnlyTheUsageIsPrinted() throws Exception {
		new CommonsCLICommandDispatcher().dispatch(new CommonsCLIContext(new String[] { "-username", "bob" }));
		assertFalse(output().contains("YA RLY."));
		// Given no command option, the dispatcher prints the usage listing, which includes
		// -setport <arg>, and runs no command.
		assertTrue(output(), output().contains("-setport <arg>"));
	}

	@Test
	public void theContextHoldsOptionValuesAndFlags() {
		// The value after -password begins with a dash and is still taken as that option's value;
		// flags such as -orly are stored as Boolean.TRUE.
		CommonsCLIContext context = new CommonsCLIContext(new String[] { "-username", "bob", "-password", "-x1", "-force", "-orly" });
		assertEquals("bob", context.get("username"));
		assertEquals("-x1", context.get("password"));
		assertEquals(Boolean.TRUE, context.get("orly"));
		assertTrue(context.force());
		assertFalse(context.containsKey("overwrite"));
		assertFalse(new CommonsCLIContext(new String[] { "-orly" }).force());
	}

	private String output() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
