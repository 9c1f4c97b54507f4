package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.webdav.WebDavLoginRealm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the WebDAV login realm (WebDavLoginRealm, in the same JVM) the stored password hash of a
 * user, which Tomcat compares with the hash of the password the WebDAV client sent. Only a caller
 * that knows the realm's secret (the system property {@value WebDavLoginRealm#WEBDAV_GENERATION_PROPERTY_NAME},
 * made anew at each start) gets an answer.
 */
public class WebDavPasswordHashManager {

	private static final Logger log = LoggerFactory.getLogger(WebDavPasswordHashManager.class);

	private WebDavPasswordHashManager() {
	}

	/**
	 * @param secret the realm's secret
	 * @return the password hash of the user with this name, or an empty string if the secret is
	 *         wrong or the user has no password here
	 */
	public static String getPasswordHash(String userName, String secret) {
		String expected = System.getProperty(WebDavLoginRealm.WEBDAV_GENERATION_PROPERTY_NAME);
		if (expected == null || secret == null
				|| !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))) {
			log.warn("password hash asked for with a wrong secret");
			return "";
		}
		if (userName == null || userName.isEmpty()) {
			return "";
		}
		try {
			String hash = new DB().getPasswordHashForNativeUser(userName);
			return (hash == null) ? "" : hash;
		} catch (Exception e) {
			log.error("unable to read the password hash of " + userName, e);
			return "";
		}
	}
}
