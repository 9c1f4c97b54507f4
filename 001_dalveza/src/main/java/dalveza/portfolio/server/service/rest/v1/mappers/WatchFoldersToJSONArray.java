/*
 * Maps a set of watch folders to a JSONArray by running WatchFolderToJSONObject on each, in the
 * set's iteration order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class WatchFoldersToJSONArray implements JSONMapper<Set<WatchFolder>, JSONArray> {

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
			// The mapper holds no state, so creating one per folder does not change the output; an
			// exception from any folder aborts the whole array.
			JSONMapper<WatchFolder, JSONObject> mapper = new WatchFolderToJSONObject();
			JSONObject folder = mapper.map(watchFolder);
			result.put(folder);
		}
		return result;
	}

}
