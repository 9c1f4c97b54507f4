/*
 * Serializes roles into a JSON array where each object carries the role's name, uuid and a
 * permissions array of its enabled permissions rendered with toString; a null list gives an empty
 * array.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class RolesToJSONArray implements JSONMapper<List<Role>, JSONArray>
{

	@Override
	public JSONArray map( List<Role> roles ) throws Exception
	{
		JSONArray result = new JSONArray();

		if ( roles != null )
		{
			for ( Role role : roles )
			{
				JSONObject obj = new JSONObject();

				obj.put( "name", role.getName() );
				obj.put( "uuid", role.getUuid() );

				JSONArray enabledPerms = new JSONArray();
				// The array is attached before it is filled; the object holds a reference to it,
				// so the later puts still appear in the output.
				obj.put( "permissions", enabledPerms );

				for ( UserPermission up : role.getEnabledPerms() )
				{
					enabledPerms.put( up.toString() );
				}

				result.put( obj );
			}
		}
		
		return result;
	}
}
