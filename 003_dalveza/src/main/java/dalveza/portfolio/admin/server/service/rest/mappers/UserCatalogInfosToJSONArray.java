/*
 * Turns an array of UserCatalogInfo objects into a JSON array, mapping each element with one
 * shared UserCatalogInfoToJSONObject and keeping the input order.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;

public class UserCatalogInfosToJSONArray implements JSONMapper<UserCatalogInfo[], JSONArray>
{

  public JSONArray map(UserCatalogInfo[] userCatalogInfos) throws Exception
  {
    JSONArray result = new JSONArray();
    UserCatalogInfoToJSONObject mapper = new UserCatalogInfoToJSONObject();


    // An empty array yields an empty JSON array, while a null array throws NullPointerException
    // when this loop starts.
    for (UserCatalogInfo u : userCatalogInfos)
    {
      result.put(mapper.map(u));
    }
    return result;
  }

}
