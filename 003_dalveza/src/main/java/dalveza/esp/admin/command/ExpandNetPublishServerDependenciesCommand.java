/*
 * Calls the facade's static expansion of NetPublish server dependencies, ignoring the context, and
 * returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class ExpandNetPublishServerDependenciesCommand implements Command {

	@Override
	public boolean execute(Context context) throws Exception {
		EspAdminFacade.expandNetPublishServerDependencies();
		return false;
	}
	

}
