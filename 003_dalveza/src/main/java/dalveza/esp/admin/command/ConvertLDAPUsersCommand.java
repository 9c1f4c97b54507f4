/*
 * Loads the file named by the properties option into the inherited parameters map, next to the
 * credentials. The return value of that load is not checked, and the command always returns false.
 */
package dalveza.esp.admin.command;

import org.apache.commons.chain.Context;

public class ConvertLDAPUsersCommand extends AbstractFacadeCommand {
	/**
	 * The properties key.
	 */
	private static final String PROPERTIES_KEY = "properties";
	
	/**
	 * @see dalveza.esp.admin.command.AbstractFacadeCommand#exec(org.apache.commons.chain.Context)
	 */
	@Override
	public boolean exec(Context context) throws Exception {
		String properties = (String) context.get(PROPERTIES_KEY);
		if (null != properties) {
			addPropertiesToParameters(properties);
		}
		return false;
	}
}
