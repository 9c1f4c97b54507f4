/*
 * Checks EmailServerConfiguration.validate by building a fresh known-good configuration for each
 * case and then changing one setting. Enabled settings need a server address, a nonzero port and a
 * sender. With authentication turned on, they also need a user name. Settings that were never
 * enabled still reject a bad port or sender. Each rejection must come as a DamEspException with
 * FaultCode.InvalidParameters.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.portfolio.util.DamEspException;

import org.junit.Test;

public class EmailServerConfigurationTest {

	/**
	 * The padded server address lets the first test show that validate trims it in place on the
	 * object it checks.
	 */
	private static EmailServerConfiguration enabled() {
		EmailServerConfiguration c = new EmailServerConfiguration();
		c.setEnabled(true);
		c.setServerAddress(" smtp.example.com ");
		c.setServerPort(587);
		c.setFromEmailAddress("portfolio@localhost");
		return c;
	}

	/**
	 * fail is inside the try, but its AssertionError is not a DamEspException, so it escapes the
	 * catch and fails the test when validate accepts.
	 */
	private static void assertRejected(EmailServerConfiguration c) {
		try {
			EmailServerConfiguration.validate(c);
			fail("accepted");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	@Test
	public void enabledConfigurationNeedsServerPortSenderAndUserForAuthentication() throws Exception {
		EmailServerConfiguration ok = enabled();
		EmailServerConfiguration.validate(ok);
		assertEquals("smtp.example.com", ok.getServerAddress());

		EmailServerConfiguration noServer = enabled();
		noServer.setServerAddress("  ");
		assertRejected(noServer);

		EmailServerConfiguration noPort = enabled();
		noPort.setServerPort(0);
		assertRejected(noPort);

		EmailServerConfiguration noSender = enabled();
		noSender.setFromEmailAddress(null);
		assertRejected(noSender);

		EmailServerConfiguration noUser = enabled();
		// Turning on authentication without a user name is rejected, and adding a name on the next
		// lines makes the same object pass.
		noUser.setUseSMPTAuthentication(true);
		assertRejected(noUser);
		noUser.setAuthUsername("mailer");
		EmailServerConfiguration.validate(noUser);

		// A null configuration is rejected as invalid parameters, not with a NullPointerException.
		assertRejected(null);
	}

	@Test
	public void disabledConfigurationIsKeptButWhatItGivesMustBeValid() throws Exception {
		// A configuration built without setEnabled(true) validates with no server or sender set.
		EmailServerConfiguration.validate(new EmailServerConfiguration());

		EmailServerConfiguration badPort = new EmailServerConfiguration();
		// 70000 is above 65535, the largest TCP port, so validate rejects it even though the
		// configuration was never enabled.
		badPort.setServerPort(70000);
		assertRejected(badPort);

		EmailServerConfiguration badSender = new EmailServerConfiguration();
		badSender.setFromEmailAddress("no address");
		assertRejected(badSender);
	}
}
