package dalveza.portfolio.server.webdav;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDavLoginRealm extends RealmBase {

	private static final Logger log = LoggerFactory.getLogger(WebDavLoginRealm.class);

	private static final String SYSTEM_PROPERTY_FILE = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";
	private static final String ESP_PORT_HTTP = "esp.port.http";

	private static String SERVER_PORT = null;
	public static final String WEBDAV_GENERATION_PROPERTY_NAME = "webdav.generation";
	private static String PASSWORD_HASH_SECRET = null;


	/**
	 * Returns the password hash of a given user as reported by the local identity service,
	 * an empty string if the user is unknown, or null if the server port cannot be read
	 * @see org.apache.catalina.Realm#getPassword(String)
	 * @param userName Username of the password to get
	 * @return Password hash of the given user
	 */
	@Override
	protected String getPassword(String userName) {

		// Initialize the shared secret and the server port
		synchronized (WebDavLoginRealm.class) {
			if (PASSWORD_HASH_SECRET == null) {
				PASSWORD_HASH_SECRET = UUID.randomUUID().toString();
				System.setProperty(WEBDAV_GENERATION_PROPERTY_NAME, PASSWORD_HASH_SECRET);
			}

			if (SERVER_PORT == null) {
				String preferences = System.getProperty(SYSTEM_PROPERTY_FILE);

				try (InputStream in = new FileInputStream(preferences)) {
					Properties prop = new Properties();
					prop.load(in);
					SERVER_PORT = prop.getProperty(ESP_PORT_HTTP);
				} catch (IOException e) {
					log.error("Error retrieving server port", e);
				}
			}
		}

		if (SERVER_PORT == null) {
			log.error("Unable to read server http port from system property file.");
			return null;

		}

		String urlString = "http://localhost:"+ SERVER_PORT + "/identity/passwordhashforuser?userName=";

		try {
			urlString += URLEncoder.encode(userName, "UTF-8");
		} catch (Exception e) {
			String msg = "Error encoding userName";
			log.error(msg, e);
			throw new RuntimeException(msg);
		}

		urlString += "&secret=" + PASSWORD_HASH_SECRET;
		HttpURLConnection connection = null;
		String result = null;

		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();

			try (Scanner scanner = new Scanner(connection.getInputStream())) {
				scanner.useDelimiter("\\A");
				result = scanner.hasNext() ? scanner.next() : "";
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} finally {
			if (null != connection) {
				try {
					connection.getInputStream().close();
				} catch (IOException e ){
					log.debug("Error closing stream.", e);
				}
				connection.disconnect();
			}
		}

		if (result.isEmpty()) {
			log.info("Failed WebDAV login attempt.");
		}

		return result;
	}

	/**
	 * Return a <code>Principal</code> object for the given user with the WebDAV role
	 * @see org.apache.catalina.Realm#getPrincipal(String)
	 *
	 * @param  username  Username of the Principal to look up
	 * @return The <code>Principal</code> for the user
	 */
	@Override
	protected synchronized Principal getPrincipal(String username) {

		// Look up the user's credentials
		String password = getPassword(username);

		return new GenericPrincipal(username, password, getRoles(username));
	}

	protected ArrayList<String> getRoles(String username) {

		// Build a role list
		ArrayList<String> roles = new ArrayList<String>();

		//All WebDAV users are friends
		roles.add("friend");

		return roles;
	}

}
