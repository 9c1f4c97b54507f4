/*
 * Turns one page of AssetQueryResults into JSON with totalNumberOfAssets, an assets array and
 * optional geo clusters. The constructor keeps the catalog id and the query's starting index. map
 * looks up the catalog's field definitions through Cache and DB so that AssetToJsonObject can
 * convert each attribute value by its field type.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Cluster;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class AssetQueryResultsToJSONObject implements JSONMapper<AssetQueryResults,JSONObject> {

	private String catalogId;
	private int startIndex;
	
	public AssetQueryResultsToJSONObject(String catalogId, AssetQueryResultOptions options) {
		this.catalogId = catalogId;
		startIndex = options.getStartingIndex();
	}
	
	@Override
	public JSONObject map(AssetQueryResults queryResults) throws Exception {
		
		DB db = new DB();
		// Looked up once per call and shared by every asset's mapping below, keyed by field name.
		Map<String,FieldDefinition> fieldDefs = db.getFieldDefinitionMap(Cache.getCachedCatalogInfo(catalogId).internalId);
		
		JSONObject result = new JSONObject();
		
		result.put("totalNumberOfAssets", queryResults.getTotalNumberOfAssets());
		
		Asset[] assets = queryResults.getAssets();
		// A null assets array leaves out the assets key entirely, while an empty array gives an
		// empty JSON array.
		if(assets != null) {
			JSONArray jsonAssets = new JSONArray();
			result.put("assets", jsonAssets);
			JSONMapper<Asset,JSONObject> mapper = new AssetToJsonObject(fieldDefs);
			for(Asset a : assets) {
				JSONObject jsonAsset = mapper.map(a);
				jsonAssets.put(jsonAsset);
			}
		}
		
		// Clusters are added only when the page starts before the clustered-asset count, e.g.
		// startIndex 20 with 15 clustered assets omits them, while startIndex 0 includes them.
		if(startIndex < queryResults.getTotalNumberOfClusteredAssets()) {
			Cluster[] clusters = queryResults.getClusters();
			if(clusters != null) {
				JSONArray list = new JSONArray();
				for(Cluster cluster : clusters) {
					JSONObject json = new JSONObject();
					json.put("geohash", cluster.getGeohash());
					json.put("count", cluster.getCount());
					// Bounds are ordered west, south, east, north.
					JSONArray bounds = new JSONArray();
					bounds.put(cluster.getWest());
					bounds.put(cluster.getSouth());
					bounds.put(cluster.getEast());
					bounds.put(cluster.getNorth());
					json.put("bounds",bounds);
					list.put(json);
				}
				result.put("clusters", list);
			}
		}
		
		return result;
	}

}
