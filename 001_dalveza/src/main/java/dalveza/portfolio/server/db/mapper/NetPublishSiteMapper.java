/*
 * Builds a NetPublishSite from one row, copying the plain columns and then decoding two JSON text
 * columns. The asset_query column is parsed and converted by JsonObjectToAssetQuery, and the
 * properties column is flattened into the site's string property map. A NULL JSON column is
 * skipped. A parse failure is logged, and the site is still returned without that part.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetPublishSiteMapper implements ResultSetMapper<NetPublishSite> {
    private final static Logger log = LoggerFactory.getLogger(NetPublishSiteMapper.class);

    public NetPublishSite map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        NetPublishSite result = new NetPublishSite();

        result.setSiteId(r.getString("id"));
        // The catalog id comes from the guid column, while the site id comes from id.
        result.setCatalogId(r.getString("guid"));
        result.setSiteName(r.getString("site_name"));
        result.setUrlName(r.getString("site_url"));
        result.setSiteSession(r.getString("site_session"));
        result.setEnabled(r.getBoolean("enabled"));

        String jsonAssetQuery = r.getString("asset_query");
        if (jsonAssetQuery != null) {
            JSONObject tmp = null;
            try {
                tmp = new JSONObject(jsonAssetQuery);
                result.setAssetQuery(new JsonObjectToAssetQuery().map(tmp));
            } catch (JSONException e) {
                log.error("Unable to parse json asset query: " + jsonAssetQuery, e);
            }
        }

        // The result set will return siteProperties as a JSON string.
        // It must be deserialized and put into the siteProperties member.
        String jsonProperties = r.getString("properties");
        if (jsonProperties != null) {
            JSONObject tmp = null;
            try {
                tmp = new JSONObject(jsonProperties);

                @SuppressWarnings("unchecked")
                Iterator<String> keys = tmp.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Each value is stored through toString, so a number keeps its decimal form
                    // and a nested object or array keeps its JSON text. For example, {"a":1}
                    // stores key a with the value "1".
                    result.getSiteProperties().put(key, tmp.get(key).toString());
                }

            } catch (JSONException e) {
                log.error("Unable to parse json properties: " + jsonProperties, e);
            }
        }

        return result;
    }
}
