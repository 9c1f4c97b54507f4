/*
 * Maps cataloging options to JSON in one direction only, writing the path-keyword style and the
 * constrained-ingest flag under keys named after their getters. CatalogPropertiesToJSONObject uses
 * it for its cataloging options section.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CatalogingOptionsJsonMapper 
{
	public static class ToJson implements JSONMapper<CatalogingOptions, JSONObject> 
	{
		@Override
		public JSONObject map(CatalogingOptions co) throws JSONException 
		{
			JSONObject result = new JSONObject();
			result.put("keywordsFromPathStyle", co.getKeywordsFromPathStyle());
			result.put("useConstrainedIngest", co.getUseConstrainedIngest());
			return result;
		}
	}
}
