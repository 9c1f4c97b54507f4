/*
 * Builds a BrandingSettings from a JSON object, reading two flags and four text fields; a missing
 * key never fails the mapping, because each read supplies a fallback.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.BrandingSettings;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToBrandingSettings implements JSONMapper<JSONObject, BrandingSettings>
{
	@Override
	public BrandingSettings map( JSONObject o ) throws JSONException
	{
		BrandingSettings brandingSettings = new BrandingSettings();

		// Absent flags become false and absent text fields become empty strings rather than null.
		brandingSettings.setUseCustomBranding( o.optBoolean( "useCustomBranding", false ) );
		brandingSettings.setUseCustomImage( o.optBoolean( "useCustomImage", false ) );
		brandingSettings.setCustomImageFilename( o.optString( "customImageFilename", "" ) );
		brandingSettings.setCustomURL( o.optString( "customURL", "" ) );
		brandingSettings.setCustomTitle( o.optString( "customTitle", "" ) );
		brandingSettings.setCustomBackgroundColor( o.optString( "customBackgroundColor", "" ) );

		return brandingSettings;
	}
}
