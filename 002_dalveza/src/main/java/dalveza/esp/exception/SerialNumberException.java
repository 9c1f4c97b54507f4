package dalveza.esp.exception;

/**
 * A serial number or licence is missing, malformed or not permitted.
 */
public class SerialNumberException extends EspException {

	private static final long serialVersionUID = 1L;

	public SerialNumberException(String message) {
		super(message);
	}

	public SerialNumberException(String message, Throwable cause) {
		super(message, cause);
	}

	public SerialNumberException(Throwable cause) {
		super(cause);
	}
}
