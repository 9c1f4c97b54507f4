/*
 * Builds a JSON object from a User for the admin REST output, copying fourteen of its properties
 * under fixed key names.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UserToJSONObject implements JSONMapper<User, JSONObject>
{

  public JSONObject map(User user) throws JSONException
  {
    JSONObject u = new JSONObject();

    // putOpt skips any pair whose value is null, so a property the User lacks is left out of the
    // object rather than written as a JSON null; readers must treat a missing key as unset.
    u.putOpt("createdBy", user.getCreatedBy());
    u.putOpt("creationDate", user.getCreationDate());
    u.putOpt("email", user.getEmail());
    u.putOpt("fromLDAP", user.isFromLDAP());
    u.putOpt("identSvcUuid", user.getIdentSvcUuid());
    u.putOpt("isToken", user.isIsToken());
    u.putOpt("lastModifiedDate", user.getLastModifiedDate());
    u.putOpt("ldapSourceDN", user.getLdapSourceDN());
    u.putOpt("longName", user.getLongName());
    u.putOpt("modifiedBy", user.getModifiedBy());
    u.putOpt("name", user.getName());
    u.putOpt("notes", user.getNotes());
    u.putOpt("token", user.getToken());
    u.putOpt("uuid", user.getUuid());

    return u;
  }

}
