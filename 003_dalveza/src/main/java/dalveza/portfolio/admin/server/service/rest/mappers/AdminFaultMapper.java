/*
 * Serializes a PortfolioAdminFault to a JSON string with faultCode and message keys, the body
 * RestFault puts into its responses.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.exception.PortfolioAdminFault;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminFaultMapper implements JSONMapper<PortfolioAdminFault, String>{

    private static final Logger log = LoggerFactory.getLogger(AdminFaultMapper.class);

    @Override
    public String map(PortfolioAdminFault fault) {
        JSONObject j = new JSONObject();

        try {
            // putOpt skips null values, so a missing code or message leaves that key out rather
            // than failing.
            j.putOpt("faultCode", fault.getFaultCode());
            j.putOpt("message", fault.getMessage());
            return j.toString();
        } catch (Exception e) {
            // On any failure the result falls back to a message-only object built by string
            // concatenation, so faultCode is dropped.
            log.debug("error mapping PortfolioAdminFault to JSON", e);
            return "{\"message\":\"" + fault.getMessage() + "\"}";
        }
    }
}
