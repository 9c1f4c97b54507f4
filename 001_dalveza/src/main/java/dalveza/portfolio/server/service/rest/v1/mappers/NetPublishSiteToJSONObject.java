/*
 * Serialises a NetPublishSite to JSON. It writes the fixed fields, then an optional asset query
 * converted by AssetQueryToJSONObject, and then every entry of the site's string property map.
 * Properties listed in knownSiteProperties are written with their declared JSON type, and unknown
 * ones are passed through as plain strings. Any exception is logged and rethrown as a RestFault
 * with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetPublishSiteToJSONObject implements JSONMapper<NetPublishSite, JSONObject> {

    private static final Logger log = LoggerFactory.getLogger(NetPublishSiteToJSONObject.class);

    @Override
    public JSONObject map(NetPublishSite site) throws RestFault {
        try {
            JSONObject result = new JSONObject();
            // Catalog id, site name and enabled are always passed to put, while siteId and urlName
            // are written only when set.
            result.put("catalogId", site.getCatalogId());
            result.put("siteName", site.getSiteName());
            if (site.getSiteId() != null) result.put("siteId", site.getSiteId());
            if (site.getUrlName() != null) result.put("urlName", site.getUrlName());
            result.put("enabled", site.getEnabled());

            if (site.getAssetQuery() != null) {
                JSONObject assetQuery = new AssetQueryToJSONObject().map(site.getAssetQuery());
                result.put("assetQuery", assetQuery);
            }

            // Pass through all properties, adding known ones appropriately
            for (Map.Entry<String,String> entry: site.getSiteProperties().entrySet()) {
                // Known properties get typed JSON values. Every other entry is copied as its
                // stored string, so nothing in the property map is dropped.
                if (!addKnownProperty(entry.getKey(), entry.getValue(), result)) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }

            return result;
        } catch (Exception e) {
            log.error("unable to convert json to NetPublishSite", e);
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }

    /**
     * If the property is known, adds it to the given json and returns true,
     * otherwise just returns false without making any modifications to json.
     */
    private static boolean addKnownProperty(String propName, String value, JSONObject json) throws JSONException {
        // The lookup is by the map entry's key.
        NetPublishSite.Property prop = (NetPublishSite.Property) NetPublishSite.knownSiteProperties.get(propName);
        boolean result = (prop != null);
        if (result) {
            switch (prop.type) {
                case typeBoolean:
                    // Only the exact lowercase text "true" becomes true. "TRUE", "1" or any other
                    // text becomes false.
                    json.put(prop.name, Boolean.TRUE.toString().equals(value));
                    break;

                case typeObject:
                    // The stored string is parsed as a JSON object. Malformed text throws
                    // JSONException, which map turns into a RestFault.
                    JSONObject o = new JSONObject(value);
                    json.put(propName, o);
                    break;

                case typeArray:
                    // Array-typed properties are parsed the same way, so a value such as "[1,2]"
                    // is emitted as a real JSON array rather than a string.
                    JSONArray a = new JSONArray(value);
                    json.put(propName, a);
                    break;

                default:
                    json.put(prop.name, value);
                    break;
            }
        }

        return result;
    }
}
