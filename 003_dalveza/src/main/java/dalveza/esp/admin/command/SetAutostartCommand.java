/*
 * Parses the "setautostart" option as enabled or disabled, ignoring case, and passes it with the
 * inherited parameters to EspAdminFacade.setAutostart. A missing or unrecognised value prints
 * usage to stdout and skips the facade call.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

public class SetAutostartCommand extends AbstractFacadeCommand {

    public static final String AUTOSTART_OPTION = "setautostart";

    @Override
    public boolean exec(Context ctxt) throws Exception {

        EspAdminFacade facade = new EspAdminFacade();

        String autostart = (String) ctxt.get(AUTOSTART_OPTION);

        if (null == autostart) {
            System.out.println("The \"setAutostart\" value is required.");
            return false;
        }

        EspAdminFacade.AutostartValue value;

        // For example "ENABLED" and "Enabled" both match enabled, while "on" falls through to the
        // usage message.
        if (autostart.equalsIgnoreCase(EspAdminFacade.AutostartValue.enabled.toString())) {
            value = EspAdminFacade.AutostartValue.enabled;
        } else if (autostart.equalsIgnoreCase(EspAdminFacade.AutostartValue.disabled.toString())) {
            value = EspAdminFacade.AutostartValue.disabled;
        } else {
            System.out.println("The \"setAutostart\" value must be one of: "
                    + EspAdminFacade.AutostartValue.enabled + "|" + EspAdminFacade.AutostartValue.disabled);
            return false;
        }

        try {
            facade.setAutostart(super.parameters, value);
        } catch (AdminException e) {
            // Facade errors are printed rather than rethrown; execute returns false either way, so
            // the chain continues.
            System.err.println(e.getMessage());
        }

        return false;
    }

}
