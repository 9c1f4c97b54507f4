package dalveza.esp.state;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.TomcatConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows the run state of the main server, for the main server itself and for the admin server and
 * the admin command line, which run in other JVMs.
 * <p>
 * The transitional state (starting, stopping) is kept in the shared preferences
 * ({@value #TRANSITIONAL_STATE_KEY}, as {@code <state>;<time set in ms>}) so that every process sees
 * it; one older than {@value #TRANSITIONAL_STATE_MAX_AGE_MILLIS} ms counts as stale (its setter died).
 * The other processes ask the main server itself over HTTP on localhost: GET {@value #LIFECYCLE_PATH}
 * (CoreServiceLifecycleServlet, which answers {@code [[<state>]]}) on the port the running server
 * bound (preference {@code esp.port.http}) or else the one in its Tomcat configuration. Any HTTP answer
 * means the server is up (Tomcat serves nothing until the application has started); a refused
 * connection means it is stopped; no answer in time means it is busy starting or stopping.
 */
public class StateManager {

	private static final Logger log = LoggerFactory.getLogger(StateManager.class);

	private static final String TRANSITIONAL_STATE_KEY = "esp.server.state.transitional";
	private static final long TRANSITIONAL_STATE_MAX_AGE_MILLIS = 20 * 60 * 1000L;
	private static final String RUNNING_HTTP_PORT_KEY = "esp.port.http";
	private static final String LIFECYCLE_PATH = "/lifecycle";
	private static final String UNKNOWN = "unknown";
	private static final int CONNECT_TIMEOUT_MILLIS = 3000;
	private static final int READ_TIMEOUT_MILLIS = 5000;

	private static final StateManager instance = new StateManager();

	/** The state this server last logged; only meaningful inside the main server. */
	private volatile String lastTrackedState;

	private StateManager() {
	}

	public static StateManager getInstance() {
		return instance;
	}

	/**
	 * The state as the admin side sees it: "started", "starting", "stopping", "stopped", or "unknown"
	 * when the server neither answers nor refuses and no transition is under way.
	 */
	public String getServerState() {
		State transitional = getTransitionalState();
		Probe probe = probeServer();
		switch (probe.reach) {
			case ANSWERED:
				if (State.Stopping == transitional) {
					return State.Stopping.toString();
				}
				return probe.state.toString();
			case REFUSED:
				return State.Stopped.toString();
			case NO_ANSWER:
			default:
				return null == transitional ? UNKNOWN : transitional.toString();
		}
	}

	/** What the main server itself answers: its state, or "stopped" if it does not answer. */
	public String getStateFromServer() {
		Probe probe = probeServer();
		if (Reach.ANSWERED == probe.reach) {
			return probe.state.toString();
		}
		return State.Stopped.toString();
	}

	/** The state seen from inside the main server: its transitional state, or else "started". */
	public String getStateLocal() {
		State transitional = getTransitionalState();
		return null == transitional ? State.Started.toString() : transitional.toString();
	}

	/** @return the current transitional state's string form, or null if the server is not in transition */
	public String getServerTranitionalState() {
		State transitional = getTransitionalState();
		return null == transitional ? null : transitional.toString();
	}

	/** Sets the transitional state all processes see; null ends the transition. */
	public void setServerTransitionalState(State state) {
		PreferencesManager prefs = new PreferencesManager();
		if (null == state) {
			prefs.removeDefaultPreference(TRANSITIONAL_STATE_KEY);
		} else {
			prefs.addDefaultPreference(TRANSITIONAL_STATE_KEY, state.toString() + ";" + System.currentTimeMillis());
		}
	}

	public String getLastTrackedState() {
		return lastTrackedState;
	}

	public void setLastTrackedState(String state) {
		lastTrackedState = state;
	}

	private State getTransitionalState() {
		String value = new PreferencesManager().getDefaultPreference(TRANSITIONAL_STATE_KEY);
		if (null == value) {
			return null;
		}
		int separator = value.lastIndexOf(';');
		State state = State.getState(separator < 0 ? value : value.substring(0, separator));
		if (separator >= 0) {
			try {
				long since = Long.parseLong(value.substring(separator + 1).trim());
				if (System.currentTimeMillis() - since > TRANSITIONAL_STATE_MAX_AGE_MILLIS) {
					log.debug("Ignoring stale transitional server state " + value);
					return null;
				}
			} catch (NumberFormatException e) {
				log.debug("Ignoring malformed transitional server state " + value);
				return null;
			}
		}
		return state;
	}

	private enum Reach {
		ANSWERED, REFUSED, NO_ANSWER
	}

	private static final class Probe {
		final Reach reach;
		final State state;

		Probe(Reach reach, State state) {
			this.reach = reach;
			this.state = state;
		}
	}

	/** Asks the main server on each port it may listen on, until one answers or does not refuse. */
	private Probe probeServer() {
		Set<Integer> ports = new LinkedHashSet<Integer>();
		String running = new PreferencesManager().getDefaultPreference(RUNNING_HTTP_PORT_KEY);
		if (null != running) {
			try {
				ports.add(Integer.valueOf(running.trim()));
			} catch (NumberFormatException e) {
				log.debug("Preference " + RUNNING_HTTP_PORT_KEY + " is not a port: " + running);
			}
		}
		try {
			ports.add(TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main));
		} catch (AdminException e) {
			log.debug("Unable to read the main server's HTTP port: " + e.getMessage());
		}
		if (ports.isEmpty()) {
			log.warn("The main server's HTTP port is unknown; counting the server as not answering.");
			return new Probe(Reach.NO_ANSWER, null);
		}
		Probe probe = null;
		for (Integer port : ports) {
			probe = probe(port);
			if (Reach.REFUSED != probe.reach) {
				return probe;
			}
		}
		return probe;
	}

	private Probe probe(int port) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL("http", "localhost", port, LIFECYCLE_PATH);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			int status = connection.getResponseCode();
			State state = null;
			if (HttpURLConnection.HTTP_OK == status) {
				try (InputStream in = connection.getInputStream()) {
					state = parseState(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			// whatever it answers, the server is serving requests
			return new Probe(Reach.ANSWERED, null == state ? State.Started : state);
		} catch (ConnectException e) {
			return new Probe(Reach.REFUSED, null);
		} catch (IOException e) {
			log.debug("No answer from the main server on port " + port + ": " + e);
			return new Probe(Reach.NO_ANSWER, null);
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/** Reads the state out of the servlet's "[[state]]" answer; null if there is none. */
	private static State parseState(String body) {
		int start = body.indexOf("[[");
		int end = body.indexOf("]]", start + 2);
		if (start < 0 || end < 0) {
			return null;
		}
		return State.getState(body.substring(start + 2, end));
	}
}
