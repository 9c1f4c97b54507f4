/*
 * Converts exclusion info in both directions: the allow-all-file-types flag, path exclusions as
 * name/value attribute arrays, and file types handled one by one through FileTypeJsonMapper.
 * ToJson writes the two arrays only when they are non-null. FromJson reads the same keys and
 * likewise treats both arrays as optional.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.util.CatalogSettingsUtils;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ExclusionInfoJsonMapper 
{
	/**
	 * Two of the keys come from CatalogSettingsUtils.FileTypeJson, which keeps this JSON in step
	 * with the names that utility uses.
	 */
	public final static String KEY_ALLOW_ALL_FILE_TYPES = CatalogSettingsUtils.FileTypeJson.allowAllFileTypes.toString();
	public final static String KEY_PATH_EXCLUSIONS = "pathExclusions";
	public final static String KEY_FILETYPES = CatalogSettingsUtils.FileTypeJson.fileTypes.toString();

	public static class ToJson implements JSONMapper<ExclusionInfo, JSONObject>
	{
		@Override
		public JSONObject map(ExclusionInfo info) throws JSONException 
		{
			JSONObject result = new JSONObject();
			
			result.put(KEY_ALLOW_ALL_FILE_TYPES, info.getAllowAllFileTypes());
			
			if (info.getPathExclusions() != null)
				result.put(KEY_PATH_EXCLUSIONS, (new AttributeArrayJsonMapper.ToJson().map(info.getPathExclusions())));
			
			if (info.getFileTypes() != null)
			{
				FileTypeJsonMapper.ToJson mapper = new FileTypeJsonMapper.ToJson();
				JSONArray json = new JSONArray();
				for (FileType ft : info.getFileTypes())
					json.put(mapper.map(ft));
				result.put(KEY_FILETYPES, json);
			}
			
			return result;
		}		
	}

	public static class FromJson implements JSONMapper<JSONObject, ExclusionInfo>
	{
		@Override
		public ExclusionInfo map(JSONObject o) throws JSONException 
		{
			ExclusionInfo result = new ExclusionInfo();

			// The flag is required on input: getBoolean throws if the key is missing, while both
			// arrays may be absent.
			result.setAllowAllFileTypes(o.getBoolean(KEY_ALLOW_ALL_FILE_TYPES));

			JSONArray ja = o.optJSONArray(KEY_FILETYPES);
			if (ja != null)
			{
				// The array is sized to the JSON array and filled by index, so file types keep
				// their JSON order.
				FileType[] fileTypes = new FileType[ja.length()];
				FileTypeJsonMapper.FromJson mapper = new FileTypeJsonMapper.FromJson();
				for (int i = 0; i < ja.length(); i++)
					fileTypes[i] = mapper.map(ja.getJSONObject(i));
				result.setFileTypes(fileTypes);
			}
			
			ja = o.optJSONArray(KEY_PATH_EXCLUSIONS);
			if (ja != null)
				result.setPathExclusions(new AttributeArrayJsonMapper.FromJson().map(ja));
			
			return result;
		}		
	}

}
