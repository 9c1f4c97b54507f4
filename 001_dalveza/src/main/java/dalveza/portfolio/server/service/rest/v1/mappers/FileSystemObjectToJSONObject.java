/*
 * Describes one file-system entry for a REST response as a JSON object holding its name, its path
 * and whether it is a directory, under those three keys.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FileSystemObjectToJSONObject implements JSONMapper<FileSystemObject, JSONObject> 
{
	@Override
	public JSONObject map(FileSystemObject fso) throws JSONException 
	{
		JSONObject result = new JSONObject();

		result.put("name", fso.getName());
		result.put("path", fso.getPath());
		result.put("isDirectory", fso.isDirectory());

		return result;
	}
}
