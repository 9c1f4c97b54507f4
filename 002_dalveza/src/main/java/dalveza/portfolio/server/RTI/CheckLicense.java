package dalveza.portfolio.server.RTI;

import dalveza.esp.license.License;

/**
 * The RTI event for a licence the server checked; constructing it sends it.
 */
public class CheckLicense
{
	public CheckLicense(License license)
	{
		RTI_Events.sendRTILicenseEvent(RTI_Events.licenseToJSON(license), "checklicensekey");
	}
}
