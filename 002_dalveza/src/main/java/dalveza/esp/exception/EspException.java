package dalveza.esp.exception;

/**
 * Base of the checked exceptions the esp layer throws.
 */
public class EspException extends Exception {

	private static final long serialVersionUID = 1L;

	public EspException() {
	}

	public EspException(String message) {
		super(message);
	}

	public EspException(String message, Throwable cause) {
		super(message, cause);
	}

	public EspException(Throwable cause) {
		super(cause);
	}
}
