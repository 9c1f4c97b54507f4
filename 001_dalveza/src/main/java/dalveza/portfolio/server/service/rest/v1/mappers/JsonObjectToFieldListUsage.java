/*
 * Builds a FieldListUsage from JSON and reuses JsonObjectToFieldList for the nested fieldList
 * object. id, catalogId and userName become empty strings when missing.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.FieldListContextType;
import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

/**
 * Maps JSONObject to FieldListUsage
 *
 */

public class JsonObjectToFieldListUsage implements JSONMapper <JSONObject, FieldListUsage>{

    @Override
    public FieldListUsage map (JSONObject json) throws Exception{
            FieldListUsage flu = new FieldListUsage();
            flu.setId(json.optString("id"));
            // A missing context reads as an empty string, and valueOf rejects it, so context is
            // required and must match a FieldListContextType name exactly.
            flu.setUsageContext(FieldListContextType.valueOf(json.optString("context")));
            flu.setCatalogId(json.optString("catalogId"));
            flu.setUserName(json.optString("userName"));
            // getJSONObject throws JSONException when fieldList is missing or is not an object, so
            // the nested list is required.
            JSONObject flo = json.getJSONObject("fieldList");
            FieldList fl = new JsonObjectToFieldList().map(flo);
            flu.setFieldList(fl);
            return flu;
    }

}
