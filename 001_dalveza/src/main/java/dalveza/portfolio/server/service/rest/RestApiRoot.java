/*
 * Serves GET /_api_version with a JSON object whose single "Server API" key holds the default
 * version looked up for "AssetService". The private nested model is never built at runtime; it
 * only gives the OpenAPI annotations a response shape to document.
 */
package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.util.GetWebServiceURLServlet;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path( "/" )
public class RestApiRoot
{
	@GET
	@Path( "/_api_version" )
	@Operation(
		tags = { "global" },
		summary = "Get the API version",
		description = "Get the API version",
		responses = {
			@ApiResponse(
				responseCode = "200",
				content = @Content(
					mediaType = "application/json",
					schema = @Schema( implementation = ApiVersionResponseModel.class )
				)
			),
		})
	public JSONObject getApiVersion() throws JSONException
	{
		String version = GetWebServiceURLServlet.getDefaultVersion( "AssetService" );
		JSONObject result = new JSONObject();
		// The key contains a space and must stay identical to the @Schema name on the model
		// getter, or the documentation will describe a field the response lacks.
		result.put( "Server API", version );
		return result;
	}

	// Meaningless but exists to control the JSON spec.
	private static class ApiVersionResponseModel {
		public String serverApi;

		/**
		 * The name overrides the Java property name serverApi, so the generated schema shows the
		 * same key getApiVersion writes.
		 */
		@Schema( name="Server API", example = "1.0" )
		public String getServerApi() { return serverApi; }
	}
}
