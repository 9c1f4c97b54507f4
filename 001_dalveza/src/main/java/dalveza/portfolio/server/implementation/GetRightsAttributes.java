/*
 * Fetches the list of rights attributes from the Fadel class for any valid session. It obtains a
 * basic auth token, passes it to the attributes query and returns the JSON array as received,
 * wrapping any failure in a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Fadel;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONArray;

public class GetRightsAttributes implements Invocable<JSONArray> {

    private String sessionId;
    private String catalogId;


    public GetRightsAttributes(final String sessionId, final String catalogId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    public JSONArray invoke() throws DamEspException {
        ImplementationUtils.checkSessionId(sessionId, null);
        try {
        	String authToken = Fadel.getFadelBasicAuthToken();
            JSONArray attributesResults = Fadel.queryForRightsAttributes(authToken);
            return(attributesResults);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

}// GetRightsAttributes
