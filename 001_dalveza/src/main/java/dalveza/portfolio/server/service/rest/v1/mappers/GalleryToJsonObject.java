/*
 * Serializes a gallery's id, name and owner, plus the enum names of its access type and type. A
 * savedFind object, built by AssetQueryTermToJSONObject, is added only when the gallery has a
 * saved find.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class GalleryToJsonObject implements JSONMapper <Gallery, JSONObject> {

    @Override
    public JSONObject map(Gallery gallery) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", gallery.getGalleryId());
        o.put("name", gallery.getName());
        // The access type and the type must not be null, because name() is called on both.
        o.put("accessType", gallery.getAccessType().name());
        o.put("owner", gallery.getOwner());
        o.put("type", gallery.getType().name());
        if (gallery.getSavedFind() != null) {
            o.put("savedFind", new AssetQueryTermToJSONObject().map(gallery.getSavedFind()));
        }
        return o;
    }
}
