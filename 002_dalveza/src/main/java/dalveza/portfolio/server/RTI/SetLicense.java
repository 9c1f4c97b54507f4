package dalveza.portfolio.server.RTI;

import dalveza.esp.license.License;

import org.json.simple.JSONObject;

/**
 * The RTI event for a licence added to the server; {@link #toJSON()} is what
 * {@link RTI_Events#sendRTILicenseEvent(JSONObject, String)} sends for it.
 */
public class SetLicense
{
	private final License license;

	public SetLicense(License license)
	{
		this.license = license;
	}

	public JSONObject toJSON()
	{
		return RTI_Events.licenseToJSON(license);
	}
}
