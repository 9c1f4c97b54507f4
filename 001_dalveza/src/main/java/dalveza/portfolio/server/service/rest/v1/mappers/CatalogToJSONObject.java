package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A catalog: its id and name, and each of its details under the detail's token (catalogType,
 * collation, storageType, ...), as the admin server's JSONObjectToCatalog reads it.
 */
public class CatalogToJSONObject implements JSONMapper<Catalog, JSONObject> 
{
	@Override
	public JSONObject map(Catalog catalog) throws JSONException 
	{
		JSONObject result = new JSONObject();

		result.put("id", catalog.getCatalogId());
		result.put("name", catalog.getName());

		for (Attribute detail : catalog.getDetails())
		{
			if (detail.getValue() != null)
				result.put(detail.getName(), detail.getValue());
		}

		result.put("wereUsersImported", catalog.getWereUsersImported());

		return result;
	}
}
