/*
 * Runs a caller-supplied Invocable for an identity REST call and turns any Exception it throws
 * into a RestFault carrying a FaultCode and message. execute refuses with NotAllowed before
 * invoking when the core service is not available. It then maps the caught exception to an
 * AssetFault, logs it according to the log level, and rethrows it as a RestFault.
 */
package dalveza.portfolio.server.service.rest.identity;

import dalveza.esp.exception.EspException;
import dalveza.esp.product.CoreServiceInitializer;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InvocableMethodWrapper<T> {
	
	private static final Logger log = LoggerFactory.getLogger(InvocableMethodWrapper.class);
	
	public T execute(Invocable<? extends T> method) {
		
		log.debug(method.getClass().getSimpleName()+" invoked.");
		
		if(!CoreServiceInitializer.isAvailable()) {
			throw new RestFault(FaultCode.NotAllowed,"Portfolio server is unavailable");
		}
		
		try {
			return method.invoke();
		} catch (Exception e) {
			
			// UnexpectedError with the exception's own message is the fallback when none of the
			// three type checks below match.
			AssetFault fault = new AssetFault(FaultCode.UnexpectedError,e.getMessage(),null);
			
			if(e instanceof AssetFault) {
				fault = (AssetFault)e;
			} else if(e instanceof DamEspException) {
				DamEspException dee = (DamEspException) e;
				fault = new AssetFault(dee.getFaultCode(), dee.getMessage());
			} else if(EspException.class.isAssignableFrom(e.getClass())) {
				fault = AssetFault.assetFaultForEspException((EspException)e);
			}
			
			if(log.isDebugEnabled()) {
				log.debug(e.getMessage(),e);
			} else if(log.isInfoEnabled() && fault.getFaultCode() != FaultCode.InvalidCredentials){
				log.info(e.getMessage());
			}
			
			throw new RestFault(fault.getFaultCode(), fault.getMessage());
			
		} finally {
			// Runs after the invocation whether it returned or threw; the availability check sits
			// before the try, so a NotAllowed refusal does not reach this.
			DB.clearHandle();
		}
		
	}
	
	
}
