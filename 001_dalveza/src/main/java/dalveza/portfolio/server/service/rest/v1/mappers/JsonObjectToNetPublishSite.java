/*
 * Turns a JSON site description into a NetPublishSite. The fixed fields are copied directly, and
 * an optional asset query is converted. It then fills the site's property map from two static
 * lists of known properties, first the updatable ones and then the pass-through ones. Each
 * property is stored as a string according to its declared type. Any exception during mapping is
 * logged and becomes a RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonObjectToNetPublishSite implements JSONMapper<JSONObject, NetPublishSite> {
    private static final Logger log = LoggerFactory.getLogger(JsonObjectToNetPublishSite.class);

    @Override
    public NetPublishSite map(JSONObject json) throws RestFault {
        try {
            NetPublishSite result = new NetPublishSite();
            // A null default means an absent key leaves these identifiers null instead of empty
            // strings.
            result.setCatalogId(json.optString("catalogId", null));
            result.setSiteName(json.optString("siteName", null));
            result.setSiteId(json.optString("siteId", null));
            result.setUrlName(json.optString("urlName", null));
            // A site counts as enabled unless the JSON says otherwise.
            result.setEnabled(json.optBoolean("enabled", true));

            JSONObject queryJson = json.optJSONObject("assetQuery");
            if (null != queryJson) {
                result.setAssetQuery(new JsonObjectToAssetQuery().map(queryJson));
            }

            // Update known properties...
            for (NetPublishSite.Property prop : NetPublishSite.knownUpdatableSiteProperties) {
                // Because put on the property map replaces existing entries, a name in both lists
                // ends up with the value written by the second loop.
                addProperty(prop, json, result);
            }

            // Pass-through properties
            for (NetPublishSite.Property prop : NetPublishSite.knownPassthroughProperties) {
                addProperty(prop, json, result);
            }

            return result;
        } catch (Exception e) {
            log.error("unable to convert json to NetPublishSite", e);
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }

    /**
     * Dispatches on the declared property type. Every type other than typeBoolean is handled as a
     * string.
     */
    private static void addProperty(NetPublishSite.Property prop, JSONObject json, NetPublishSite site) {
        switch (prop.type) {
            case typeBoolean:
                // The default is true only when the declared default text is exactly "true". Note
                // that addBooleanProperty stores a value only when the key is present.
                addBooleanProperty(prop.name, Boolean.TRUE.toString().equals(prop.defaultValue), json, site);
                break;
            default:
                addStringProperty(prop.name, prop.defaultValue, json, site);
                break;
        }
    }

    /**
     * Stores the JSON value's string form, or the declared default when the key is absent or JSON
     * null. When the resolved value is null, nothing is stored.
     */
    private static void addStringProperty(String propName, String defaultValue, JSONObject json, NetPublishSite site) {
        String value = defaultValue;
        // isNull covers both a missing key and an explicit JSON null, so either one falls back to
        // the default. For example, with a default of "x" and the key absent, "x" is stored.
        if (!json.isNull(propName)) {
            Object o = json.opt(propName);
            if (o != null) {
                value = o.toString();
            }
        }
        // With a null default and no JSON value, the map gets no entry at all rather than a null
        // value.
        if (value != null) site.getSiteProperties().put(propName, value);
    }

    /**
     * Writes "true" or "false" only when the key exists and getBoolean accepts its value. A value
     * getBoolean rejects is logged at debug level and skipped, so it does not fail the whole
     * mapping.
     */
    private static void addBooleanProperty(String propName, boolean defaultValue, JSONObject json, NetPublishSite site) {
        if (json.has(propName)) {
        try {
            boolean value = json.getBoolean(propName);
            site.getSiteProperties().put(propName, Boolean.toString(value));
        } catch (JSONException e) {
            log.debug("Cannot update Netpublish property for " + propName + " as a boolean value.");
        }
        }
    }
}
