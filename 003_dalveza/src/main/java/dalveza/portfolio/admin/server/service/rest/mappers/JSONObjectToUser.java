/*
 * Maps a JSON user record onto a User, one key per setter, covering identity, audit fields,
 * directory-import details and token data.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToUser implements JSONMapper<JSONObject, User>
{
	public User map( JSONObject o ) throws JSONException
	{
		User u = new User( );

		u.setCreatedBy( o.optString( "createdBy", null ) );
		// Dates are passed through as strings, not parsed.
		u.setCreationDate( o.optString( "creationDate", null ) );
		u.setEmail( o.optString( "email", null ) );
		// The two flags, fromLDAP and isToken, default to false; each absent text key becomes
		// null.
		u.setFromLDAP( o.optBoolean( "fromLDAP" ) );
		u.setIdentSvcUuid( o.optString( "identSvcUuid", null ) );
		u.setIsToken( o.optBoolean( "isToken" ) );
		u.setLastModifiedDate( o.optString( "lastModifiedDate", null ) );
		u.setLdapSourceDN( o.optString( "ldapSourceDN", null ) );
		u.setLongName( o.optString( "longName", null ) );
		u.setModifiedBy( o.optString( "modifiedBy", null ) );
		u.setName( o.optString( "name", null ) );
		u.setNotes( o.optString( "notes", null ) );
		u.setPassword( o.optString( "password", null ) );
		u.setToken( o.optString( "token", null ) );
		u.setUuid( o.optString( "uuid", null ) );

		return u;
	}
}
