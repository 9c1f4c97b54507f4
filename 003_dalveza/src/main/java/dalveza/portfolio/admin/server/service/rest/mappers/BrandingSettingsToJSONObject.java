/*
 * Copies BrandingSettings into a JSONObject with one key per field: whether custom branding and a
 * custom image are used, the image file name, the URL, the title and the background colour.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.BrandingSettings;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BrandingSettingsToJSONObject implements JSONMapper<BrandingSettings,JSONObject> {
    @Override
    public JSONObject map(BrandingSettings brandingSettings) throws JSONException {
        JSONObject o = new JSONObject();
        // putOpt leaves out any key whose value is null, so unset fields are absent from the
        // output rather than present as null.
        o.putOpt("useCustomBranding", brandingSettings.getUseCustomBranding());
        o.putOpt("useCustomImage", brandingSettings.getUseCustomImage());
        o.putOpt("customImageFilename", brandingSettings.getCustomImageFilename());
        o.putOpt("customURL", brandingSettings.getCustomURL());
        o.putOpt("customTitle", brandingSettings.getCustomTitle());
        o.putOpt("customBackgroundColor", brandingSettings.getCustomBackgroundColor());
        return o;
    }
}
