/*
 * Produces a JSON object from a catalog's details, limited to a fixed set of six CatalogDetail
 * entries, each written under its enum name.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CatalogDetailsJsonMapper implements JSONMapper<Catalog, JSONObject> 
{
    @Override
    public JSONObject map(Catalog catalogDetails) throws JSONException 
    {
        JSONObject result = new JSONObject();
        
        // Only the details listed here are exported; a new CatalogDetail constant has no effect on
        // the output until it is added to this array.
        CatalogDetail[] details = {
            CatalogDetail.status,
            CatalogDetail.numberOfUsersConnected,
            CatalogDetail.numberOfMembers,
            CatalogDetail.assetCount,
            CatalogDetail.creationDate, 
            CatalogDetail.storageType 
        };
        
        for (CatalogDetail detail : details)
        {
            String val = catalogDetails.getDetail(detail);
            // Details with no value are left out, so every key in the result is optional for
            // clients.
            if (val != null)
                result.put(detail.toString(), val);
        }
        
        return result;
    }
}
