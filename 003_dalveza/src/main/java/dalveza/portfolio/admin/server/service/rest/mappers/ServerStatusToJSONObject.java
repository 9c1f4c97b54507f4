/*
 * Serializes a ServerStatus into JSON with its run and access states plus up to three optional
 * parts: a versions array built per entry by VersionToJSONObject, an errorMessages array from
 * LocalizableMessagesToJSONArray, and a properties object mapping attribute names to values. Each
 * optional part is only written when the status returns a non-null array for it, so readers of the
 * output must treat those keys as possibly absent.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.LocalizableMessage;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.dto.Version;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.LocalizableMessagesToJSONArray;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ServerStatusToJSONObject implements JSONMapper<ServerStatus, JSONObject>
{

	@Override
	public JSONObject map( ServerStatus serverStatus ) throws Exception
	{
		JSONObject result = new JSONObject();

		result.put( "runState", serverStatus.getRunState() );
		result.put( "accessState", serverStatus.getAccessState() );

		Version[] versions = serverStatus.getVersions();

		if ( versions != null )
		{
			JSONArray v = new JSONArray();

			for ( Version version : versions )
			{
				JSONMapper<Version, JSONObject> mapper = new VersionToJSONObject();
				v.put( mapper.map( version ) );
			}

			result.put( "versions", v );
		}

		LocalizableMessage[] errorMessages = serverStatus.getErrorMessages();

		if ( errorMessages != null )
		{
			result.put( "errorMessages", new LocalizableMessagesToJSONArray().map( Arrays.asList( errorMessages ) ) );
		}

		Attribute[] serverProperties = serverStatus.getProperties();

		if ( serverProperties != null )
		{
			JSONObject attributes = new JSONObject( );

			for ( Attribute a : serverProperties )
			{
				// Attributes become plain keys, so a later attribute with the same name overwrites
				// an earlier one.
				attributes.put( a.getName(), a.getValue() );
			}

			result.put( "properties", attributes );
		}

		return result;
	}

}
