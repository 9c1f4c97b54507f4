/*
 * Maps each catalog in a set through CatalogToJSONObject and collects the results into a JSON
 * array in the set's iteration order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;

public class CatalogsToJSONArray implements JSONMapper<Set<Catalog>, JSONArray> 
{
	@Override
	public JSONArray map(Set<Catalog> catalogs) throws Exception 
	{
		JSONArray result = new JSONArray();

		for (Catalog cat : catalogs)
			result.put(new CatalogToJSONObject().map(cat));

		return result;
	}
}
