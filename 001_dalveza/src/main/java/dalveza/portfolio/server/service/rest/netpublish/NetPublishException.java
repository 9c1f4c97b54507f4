/*
 * JAX-RS exception that reports an error as a JSON body with code and message keys while still
 * answering with HTTP status 200, so a client must read the code field to detect failure. The k
 * constants are int values for that code field.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetPublishException extends WebApplicationException
{
	public static final int kUnknownError		 		= 0;
	public static final int kBadParameter		 		= 1;
	public static final int kInvalidCredentials			= 2;

	private static final long serialVersionUID = 1L;

	public NetPublishException(final int code, final String message) throws JSONException
	{
		// Double-brace initialization builds an anonymous JSONObject subclass, which is why code
		// and message are final.
		super(Response.status(Response.Status.OK).entity(new JSONObject() {{
			put("code", code);
			put("message", message);
		}}).type("application/json").build());
	}
}
