package dalveza.esp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The password hash the servers store and compare: users' credentials are
 * kept as this hash, and the admin CLI and admin server hash a typed password
 * the same way before checking it against the database or logging in to the
 * main server. It must be deterministic (the database lookup compares it with
 * equality), so it is an unsalted SHA-256 of the UTF-8 password, written as
 * 64 lower-case hex digits (the form Tomcat's MessageDigestCredentialHandler
 * with algorithm SHA-256 compares against).
 */
public class PasswordUtils {

	private PasswordUtils() {
	}

	/**
	 * @return the hash of the password, or null for null
	 */
	public static String hash(String password) {
		if (password == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required of every Java platform
			throw new IllegalStateException(e);
		}
	}
}
