/*
 * Maps an array of DirectoryServiceDescription into a single JSONObject of connection and update
 * settings: uuid, service type, host, port, search base, credential, login DN, LDAPS flag, update
 * flags and interval.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class DirectoryServiceDescriptionToJSONObject implements JSONMapper<DirectoryServiceDescription[],JSONObject> {
    @Override
    public JSONObject map(DirectoryServiceDescription[] directoryServiceDescriptions) throws Exception {
        JSONObject result = new JSONObject();
        if (directoryServiceDescriptions != null) {
            // Every element writes the same keys into the one result object, so the fields of the
            // last element are what is returned; a null or empty array yields an empty object.
            for (DirectoryServiceDescription description : directoryServiceDescriptions) {
                result.put("uuid", description.getUuid());
                result.put("serviceType", description.getServiceType());
                result.put("hostname", description.getHostname());
                result.put("port", description.getPort());
                result.put("defaultSearchBase", description.getDefaultSearchBase());
                result.put("credential", description.getCredential());
                result.put("lastQuery", description.getLastQuery());
                result.put("autoUpdate", description.isAutoUpdate());
                result.put("deleteMissingUsersOnUpdate", description.isDeleteMissingUsersOnUpdate());
                result.put("loginDN", description.getLoginDN());
                result.put("useLdaps", description.getUseLdaps());
                result.put("updateInterval", description.getUpdateInterval());
            }
        }
        return result;

    }
}
