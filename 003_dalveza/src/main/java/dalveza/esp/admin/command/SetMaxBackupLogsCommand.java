/*
 * Parses the "setmaxbackuplogs" option as an int and hands it, with the inherited parameters, to
 * EspAdminFacade.setMaxBackupLogs, printing any AdminException to stderr.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

public class SetMaxBackupLogsCommand extends AbstractFacadeCommand {

    public static final String MAX_BACKUP_LOGS_OPTION = "setmaxbackuplogs";

    @Override
    public boolean exec(Context ctxt) throws Exception {

        EspAdminFacade facade = new EspAdminFacade();

        String num = (String) ctxt.get(MAX_BACKUP_LOGS_OPTION);

        int numOfLogs;

        try {
            // A missing option reaches parseInt as null, which also throws NumberFormatException
            // and so prints the same message.
            numOfLogs = Integer.parseInt(num);
        } catch (NumberFormatException nfe) {
            System.out.println("The \"" + MAX_BACKUP_LOGS_OPTION + "\" value must be a valid, positive integer.");
            return false;
        }

        try {
            facade.setMaxBackupLogs(super.parameters, numOfLogs);
        } catch (AdminException e) {
            System.err.println(e.getMessage());
        }

        return false;
    }

}
