/*
 * Reads the log directory, level and retention count from JSON into a LoggingConfig.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.LoggingConfig;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONObjectToLoggingConfig implements JSONMapper<JSONObject, LoggingConfig>
{
	public LoggingConfig map( JSONObject o ) throws JSONException
	{
		LoggingConfig lc = new LoggingConfig();
		lc.setLogDirectory( o.optString( "logDirectory", null ) );
		lc.setLogLevel( o.optString( "logLevel", null ) );
		// The JSON key is retainCount; when it is absent the retention count becomes 0.
		lc.setNumOfLogsToRetain( o.optInt( "retainCount", 0 ) );
		return lc;
	}

}
