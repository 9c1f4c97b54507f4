package dalveza.esp.system;

/**
 * A failure of an administrative operation (server state, ports, logging and other system settings);
 * its message is what the admin server and the admin command line show the user.
 */
public class AdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Wraps the cause, taking over its message so that the user sees it as it is. */
	public AdminException(Throwable cause) {
		super(null == cause ? null : (null == cause.getMessage() ? cause.toString() : cause.getMessage()), cause);
	}

	/** Rejects a parameter the caller gave: always throws. */
	public static void invalidParameter(String message) throws AdminException {
		throw new AdminException("Invalid parameter: " + message);
	}

	/** Reports an internal failure of the operation: always throws. */
	public static void internalError(String message) throws AdminException {
		throw new AdminException("Internal error: " + message);
	}
}
