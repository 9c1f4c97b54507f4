/*
 * Calls the facade's static removal of NetPublish server dependencies, with no credentials or
 * options, and returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class DeleteNetPublishServerDependenciesCommand implements Command {

	@Override
	public boolean execute(Context context) throws Exception {
		EspAdminFacade.deleteNetPublishServerDependencies();
		return false;
	}

}
