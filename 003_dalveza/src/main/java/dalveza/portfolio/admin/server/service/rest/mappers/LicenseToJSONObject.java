/*
 * Serializes a License into a JSON object with ten named values; a null License gives an empty
 * object.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.esp.dto.License;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class LicenseToJSONObject implements JSONMapper<License, JSONObject>
{

	@Override
	public JSONObject map( License license ) throws Exception
	{
		JSONObject result = new JSONObject();

		if ( license != null )
		{
			// With Jettison's put, a null getter result removes the key rather than storing a JSON
			// null, so such values are simply absent from the output.
			result.put( "serialNumber", license.getSerialNumber() );
			result.put( "dateAdded", license.getDateAdded() );
			result.put( "dateExpires", license.getDateExpires() );
			result.put( "feature", license.getFeature() );
			result.put( "productId", license.getProductId() );
			result.put( "isDemoMode", license.getIsDemoMode() );
			result.put( "isExpiredLicense", license.getIsExpiredLicense() );
			result.put( "numSeats", license.getNumSeats() );
			result.put( "platform", license.getPlatform() );
			result.put( "version", license.getVersion() );
		}

		return result;
	}

}
