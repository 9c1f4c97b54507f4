/*
 * Turns a set of catalog change statuses into a JSON array. There is one object per catalog,
 * holding its id and, when change numbers exist, an "attributes" object.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ChangeStatusToJSONArray implements JSONMapper<Set<CatalogChangeStatus>, JSONArray> 
{
	@Override
	public JSONArray map(Set<CatalogChangeStatus> changeStatuses) throws Exception 
	{
	    
	    JSONArray result = new JSONArray();

	    for (CatalogChangeStatus changeStatus : changeStatuses)
	    {
	        JSONObject status = new JSONObject();
	        status.put("catalogId", changeStatus.getCatalogId());
	        Attribute[] changeStatusNumbers = changeStatus.getChangeNumbers();
	        if (changeStatusNumbers != null)
	        {
	            JSONObject jsonAttributes = new JSONObject();
	            // Attributes are flattened into name-to-value pairs rather than the name/value
	            // objects used by the attribute mappers. If two attributes share a name, the later
	            // one overwrites the earlier.
	            for (Attribute a : changeStatusNumbers)
	                jsonAttributes.put(a.getName(), a.getValue());
                status.put("attributes", jsonAttributes);
	        }
	        result.put(status);
	    }
	    
	    return result;
	}
}
