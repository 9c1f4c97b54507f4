/*
 * Maps a Version to a two-key JSON object holding its component name and its version number.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.esp.dto.Version;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VersionToJSONObject implements JSONMapper<Version, JSONObject>
{

  public JSONObject map(Version version) throws JSONException
  {
    JSONObject v = new JSONObject();

    // A null version throws NullPointerException at this first getter call.
    v.put("componentName", version.getComponentName());
    v.put("versionNumber", version.getVersionNumber());

    return v;
  }

}
