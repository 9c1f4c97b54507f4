/*
 * Deletes the serial number given as the deleteserialnumber option value, passing it with the
 * credentials map that the base class's setup filled.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * String delete serial command.
 * </p>
 * 
 * 
 */
public class DeleteSerialNumberCommand extends AbstractFacadeCommand {

	/**
	 * @see dalveza.esp.admin.command.AbstractFacadeCommand#exec(org.apache.commons.chain.Context)
	 */
	@Override
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		// The option constant is declared at the end of the class; being static, it is usable here
		// regardless of its position.
		String sn = (String) context.get(DELETE_SERIAL_OPTION);
		// AdminException is reported here rather than in the base class, and the result is false
		// in every case.
		try {
			facade.deleteSerialNumber(parameters, sn);
		} catch (AdminException e) {
            System.err.println(e.getMessage());
		}
    	return false;
	}

	/**
	 * The delete serial option.
	 */
	public static final String DELETE_SERIAL_OPTION = "deleteserialnumber";
}
