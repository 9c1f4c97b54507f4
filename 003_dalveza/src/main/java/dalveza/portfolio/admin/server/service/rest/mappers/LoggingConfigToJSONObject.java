/*
 * Writes a LoggingConfig's directory, level and retention count to JSON under the keys that
 * JSONObjectToLoggingConfig reads back.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.LoggingConfig;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LoggingConfigToJSONObject implements JSONMapper<LoggingConfig, JSONObject>
{
	@Override
	public JSONObject map(LoggingConfig lc) throws JSONException
	{
		JSONObject o = new JSONObject();
		// putOpt skips null values, so an unset directory or level is left out rather than written
		// as null.
		o.putOpt("logDirectory", lc.getLogDirectory());
		o.putOpt("logLevel", lc.getLogLevel());
		o.putOpt("retainCount", lc.getNumOfLogsToRetain());		
		return o;
	}
}
