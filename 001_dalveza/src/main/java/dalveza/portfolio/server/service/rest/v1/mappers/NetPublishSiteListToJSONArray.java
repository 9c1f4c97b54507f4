/*
 * Converts a list of sites into a JSON array in list order, delegating each element to
 * NetPublishSiteToJSONObject. The list must be non-null.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;

public class NetPublishSiteListToJSONArray implements JSONMapper<List<NetPublishSite>, JSONArray> {
    @Override
    public JSONArray map(List<NetPublishSite> siteList) throws RestFault {
        NetPublishSiteToJSONObject npSiteMapper = new NetPublishSiteToJSONObject();
        JSONArray result = new JSONArray();
        // One mapper instance is reused for every site. A RestFault from any site ends the whole
        // call, so no partial array is returned.
        for (NetPublishSite site: siteList) {
            result.put(npSiteMapper.map(site));
        }

        return result;
    }
}
