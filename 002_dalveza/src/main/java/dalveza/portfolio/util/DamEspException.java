package dalveza.portfolio.util;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.server.dto.FaultCode;

/**
 * The main server's fault: an EspException that carries the FaultCode its callers report.
 */
public class DamEspException extends EspException {

	private static final long serialVersionUID = 1L;

	private final FaultCode faultCode;

	public DamEspException(FaultCode faultCode, String message) {
		super(message);
		this.faultCode = faultCode;
	}

	public DamEspException(FaultCode faultCode, String message, Throwable cause) {
		super(message, cause);
		this.faultCode = faultCode;
	}

	public FaultCode getFaultCode() {
		return faultCode;
	}

	/**
	 * The fault for any exception: a DamEspException stands as it is, an EspException gets the
	 * code of its kind (also when a database transaction hands it back wrapped in a runtime
	 * exception), anything else is an unexpected error.
	 */
	public static DamEspException damEspExceptionForException(Exception e) {
		if (e instanceof EspException) {
			return damEspExceptionForEspException((EspException) e);
		}
		if ((e instanceof RuntimeException) && (e.getCause() instanceof EspException)) {
			return damEspExceptionForEspException((EspException) e.getCause());
		}
		return new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
	}

	/**
	 * The fault for an EspException, by the kind of the exception.
	 */
	public static DamEspException damEspExceptionForEspException(EspException e) {
		if (e instanceof DamEspException) {
			return (DamEspException) e;
		}
		FaultCode code = FaultCode.UnexpectedError;
		if (e instanceof InvalidCredentialsException) {
			code = FaultCode.InvalidCredentials;
		} else if (e instanceof LicenseCountExceededException) {
			code = FaultCode.LicenseCountExceeded;
		} else if (e instanceof SerialNumberException) {
			code = FaultCode.NotSerialized;
		}
		return new DamEspException(code, e.getMessage(), e);
	}
}
