/*
 * Lists catalogs in a folder-style JSON shape. Each catalog becomes an object with its name as
 * "title", its id, kind "folder", and empty view and download links.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CatalogsToWorkfrontJSONArray implements JSONMapper<Set<Catalog>, JSONArray> 
{
	@Override
	public JSONArray map(Set<Catalog> catalogs) throws Exception 
	{
		JSONArray result = new JSONArray();

		for (Catalog cat : catalogs)
		{
		  JSONObject catalog = new JSONObject();
		  catalog.put("title", cat.getName());
		  catalog.put("id", cat.getCatalogId());
		  // Every entry is marked as a folder with blank links; no per-catalog link is computed
		  // here.
		  catalog.put("kind", "folder");
		  catalog.put("viewLink", "");
      catalog.put("downloadLink", "");
      
			result.put(catalog);
		}

		return result;
	}
}
