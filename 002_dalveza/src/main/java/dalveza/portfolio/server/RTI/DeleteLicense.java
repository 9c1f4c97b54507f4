package dalveza.portfolio.server.RTI;

import dalveza.esp.license.License;

/**
 * The RTI event for a licence removed from the server; constructing it sends it.
 */
public class DeleteLicense
{
	public DeleteLicense(License license)
	{
		RTI_Events.sendRTILicenseEvent(RTI_Events.licenseToJSON(license), "deletelicensekey");
	}
}
