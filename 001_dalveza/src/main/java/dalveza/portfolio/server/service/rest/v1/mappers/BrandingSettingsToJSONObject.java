/*
 * Copies the six branding settings into a flat JSON object under keys matching the getter names:
 * the custom branding and custom image flags, the image filename, the title, the URL and the
 * background colour.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.BrandingSettings;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BrandingSettingsToJSONObject implements JSONMapper<BrandingSettings, JSONObject> 
{
	@Override
	public JSONObject map(BrandingSettings bs) throws JSONException 
	{
		JSONObject result = new JSONObject();
		
		// Values are put exactly as the getters return them; no defaults or checks are applied
		// here.
		result.put("useCustomBranding", bs.getUseCustomBranding());
		result.put("useCustomImage", bs.getUseCustomImage());
		result.put("customImageFilename", bs.getCustomImageFilename());
		result.put("customTitle", bs.getCustomTitle());
		result.put("customURL", bs.getCustomURL());
		result.put("customBackgroundColor", bs.getCustomBackgroundColor());
		
		return result;
	}

}
