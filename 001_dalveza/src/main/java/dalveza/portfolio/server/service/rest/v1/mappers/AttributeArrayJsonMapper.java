/*
 * Converts between arrays of name/value attributes and JSON arrays of objects with "name" and
 * "value" keys. ToJson and FromJson share the two key constants, so the output of one has the
 * shape the other reads.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class AttributeArrayJsonMapper 
{
    /**
     * Both directions use these key names; changing either one breaks round-tripping between
     * ToJson and FromJson.
     */
    public final static String KEY_NAME = "name";
    public final static String KEY_VALUE = "value";

    public static class ToJson implements JSONMapper<Attribute[], JSONArray> 
    {
        @Override
        public JSONArray map(Attribute[] aa) throws JSONException
        {
            JSONArray result = new JSONArray();
            for (final Attribute a : aa)
            {
                JSONObject json = new JSONObject();
                json.put(KEY_NAME, a.getName());
                json.put(KEY_VALUE, a.getValue());
                result.put(json);
            }
            return result;
        }
    }
    
    public static class FromJson implements JSONMapper<JSONArray, Attribute[]> 
    {
        @Override
        public Attribute[] map(JSONArray json) throws JSONException
        {
            List<Attribute> result = new ArrayList<>();
            for (int i = 0; i < json.length(); i++)
            {
                JSONObject o = json.getJSONObject(i);
                // getString throws JSONException when an entry lacks "name" or "value", so one
                // malformed element fails the whole conversion instead of being skipped.
                result.add(new Attribute(o.getString(KEY_NAME), o.getString(KEY_VALUE)));
            }
            return result.toArray(new Attribute[result.size()]);
        }
    }
}
