/*
 * Calls each check with good values, which must pass, and with bad ones, which
 * assertInvalidParameters requires to throw DamEspException carrying FaultCode.InvalidParameters.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.portfolio.server.dto.FaultCode;

import org.junit.Test;

/**
 * The parameter checks and the fault they raise.
 */
public class ValidationUtilsTest {

	/**
	 * Unlike Runnable, lets the lambdas throw the checked DamEspException.
	 */
	private interface Check {
		void run() throws DamEspException;
	}

	private static void assertInvalidParameters(Check check) {
		try {
			check.run();
			// fail throws AssertionError, which the catch below does not take, so a check that
			// passes fails the test.
			fail("expected a DamEspException");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	@Test
	public void rejectsMissingValues() throws Exception {
		ValidationUtils.checkNullOrEmptyParameter("x", "name");
		ValidationUtils.checkNullParameter(new String[0], "list");
		assertInvalidParameters(() -> ValidationUtils.checkNullOrEmptyParameter(null, "name"));
		assertInvalidParameters(() -> ValidationUtils.checkNullOrEmptyParameter("", "name"));
		assertInvalidParameters(() -> ValidationUtils.checkNullParameter(null, "list"));
	}

	@Test
	public void acceptsOnlyCanonicalUuids() throws Exception {
		// Upper-case hexadecimal digits are accepted as well.
		ValidationUtils.checkUUIDParameter("3f2b8c1e-9a4d-4e6f-8b2a-1c3d5e7f9A0B");
		// The whole value must match, so a ../ prefix or the digits without hyphens are refused.
		for (String bad : new String[] {null, "", "1-1-1-1-1", "../3f2b8c1e-9a4d-4e6f-8b2a-1c3d5e7f9a0b",
				"3f2b8c1e9a4d4e6f8b2a1c3d5e7f9a0b"}) {
			assertInvalidParameters(() -> ValidationUtils.checkUUIDParameter(bad));
		}
	}

	@Test
	public void readsFiniteNumbers() throws Exception {
		assertEquals(12.5, ValidationUtils.checkDoubleParameter(" 12.5 ", "start"), 0.0);
		// NaN and Infinity parse as doubles but are refused as not finite; the spaces around 12.5
		// are trimmed before parsing.
		for (String bad : new String[] {null, "abc", "NaN", "Infinity"}) {
			assertInvalidParameters(() -> ValidationUtils.checkDoubleParameter(bad, "start"));
		}
	}
}
