/*
 * Builds a BackupConfig from a JSONObject using the keys BackupConfigToJSONObject writes, except
 * the next scheduled backup and the most recent file name, which are not read.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToBackupConfig implements JSONMapper<JSONObject,BackupConfig> {
    @Override
    public BackupConfig map(JSONObject o) {
        BackupConfig result = new BackupConfig();
        // All reads are opt getters, so missing keys become an empty string, false or 0 instead of
        // throwing; an object holding only areBackupsScheduled true yields a schedule that is on,
        // with every weekday false and a retain count of 0.
        result.setBackupScheduledTime(o.optString("backupScheduledTime"));
        result.setBackupsDirectory(o.optString("backupsDirectory"));
        // The key says Configured but sets the Enabled flag, matching the key name the writer
        // uses.
        result.setIsEmailNotificationEnabled(o.optBoolean("isEmailNotificationConfigured"));
        result.setBackupsRetainCount(o.optInt("backupsRetainCount"));
        result.setAreBackupsScheduled(o.optBoolean("areBackupsScheduled"));
        result.setAreBackupsScheduledSunday(o.optBoolean("areBackupsScheduledSunday"));
        result.setAreBackupsScheduledMonday(o.optBoolean("areBackupsScheduledMonday"));
        result.setAreBackupsScheduledTuesday(o.optBoolean("areBackupsScheduledTuesday"));
        result.setAreBackupsScheduledWednesday(o.optBoolean("areBackupsScheduledWednesday"));
        result.setAreBackupsScheduledThursday(o.optBoolean("areBackupsScheduledThursday"));
        result.setAreBackupsScheduledFriday(o.optBoolean("areBackupsScheduledFriday"));
        result.setAreBackupsScheduledSaturday(o.optBoolean("areBackupsScheduledSaturday"));
        return result;
    }
}
