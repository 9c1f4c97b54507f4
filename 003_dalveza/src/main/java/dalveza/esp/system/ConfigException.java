package dalveza.esp.system;

/**
 * A setting of the server installation is missing or names nothing (for instance a script that
 * EspServerProperties points at).
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
