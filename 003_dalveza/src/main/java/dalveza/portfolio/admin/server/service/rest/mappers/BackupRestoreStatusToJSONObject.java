/*
 * Turns a BackupRestoreStatus into a JSONObject with the current operation state, the last
 * completion date, the fault code and the available and required space figures.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class BackupRestoreStatusToJSONObject implements JSONMapper<BackupRestoreStatus,JSONObject> {
    @Override
    public JSONObject map(BackupRestoreStatus backupRestoreStatus) throws Exception {
        JSONObject result = new JSONObject();
        // The state is stored through toString(), so clients get its text form; a null state
        // throws NullPointerException here.
        result.put("currentOperationState", backupRestoreStatus.getCurrentOperationState().toString());
        result.put("lastCompleteDate", backupRestoreStatus.getLastCompleteDate());
        result.put("faultCode", backupRestoreStatus.getFaultCode());
        result.put("spaceAvailable", backupRestoreStatus.getSpaceAvailable());
        result.put("spaceRequired", backupRestoreStatus.getSpaceRequired());
        return result;
    }
}
