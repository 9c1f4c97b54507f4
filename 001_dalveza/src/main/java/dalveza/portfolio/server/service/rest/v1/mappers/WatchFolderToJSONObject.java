/*
 * Maps one watch folder to a JSONObject holding its id and path plus its scan, synchronization
 * schedule, removal and status settings.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class WatchFolderToJSONObject implements JSONMapper<WatchFolder, JSONObject> {

	/* (non-Javadoc)
	 * @see dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object) */
	@Override
	public JSONObject map(WatchFolder watchFolder) throws Exception {
		JSONObject folder = new JSONObject();
		folder.put("watchFolderId", watchFolder.getWatchFolderId());
		folder.put("path", watchFolder.getPath());
		// putOpt leaves a key out when its value is null. Only the id and path are written in
		// every case, and unset options are absent instead of null.
		folder.putOpt("scanContinuouslyForChanges", watchFolder.getScanContinuouslyForChanges());
		folder.putOpt("synchronize", watchFolder.getSynchronize());
		folder.putOpt("syncFrequencyInSeconds", watchFolder.getSyncFrequencyInSeconds());
		folder.putOpt("syncStartTimeInSecondsFromMidnight", watchFolder.getSyncStartTimeInSecondsFromMidnight());
		folder.putOpt("removeMissingItems", watchFolder.getRemoveMissingItems());
		folder.putOpt("currentStatus", watchFolder.getCurrentStatus());
		return folder;
	}

}
