/*
 * Checks PasswordUtils.hash: a fixed input gives a fixed hex string, equal inputs give equal
 * results, inputs that differ only in case or whitespace give different results, and null gives
 * null.
 */
package dalveza.esp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordUtilsTest {

	@Test
	public void hashIsStableAndTellsPasswordsApart() {
		assertEquals("5e8d4429dcf0d91fefd5339ec971b1781d339b12122d5eebe1fdfa6b2e1a61e7", PasswordUtils.hash("password"));
		assertEquals(PasswordUtils.hash("Sécret ☃"), PasswordUtils.hash("Sécret ☃"));
		assertNotEquals(PasswordUtils.hash("password"), PasswordUtils.hash("Password"));
		assertNotEquals(PasswordUtils.hash(""), PasswordUtils.hash(" "));
		assertNull(PasswordUtils.hash(null));
	}
}
