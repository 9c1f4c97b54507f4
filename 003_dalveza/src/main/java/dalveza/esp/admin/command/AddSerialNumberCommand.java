/*
 * Adds a serial number, given as the value of the addserialnumber option, by passing it with the
 * credentials map that the base class's setup filled.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * String add serial number command.
 * </p>
 * 
 * 
 */
public class AddSerialNumberCommand extends AbstractFacadeCommand {

	/**
	 * The add serial option.
	 */
	public static final String ADD_SERIAL_OPTION = "addserialnumber";

	/**
	 * @see dalveza.esp.admin.command.AbstractFacadeCommand#exec(org.apache.commons.chain.Context)
	 */
	@Override
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		String sn = (String) context.get(ADD_SERIAL_OPTION);

		// The AdminException is caught here, so the base class's catch is never reached for this
		// call. The command returns false either way.
		try {
			facade.addSerialNumber(parameters, sn);
		} catch (AdminException e) {
            System.err.println(e.getMessage());
		}

    	return false;
	}
}
