package dalveza.esp.exception;

import java.io.IOException;

/**
 * Base of the checked exceptions the esp layer throws. It is an IOException: methods that only
 * declare IOException (report writers, backup jobs) let it through.
 */
public class EspException extends IOException {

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
