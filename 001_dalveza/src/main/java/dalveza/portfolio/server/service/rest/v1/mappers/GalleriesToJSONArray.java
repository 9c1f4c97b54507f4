/*
 * Maps a list of galleries, in list order, to a JSON array. One GalleryToJsonObject is reused for
 * every element. The list must not be null.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;

public class GalleriesToJSONArray implements JSONMapper <List<Gallery>, JSONArray> {

    @Override
    public JSONArray map(List<Gallery> galleries) throws Exception {
        JSONArray result = new JSONArray();
        // GalleryToJsonObject has no fields, so a single instance can serve every element.
        GalleryToJsonObject mapper = new GalleryToJsonObject();
        for (Gallery gal : galleries) {
            result.put(mapper.map(gal));
        }
        return result;
    }
}
