/*
 * Checked exception carrying a FaultCode, a message and optional details; it is the fault that the
 * AssetService operations declare. The constructors and setters fill only these three fields and
 * never hand the message to Exception, so getMessage returns the field rather than the superclass
 * text. assetFaultForEspException converts an EspException into an AssetFault by testing its
 * concrete type, and AssetServiceMethod.invoke uses it for each EspException that a call throws.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioFault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetFault
    extends Exception {
        
    private static final Logger log = LoggerFactory.getLogger(AssetFault.class);
    
	public AssetFault(FaultCode type, String message, String details) {
		this.faultCode = type;
		this.message = message;
		this.details = details;
	}
	
	public AssetFault(FaultCode type, String message) {
		this.faultCode = type;
		this.message = message;
	}
	
	public AssetFault(FaultCode type) {
		this.faultCode = type;
	}
	
	public AssetFault() { }
	
	public FaultCode getFaultCode() {
		return faultCode;
	}

	public void setFaultCode(FaultCode faultCode) {
		this.faultCode = faultCode;
	}

	/**
	 * Overrides Throwable.getMessage with the field, which stays null after the one-argument and
	 * no-argument constructors.
	 */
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
	
	/**
	 * The tests run in order and the first match wins. A LicenseCountExceededException becomes
	 * LicenseCountExceeded, and a DamEspException keeps the fault code it already carries. A plain
	 * EspException becomes NotSerialized only when its message equals the expired demo license
	 * token; otherwise it is logged and becomes UnexpectedError. The message is copied from the
	 * exception and details are always null.
	 */
	public static AssetFault assetFaultForEspException(EspException e) {
        if (e instanceof LicenseCountExceededException) {
            return new AssetFault(FaultCode.LicenseCountExceeded, e.getMessage(), null);
        }
        else if (e instanceof InvalidCredentialsException) {
            return new AssetFault(FaultCode.InvalidCredentials, e.getMessage(), null);
        }
        else if (e instanceof InternalServerException) {
            return new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
        }
        else if (e instanceof SerialNumberException) {
            return new AssetFault(FaultCode.NotSerialized, e.getMessage(), null);
        }
        else if (e instanceof DamEspException) {
        	return new AssetFault(((DamEspException)e).getFaultCode(), e.getMessage(), null);
        }
        else if (e instanceof EspException) {
            if (e.getMessage().equals(PortfolioFault.FaultType.eExpiredDemoLicense.token())) {
                return new AssetFault(FaultCode.NotSerialized, e.getMessage(), null);
            }
            else {
                log.error("Received a fault of type EspException, see below", e);
                return new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
            }
        }
        else {
            log.error("AssetFault does not have a specific handler for this EspException type, please add one.", e);
            return new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
        }
    }
	
	private FaultCode faultCode;
	private String message;
	private String details; 		

	private static final long serialVersionUID = 8908602730595343733L;

}
