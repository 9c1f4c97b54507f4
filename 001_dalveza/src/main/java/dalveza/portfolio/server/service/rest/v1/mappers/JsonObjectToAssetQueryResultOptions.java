/*
 * Reads the result options for an asset query: an optional list of field names, a page size and a
 * starting index with defaults, and cluster options only when clusterPrecision is present. Any
 * failure is logged and rethrown as a RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.ClusterOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts JSONObject to AssetQueryResultOptions
 *
 */
public class JsonObjectToAssetQueryResultOptions implements JSONMapper<JSONObject, AssetQueryResultOptions> {

    private static final Logger log = LoggerFactory.getLogger(JsonObjectToAssetQueryResultOptions.class);

    @Override
    public AssetQueryResultOptions map(JSONObject json) throws RestFault {
        try {
            AssetQueryResultOptions options = new AssetQueryResultOptions();
            JSONArray fields = json.optJSONArray("fields");
            if (fields != null) {
                List<String> fieldList = new ArrayList<String>();
                for (int i=0; i<fields.length(); i++) {
                    // Each element is stored in its toString() form, so a number such as 5 becomes
                    // "5".
                    fieldList.add(fields.get(i).toString());
                }
                options.setFieldNames(fieldList.toArray(new String[]{}));
            }
            // Defaults are a page size of 20 and a starting index of 0. Neither value is
            // range-checked, so a negative value is passed on as given.
            int pageSize = json.optInt("pageSize", 20);
            options.setPageSize(pageSize);

            int startingIndex = json.optInt("startingIndex", 0);
            options.setStartingIndex(startingIndex);

            // The presence of clusterPrecision alone creates cluster options. A value that is not
            // an integer makes getInt throw, which ends as a RestFault. The expansion threshold
            // defaults to 1.
            if (json.has("clusterPrecision")) {
                ClusterOptions cluster = new ClusterOptions();
                cluster.setPrecision(json.getInt("clusterPrecision"));
                cluster.setExpansionThreshold(json.optInt("clusterExpansionThreshold", 1));
                options.setClusterOptions(cluster);
            }

            return options;
        }
        catch (Exception e) {
            log.error("unable to convert json to AssetQueryResultOptions",e);
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }
}
