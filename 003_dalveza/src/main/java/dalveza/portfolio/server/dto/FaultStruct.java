package dalveza.portfolio.server.dto;

/**
 * The body of a REST fault, as the servers write it: {"faultCode": name of the FaultCode,
 * "message": ..., "details": ...} (message and details optional).
 */
public class FaultStruct {

	private FaultCode faultCode;

	private String message;

	private String details;

	public FaultStruct() {
	}

	public FaultCode getFaultCode() {
		return faultCode;
	}

	public void setFaultCode(FaultCode faultCode) {
		this.faultCode = faultCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
