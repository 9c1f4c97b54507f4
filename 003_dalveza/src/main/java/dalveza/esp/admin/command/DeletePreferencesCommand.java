/*
 * Deletes preferences through EspAdminFacade. The names come from either the single
 * deletepreference option or a file listing one name per line, but not both. Every path returns
 * false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * Delete preferences command.
 * </p>
 * 
 * 
 */
public class DeletePreferencesCommand implements Command {

	/**
	 * Delete preference command line option name.
	 */
	public static final String DELETE_PREFERENCE_OPTION = "deletepreference";

	@Override
	public boolean execute(Context context) throws Exception {
		String props = (String) context.get("file");
		String pref = (String) context.get(DeletePreferencesCommand.DELETE_PREFERENCE_OPTION);
		Set<String> s = new HashSet<String>();
		// Only non-emptiness is checked here, while the branches test null. So an empty file
		// option together with a preference name falls into the "both given" error branch.
		if ((null != props && !"".equals(props))
				|| (null != pref && !"".equals(pref))) {
			if (null == props) {
				s.add(pref);
				EspAdminFacade.deletePreferences(s);
			} else if (null == pref) {
				File f = new File(props);
				if (!f.exists()) {
					System.err.println("Cannot find the file: "
							+ f.getAbsolutePath());
					return false;
				} else if (!f.canRead()) {
					System.err.println("Cannot read the file: "
							+ f.getAbsolutePath());
					return false;
				}
				// Each line is added exactly as read, including blank lines and surrounding
				// spaces. The set drops repeated names, and the reader is closed by
				// try-with-resources.
				try(BufferedReader reader = new BufferedReader(new FileReader(f))) {
					String line;
					while ((line = reader.readLine())!= null) {
						s.add(line);
					}
				}
				EspAdminFacade.deletePreferences(s);
			} else {
				System.err
						.println("A preference name must be specified or a file containing prefernce names via the -file switch");
			}
		} else {
			System.err.println("A preference name or properties file must be specified");
		}
		return false;
	}

}
