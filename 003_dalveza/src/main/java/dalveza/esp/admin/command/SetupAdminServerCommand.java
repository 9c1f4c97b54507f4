package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.dto.Port;
import dalveza.esp.preferences.PreferencesManager;

import org.apache.commons.chain.Context;

public class SetupAdminServerCommand extends AbstractFacadeCommand {

    @Override
    boolean exec(Context context) throws Exception {

    	PreferencesManager preferences = new PreferencesManager();

    	// First, let's check the preferred default port of 8091
    	int defaultAdminPort = 8091;
    	// When 8091 is free, the port setting is left untouched and no facade call is made.
    	if (Port.isAvailable(defaultAdminPort)) {
         	System.out.println(defaultAdminPort);
         	preferences.addDefaultPreference("admin.url", "http://127.0.0.1:" + defaultAdminPort);
        	return false;
    	}

    	// The default port isn't free, so let's grab a random one
        int port = Port.randomAvailable();

        try {
            EspAdminFacade facade = new EspAdminFacade();
            // The port is printed and the URL saved only after setPort succeeds; on failure only
            // the error message is printed.
            facade.setPort(super.parameters, PortType.esp_admin_web_app_port, port);
         	System.out.println(port);
        	preferences.addDefaultPreference("admin.url", "http://127.0.0.1:" + port);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return false;
    }
}
