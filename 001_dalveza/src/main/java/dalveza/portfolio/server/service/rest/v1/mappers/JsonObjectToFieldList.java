/*
 * Builds a FieldList from JSON. id and name become empty strings when missing, and isPublic
 * becomes false. The entries of a fieldList array, when present, are added one by one in array
 * order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Maps JSONObject to FieldList
 *
 */

public class JsonObjectToFieldList implements JSONMapper<JSONObject, FieldList>{

    @Override
    public FieldList map (JSONObject json) throws Exception{
        FieldList fl = new FieldList ();
        fl.setId(json.optString("id"));
        fl.setIsPublic(json.optBoolean("isPublic"));
        fl.setName(json.optString("name"));
        JSONArray jsonFl = json.optJSONArray("fieldList");
        // Without the array the list keeps whatever fields the FieldList constructor gives it.
        if (null != jsonFl){
            for (int i = 0; i <jsonFl.length(); i++){
                fl.addField(jsonFl.getString(i));
            }
        }
        return fl;
    }

}
