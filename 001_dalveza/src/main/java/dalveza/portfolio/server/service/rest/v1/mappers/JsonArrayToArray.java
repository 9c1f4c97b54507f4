/*
 * Generic adapter that turns a JSON array of objects into a typed Java array. Each element is
 * handed to the supplied element mapper.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.lang.reflect.Array;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JsonArrayToArray<T> implements JSONMapper<JSONArray, T[]> {

    /**
     * Needed because a T[] cannot be created from the type parameter alone. Array.newInstance uses
     * this class to build an array of the real element type.
     */
    private Class<T> elementClass;

    private JSONMapper<JSONObject, T> elementMapper;

    public JsonArrayToArray(Class<T> elementClass, JSONMapper<JSONObject, T> elementMapper) {
        this.elementClass = elementClass;
        this.elementMapper = elementMapper;
    }

    @Override
    public T[] map(JSONArray t) throws Exception {
        T[] result = null;
        // A null input gives null. An empty JSON array gives a zero-length array.
        if (t != null) {
            T[] tmp = (T[]) Array.newInstance(this.elementClass, t.length()); 
            result = tmp;
            for (int i = 0; i < result.length; i++) {
                // Every element must be a JSON object. getJSONObject throws JSONException
                // otherwise.
                result[i] = this.elementMapper.map(t.getJSONObject(i));
            }
        }
        return result;
    }
}
