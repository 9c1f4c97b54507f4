/*
 * Copies a media engine's address, port, enabled flag, type and id from JSON into a MediaEngine.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToMediaEngine implements JSONMapper<JSONObject, MediaEngine>
{
	public MediaEngine map( JSONObject o ) throws JSONException
	{
		MediaEngine me = new MediaEngine();
		me.setAddress( o.optString( "address", null ) );
		me.setPort( o.optInt( "port", 0 ) );
		me.setEnabled( o.optBoolean( "enabled", false ) );
		me.setType( o.optString( "type", null ) );
		// The JSON id key is stored as the engine's uuid; absent text keys give null and an absent
		// port gives 0.
		me.setUuid( o.optString( "id", null ) );
		return me;
	}

}
