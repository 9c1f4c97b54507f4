package dalveza.portfolio.exception;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

/**
 * The fault of the admin services (SOAP and REST): a message for the user and the FaultCode that
 * decides the HTTP status. The static methods raise the fault for a kind of failure; they always throw.
 */
public class PortfolioAdminFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final FaultCode faultCode;

	/**
	 * A fault with code UnexpectedError.
	 */
	public PortfolioAdminFault(String message) {
		this(message, FaultCode.UnexpectedError);
	}

	public PortfolioAdminFault(String message, FaultCode faultCode) {
		super(message);
		this.faultCode = faultCode;
	}

	/**
	 * A fault about a serial number, with code NotSerialized.
	 */
	public PortfolioAdminFault(String message, SerialNumberException cause) {
		this(message, FaultCode.NotSerialized, cause);
	}

	private PortfolioAdminFault(String message, FaultCode faultCode, Throwable cause) {
		super(message, cause);
		this.faultCode = faultCode;
	}

	public FaultCode getFaultCode() {
		return faultCode;
	}

	/** The session id is unknown or has expired. */
	public static void invalidSession(InvalidCredentialsException e) throws PortfolioAdminFault {
		throw new PortfolioAdminFault("Invalid session: " + e.getMessage(), FaultCode.SessionExpired, e);
	}

	/** The user name or password is wrong, or the user may not administer the server. */
	public static void invalidCredentials(InvalidCredentialsException e) throws PortfolioAdminFault {
		throw new PortfolioAdminFault("Invalid credentials: " + e.getMessage(), FaultCode.InvalidCredentials, e);
	}

	/** A parameter the caller gave is not acceptable. */
	public static void invalidParameter(String message) throws PortfolioAdminFault {
		throw new PortfolioAdminFault("Invalid parameter: " + message, FaultCode.InvalidParameters);
	}

	/** A serial number is not valid. */
	public static void invalidSerialNumber(SerialNumberException e) throws PortfolioAdminFault {
		throw new PortfolioAdminFault("Invalid serial number: " + e.getMessage(), FaultCode.NotSerialized, e);
	}

	/** The operation failed inside the server. */
	public static void internalError(String message) throws PortfolioAdminFault {
		throw new PortfolioAdminFault("Internal error: " + message, FaultCode.UnexpectedError);
	}

	/**
	 * The operation failed with the exception: a DamEspException keeps its code, another EspException
	 * gets the code of its kind, anything else is an UnexpectedError.
	 */
	public static void internalException(Exception e) throws PortfolioAdminFault {
		FaultCode code = FaultCode.UnexpectedError;
		if (e instanceof EspException) {
			code = DamEspException.damEspExceptionForEspException((EspException) e).getFaultCode();
		}
		String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
		throw new PortfolioAdminFault(message, code, e);
	}
}
