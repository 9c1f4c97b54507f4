/*
 * Runs IdentityApiProxy against a local JDK HttpServer that records each request line and body and
 * gives every request the status and JSON body the test set beforehand. Setup points the
 * file-based preferences at a temporary file and sets esp.port.http to the server's port, which is
 * how the proxy reaches this server. Teardown closes the proxy, stops the server and restores the
 * property. The tests check the fault that a refused login raises and how parameters are encoded
 * into the request path and query.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * The proxy against a stand-in main server that records each request and gives a set answer.
 */
public class IdentityApiProxyTest {

	private static final String PREFS_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedPrefs;
	private HttpServer server;
	/**
	 * Each request is kept as its method, raw path and raw query, so the encoding is compared
	 * exactly as sent.
	 */
	private final List<String> requests = new ArrayList<>();
	private final List<String> bodies = new ArrayList<>();
	/**
	 * The status and body that every request gets; each test sets them before calling the proxy.
	 */
	private int answerStatus;
	private String answerBody;
	private final IdentityApiProxy proxy = new IdentityApiProxy();

	@Before
	public void startServer() throws Exception {
		savedPrefs = System.getProperty(PREFS_PROPERTY);
		System.setProperty(PREFS_PROPERTY, new File(tmp.getRoot(), ".preferences").getPath());
		// Port 0 lets the system choose a free port on localhost.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
					+ (null == exchange.getRequestURI().getRawQuery() ? "" : "?" + exchange.getRequestURI().getRawQuery()));
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answerBody.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(answerStatus, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Stored as a default preference in the temporary file, which points the proxy at this
		// server's port.
		new PreferencesManager().addDefaultPreference("esp.port.http", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		proxy.close();
		server.stop(0);
		if (null == savedPrefs) {
			System.clearProperty(PREFS_PROPERTY);
		} else {
			System.setProperty(PREFS_PROPERTY, savedPrefs);
		}
	}

	@Test
	public void refusedLoginRaisesTheServersFault() throws Exception {
		answerStatus = 401;
		answerBody = "{\"faultCode\":\"InvalidCredentials\",\"message\":\"wrong password\"}";
		try {
			proxy.login("bob", "secret", false);
			fail("the login was refused");
		} catch (WebApplicationException e) {
			assertEquals(401, e.getResponse().getStatus());
			// read as the admin server's ServiceMethod reads it
			Map<?, ?> fault = new ObjectMapper().readValue(e.getResponse().readEntity(String.class), Map.class);
			assertEquals("InvalidCredentials", fault.get("faultCode"));
			assertEquals("wrong password", fault.get("message"));
		}
		assertEquals(Arrays.asList("POST /identity/auth/login"), requests);
		// The login body carries the user name, the password and an RSA flag matching the false
		// passed to login.
		Map<?, ?> body = new ObjectMapper().readValue(bodies.get(0), Map.class);
		assertEquals("bob", body.get("userName"));
		assertEquals("secret", body.get("password"));
		assertEquals(Boolean.FALSE, body.get("isRsaEncryption"));
	}

	@Test
	public void parametersAreEncodedIntoTheResourcePath() throws Exception {
		answerStatus = 200;
		// An empty answer for the delete and then an array for the features call; both requests go
		// into the same recorded list.
		answerBody = "";
		proxy.deleteNestedPredefinedValues("s 1", "cat/1", "fd", Arrays.asList("a", "b{c}"));
		answerBody = "[\"ocr\",\"video\"]";
		assertArrayEquals(new String[] { "ocr", "video" }, proxy.getServerFeatures("s 1"));
		// Percent-encoding turns the space into %20, the slash in cat/1 into %2F so the id stays
		// one path segment, and the braces into %7B and %7D; each id becomes its own ids query
		// parameter.
		assertEquals(Arrays.asList(
				"DELETE /identity/catalog/cat%2F1/field-definition/fd/nested-value/?session=s%201&ids=a&ids=b%7Bc%7D",
				"GET /identity/features/?session=s%201"), requests);
	}
}
