/*
 * Turns watch folders into an array of folder objects. Each is titled by the last ":"-separated
 * path segment and given an id built from the constructor's catalog id and the path. Each also
 * gets kind "folder" and empty link, mime type and size strings.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class WatchFoldersToWorkfrontJSONArray implements JSONMapper<Set<WatchFolder>, JSONArray> {

	private final String catalogId;

	public WatchFoldersToWorkfrontJSONArray(String catalogId) {
		super();
		this.catalogId = catalogId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object
	 * )
	 */
	@Override
	public JSONArray map(Set<WatchFolder> watchFolders) throws Exception {
		JSONArray result = new JSONArray();
		for (WatchFolder watchFolder : watchFolders) {
			JSONObject folder = new JSONObject();
			// split drops trailing empty segments, so "A:B:" is titled "B"; a path made only of
			// colons gives no segments, and get(-1) then throws.
			List<String> path = new ArrayList<String>(Arrays.asList(watchFolder.getPath().split(":")));
			String title = path.get(path.size() - 1);
			// catalog id, then the joined path without its first character,
			// ending with a ":" separator
			String id = this.catalogId + (StringUtils.join(path, ":") + ":").substring(1);
			folder.put("title", title);
			folder.put("id", id);
			folder.put("kind", "folder");
			folder.put("viewLink", "");
			folder.put("downloadLink", "");
			folder.put("mimeType", "");
			folder.put("size", "");
			result.put(folder);
		}
		return result;
	}

}
