/*
 * Wraps one string value in a single-member JSON object under a key fixed at construction, and
 * returns the object's JSON text.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class SingleValueMapper implements JSONMapper<String, String> {
    private String key = null;

    public SingleValueMapper(String key) {
        this.key = key;
    }

    @Override
    public String map(String t) throws Exception {
        // For example, with key "id" and input "42", the result is {"id":"42"}.
        return new JSONObject().put(key, t).toString();
    }
}
