/*
 * Serializes an AssetFault to a JSON string. faultCode is always written, and message and details
 * only when non-null. If building the JSON throws, it falls back to a string holding only
 * faultCode.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetFaultMapper implements JSONMapper<AssetFault,String> {

	private static final Logger log = LoggerFactory.getLogger(AssetFaultMapper.class);
	
	@Override
	public String map(AssetFault fault) {
		
		JSONObject j = new JSONObject();
		
		try {
			j.put("faultCode",fault.getFaultCode().toString());
			if(fault.getMessage() != null) {
				j.put("message", fault.getMessage());
			}
			if(fault.getDetails() != null) {
				j.put("details", fault.getDetails());
			}
			return j.toString();
		} catch(Exception e) {
			log.debug("error mapping AssetFault to JSON",e);
			// Built by concatenation so it cannot fail the same way, e.g.
			// {"faultCode":"UnexpectedError"}.
			return "{\"faultCode\":\""+fault.getFaultCode().toString()+"\"}";
		}
	}

}
