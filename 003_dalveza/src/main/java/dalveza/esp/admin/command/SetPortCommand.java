/*
 * Parses a "name=port" option, maps the name to a PortType by its property string and, once the
 * port number checks out, calls EspAdminFacade.setPort. Every validation failure prints a message
 * to stdout and returns false before the facade is called.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

public class SetPortCommand extends AbstractFacadeCommand {

    public static final String SET_PORT_OPTION = "setport";

    @Override
    public boolean exec(Context ctxt) throws Exception {

        EspAdminFacade facade = new EspAdminFacade();

        String p = (String) ctxt.get(SET_PORT_OPTION);

        // The split is at the first "=": "esp.port.http=8443" gives key "esp.port.http" and value
        // "8443", while "a=b=c" leaves "b=c" as the value, which then fails parsing.
        int equal = p.indexOf("=");

        if (equal < 0) {
            System.out.println("Proper format of argument is \"name=port\".");
            return false;
        }

        String key = p.substring(0, equal);
        String value = p.substring(equal + 1);

        PortType type = null;

        try {
            type = PortType.valueForProperty(key);
        } catch (IllegalArgumentException e) {
            System.out.println("Unknown port name.");
            return false;
        }

        int port;

        try {
            port = Integer.parseInt(value);

            // Accepts 1 through 65535 inclusive, so 0 and 65536 are both rejected.
            if (port < 1 || port > 65535) {
                System.out.println("The port value must be a valid, positive integer no greater than 65535.");
                return false;
            }
        } catch (NumberFormatException nfe) {
            System.out.println("The port value must be a valid, positive integer.");
            return false;
        }

        try {
            facade.setPort(super.parameters, type, port);
        } catch (AdminException e) {
            System.err.println(e.getMessage());
        }

        return false;
    }

}
