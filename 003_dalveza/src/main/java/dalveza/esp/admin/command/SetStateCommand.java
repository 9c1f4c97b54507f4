/*
 * Reads the "setstate" option, lowercases it and looks it up with State.getState, then asks
 * EspAdminFacade.setServerState to move the server to that state.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.state.State;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

public class SetStateCommand extends AbstractFacadeCommand {

    public static final String STATE_OPTION = "setstate";

    @Override
    public boolean exec(Context ctxt) throws Exception {

        EspAdminFacade facade = new EspAdminFacade();

        String state = (String) ctxt.get(STATE_OPTION);

        if (null == state) {
            System.out.println("The \"" + STATE_OPTION + "\" value is required.");
            return false;
        }

        State value = State.getState(state.toLowerCase());

        // Only Started and Stopped may be requested; any other result of getState, including
        // whatever it yields for unrecognised text, is rejected here.
        if (value != State.Started && value != State.Stopped) {
            System.out.println("The \"" + STATE_OPTION + "\" value must be one of: "
                    + State.Started + "|" + State.Stopped);
            return false;
        }

        try {
            facade.setServerState(super.parameters, value);
        } catch (AdminException e) {
            // AdminException is printed, not rethrown.
            System.err.println(e.getMessage());
        }

        return false;
    }

}
