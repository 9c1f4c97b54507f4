package dalveza.esp.core.servlet;

import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.dto.Port;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServiceLifecycleServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(CoreServiceLifecycleServlet.class);

	static {
		log.debug("LOADING dalveza.esp.core.servlet.VaultServlet");
	}

	public static void startQuartzScheduler() {
		log.debug("Starting QuartzManager scheduler service...");
		QuartzManager.getInstance().startSchedulerService();
	}

	public static void clearTransitionalStartupState() {
		log.debug("Clearing transitional server state...");
		// clear transitional state
		setServerTransitionalState(null);
		// clear transitional ports from preferences - they are no longer transitional
		clearTransitionalPortsFromPrefereces();
		// log that the server has completed normal startup
		StateManager.getInstance().setLastTrackedState(State.Started.toString());
	}

	public static void cacheCurrentlyBoundServerPorts() {
		log.debug("Caching current port usage.");
		Set<Port> boundPorts = SystemManager.getInstance().getCurrentlyBoundPorts();

		if (log.isDebugEnabled()) {
			for (Port port : boundPorts) {
				log.debug("Port " + port.getToken() + " is bound to port " + port.getPort());
			}
		}
	}

	@Override protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String displayState = State.Started.toString();
		if (!displayState.equals(StateManager.getInstance().getLastTrackedState())) {
			log.info("server state: " + displayState);
			StateManager.getInstance().setLastTrackedState(displayState);
		}
		response.setContentType("text/plain");
		response.getOutputStream().print("[[");
		try {
			response.getOutputStream().print(displayState);
		} catch (Exception ex) {
			response.getOutputStream().print("error");
		}
		response.getOutputStream().print("]]");
		response.getOutputStream().flush();
		response.getOutputStream().close();
	}

	/** Set the transitional service state. If the supplied state is previously set and is the same
	 * value then this method is a no-op. Likewise if there is no current state (the current state is
	 * null) and a null value is supplied, then this method is a no-op. This method also logs when the
	 * server is entering the 'Starting' state.
	 *
	 * @param state The current State obj
	 */
	public static void setServerTransitionalState(State state) {
		log.debug("CALLED METHOD dalveza.esp.core.servlet.CoreServiceLifecycleServlet - setServerTransitionalState()");
		String currentState = StateManager.getInstance().getServerTranitionalState();
		if (currentState == null && state == null) {
			// we're already not transitional
			log.debug("Setting server state to null, but it's already null - no-op.");
			return;
		}

		if ((currentState != null && state != null) && currentState.equals(state.toString())) {
			String stateString = state.toString();
			log.debug("Setting server state to "+stateString+", but it's already "+stateString+" - no-op.");
			return;
		}

		if (state == null) {
			log.debug("Setting server state to null, logging state as started.");
			StateManager.getInstance().setServerTransitionalState(null);
			
			log.info("server state: " + State.Started.toString());
		} else {
			String stateString = state.toString();
			log.debug("Setting server state to " + stateString);
			StateManager.getInstance().setServerTransitionalState(State.getState(state.toString()));

			if (state.equals(State.Starting)) {
				// opportunity to log that we're starting without the logging system knowing it
				log.debug("Admin-logging server state");
				log.info("server state: " + state.toString());
			}
		}
	}

	private static void clearTransitionalPortsFromPrefereces() {
		PreferencesManager preferences = new PreferencesManager();
		preferences.removeDefaultPreference("jboss.http.port.current");
	}



	/**
	 * This interface is implemented in each core .war to initialize the core and product startup
	 * sequences.
	 */
	public interface CoreServiceInitializerIF {
		/** Called when the core is initializing. Whatever product-specific initialization (e.g. license
		 * handling) should occur here.
		 */
		void initProduct() throws Exception;
	}


	/**
	 * This interface is implemented in each core .war to handle shutdown.
	 */
	public interface CoreServiceDestroyerIF {
		/**
		 * Called when the core is being destroyed. Product-specific method an instance of which is
		 * instantiated in CoreServiceLifecycleListener and the method invoked for the cleanup operation
		 */
		void destroyProduct() throws Exception;
	}
}
