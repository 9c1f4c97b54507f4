/*
 * Returns the asset deletions recorded in Elasticsearch for a catalog, given a timestamp, but only
 * to a session that may administer that catalog. The org.json result is converted into a Jettison
 * JSONArray for the caller.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONArray;

public class GetAssetDeletions implements Invocable<JSONArray> {

    String sessionId;
    String catalogId;
    String timestamp;
    
    public GetAssetDeletions(String sessionId, String catalogId, String timestamp) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.timestamp = timestamp;
    }
    
    @Override
    public JSONArray invoke() throws DamEspException {
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        // The session is resolved against the catalog first, and the admin permission is checked
        // before anything is queried.
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        
        // With no timestamp, 0 is passed to the deletion query.
        Long timestampLong = 0l;
        
        if(timestamp != null) {
        	// Long.valueOf runs outside the try below, so a non-numeric timestamp raises
        	// NumberFormatException instead of a DamEspException.
        	timestampLong = Long.valueOf(timestamp);      
        }
        
        try {
        		org.json.JSONArray resultsFromES = ElasticSearchServer.getAssetDeletions(catalogId, timestampLong);
                
                // Going through the JSON text bridges the two JSON libraries; the Elasticsearch
                // helper returns org.json, while this class returns Jettison.
                JSONArray results = new JSONArray(resultsFromES.toString());
                
                return results;
        }
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

}
