/*
 * Maps a JSON watch-folder definition onto a WatchFolder. It copies the identifiers and path, the
 * sync timing, the removal and status flags, and a synchronize option that falls back to
 * whenChangesAreFound when the text is not a valid SyncOptions name.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonObjectToWatchFolder implements JSONMapper<JSONObject, WatchFolder> {
    private static final Logger log = LoggerFactory.getLogger(JsonObjectToWatchFolder.class);

    @Override
    public WatchFolder map(JSONObject json) throws Exception {
        WatchFolder w = new WatchFolder();

        w.setWatchFolderId(json.optString("watchFolderId"));
        w.setPath(json.optString("path"));
        // A missing frequency, currentStatus or removeMissingItems takes optInt's or optBoolean's
        // default of 0 or false.
        w.setSyncFrequencyInSeconds(json.optInt("syncFrequencyInSeconds"));
        // The start time falls back to -99 when absent, which differs from the 0 fallback used for
        // the other integer fields.
        w.setSyncStartTimeInSecondsFromMidnight(json.optInt("syncStartTimeInSecondsFromMidnight", -99));
        w.setRemoveMissingItems(json.optBoolean("removeMissingItems"));
        w.setCurrentStatus(json.optInt("currentStatus"));
        String s = json.optString("synchronize");
        if (null != s) {
            // This default survives whenever valueOf rejects the text. A valid constant name
            // replaces it.
            SyncOptions o = SyncOptions.whenChangesAreFound;
            try {
                o = SyncOptions.valueOf(s);
            } catch (IllegalArgumentException e) {
                log.debug("Illegal sync option, defaulting to 'whenChangesAreFound': ", e);
            }
            w.setSynchronize(o);
        }


        return w;
    }
}
