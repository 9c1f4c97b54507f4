/*
 * Reads the HTTP and HTTPS ports of the admin and main Tomcat instances from TomcatConfigurator
 * and passes each to PreferencesManager.addDefaultPreference under its Utils.EPrefToken name.
 * Admin ports are read and saved before the main ones, so a lookup failure on the main instance
 * leaves the admin values already recorded.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.cli.Utils;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.TomcatConfigurator;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class SaveConfigurationSettingsCommand implements Command {

    @Override
    public boolean execute(Context ctxt) throws Exception {

        PreferencesManager pm = new PreferencesManager();

        // Save out the admin server connection info
        int adminHttpPort;
        int adminHttpsPort;

        // Any lookup failure is rethrown unchecked, ending execute before the preferences below
        // are written.
        try {
            adminHttpPort = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.admin);
            adminHttpsPort = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.admin);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        pm.addDefaultPreference(Utils.EPrefToken.espPortAdminWebApp.toString(), Integer.toString(adminHttpPort));
        pm.addDefaultPreference(Utils.EPrefToken.espPortAdminWebAppSsl.toString(), Integer.toString(adminHttpsPort));

        // Save out the http and https ports
        int httpPort;
        int httpsPort;

        try {
            httpPort = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main);
            httpsPort = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.main);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        pm.addDefaultPreference(Utils.EPrefToken.espPortHttp.toString(), Integer.toString(httpPort));
        pm.addDefaultPreference(Utils.EPrefToken.espPortHttps.toString(), Integer.toString(httpsPort));

        // True tells the chain that processing is complete, so later commands do not run.
        return true;
    }

}
