/*
 * Tests StringKobbler: kobble must hide the text and give the same output from any instance, and
 * unkobble on another instance must undo it, also for empty and non-ASCII text, with null passing
 * through. unkobble must throw GeneralSecurityException for altered output, plain text, text that
 * is not Base64 and Base64 that kobble did not make.
 */
package dalveza.esp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class StringKobblerTest {

	@Test
	public void kobbleIsReversibleAndDeterministic() throws Exception {
		StringKobbler kob = new StringKobbler();
		for (String text : new String[] { "", "PSRV-1234-5678-ABCD", "cn=admin,dc=example,dc=com", "pässwörd ☃ 密码" }) {
			String kobbled = kob.kobble(text);
			assertFalse(text.length() > 0 && kobbled.contains(text));
			assertEquals(kobbled, new StringKobbler().kobble(text));
			assertEquals(text, new StringKobbler().unkobble(kobbled));
		}
		assertNull(kob.kobble(null));
		assertNull(kob.unkobble(null));
	}

	@Test
	public void unkobbleRefusesForeignOrAlteredInput() throws Exception {
		StringKobbler kob = new StringKobbler();
		String kobbled = kob.kobble("secret");
		char[] chars = kobbled.toCharArray();
		// If the output ends in Base64 padding of up to two characters, the third character from
		// the end is still data, so the switch changes the decoded bytes.
		chars[chars.length - 3] = (chars[chars.length - 3] == 'A') ? 'B' : 'A';
		for (String bad : new String[] { new String(chars), "secret", "!!not base64!!", "c2hvcnQ=" }) {
			try {
				kob.unkobble(bad);
				fail("accepted " + bad);
			} catch (GeneralSecurityException expected) {
			}
		}
	}
}
