/*
 * Checks how StateManager reports server state. A transitional state such as starting or stopping
 * is kept in a preference with a time stamp and lapses after a while. The plain state comes from
 * the main server's /lifecycle answer on the port named by the esp.port.http preference. The home
 * and preferences file point into a temporary folder and are restored after each test.
 * StateManager is a shared instance, so the transitional state is cleared in finally blocks and a
 * failed assertion cannot leave it set.
 */
package dalveza.esp.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class StateManagerTest {

	private static final String HOME_PROPERTY = "dalveza.esp.server.home";
	private static final String PREFS_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedHome;
	private String savedPrefs;
	private final StateManager manager = StateManager.getInstance();

	@Before
	public void isolate() {
		savedHome = System.getProperty(HOME_PROPERTY);
		savedPrefs = System.getProperty(PREFS_PROPERTY);
		System.setProperty(HOME_PROPERTY, tmp.getRoot().getPath());
		System.setProperty(PREFS_PROPERTY, new File(tmp.getRoot(), "data/.preferences").getPath());
	}

	@After
	public void restore() {
		restore(HOME_PROPERTY, savedHome);
		restore(PREFS_PROPERTY, savedPrefs);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void transitionalStateIsSharedThroughThePreferencesAndExpires() {
		manager.setServerTransitionalState(State.Stopping);
		// The stored state comes back as its lower-case name.
		assertEquals("stopping", manager.getServerTranitionalState());
		assertEquals("stopping", manager.getStateLocal());

		manager.setServerTransitionalState(null);
		assertNull(manager.getServerTranitionalState());
		// Once the transitional state is cleared, getStateLocal is expected to report started.
		assertEquals("started", manager.getStateLocal());

		// Writing the raw preference value (state name, ';', epoch milliseconds) bypasses the
		// setter so the time stamp can be set 21 minutes in the past. The getter must then treat
		// it as expired.
		long longAgo = System.currentTimeMillis() - 21 * 60 * 1000L;
		new PreferencesManager().addDefaultPreference("esp.server.state.transitional", "starting;" + longAgo);
		assertNull(manager.getServerTranitionalState());
	}

	@Test
	public void serverStateComesFromTheMainServersAnswer() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a port that is very likely free, so
		// nothing answers there and the state reads as stopped.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		new PreferencesManager().addDefaultPreference("esp.port.http", Integer.toString(port));
		assertEquals("stopped", manager.getServerState());
		assertEquals("stopped", manager.getStateFromServer());

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/lifecycle", exchange -> {
			// The test server sends a fixed body, and the manager must reduce its bracketed text
			// to started.
			byte[] body = "[[started]]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			assertEquals("started", manager.getServerState());
			manager.setServerTransitionalState(State.Stopping);
			// In getServerState a transitional state overrides the server's answer, while
			// getStateFromServer still reports only what the server said.
			assertEquals("stopping", manager.getServerState());
			assertEquals("started", manager.getStateFromServer());
		} finally {
			server.stop(0);
			manager.setServerTransitionalState(null);
		}

		// accepts connections but does not answer (still booting)
		try (ServerSocket silent = new ServerSocket()) {
			// This socket is bound but never accepts, so a connection gets no reply, as with a
			// server still booting. With Starting set, getServerState must still return starting.
			silent.bind(new InetSocketAddress("localhost", 0));
			new PreferencesManager().addDefaultPreference("esp.port.http", Integer.toString(silent.getLocalPort()));
			manager.setServerTransitionalState(State.Starting);
			assertEquals("starting", manager.getServerState());
		} finally {
			manager.setServerTransitionalState(null);
		}
	}
}
