/*
 * Reports the HTTP and HTTPS ports of the main Tomcat instance through one shared instance. The
 * static block reads both ports once when the class loads. It stores them as Port entries under
 * the esp.port keys in a read-only set and also registers the same values as default preferences.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.Port;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.TomcatConfigurator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemManager {

	private static Logger log = LoggerFactory.getLogger(SystemManager.class);

	private static SystemManager instance = new SystemManager();
	private static final Set<Port> boundPorts;
	static {
		Set<Port> ports = new HashSet<Port>();

		PreferencesManager pm = new PreferencesManager();
		int httpPort,
		    httpsPort;
		try {
			httpPort = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main);
			httpsPort = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.main);
		} catch (AdminException ex) {
			// Wrapping the checked exception in a RuntimeException makes class initialization
			// fail, so the class cannot be used if the ports cannot be read.
			throw new RuntimeException(ex);
		}
		ports.add(new Port("esp.port.http", httpPort));
		pm.addDefaultPreference("esp.port.http", Integer.toString(httpPort));
		ports.add(new Port("esp.port.https", httpsPort));
		pm.addDefaultPreference("esp.port.https", Integer.toString(httpsPort));
		boundPorts = Collections.unmodifiableSet(ports);
	}


	protected SystemManager() {
		// reinforce singleton pattern
	}

	public static SystemManager getInstance() {
		return instance;
	}


	public Set<Port> getCurrentlyBoundPorts() {
		return boundPorts;
	}
}
