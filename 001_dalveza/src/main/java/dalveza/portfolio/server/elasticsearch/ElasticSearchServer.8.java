package dalveza.portfolio.server.elasticsearch;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchServer extends ElasticSearch {
    private static final Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);

    private static JSONObject QUERIES = null;
    
  public static String getQueryForMostCommonAssetsForEventTypes(String[] eventTypes, String catalogId, String startingDate, String endingDate) throws JSONException {
      final String AGG_DOWNLOADED_ASSETS = "agg_downloaded_assets";
      final String AGG_FILENAMES = "agg_filenames";
      
      JSONObject main = new JSONObject();
      main.put("size", 0);
      
      JSONObject innerQuery = new JSONObject();
      JSONObject bool = new JSONObject();
      innerQuery.put("bool", bool);
      JSONArray should = new JSONArray();
      bool.put("should", should);
      
      for(String eventType : eventTypes) {
          JSONObject termObject = new JSONObject();
          JSONObject term = new JSONObject();
          termObject.put("term", term);
          term.put("type", eventType);
          should.put(termObject);
      }
      if(startingDate != null && endingDate != null) {
          JSONObject outerQuery = new JSONObject();
          JSONObject filtered = new JSONObject();
          outerQuery.put("filtered", filtered);
          filtered.put("query", innerQuery);
          JSONObject filter = new JSONObject();
          JSONObject range = new JSONObject();
          JSONObject timestamp = new JSONObject();
          timestamp.put("gte", startingDate);
          timestamp.put("lte", endingDate);
          range.put("timestamp", timestamp);
          filter.put("range", range);
          filtered.put("filter", filter);
          main.put("query", outerQuery);
      } else {
          main.put("query", innerQuery);
      }
      
      if(catalogId != null) {
          JSONObject must = new JSONObject();
          bool.put("must", must);
          JSONObject match = new JSONObject();
          must.put("match", match);
          match.put("catalog_id", catalogId);
          bool.put("minimum_should_match", 1);
      }
      JSONObject aggs = new JSONObject();
      JSONObject aggAssets = new JSONObject();
      JSONObject terms = new JSONObject();
      JSONObject aggs2 = new JSONObject();
      JSONObject aggFilenames = new JSONObject();
      JSONObject topHits = new JSONObject();
      JSONObject source = new JSONObject();
      JSONArray assets = new JSONArray();
      assets.put("assets");
      source.put("include", assets);
      topHits.put("size", 1);
      topHits.put("_source", source);
      aggFilenames.put("top_hits", topHits);
      aggs2.put(AGG_FILENAMES, aggFilenames);
      terms.put("field", "assets.asset_id");
      terms.put("size", 0);
      aggAssets.put("terms", terms);
      aggAssets.put("aggs", aggs2);
      aggs.put(AGG_DOWNLOADED_ASSETS, aggAssets);
      main.put("aggs", aggs);
      
      String queryString = main.toString();
          
      return queryString;
    }
    
    private static JSONArray parseResultsFromQueryForMostCommonAssetsForEventType(String resultString) throws JSONException {
        JSONArray ret = new JSONArray();
        
        String[] keysArray = {"asset_id", "filename"};
        Set<String> keys = new HashSet<String>(Arrays.asList(keysArray));
        
        JSONArray buckets = getBucketsFromAggsResult(resultString, "agg_downloaded_assets");
        if (buckets != null) {
            for(int ix=0; ix<buckets.length(); ix++) {
                JSONObject bucket = buckets.getJSONObject(ix);
                Integer count = bucket.getInt("doc_count");
                JSONObject innerAgg = bucket.getJSONObject("agg_filenames");
                JSONObject hits = innerAgg.getJSONObject("hits");
                JSONArray hitsArray = hits.getJSONArray("hits");
                JSONObject hit = hitsArray.getJSONObject(0);
                JSONObject source = hit.getJSONObject("_source");
                JSONArray assets = source.getJSONArray("assets");
                for(int jx=0; jx<assets.length(); jx++) {
                    JSONObject asset = assets.getJSONObject(jx);
                    JSONObject result = parseEvent(asset, keys);
                    result.put("count", count);
                    ret.put(result);
                }
            }
        }
        
        return ret;
    }

    
    private static JSONArray getBucketsFromAggsResult(String json, String aggName) throws JSONException {
        JSONArray buckets = null;
        
        JSONObject esResults = new JSONObject(json);
        JSONObject aggsObject = esResults.optJSONObject("aggregations");
        if (aggsObject != null) {
            JSONObject searchTerms = aggsObject.optJSONObject(aggName);
            if (searchTerms != null) {
                buckets = searchTerms.optJSONArray("buckets");
            }
        }
        
        return buckets;
    }
    
    
    private static JSONArray parseResultsForQuckfindSearchTermCounts(String resultString) throws JSONException {
        JSONArray result = new JSONArray();
        
        JSONArray buckets = getBucketsFromAggsResult(resultString, "search_terms");
        if (buckets != null) {
            for(int ix=0; ix<buckets.length(); ix++) {
                JSONObject bucket = buckets.getJSONObject(ix);
                JSONObject o = new JSONObject();
                o.put("count",bucket.getInt("doc_count"));
                o.put("term", bucket.getString("key"));
                o.put("application", parseApplicationTypeBuckets(bucket));
                result.put(o);
            }
        }
        
        return result;
    }

    private static String parseApplicationTypeBuckets(JSONObject bucket) throws JSONException {
        String result = "";
        
        JSONArray eventTypeBuckets = bucket.getJSONObject("event_types").getJSONArray("buckets");
        boolean isClient = false, isNetpublish = false;
        for(int ix2=0; ix2<eventTypeBuckets.length(); ix2++) {
            String eventType = eventTypeBuckets.getJSONObject(ix2).getString("key");
            switch (eventType) {
            case "audit,quickfind,search_term":
                isClient = true;
                break;
            case "netpublish,quickfind,search_term":
                isNetpublish = true;
                break;
            }
            if (isNetpublish && isClient) break;
        }
        if (isClient) {
            result = "client";
        }
        if (isNetpublish) {
            if (!result.isEmpty()) {
                result += ",";
            }
            result += "netpublish";
        }
        
        return result;
    }

    
    private static JSONObject parseEvent(JSONObject container, Set<String> keys) throws JSONException {
        JSONObject result = new JSONObject();
        for(String key : keys) {
            if(container.has(key)) {
                String value = container.getString(key);
                result.put(key, value);
            }
        }
        return result;
    }

    
    private static class RecentlyUpdatedAssetManager extends Thread {
        private static final long kElasticSearchLatency = 1500L;

        private Map<String, Long> recentlyUpdatedAssets = new HashMap<String, Long>();

        private boolean shouldShutdown = false;
        
        public void shutdown() { shouldShutdown = true; interrupt(); }

        private static long timeToWait(long lastUpdated) {
            return (lastUpdated + kElasticSearchLatency) - System.currentTimeMillis();
        }

        public RecentlyUpdatedAssetManager() {
            super("Recently Updated Asset Manager");
        }

        private void pruneRecentlyUpdatedAssets() {
            synchronized (this.recentlyUpdatedAssets) {
                List<String> toRemove = new ArrayList<String>();
                for (Map.Entry<String, Long> entry : this.recentlyUpdatedAssets.entrySet()) {
                    if (timeToWait(entry.getValue()) <= 0) {
                        toRemove.add(entry.getKey());
                    }
                }
                for (String key : toRemove) {
                    recentlyUpdatedAssets.remove(key);
                }
            }
        }

        @Override
        public void run() {
            while (!shouldShutdown) {
                try {
                    Thread.sleep(5000);
                } catch (Exception ex) {}
                if (shouldShutdown) break;
                pruneRecentlyUpdatedAssets();
            }
        }

        public void flagRecentlyUpdated(String assetId) { 
            synchronized(recentlyUpdatedAssets) {
                recentlyUpdatedAssets.put(assetId, System.currentTimeMillis()); 
            }
        }

        public boolean waitForElasticSearchLatency(String assetId) {
            boolean result = false;
            while (assetId != null) {
                Long lastUpdated = null;
                synchronized(recentlyUpdatedAssets) {
                    lastUpdated = recentlyUpdatedAssets.get(assetId);
                }
                if (lastUpdated == null) {
                    break;
                }
                long timeToWait = timeToWait(lastUpdated);
                if (timeToWait <= 0) {
                    break;
                }
                result = true;
                try {
                Thread.sleep(timeToWait);
                } catch (Exception ex) {}
            }
            return result;
        }

        private static class RecentlyAddedPathEntry {
            public final long time = System.currentTimeMillis();
            public final String assetId;
            
            public RecentlyAddedPathEntry(String assetId) {
                this.assetId = assetId;
            }
        }

        private final Map<String, Map<String, RecentlyAddedPathEntry>> recentlyAddedPaths = new HashMap<String, Map<String, RecentlyAddedPathEntry>>();

        public void setRecentlyAddedPathAndId(String catalogId, String path, String assetId) {
            synchronized(recentlyAddedPaths) {
                Map<String, RecentlyAddedPathEntry> catalogPaths = recentlyAddedPaths.get(catalogId);
                if (catalogPaths == null) {
                    catalogPaths = new HashMap<String, RecentlyAddedPathEntry>();
                    recentlyAddedPaths.put(catalogId, catalogPaths);
                }
                catalogPaths.put(path, new RecentlyAddedPathEntry(assetId));
            }
        }

        public String getRecentlyAddedAssetId(String catalogId, String path) {
            String assetId = null;
            synchronized(recentlyAddedPaths) {
                Map<String, RecentlyAddedPathEntry> catalogPaths = recentlyAddedPaths.get(catalogId);
                if (catalogPaths != null) {
                    long now = System.currentTimeMillis();
                    List<String> pathsToRemove = new ArrayList<String>();
                    for (Map.Entry<String, RecentlyAddedPathEntry> entry : catalogPaths.entrySet()) {
                        if (now - entry.getValue().time > kElasticSearchLatency) {
                            pathsToRemove.add(entry.getKey());
                        }
                    }
                    for (String pathToRemove : pathsToRemove) {
                        catalogPaths.remove(pathToRemove);
                    }
                    RecentlyAddedPathEntry recentlyAdded = catalogPaths.get(path);
                    if (recentlyAdded != null) {
                        assetId = recentlyAdded.assetId;
                    }
                }
            }
            return assetId;
        }
    }

    private static RecentlyUpdatedAssetManager recentlyUpdatedAssetManager = new RecentlyUpdatedAssetManager();

    public static void shutdownRecentlyAddedAssetsManager() {
        recentlyUpdatedAssetManager.shutdown();
    }

    public static class UpdatePathsReader extends ElasticSearch.BulkProcessReader {

        String sourceLine;

        public UpdatePathsReader(String catalogId, String sourcePath, String destinationPath) throws Exception {
            super(ElasticSearchServer.indexNameFromCatalogId(Cache.getCachedCatalogInfo(catalogId).internalId));
            JSONObject source = new JSONObject();
            source.put("script_file", "update-paths");
            JSONObject params = new JSONObject();
            params.put("pathFieldName", "Path");
            params.put("directoryPathFieldName", "Directory Path");
            params.put("sourcePath", sourcePath);
            params.put("destinationPath", destinationPath);
            source.put("params", params);
            sourceLine = source.toString()+"\n";
        }

        public void writeBulkEntry(Object value) throws IOException {
            String actionLine = "{\"update\":{\"_id\":\""+value+"\",\"_type\":\"asset\",\"_index\":\""+indexName+"\"}}\n";
            out.write(actionLine.getBytes("UTF-8"));
            out.write(sourceLine.getBytes("UTF-8"));
        }
    }

    public static JSONArray getTopExtensions() throws Exception {
        String uri = "/cat_*/_search"+(IS_VERSION_5 ? "" : "?search_type=count");
        String content = copyJsonObject("topExtensions").toString();
        JSONObject jsonResult = new JSONObject(ElasticSearch.sendToElasticSearch("GET", uri, content));
        JSONArray result = new JSONArray();
        try {
            JSONArray jsonArray = jsonResult.getJSONObject("aggregations").getJSONObject("extensions").getJSONArray("buckets");
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject bucket = jsonArray.getJSONObject(i);
                JSONObject extensionData = new JSONObject();
                result.put(extensionData);
                extensionData.put("extension", bucket.getString("key"));
                extensionData.put("count", bucket.getInt("doc_count"));
            }
        } catch (JSONException ex) {
            log.warn("Could not log top exceptions--there may not be any assets.");
            log.debug(ex.getMessage(), ex);
        }
        return result;
    }

    public static JSONArray getTopExtensionsWithFileSize(String catalogId, boolean bySizeOnDisk, int maxExtensions) throws Exception {
        String internalCatId = null;
        if (catalogId != null) {
            internalCatId = String.valueOf(Cache.getCachedCatalogInfo(catalogId).internalId);
        }
        if (maxExtensions <= 0) {
            maxExtensions = 1000;
        }
        String uri = "/cat_"+(catalogId == null ? "*" : internalCatId)+"/_search"+(IS_VERSION_5 ? "" : "?search_type=count");
        String queryKey = bySizeOnDisk ? "topExtensionsBySizeOnDiskWithCount" : "topExtensionsByCountWithSizeOnDisk";
        String content = addParam("numberOfBuckets", String.valueOf(maxExtensions), QUERIES.getJSONObject(queryKey).toString());
        JSONObject jsonResult = new JSONObject(ElasticSearch.sendToElasticSearch("GET", uri, content));
        JSONArray result = new JSONArray();
        try {
            JSONArray jsonArray = jsonResult.getJSONObject("aggregations").getJSONObject("extensions").getJSONArray("buckets");
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject bucket = jsonArray.getJSONObject(i);
                JSONObject extensionData = new JSONObject();
                result.put(extensionData);
                extensionData.put("extension", bucket.getString("key"));
                extensionData.put("count", bucket.getInt("doc_count"));
                JSONObject fileSize = bucket.optJSONObject("fileSize");
                extensionData.put("sizeOnDisk", fileSize == null ? 0.0 : fileSize.getDouble("value"));
            }
        } catch (JSONException ex) {
            log.warn("Could not log top exceptions--there may not be any assets.");
            log.debug(ex.getMessage(), ex);
        }
        return result;
    }

    private static void addSortField(String catalogGuid, JSONArray sort, String fieldName, boolean asc) throws JSONException, DamEspException {
        FieldDefinition fd = Cache.getCachedFieldDefinitionByName(catalogGuid, fieldName);
        String n = fieldName;
        if (null != fd) {
            if (fd.getType() == 0 || fd.getType() == 4 || fd.getType() == 5) {
                n = fd.getInternalName() + ".collated";
            }
        }
        JSONObject field = new JSONObject();
        JSONObject fieldOrder = new JSONObject();
        fieldOrder.put("order", asc ? "asc" : "desc");
        field.put(n, fieldOrder);
        sort.put(field);
    }

    public static long countAssets(String catalogGuid) throws Exception {
        String uri = null;
        if (null == catalogGuid) {
            uri = makeAssetTypeUri();
        }
        else {
            uri = makeAssetTypeUri(catalogGuid);
        }
        uri += "_count";
        String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, null);
        JSONObject esResults = new JSONObject(jsonDoc);
        return esResults.getLong("count");
    }

    protected static String makeAssetTypeUri() throws DamEspException {
        return makeUriForType("asset");
    }

    protected static String makeGalleryTypeUri(String catalogGuid) throws DamEspException {
        StringBuilder sb = new StringBuilder(makeUriForType(catalogGuid, "collection"));
        return sb.toString();
    }

    protected static String makeAssetTypeUri(String catalogGuid) throws DamEspException {
        return makeUriForType(catalogGuid, "asset");
    }

    protected static String makeUriForType(String catalogGuid, String type) throws DamEspException {
        StringBuilder sb = new StringBuilder("/");
        String catalogIndexName = getCatalogIndexNameFromGuid(catalogGuid);
        sb.append(catalogIndexName);
        sb.append("/");
        sb.append(type);
        sb.append("/");

        return sb.toString();
    }

    protected static String getCatalogIndexNameFromGuid(String catalogGuid) throws DamEspException {
        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
        return indexNameFromCatalogId(info.internalId);
    }
}
