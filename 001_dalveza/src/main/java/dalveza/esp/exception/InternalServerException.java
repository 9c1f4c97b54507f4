package dalveza.esp.exception;

/**
 * The server failed internally, for instance its scheduler.
 */
public class InternalServerException extends EspException {

	private static final long serialVersionUID = 1L;

	public InternalServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
