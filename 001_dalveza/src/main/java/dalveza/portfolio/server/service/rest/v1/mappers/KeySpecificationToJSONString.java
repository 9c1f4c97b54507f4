/*
 * Serialises a key specification to a JSON string with exactly two members, "modulusBase16" and
 * "exponent", taken from the key's getters.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class KeySpecificationToJSONString implements JSONMapper<KeySpecification, String> {
    @Override
    public String map(KeySpecification key) throws Exception {
        JSONObject jsonKey = new JSONObject();
        jsonKey.put("modulusBase16", key.getModulusBase16());
        jsonKey.put("exponent", key.getExponent());
        return jsonKey.toString();
    }
}
