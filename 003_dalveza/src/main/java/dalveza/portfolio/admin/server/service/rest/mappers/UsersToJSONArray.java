/*
 * Turns an array of User objects into a JSON array, converting each element with a single
 * UserToJSONObject instance and keeping the input order.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UsersToJSONArray implements JSONMapper<User[], JSONArray>
{

  public JSONArray map(User[] users) throws JSONException
  {
    UserToJSONObject mapper = new UserToJSONObject();
    JSONArray result = new JSONArray();
    // A JSONException from any one element aborts the whole mapping, and a null array throws
    // NullPointerException here.
    for (User user : users)
    {
      JSONObject u = mapper.map(user);
      result.put(u);
    }

    return result;
  }

}
