package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.FaultCode;

/**
 * The fault of the identity SOAP service. Its message is the token of its FaultType, or the name
 * of its FaultCode, or the message of the exception it wraps.
 */
public class PortfolioFault extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The faults of the identity service that are not FaultCodes.
	 */
	public enum FaultType {
		eInvalidSessionId,
		eInvalidCredentials,
		eExpiredDemoLicense,
		eLicenseCountExceeded,
		identitySeiUnavailable;

		/**
		 * @return the text that stands for this fault
		 */
		public String token() {
			return name();
		}
	}

	public PortfolioFault(FaultType type) {
		super(type.token());
	}

	public PortfolioFault(FaultType type, Exception cause) {
		super(type.token(), cause);
	}

	public PortfolioFault(FaultCode code, Exception cause) {
		super(code.name(), cause);
	}

	public PortfolioFault(Exception cause) {
		super((cause.getMessage() != null) ? cause.getMessage() : cause.toString(), cause);
	}
}
