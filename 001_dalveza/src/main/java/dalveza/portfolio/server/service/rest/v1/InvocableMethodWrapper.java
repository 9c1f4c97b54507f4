/*
 * Runs an Invocable for a v1 REST call, converts its result with an optional JSONMapper, and turns
 * failures into RestFaults whose response body is the JSON form of an AssetFault. The availability
 * check rejects the call with NotAllowed before anything runs. The DB handle is cleared in finally
 * after every invocation, whether it succeeded or failed.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.product.CoreServiceInitializer;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvocableMethodWrapper<U> {
	
	private static final Logger log = LoggerFactory.getLogger(InvocableMethodWrapper.class);
	
	public <T> U execute(Invocable<T> method, JSONMapper<? super T, ? extends U> mapper) {
		
		log.debug(method.getClass().getSimpleName()+" invoked.");
		
		if(!CoreServiceInitializer.isAvailable()) {
			throw new RestFault(FaultCode.NotAllowed,"Portfolio server is unavailable");
		}
		
		try {
			T returnVal = method.invoke();
			// With no mapper the invocation still runs but its result is dropped and null is
			// returned.
			if(mapper != null) {
				return (U) mapper.map(returnVal);
			} else {
				return (U) null;
			}
		} catch(InvalidCredentialsException icee) {
			log.debug(icee.getMessage());
			throw new RestFault(AssetFault.assetFaultForEspException(icee));
		} catch (Exception e) {
			
			AssetFault fault = new AssetFault(FaultCode.UnexpectedError,e.getMessage(),null);
			
			// Matches only an exception whose class is exactly AssetFault; any other type falls
			// through to the later checks or keeps the UnexpectedError default.
			if(e.getClass().toString().equals(AssetFault.class.toString())) {
				fault = (AssetFault)e;
			} else if(e instanceof DamEspException) {
				DamEspException dee = (DamEspException) e;
				fault = new AssetFault(dee.getFaultCode(), dee.getMessage(),null);
			} else if(EspException.class.isAssignableFrom(e.getClass())) {
				fault = AssetFault.assetFaultForEspException((EspException)e);
			}
			
			ImplementationUtils.printExceptionAppropriately(log, fault);
			
			throw new RestFault(fault);
			
		} finally {
			DB.clearHandle();
		}
		
	}
	
	
}
