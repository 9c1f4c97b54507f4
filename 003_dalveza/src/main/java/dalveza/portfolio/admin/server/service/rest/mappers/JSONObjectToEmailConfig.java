/*
 * Reads mail server settings from JSON keys prefixed with "email" into an
 * EmailServerConfiguration.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToEmailConfig implements JSONMapper<JSONObject, EmailServerConfiguration>
{
	public EmailServerConfiguration map( JSONObject o ) throws JSONException
	{
		EmailServerConfiguration ec = new EmailServerConfiguration();
		// Absent text keys give null and absent flags give false.
		ec.setServerAddress( o.optString( "emailServerAddress", null ) );
		ec.setEnabled( o.optBoolean( "emailEnabled", false ) );
		ec.setFromEmailAddress( o.optString( "emailFromAddress", null ) );
		// A missing port becomes 0, which is passed on as is rather than replaced by a default
		// port.
		ec.setServerPort( o.optInt( "emailServerPort", 0 ) );
		ec.setUseSSLTLS( o.optBoolean( "emailUseSSLTLS", false ) );
		// The emailUseSMTP key feeds the SMTP-authentication flag.
		ec.setUseSMPTAuthentication( o.optBoolean( "emailUseSMTP", false ) );
		ec.setAuthUsername( o.optString( "emailUsername", null ) );
		ec.setAuthPassword( o.optString( "emailPassword", null ) );
		return ec;
	}

}
