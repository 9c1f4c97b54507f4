/*
 * Copies a BackupConfig into a flat JSONObject: a master scheduling flag, one flag per weekday,
 * the directory, the retention count, the time strings, the latest file name and the notification
 * flag. JSONObjectToBackupConfig reads most of these keys back, so renaming one here breaks that
 * round trip.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BackupConfigToJSONObject implements JSONMapper<BackupConfig,JSONObject> {
    @Override
    public JSONObject map(BackupConfig b) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("areBackupsScheduled", b.isAreBackupsScheduled());
        result.put("areBackupsScheduledSunday", b.isAreBackupsScheduledSunday());
        result.put("areBackupsScheduledMonday",b.isAreBackupsScheduledMonday());
        result.put("areBackupsScheduledTuesday", b.isAreBackupsScheduledTuesday());
        result.put("areBackupsScheduledWednesday", b.isAreBackupsScheduledWednesday());
        result.put("areBackupsScheduledThursday", b.isAreBackupsScheduledThursday());
        result.put("areBackupsScheduledFriday", b.isAreBackupsScheduledFriday());
        result.put("areBackupsScheduledSaturday", b.isAreBackupsScheduledSaturday());
        result.put("backupsDirectory", b.getBackupsDirectory());
        result.put("backupsRetainCount", b.getBackupsRetainCount());
        result.put("backupScheduledTime", b.getBackupScheduledTime());
        result.put("nextScheduledBackup", b.getNextScheduledBackup());
        // The JSON key spells FileName while the getter spells Filename; clients read the key as
        // written here.
        result.put("mostRecentBackupFileName", b.getMostRecentBackupFilename());
        // The key says Configured but the value is the Enabled flag; JSONObjectToBackupConfig
        // reads the same key back into setIsEmailNotificationEnabled.
        result.put("isEmailNotificationConfigured", b.isIsEmailNotificationEnabled());
        return result;
    }
}
