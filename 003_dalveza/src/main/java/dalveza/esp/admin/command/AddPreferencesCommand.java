/*
 * Adds preferences through EspAdminFacade, from either a single key=value option or a properties
 * file, but not both. The parsed pairs go into one map that is passed to the facade's static
 * methods. Every path returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * Add preferences command.
 * </p>
 * 
 * 
 */
public class AddPreferencesCommand implements Command {

	/**
	 * Add preference command line option name.
	 */
	public static final String CREATE_PREFERENCE_OPTION = "addpreference";

	@Override
	public boolean execute(Context context) throws Exception {
		String props = (String) context.get("properties");
		// Overwrite is decided by the key's presence, not its value. It only affects the
		// single-preference path; file input always goes through addPreferences.
		boolean overwrite = context.containsKey("overwrite");
		String pref = (String) context.get(CREATE_PREFERENCE_OPTION);
		Map<String, String> keyValueMap = new HashMap<String, String>();
		// Only non-emptiness is checked here, while the branches below test null. So props ""
		// together with pref "a=b" reaches the "both given" error branch.
		if ((null != props && !"".equals(props))
				|| (null != pref && !"".equals(pref))) {
			if (null == props) {
				// The split is at the first '=': "a=b=c" gives key "a" and value "b=c", and "=x"
				// gives an empty key.
				int i = pref.indexOf("=");
				if (i == -1) {
					System.err
							.println("Preferences must be in the format of key=value or optinally included as a file using the -"
									+ "properties option.");
					return false;
				}
				String key = pref.substring(0, i);
				String value = pref.substring(i + 1);
				keyValueMap.put(key, value);
				if (overwrite)
					EspAdminFacade.updatePreferences(keyValueMap);
				else
					EspAdminFacade.addPreferences(keyValueMap);
			} else if (null == pref) {
				File f = new File(props);
				if (!f.exists()) {
					System.err.println("Cannot find the properties file: "
							+ f.getAbsolutePath());
					return false;
				} else if (!f.canRead()) {
					System.err.println("Cannot read the properties file: "
							+ f.getAbsolutePath());
					return false;
				}
				Properties p = new Properties();
				// The stream is closed by try-with-resources, and a load failure propagates out of
				// execute rather than being reported.
				try (FileInputStream in = new FileInputStream(f)) {
					p.load(in);
				}
				for (Object key : p.keySet()) {
					keyValueMap.put((String) key, p.getProperty((String) key));
				}
				EspAdminFacade.addPreferences(keyValueMap);
			} else {
				System.err
						.println("A preference must be specified or a file containing prefernce names via the -file switch");
			}
		} else {
			System.err.println("A preference name or properties file must be specified");
		}
		return false;
	}

}
