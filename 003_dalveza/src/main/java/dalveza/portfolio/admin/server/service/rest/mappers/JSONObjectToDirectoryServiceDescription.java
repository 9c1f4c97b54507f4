/*
 * Maps a JSON directory-service description onto a DirectoryServiceDescription, one setter per
 * key.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToDirectoryServiceDescription implements JSONMapper<JSONObject, DirectoryServiceDescription>
{
	public DirectoryServiceDescription map( JSONObject o )
	{
		DirectoryServiceDescription d = new DirectoryServiceDescription();

		// Absent text keys map to null, not empty strings, so unset connection fields stay
		// distinguishable from blank ones.
		d.setUuid( o.optString( "uuid", null ) );
		d.setHostname( o.optString( "hostname", null ) );
		d.setPort( o.optString( "port", null ) );
		d.setServiceType( o.optString( "serviceType", null ) );
		d.setLoginDN( o.optString( "loginDN", null ) );
		d.setCredential( o.optString( "credential", null ) );
		d.setAutoUpdate( o.optBoolean( "autoUpdate", false ) );
		d.setUseLdaps( o.optBoolean( "useLdaps", false ) );
		// Unlike the other flags, deleteMissingUsersOnUpdate and cacheCredentials default to true
		// when absent.
		d.setDeleteMissingUsersOnUpdate( o.optBoolean( "deleteMissingUsersOnUpdate", true ) );
		d.setCacheCredentials( o.optBoolean( "cacheCredentials", true ) );
		// An absent updateInterval falls back to DEFAULT_UPDATE_INTERVAL, unboxed to an int
		// through intValue().
		d.setUpdateInterval( o.optInt( "updateInterval", DirectoryServiceDescription.DEFAULT_UPDATE_INTERVAL.intValue() ) );

		return d;
	}
}
