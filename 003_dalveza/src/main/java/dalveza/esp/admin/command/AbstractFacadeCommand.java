/*
 * Runs shared setup before each admin command's own logic. execute first calls setup, which reads
 * the force flag from the CommonsCLIContext. When requireCredentials is set, setup also resolves a
 * username and password from the command options or from the ESP_ADMIN_USER and ESP_ADMIN_PW
 * environment variables and stores them in the parameters map. It then hands control to the
 * subclass's exec, which reads that map. addPropertiesToParameters lets a subclass merge a
 * properties file into the same map, so the credentials and file entries travel together to the
 * facade.
 */
package dalveza.esp.admin.command;

import dalveza.esp.cli.CommonsCLIContext;
import dalveza.esp.system.AdminException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * Abstract facade command.
 * </p>
 * 
 * 
 */
public abstract class AbstractFacadeCommand implements Command {

	/**
	 * User name parameter key.
	 */
	private static final String USER_NAME_KEY = "username";

	/**
	 * Password parameter key.
	 */
	private static final String PASSWORD_KEY = "password";

	private String userName;

	private String password;

	/**
	 * If force is set.
	 */
	protected boolean force = false;

	/**
	 * Flag indicating whether it is necessary to provide user credentials.
	 */
	protected boolean requireCredentials = true;

	/**
	 * Parameters.
	 */
	protected Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * @see org.apache.commons.chain.Command#execute(org.apache.commons.chain.Context)
	 */
	@Override
	public boolean execute(Context context) throws Exception {
		// When setup fails, exec is never run and false is returned; in Commons Chain, false means
		// processing is not complete.
		if (!setup(context)) {
			return false;
		}

        boolean result = false;

        try
        {
		    result = exec(context);
        }
		catch (AdminException e)
        {
            // Only AdminException is reported here and turned into a false result; any other
            // exception from exec propagates to the caller.
            System.err.println(e.getMessage());
        }
        return result;
	}

	abstract boolean exec(Context context) throws Exception;

	private boolean setup(Context context) {
		// The cast requires the chain to be driven with a CommonsCLIContext; any other Context
		// type fails with ClassCastException.
		CommonsCLIContext ctx = (CommonsCLIContext) context;
		force = ctx.force();

		if (requireCredentials) {
			String userOption = (String) context.get(USER_NAME_KEY);
			String pwOption = (String) context.get(PASSWORD_KEY);
			String envUser = System.getenv("ESP_ADMIN_USER");
			String envPw = System.getenv("ESP_ADMIN_PW");

			// The option takes precedence over the environment, and the option is used untrimmed
			// while the environment value is trimmed. Example: option "" and ESP_ADMIN_USER "
			// admin " gives "admin". A whitespace-only variable counts as missing.
			if (null != userOption && !userOption.equals("")) {
				this.userName = userOption;
			} else if (null == envUser || "".equals(envUser.trim())) {
				System.err.println("A username is required via the -"
						+ USER_NAME_KEY + " option.");
				return false;
			} else {
				this.userName = envUser.trim();
			}

			if (null != pwOption && !pwOption.equals("")) {
				this.password = pwOption;
			} else if (null == envPw || "".equals(envPw.trim())) {
				System.err.println("A password is required via the -"
						+ PASSWORD_KEY + " option.");
				return false;
			} else {
				this.password = envPw.trim();
			}

			// These keys are only written when credentials are required, so subclasses that clear
			// requireCredentials receive a map without them.
			parameters.put(USER_NAME_KEY, userName);
			parameters.put(PASSWORD_KEY, password);
		}

		return true;
	}

	/**
	 * Returns false only for a missing or unreadable file. An IOException during loading is
	 * swallowed, so the method still returns true with whatever was loaded. File keys overwrite
	 * existing entries, including username or password.
	 */
	protected boolean addPropertiesToParameters(String path) {
		File propsFile = new File(path);
		if (!propsFile.exists()) {
			System.err.println("Cannot find the file: "
					+ propsFile.getAbsolutePath());
			return false;
		} else if (!propsFile.canRead()) {
			System.err.println("Cannot read the file: "
					+ propsFile.getAbsolutePath());
			return false;
		}
		Properties p = new Properties();
		try {
			p.load(new FileInputStream(propsFile));
		} catch (IOException e) {
			// ignore
		}
		for (Object nameObj : p.keySet()) {
			String name = (String) nameObj;
			String value = (String) p.get(nameObj);
			parameters.put(name, value);
		}
		return true;
	}

	/**
	 * Converts underscores to periods for enumeration names.
	 * 
	 * @param propertyName
	 *          Name to convert.
	 * @return Converted text.
	 */
	public String convertEnumNameToPropertyName(String propertyName) {
		// Example: "esp_log_level" becomes "esp.log.level".
		return propertyName.replace('_', '.');
	}
}
