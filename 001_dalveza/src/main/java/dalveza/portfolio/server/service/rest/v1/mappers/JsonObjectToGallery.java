/*
 * Builds a Gallery from a JSON object, copying its id, name and owner, parsing its access type and
 * gallery type into enums, and converting an optional saved find through the asset-query mapper.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToGallery implements JSONMapper<JSONObject, Gallery> {
    @Override
    public Gallery map(JSONObject json) throws Exception {
        Gallery g = new Gallery();

        // Scalar fields go through optString, so a missing key does not throw here.
        g.setGalleryId(json.optString("id"));
        g.setName(json.optString("name"));
        g.setOwner(json.optString("owner"));
        String s = json.optString("accessType");
        // The text must be a GalleryAccessType constant name; any other value makes valueOf throw
        // IllegalArgumentException, which propagates out of map. The same holds for the type on
        // the next lines.
        if (null != s) g.setAccessType(GalleryAccessType.valueOf(s));
        s = json.optString("type");
        if (null != s) g.setType(GalleryType.valueOf(s));
        JSONObject query = json.optJSONObject("savedFind");
        if (query != null) {
            g.setSavedFind(JsonObjectToAssetQuery.getJsonQueryTerm(query));
        }

        return g;
    }
}
