/*
 * Array forms of the identity mapping conversion: each direction creates one IdentityMappingMapper
 * instance and applies it element by element, keeping positions, so index i of the input becomes
 * index i of the output.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class IdentityMappingsMapper {
    public static class toJson implements JSONMapper<IdentityMapping[],JSONArray> {
        @Override
        public JSONArray map(IdentityMapping[] mappings) throws JSONException {
            JSONArray resultJSON = new JSONArray();
            IdentityMappingMapper.toJson mapper = new IdentityMappingMapper.toJson();

            for (IdentityMapping mapping : mappings) {
                resultJSON.put(mapper.map(mapping));
            }
            return resultJSON;
        }
    }

    public static class fromJson implements JSONMapper<JSONArray,IdentityMapping[]> {

        @Override
        public IdentityMapping[] map(JSONArray json) throws JSONException {
            // The output array is sized from the JSON length up front; getJSONObject throws
            // JSONException if any element is not an object, which aborts the whole conversion.
            IdentityMapping[] result = new IdentityMapping[json.length()];
            IdentityMappingMapper.fromJson mapper = new IdentityMappingMapper.fromJson();

            for (int i=0; i < result.length; i++) {
                result[i] = mapper.map(json.getJSONObject(i));
            }
            return result;
        }
    }
}
