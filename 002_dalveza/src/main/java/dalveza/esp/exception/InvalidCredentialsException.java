package dalveza.esp.exception;

/**
 * The caller's credentials or session are not valid.
 */
public class InvalidCredentialsException extends EspException {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException() {
	}

	public InvalidCredentialsException(String message) {
		super(message);
	}

	public InvalidCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}
