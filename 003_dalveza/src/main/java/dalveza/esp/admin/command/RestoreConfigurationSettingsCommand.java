/*
 * Reapplies default settings for every preference token. Each token's default value is read from
 * PreferencesManager. Port tokens are written to the admin or main Tomcat instance, and the log
 * directory and level go to ServerLoggingConfigurator. Any other token is looked up but changes
 * nothing.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.cli.Utils;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.TomcatConfigurator;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * Class for restoring default configuration settings.
 *
 */
public class RestoreConfigurationSettingsCommand implements Command {

  private void restorePreference(Utils.EPrefToken pref) throws Exception {
    PreferencesManager prefsManager = new PreferencesManager();

    String prefValue = prefsManager.getDefaultPreference(pref.toString());
    // A null or empty default skips the token entirely.
    if (prefValue == null || prefValue.length() == 0)
      return;

    int intValue = 0;

    // The four port cases fall through to one shared parse. A non-numeric default, such as "abc",
    // skips that token instead of writing port 0.
    switch(pref) {
      case espPortAdminWebApp:
      case espPortAdminWebAppSsl:
      case espPortHttp:
      case espPortHttps:
        try {
          intValue = Integer.valueOf(prefValue);
        }
        catch (Exception ex) {
          return;
        }
    }

    // Tokens without a case here fall out of the switch with no effect.
    switch(pref) {
      case espPortAdminWebApp:
        TomcatConfigurator.setHttpPort(TomcatConfigurator.Instance.admin, intValue);
        break;
      case espPortAdminWebAppSsl:
        TomcatConfigurator.setHttpsPort(TomcatConfigurator.Instance.admin, intValue);
        break;
      case espPortHttp:
        TomcatConfigurator.setHttpPort(TomcatConfigurator.Instance.main, intValue);
        break;
      case espPortHttps:
        TomcatConfigurator.setHttpsPort(TomcatConfigurator.Instance.main, intValue);
        break;
      case espLogDirectory:
        ServerLoggingConfigurator.setLogDirectory(prefValue);
        break;
      case espLogLevel:
        ServerLoggingConfigurator.setLoggingLevel(prefValue);
        break;
    }

  }

  @Override
  public boolean execute(Context context) throws Exception {
    // Tokens are processed in enum order with a new PreferencesManager each time. An exception
    // from one token stops the rest; otherwise the command returns true, ending the chain.
    for (Utils.EPrefToken pref : Utils.EPrefToken.values()) {
      restorePreference(pref);
    }
    return true;
  }
}
