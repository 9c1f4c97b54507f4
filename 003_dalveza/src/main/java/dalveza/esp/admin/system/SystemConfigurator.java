/*
 * Manages the server's four configurable ports, its run state and its autostart flag for the admin
 * layer. Port reads and writes go through TomcatConfigurator for either the admin or the main
 * instance, and changing an admin port also restarts the admin server. State and autostart changes
 * go to a platform operations object that PlatformOperationsFactory builds on each call. setPort
 * runs its checks in a fixed order before touching any configuration, and it first saves the old
 * main HTTP port in preferences so a restarted service can still redirect requests from it.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.dto.Port;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.TomcatConfigurator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SystemConfigurator {


    public static void setPort(PortType type, int port) throws AdminException {

        if(! Port.isLegal(port)) {
            throw new AdminException("The port number value must be an integer between 1 and 65535: " + port);
        }

        // An unchanged port returns before the availability check, which would otherwise fail
        // because the server itself is listening on that port.
        int currentPort = getPort(type);
        //if port has not changed, do nothing
        if(currentPort == port) {
            return;
        }

        //do not assign if it is in use by another process (this app does not count)
        if(!Port.isAvailable(port)) {
            throw new AdminException("The port number is already in use: " + port);
        }

        //do not assign if it is already used by another ESP setting
        Map<String, Integer> ports = getPorts();
        // Because the port differs from this type's current value, finding it in the map means
        // another port type already uses it; a port type whose lookup failed shows up as -1 and
        // never matches a legal port.
        if(ports.containsValue(new Integer(port))) {
            throw new AdminException("There is more than one port set to use port number " + port);
        }

        //A transitional port value needs to be saved in the preferences table in case the admin server has to be
        //restarted.  The new service needs to know what port to redirect requests to the old port to the new port.
        storeTransitionalPortValue(type);

        switch(type) {
            case esp_admin_web_app_port:
                try {
                    System.out.println("Reassigning web admin port, please wait...");
                    // The admin cases restart the admin server after writing the new port, and any
                    // failure, including one from the restart, is wrapped in an AdminException.
                    TomcatConfigurator.setHttpPort(TomcatConfigurator.Instance.admin, port);
                    PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
                    operations.restartAdminServer();
                }
                catch (Exception e) {
                    throw new AdminException(e);
                }
                break;
            case esp_admin_web_app_ssl_port:
                try {
                    System.out.println("Reassigning web admin ssl port, please wait...");
                    TomcatConfigurator.setHttpsPort(TomcatConfigurator.Instance.admin, port);
                    PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
                    operations.restartAdminServer();
                }
                catch (Exception e) {
                    throw new AdminException(e);
                }
                break;
            case esp_http_port:
                // The main instance's port is only written to its configuration here, with no
                // restart.
                TomcatConfigurator.setHttpPort(TomcatConfigurator.Instance.main, port);
                break;
            case esp_https_port:
                TomcatConfigurator.setHttpsPort(TomcatConfigurator.Instance.main, port);
                break;
            default:
                throw new AdminException("We do not know anything about this enum value.");
        }
    }

    public static int getPort(PortType type) {
        // Stays -1 when the lookup throws or the type matches no case, so callers get -1 rather
        // than an exception.
        int port = -1;

        try {

            switch(type) {
                case esp_admin_web_app_port:
                    port = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.admin);
                    break;
                case esp_admin_web_app_ssl_port:
                    port = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.admin);
                    break;
                case esp_http_port:
                    port = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main);
                    break;
                case esp_https_port:
                    port = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.main);
                    break;
                default: //no-op
            }
        }
        catch(AdminException ae) {
            ae.printStackTrace();
        }
        return port;
    }

    public static Map<String, Integer> getPorts() {
        Map<String, Integer> ports = new HashMap<String, Integer>();
        // Keyed by each PortType's property name, with one entry per enum value, including -1 for
        // any port that could not be read.
        for(PortType p : PortType.values()) {
            int port = getPort(p);
            ports.put(p.getProperty(), new Integer(port));
        }
        return ports;
    }

    public static String getState() {
        StateManager sm = StateManager.getInstance();
        return sm.getServerState();
    }

    public static void setState(State state) throws AdminException {

        String currentState = StateManager.getInstance().getServerState();

        //no change required
        if(state.toString().equals(currentState)) {
            return;
        }

        // Changes are refused while the state is unknown or in transition (starting or stopping);
        // only a settled state may be changed.
        if(!"unknown".equals(currentState) && !"starting".equals(currentState) && !"stopping".equals(currentState))
        {
            PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
            try {
                switch(state) {
                    case Started:
                        operations.startServer();
                        break;
                    case Stopped:
                        // The Stopping state is recorded before stopServer is called, so a second
                        // request made during the shutdown fails the check above instead of
                        // issuing another stop.
                        StateManager.getInstance().setServerTransitionalState(State.Stopping);
                        operations.stopServer();
                        break;
                    // States other than Started and Stopped are accepted but do nothing.
                    default:
                        break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new AdminException("Error setting the state of the server.", e);
            }
        }
        else
        {
            throw new AdminException("Cannot change server state when server is " + currentState);
        }
    }

    public static void setAutostart(EspAdminFacade.AutostartValue autoStartValue) throws AdminException {
        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
        try {
            operations.setAutostart(autoStartValue);
        }
        catch (IOException e) {
            String ourMsg = "Error modifying the autostart setting of the server.";
            String ioMsg = e.getMessage();
            // The IOException's own message, when present, is appended after two spaces so the
            // caller sees both.
            if(ioMsg != null) {
                ourMsg += "  " + ioMsg;
            }
            throw new AdminException(ourMsg, e);
        }
    }

    public static String getAutostart() throws AdminException {
        PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();

        try {
            return operations.getAutostart();
        }
        catch (IOException e) {
            throw new AdminException("Error retrieving the autostart setting of the server.", e);
        }
    }

    private static void storeTransitionalPortValue(PortType type) throws AdminException {
        PreferencesManager prefs = new PreferencesManager();
        switch(type) {
            // Only the main HTTP port keeps a transitional value; every other type does nothing
            // here.
            case esp_http_port:
                String currentValue = prefs.getDefaultPreference("jboss.http.port.current");
                // A missing or blank entry is filled with the current main HTTP port, while an
                // existing entry is kept, so repeated changes keep the first old port.
                if(null == currentValue || "".equals(currentValue.trim())) {
                    prefs.addDefaultPreference("jboss.http.port.current", Integer.toString(TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main)));
                }
                break;
            default: //no-op
        }
    }
}
