/*
 * Serializes a UserCatalogInfo's account, catalog, role and user-status values into a JSON object;
 * the input must be non-null.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class UserCatalogInfoToJSONObject implements JSONMapper<UserCatalogInfo, JSONObject>
{

	@Override
	public JSONObject map( UserCatalogInfo info ) throws Exception
	{
		JSONObject result = new JSONObject();

		// A null getter result removes its key rather than writing JSON null.
		result.put( "accountName", info.getAccountName() );
		result.put( "catalogName", info.getCatalogName() );
		result.put( "roleName", info.getRoleName() );
		result.put( "userStatus", info.getUserStatus() );

		return result;
	}
	
}
