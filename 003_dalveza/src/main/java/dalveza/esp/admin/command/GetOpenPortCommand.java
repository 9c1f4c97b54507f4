/*
 * After credential setup, asks the facade for an open port and prints the number alone on stdout.
 * It returns true, which in Commons Chain marks processing as complete.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * Command to get open port.
 * </p>
 * 
 *
 */
public class GetOpenPortCommand extends AbstractFacadeCommand {

	/**
	 * @see dalveza.esp.admin.command.AbstractFacadeCommand#exec(org.apache.commons.chain.Context)
	 */
	@Override
	public boolean exec(Context context) throws Exception {
        EspAdminFacade facade = new EspAdminFacade();
		int port = facade.getOpenPort();
		System.out.println(port);
		return true;
	}
}
