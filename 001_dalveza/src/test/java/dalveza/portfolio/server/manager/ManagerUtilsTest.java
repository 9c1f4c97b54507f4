/*
 * Drives ManagerUtils.doCheckDemoMode with a proxy LicenseManagerIF whose answers are fixed for
 * each test. The three cases are an expired demo, licences that cannot be read, and a demo that is
 * still running.
 */
package dalveza.portfolio.server.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioFault;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/**
 * The demo check, against a licence manager that answers as told: LicenseManager itself says a
 * demo has run out only for a licence made from a signed serial number, which no test makes.
 */
public class ManagerUtilsTest {

	/**
	 * When unreadable is set, every call throws SerialNumberException. Otherwise only
	 * hasTimeBombed and getExpiredLicenses are answered, and any other call fails the test, which
	 * holds the check to those two methods.
	 */
	private static LicenseManagerIF licenseManager(final boolean timeBombed, final boolean unreadable) {
		return (LicenseManagerIF) Proxy.newProxyInstance(LicenseManagerIF.class.getClassLoader(),
				new Class<?>[] { LicenseManagerIF.class }, (proxy, method, args) -> {
					if (unreadable) {
						throw new SerialNumberException("unable to retrieve licenses");
					}
					switch (method.getName()) {
					case "hasTimeBombed":
						return timeBombed;
					case "getExpiredLicenses":
						return Collections.emptyList();
					default:
						throw new AssertionError("unexpected call " + method.getName());
					}
				});
	}

	@Test
	public void anExpiredDemoIsRefused() {
		try {
			ManagerUtils.doCheckDemoMode(licenseManager(true, false));
			fail("an expired demo passed");
		} catch (DamEspException e) {
			assertEquals(FaultCode.NotSerialized, e.getFaultCode());
			// The message carries the fault type's token rather than free text.
			assertEquals(PortfolioFault.FaultType.eExpiredDemoLicense.token(), e.getMessage());
		}
	}

	@Test
	public void unreadableLicencesAreRefused() {
		try {
			ManagerUtils.doCheckDemoMode(licenseManager(false, true));
			fail("the check passed without reading the licences");
		} catch (DamEspException e) {
			// A licence read failure becomes NotSerialized as well, not a pass.
			assertEquals(FaultCode.NotSerialized, e.getFaultCode());
		}
	}

	@Test
	public void aDemoThatHasNotRunOutPasses() throws Exception {
		// Passing means no exception is thrown: the proxy reports no time bomb and no expired
		// licences.
		ManagerUtils.doCheckDemoMode(licenseManager(false, false));
	}
}
