/*
 * Restarts the admin server through the facade. Credentials are not required, so only the force
 * flag is read before exec, and the result is false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

public class RestartAdminServerCommand extends AbstractFacadeCommand {
    public static final String RESTART_ADMIN_SERVER_OPTION = "restartadminserver";

    @Override
    public boolean execute(Context context) throws Exception {
        // Clearing the flag before calling the base execute makes setup skip the username and
        // password lookup; the change persists on this instance.
        this.requireCredentials = false;
        return super.execute(context);
    }

    @Override
    boolean exec(Context context) throws Exception {
        EspAdminFacade facade = new EspAdminFacade();
        facade.restartAdminServer(parameters);
        return false;
    }
}
