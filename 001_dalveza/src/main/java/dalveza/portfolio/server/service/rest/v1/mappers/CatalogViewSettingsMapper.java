/*
 * Converts catalog view settings between JSON and the settings object, covering the sort
 * direction, the sort field and a list of favorite organizer ids. fromJson and toJson use the same
 * three keys.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.CatalogViewSettings;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CatalogViewSettingsMapper 
{

	public static class fromJson implements JSONMapper<JSONObject, CatalogViewSettings> 
	{
		@Override
		public CatalogViewSettings map(JSONObject json) throws Exception 
		{
			CatalogViewSettings result = new CatalogViewSettings();

			// A missing "sortAscending" defaults to false, but "sortField" is required: getString
			// throws if it is absent.
			result.setIsAscending(json.optBoolean("sortAscending", false));
			result.setSortField(json.getString("sortField"));

			JSONArray favorites = json.optJSONArray("favoriteOrganizers");
			// Without a "favoriteOrganizers" array the setter is never called, so the settings
			// keep whatever CatalogViewSettings starts with.
			if (favorites != null)
			{
				List<String> favoritesList = new ArrayList<String>();
				for (int i = 0; i < favorites.length(); i++)
					favoritesList.add(favorites.getString(i));
				result.setFavoriteOrganizers(favoritesList);
			}

			return result;
		}
	}

	public static class toJson implements JSONMapper<CatalogViewSettings, JSONObject> 
	{
		@Override
		public JSONObject map(CatalogViewSettings settings) throws Exception 
		{

			JSONObject result = new JSONObject();

			// Null settings map to an empty JSON object, not to null.
			if (settings != null)
			{
				result.put("sortAscending", settings.getIsAscending());
				result.put("sortField", settings.getSortField());

				JSONArray favorites = new JSONArray();

				// The key is still written when the list is null; it is just an empty array.
				if (settings.getFavoriteOrganizers() != null)
				{
					for (String id : settings.getFavoriteOrganizers())
						favorites.put(id);
				}
				result.put("favoriteOrganizers", favorites);

			}

			return result;
		}
	}


}
