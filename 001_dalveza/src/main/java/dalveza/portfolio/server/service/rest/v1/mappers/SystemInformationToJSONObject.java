/*
 * Builds a JSONObject with one entry per attribute, keyed by the attribute's name.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInformationToJSONObject implements JSONMapper<Attribute[], JSONObject> {

	private static final Logger log = LoggerFactory.getLogger(SystemInformationToJSONObject.class);

	/* (non-Javadoc)
	 * @see dalveza.portfolio.server.service.rest.v1.JSONMapper#map(java.lang.Object) */
	@Override
	public JSONObject map(Attribute[] attributes) {
		JSONObject result = new JSONObject();
		for (Attribute attribute : attributes) {
			// Each put is guarded on its own, so a failing attribute is logged and skipped while
			// the rest are still added; a repeated name replaces the earlier value.
			try {
				result.put(attribute.getName(), attribute.getValue());
			} catch (Exception e) {
				log.error("failed to put attribute "+attribute.getName(),e);
			}
		}
		return result;
	}

}
