/*
 * JAX-RS exception whose response has an HTTP status derived from a FaultCode and a JSON body from
 * AssetFaultMapper. It also keeps the fault code and original message for code that catches it.
 * Both constructors build the full response in the super call, because super must run first, and
 * set the fields afterwards.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetFaultMapper;
import dalveza.portfolio.util.HttpUtils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RestFault extends WebApplicationException {
	
	private final String origMessage;
	private FaultCode fc;
	private static final long serialVersionUID = -511129178503740380L;
	
	public String getOrigMessage() {
		return origMessage;
	}
	
	public FaultCode getFaultCode() {
		return fc;
	}
	
	public RestFault(AssetFault assetFault) {
		// The body is the mapper's JSON string, so the AssetFault's details are included when
		// present.
		super(
			Response.status(HttpUtils.faultCodeToHttpStatus(assetFault.getFaultCode()))
			.entity(
				(new AssetFaultMapper().map(assetFault))
			).type("application/json")
			.build()
		);
		fc = assetFault.getFaultCode();
		origMessage = assetFault.getMessage();
	}
	
	public RestFault(FaultCode fc, String message) {
		// Wraps the code and message in a new AssetFault with no details, so the body has only
		// faultCode and, if non-null, message.
		super(
			Response.status(HttpUtils.faultCodeToHttpStatus(fc))
			.entity(
				(new AssetFaultMapper().map(new AssetFault(fc,message)))
			).type("application/json")
			.build()
		);
		this.fc = fc;
		origMessage = message;
	}
	
}
