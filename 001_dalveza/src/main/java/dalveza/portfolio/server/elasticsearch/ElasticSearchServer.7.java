package dalveza.portfolio.server.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.ElasticSearch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

public class ElasticSearchServer extends ElasticSearch
{
    private final static Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);
    
    private final static List<String> excludedFromAll = Arrays.asList(new String[] { "SuggestedKeywords" });

    private static JSONObject QUERIES = null;

    private static String assetToJson(Asset asset, Map<String, FieldDefinition> nameMapFieldDefinition, List<MultiValuedAttribute> ignored, String catalogGuid) throws JSONException, DamEspException
    {
        JSONObject o = new JSONObject();
        JSONObject suggestedTerms = new JSONObject();
        JSONArray input = new JSONArray();
        Map<String, String> internalToSystemName = dalveza.portfolio.server.manager.Cache.getCachedCatalogInfo(catalogGuid).internalToSystemName;

        suggestedTerms.put("input", input);
        o.put("all_suggest", suggestedTerms);

        for (MultiValuedAttribute mva : asset.getAttributes())
        {
            FieldDefinition fd;
            
            fd = nameMapFieldDefinition.get(mva.getName());
            
            //
            // can't find directly from nameMapFieldDefinition, try again with internal to system mapping
            //
            if (fd == null && (fd = nameMapFieldDefinition.get(internalToSystemName.get(mva.getName()))) == null)
            {
                // still not found, skip the attribute
                continue;
            }
                
            if (mva.getValues() == null)
            {
                continue;
            }
            if (fd.getType() == 6)
            {
                ignored.add(mva);
                continue;
            }

            String internalName = fd.getInternalName();
            JSONArray array = null;
            if (fd.isMultivalued())
            {
                array = new JSONArray();
                o.put(fd.getInternalName(), array);
            }

            for (String s : mva.getValues())
            {
                switch (fd.getType())
                {
                    case 1:
                        {
                            long v = 0;
                            try
                            {
                                v = Long.valueOf(s);
                            }
                            catch (NumberFormatException e)
                            {
                                log.debug("ElasticSearchServer.assetToJson: Field data does not match type for " + fd.getSystemName());
                                break;
                            }
                            if (array == null) o.put(internalName, v);
                            else array.put(v);
                        }
                        break;

                    case 2:
                        {
                            double v = 0.0f;
                            try
                            {
                                v = Double.valueOf(s);
                            }
                            catch (NumberFormatException e)
                            {
                                log.debug("ElasticSearchServer.assetToJson: Field data does not match type for " + fd.getSystemName());
                                break;
                            }
                            if (array == null) o.put(internalName, v);
                            else array.put(v);
                        }
                        break;

                    case 3:
                        {
                            Date d = DateUtils.stringToDate2(s, false);
                            if (d == null)
                            {
                                log.debug("ElasticSearchServer.assetToJson: Field data does not match type for " + fd.getSystemName());
                                break;
                            }
                            if (array == null) o.put(internalName, s);
                            else array.put(s);
                        }
                        break;

                    case 7:
                        {
                            boolean v = "true".equals(s);
                            if (array == null) o.put(internalName, v);
                            else array.put(v);
                        }
                        break;

                    case 8:
                        try
                        {
                            JSONObject o_geo = new JSONObject(s);
                            if (array == null) o.put(internalName, o_geo);
                            else array.put(o_geo);
                        }
                        catch (JSONException e)
                        {
                            log.debug("ElasticSearchServer.assetToJson: Field data does not match type for " + fd.getSystemName());
                        }
                        break;

                    case 9:
                        try
                        {
                            JSONArray o_geo = new JSONArray(s);
                            if (array == null) o.put(internalName, o_geo);
                            else array.put(o_geo);
                        }
                        catch (JSONException e)
                        {
                            log.debug("ElasticSearchServer.assetToJson: Field data does not match type for " + fd.getSystemName());
                        }
                        break;

                    default:
                        s = cleanUpTextForElasticSearch(s);
                        if (array == null) o.put(internalName, s);
                        else array.put(s);
                        if (!excludedFromAll.contains(internalToSystemName.get(internalName)))
                        {
                            // Completion terms are truncated to 256 characters.
                            String completionTerm = s;
                            if (completionTerm != null && completionTerm.length() > 256)
                            {
                                completionTerm = completionTerm.substring(0, 256);
                            }
                            // Add the field to the all_suggest array for completion suggestions.
                            input.put(completionTerm);
                        }
                        break;
                }
            }
        }
        return o.toString();
    }

    /**
     * Replaces the Unit Separator character with a space, and truncates the text
     * if it is too long.
     */
    private static String cleanUpTextForElasticSearch(String s)
    {
        if (s == null)
        {
            return null;
        }

        int kMaxTextLength = 2 * 1000 * 1000;
        if (s.length() > kMaxTextLength)
        {
            s = s.substring(0, kMaxTextLength);
        }
        s = s.replace((char) 31, (char) 32); // Unit Separator becomes a space.
        return s;
    }

    private static AssetQuery getGetAssetByPathQuery(String path)
    {
        AssetQuery assetQuery = new AssetQuery();
        AssetQueryTerm aqt = new AssetQueryTerm();
        aqt.setFieldName("Path");
        aqt.setOperator(QueryOperator.equalValue);
        aqt.setValues(new String[] { path });
        assetQuery.setQueryTerm(aqt);
        return assetQuery;
    }

    /**
     * Tracks recent updates so we know when elasticsearch will be showing fresh results.
     */
    private static RecentlyUpdatedAssetManager recentlyUpdatedAssetManager = new RecentlyUpdatedAssetManager();

    public static final String EVENT_TOKEN_APPLICATION_CLIENT = "client";
    public static final String EVENT_TOKEN_APPLICATION_NETPUBLISH = "netpublish";

    static
    {
        recentlyUpdatedAssetManager.start();
    }

    /**
     * Signals that changes may have been made to an asset, so we should postpone using its ElasticSearch document until it certainly reflects those changes.
     * 
     * @param assetId
     *            the asset's ElasticSearch id
     */
    
    public static void flagRecentlyUpdated(String assetId)
    {
        recentlyUpdatedAssetManager.flagRecentlyUpdated(assetId);
    }

    
    public static void setRecentlyAddedPathAndId(String catalogId, String path, String assetId)
    {
        recentlyUpdatedAssetManager.setRecentlyAddedPathAndId(catalogId, path, assetId);
    }

    public static String getRecentlyAddedAssetId(String catalogId, String path)
    {
        return recentlyUpdatedAssetManager.getRecentlyAddedAssetId(catalogId, path);
    }

    /**
     * Attempts to retrieve an asset with the given path.
     * 
     * @return asset having the path, if found, otherwise null.
     * @throws DamEspException
     */
    private static Asset getAssetAndVerifyPath(String catalogId, String path, AssetQuery assetQuery, AssetQueryResultOptions resultOptions) throws DamEspException
    {
        AssetQueryResults aqr = getAssets(catalogId, assetQuery, resultOptions, null);
        path = path.toLowerCase();
        for (Asset asset : aqr.getAssets())
        {
            String assetPath = asset.getSingleValueForName("Path");
            if (assetPath != null)
            {
                if (path.equals(assetPath.toLowerCase()))
                {
                    return asset;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves an asset using its path.
     * 
     * @param path
     *            asset path to search for
     * @param fields
     *            (optional) specific set of fields to retrieve (Note: a field will automatically be added for path.)
     * @return asset found, or null if none matches
     * @throws DamEspException
     *             if the asset was still flagged as recently updated after the maximum number of tries
     */
    public static Asset getAssetByPath(String catalogId, String path, Set<String> fields) throws DamEspException
    {
        AssetQuery assetQuery = getGetAssetByPathQuery(path);
        AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
        if (fields != null)
        {
            fields.add("Path");
            resultOptions.setFieldNames(fields.toArray(new String[] {}));
        }

        Asset result = null;
        int counter;
        int kMaxTries = 10;
        for (counter = 0; counter < kMaxTries; counter++)
        {
            if (result == null)
            {
                // Retrieve the asset from elasticsearch and check its path.
                result = getAssetAndVerifyPath(catalogId, path, assetQuery, resultOptions);
                if (result == null)
                {
                    break; // Cannot retrieve the asset at all.
                }
            }
            if (result == null || recentlyUpdatedAssetManager.waitForElasticSearchLatency(result.getAssetId()) == false) break;
        }
        if (counter == kMaxTries)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "Unable to retrieve elasticsearch document for '" + path + "' because it was recently updated " + kMaxTries + " times");
        }

        return result;
    }

    /**
     * Used to get the most common values used in the given field.
     * 
     * @param catalogId
     * @param fieldName
     * @param maxSize
     * @return JSONArray of JSONObjects "value" and "count".
     * @throws Exception
     */
    public static JSONArray getAssetCountsForField(String catalogId, String fieldName, int maxSize) throws Exception
    {
        String uri = (null == catalogId ? makeAssetTypeUri() : makeAssetTypeUri(catalogId)) + "_search";
        JSONObject queryObject = getQueryForAssetCountsForField(fieldName, maxSize);
        String query = queryObject.toString();
        String jsonString = ElasticSearch.sendToElasticSearch("GET", uri, query);
        JSONArray results = parseResultsFromAssetCountsForField(jsonString, true);
        return results;
    }

    /**
     * Retrieves the list of galleries that contain a given asset.
     *
     * @param catalogGuid The catalog
     * @param assetId The asset
     * @return A list of galleries that contain the asset, or an empty list
     */
    public static List<String> getContainingGalleriesForAssetNoError(String catalogGuid, long assetId)
    {
        List<String> galleryIds = new ArrayList<>();

        Map<String, Object> o = new HashMap<>();
        Map<String, Object> query = new HashMap<>();
        Map<String, Object> hasParent = new HashMap<>();
        Map<String, Object> hasParentQuery = new HashMap<>();
        Map<String, Object> matchQuery = new HashMap<>();

        matchQuery.put("_id", assetId);
        hasParentQuery.put("match", matchQuery);
        hasParent.put("query", hasParentQuery);
        hasParent.put("type", "asset");
        query.put("has_parent", hasParent);
        o.put("query", query);

        String content;

        try
        {
            content = new ObjectMapper().writeValueAsString(o);
        }
        catch (JsonProcessingException e)
        {
            log.info("Error writing request to retrieve containing galleries from catalog: " + catalogGuid + " for asset: " + assetId, e);
            return galleryIds;
        }

        try
        {
            JSONObject r = new JSONObject(sendToElasticSearch("GET", makeGalleryTypeUri(catalogGuid) + "_search", content));
            JSONObject hits = r.optJSONObject("hits");
            if (null == hits)
            {
                log.info("Get containing galleries for asset request returned unexpected request: " + r.toString());
            }
            else
            {
                if (0 == hits.getInt("total"))
                {
                    log.debug("No galleries found for asset: " + assetId);
                }
                else
                {
                    JSONArray hitsArray = hits.optJSONArray("hits");
                    if (null == hitsArray)
                    {
                        log.info("Get containing galleries for asset request returned unexpected request: " + r.toString());
                    }
                    else
                    {
                        for (int i=0 ; i<hitsArray.length() ; i++)
                        {
                            JSONObject hit = hitsArray.getJSONObject(i);
                            String id = hit.getString("_id");
                            galleryIds.add(id.substring(0, id.indexOf('_')));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("Error retrieving containing galleries from catalog: " + catalogGuid + " for asset: " + assetId, e);
        }

        return galleryIds;
    }

    /**
     * Builds the aggregation query that counts the values of the given fieldName.
     * 
     * @param fieldName
     * @return
     * @throws JSONException
     */
    private static JSONObject getQueryForAssetCountsForField(String fieldName, int maxSize) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("size", 0);

        // Terms aggregation on the field
        JSONObject keywordCounts = new JSONObject();

        JSONObject keywordTerm = new JSONObject();
        keywordTerm.put("field", fieldName);
        keywordTerm.put("size", maxSize);

        keywordCounts.put("terms", keywordTerm);

        JSONObject aggs = new JSONObject();
        aggs.put("field_counts", keywordCounts);

        o.put("aggs", aggs);

        if ("Keywords".equals(fieldName))
        {
            JSONObject smartKeywordsCounts = new JSONObject();

            JSONObject smartKeywordTerm = new JSONObject();
            smartKeywordTerm.put("field", "SuggestedKeywords");
            smartKeywordTerm.put("size", maxSize);

            smartKeywordsCounts.put("terms", smartKeywordTerm);

            aggs.put("smart_keyword_counts", smartKeywordsCounts);
        }

        return o;
    }

    /**
     * The results for this query are formated like this:
     * 
     * <pre>
     *{
     * "aggregations": {
     *   "field_counts": {
     *      "buckets": [
     *          { "key": "4-net", "doc_count": 1039 },
     *          { "key": "4-Bank Photos for Wording", "doc_count": 975 },
     *          { "key": "4-Sports Action", "doc_count": 524 },
     *      ],
     *      "sum_other_doc_count": 46586,
     *      "doc_count_error_upper_bound": 7
     *   }
     * }
     *}
     *</pre>
     * 
     * We want to change that to something like this:
     * 
     * <pre>
     * [{"value": "acme", "count": 14, "smart": true}]
     * </pre>
     * 
     * @param jsonString
     * @return
     * @throws JSONException
     */
    private static JSONArray parseResultsFromAssetCountsForField(String jsonString, boolean keywordsQuery) throws JSONException
    {
        JSONObject esResults = new JSONObject(jsonString);
        JSONObject aggsObject = esResults.getJSONObject("aggregations");
        JSONObject fieldCountsObject = aggsObject.getJSONObject("field_counts");

        JSONArray buckets = fieldCountsObject.getJSONArray("buckets");
        Map<String, JSONObject> fields = new HashMap<String, JSONObject>();
        for (int ix = 0; ix < buckets.length(); ix++)
        {
            JSONObject objectFromES = buckets.getJSONObject(ix);
            String value = objectFromES.getString("key");
            Integer count = objectFromES.getInt("doc_count");
            JSONObject resultObject = new JSONObject();
            resultObject.put("value", value);
            resultObject.put("count", count);
            fields.put(value, resultObject);
        }

        if (keywordsQuery)
        {
            JSONObject smartKeywordsCountsObject = aggsObject.getJSONObject("smart_keyword_counts");

            JSONArray skBuckets = smartKeywordsCountsObject.getJSONArray("buckets");
            for (int ix = 0; ix < skBuckets.length(); ix++)
            {
                JSONObject o = skBuckets.getJSONObject(ix);
                String value = o.getString("key");

                JSONObject keyword = fields.get(value);
                if (keyword != null)
                {
                    keyword.put("smart", true);
                }
            }
        }

        // Sort results by count.
        List<JSONObject> values = new ArrayList<JSONObject>(fields.values());
        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2)
            {
                Integer o1Count = 0;
                Integer o2Count = 0;
                try
                {
                    o1Count = o1.getInt("count");
                    o2Count = o2.getInt("count");
                }
                catch (JSONException e)
                {
                    log.error(e.getMessage(), e);
                }
                return Integer.compare(o1Count, o2Count);
            }
        };
        Collections.sort(values, Collections.reverseOrder(comparator));

        return new JSONArray(values);
    }

    private static String getUriForEventQuery()
    {
        return "/global/event/_search";
    }

    /**
     * Retrieves a list of deleted assets' metadata.
     * 
     * @param catalogId
     *            the catalog to search (optional)
     * @param timestamp
     *            only deletions after this timestamp are returned
     * @return list of deleted assets' metadata
     * @throws Exception
     */
    public static JSONArray getAssetDeletions(String catalogId, long timestamp) throws Exception
    {
        String uri = getUriForEventQuery();
        String query = getQueryStringForAssetDeletions(catalogId, timestamp);
        String jsonString = ElasticSearch.sendToElasticSearch("GET", uri, query);
        JSONArray results = parseResultsFromQueryForAssetDeletions(jsonString);
        return results;
    }

    // {
    // "query" : {
    // "match": {
    // "type" : "audit,asset,deleted"
    // }
    // },
    // "filter": {
    // "bool": {
    // "must": [
    // { "range" : { "timestamp" : { "gt" : 1458162822645 } } }
    // ]
    // }
    // },
    // "sort" : [ "timestamp" ],
    // "size" : 10000
    // }
    private static String getQueryStringForAssetDeletions(String catalogId, long timestamp) throws JSONException
    {
        JSONObject result = new JSONObject();

        JSONObject query = new JSONObject();
        JSONObject match = new JSONObject();
        match.put("type", "audit,asset,deleted");
        query.put("match", match);
        result.put("query", query);

        JSONObject filter = new JSONObject();
        JSONObject bool = new JSONObject();
        JSONArray must = new JSONArray();

        JSONObject rangeTerm = new JSONObject();
        JSONObject range = new JSONObject();
        JSONObject timestampJson = new JSONObject();
        timestampJson.put("gt", timestamp);
        range.put("timestamp", timestampJson);
        rangeTerm.put("range", range);
        must.put(rangeTerm);

        if (catalogId != null)
        {
            JSONObject term = new JSONObject();
            JSONObject catTerm = new JSONObject();
            catTerm.put("catalog_id", catalogId);
            term.put("term", catTerm);
            must.put(term);
        }

        bool.put("must", must);
        filter.put("bool", bool);
        result.put("filter", filter);

        JSONArray sort = new JSONArray();
        sort.put("timestamp");
        result.put("sort", sort);

        result.put("size", 10000);

        return result.toString();
    }

    /**
     * The results for this query are formated like this:
     * 
     * <pre>
     *} 
     * "took": 0,
     * "timed_out": false,
     * "_shards": {
     * "total": 1,
     * "successful": 1,
     * "failed": 0
     * },
     * "hits": {
     * "total": 2,
     * "max_score": null,
     * "hits": [
     * {
     * "_index": "global",
     * "_type": "event",
     * "_id": "1458162838045_ea502af9",
     * "_score": 1,
     * "_source": "{\"timestamp\":\"1458162838045\",\"type\":\"netpublish,asset,deleted\",\"assets\":[{\"asset_id\":\"461-2018\",\"type\":\"image/jpeg\",\"filename\":\"beautiful ocean picture.JPG\"}]}",
     * "sort": [
     * 1458162838045,
     * 1458162838045
     * ]
     * }
     * ]
     * }
     *</pre>
     * 
     * We want to change that to something like this:
     * 
     * <pre>
     * [{"filename": "beautiful ocean picture.JPG","timestamp": 1458162838045,"asset_id": "461-2018" }]
     * </pre>
     * 
     * @param resultFromES
     *            The result from Elasticsearch
     * @return The results munged into a nice array
     * @throws JSONException
     */
    private static JSONArray parseResultsFromQueryForAssetDeletions(String resultFromES) throws JSONException
    {
        String[] keysArray = { "asset_id", "filename", "timestamp" };
        Set<String> keys = new HashSet<String>(Arrays.asList(keysArray));
        return parseResultsFromQueryForAssetAuditEvents(resultFromES, keys);
    }

    /**
     * Retrieves the list of audit events for a given asset.
     * 
     * @param assetId
     *            the asset whose events are retrieved
     * @return list of the asset's audit events (type, username and timestamp)
     * @throws Exception
     */
    public static JSONArray getAssetAuditEvents(String assetId) throws Exception
    {
        String uri = getUriForEventQuery();
        String query = getQueryStringForAssetAuditEvents(assetId);
        String jsonString = ElasticSearch.sendToElasticSearch("GET", uri, query);
        String[] keysArray = { "type", "username", "timestamp" };
        Set<String> keys = new HashSet<String>(Arrays.asList(keysArray));
        JSONArray results = parseResultsFromQueryForAssetAuditEvents(jsonString, keys);
        return results;
    }

    /**
     * { "query": { "bool": { "must": [ { "wildcard": { "type": "audit,asset*" } }, { "match": { "asset_id": "64da6675-1409205840" } } ] } }, sort: {"timestamp": "asc"} }
     * 
     * @param assetId
     * @return
     */
    private static String getQueryStringForAssetAuditEvents(String assetId)
    {
        return "{\n" + " \"query\": {\n" + "  \"bool\": {\n" + "   \"must\": [\n" + "    { \n" + "     \"wildcard\": {\n" + "      \"type\" : \"audit,asset*\"\n" + "     }\n" + "    },\n"
                + "    {\n" + "     \"match\": {\n" + "      \"asset_id\" : " + JSONObject.quote(String.valueOf(assetId)) + "\n" + "     }\n" + "    }\n" + "   ]\n" + "  }\n" + " },\n"
                + " \"sort\": { \"timestamp\": \"asc\" }\n" + "}";
    }

    /**
     * The results for this query are formated like this:
     * 
     * <pre>
     *{
     * "hits": {
     *   "total": 2,
     *   "max_score": null,
     *   "hits": [
     *     {
     *       "_index": "global",
     *       "_type": "event",
     *       "_id": "c81e266a-99c0-4830-811f-430965efd053_ea502af9",
     *       "_score": 1,
     *       "_source": {
     *         "timestamp": "1458162838045",
     *         "type": "audit,asset,deleted",
     *         "username": "exampleuser",
     *         "assets": [
     *           {
     *             "asset_id": "461-2018",
     *             "filename": "beautiful ocean picture.JPG"
     *           }
     *         ]
     *       },
     *       "sort": [
     *         1458162838045,
     *         1458162838045
     *       ]
     *     },
     *     {
     *       "_index": "global",
     *       "_type": "event",
     *       "_id": "31d9a089-ee64-46bd-a298-fd20e6acf064_d6f64ce0",
     *       "_score": 1,
     *       "_source": {
     *         "timestamp": "1458168659693",
     *         "type": "audit,asset,update",
     *         "username": "exampleuser",
     *         "assets": [
     *           {
     *             "asset_id": "461-2018",
     *             "filename": "beautiful ocean picture.JPG"
     *           }
     *         ]
     *       },
     *       "sort": [
     *         1458168659693,
     *         1458168659693
     *       ]
     *     }
     *   ]
     * }
     *</pre>
     * 
     * We want to change that to something like this:
     * 
     * <pre>
     * [{    "filename" : "beautiful ocean picture.JPG","type" : "audit,asset,deleted","username" : "exampleuser", "timestamp" : "1458162838045" },
     *   {   "filename": "beautiful ocean picture.JPG", "type" : "audit,asset,update", "username" : "exampleuser", "timestamp" : "1458168659693"}]
     * </pre>
     * 
     * @param resultString
     *            the JSON string returned by the ES query
     * @param keys
     *            The keys of the events to return.
     * @return The results munged into a nice array
     * @throws JSONException
     */
    private static JSONArray parseResultsFromQueryForAssetAuditEvents(String resultString, Set<String> keys) throws JSONException
    {
        JSONArray ret = new JSONArray();
        JSONObject esResults = new JSONObject(resultString);
        JSONObject hits = esResults.getJSONObject("hits");
        JSONArray hitsArray = hits.getJSONArray("hits");
        for (int ix = 0; ix < hitsArray.length(); ix++)
        {
            JSONObject hit = hitsArray.getJSONObject(ix);
            JSONObject source = hit.getJSONObject("_source");
            String username = source.getString("username");
            String eventType = source.getString("type");
            String timestamp = source.getString("timestamp");
            JSONArray assets = source.getJSONArray("assets");
            for (int jx = 0; jx < assets.length(); jx++)
            {
                JSONObject asset = assets.getJSONObject(jx);
                JSONObject resultEvent = parseEvent(asset, keys);
                if (keys.contains("type"))
                {
                    resultEvent.put("type", eventType);
                }
                if (keys.contains("username"))
                {
                    resultEvent.put("username", username);
                }
                if (keys.contains("timestamp"))
                {
                    resultEvent.put("timestamp", timestamp);
                }
                ret.put(resultEvent);
            }
        }
        return ret;
    }

    private static JSONObject queryObjectWithSingleParameter(String key, String parameterName, String parameterValue) throws JSONException
    {
        return new JSONObject(addParam(parameterName, parameterValue, QUERIES.getJSONObject(key).toString()));
    }

    private static JSONObject queryObjectWithTwoParameters(String key, String param1Name, String param1Value, String param2Name, String param2Value) throws JSONException
    {
        return new JSONObject(addParam(param2Name, param2Value, addParam(param1Name, param1Value, QUERIES.getJSONObject(key).toString())));
    }

    private static JSONObject copyJsonObject(String key) throws JSONException
    {
        return new JSONObject(QUERIES.getJSONObject(key).toString());
    }

    /**
     * Returns search terms from quickfind searches, and their frequencies.
     * 
     * @param catalogId
     *            (optional) the catalog within which you want to find search term counts
     * @param startingDate
     *            the function will return search terms from events AFTER this starting date
     * @param endingDate
     *            the function will return search terms from events BEFORE this ending date
     * @param maxRows
     *            the maximum size of array returned.
     * @return an array of search terms and their frequencies e.g. [{“term” : “montana” , “count” : 5 },{“term” : “disney” , “count” : 2 }]
     * @throws Exception
     */
    public static JSONArray getQuickfindSearchTermCounts(String catalogId, String startingDate, String endingDate, int maxRows) throws Exception
    {
        JSONObject requestBody = new JSONObject();
        JSONObject aggs = copyJsonObject("search_terms_aggregation");

        aggs.getJSONObject("search_terms").getJSONObject("terms").put("size", maxRows);
        requestBody.put("aggs", aggs);

        JSONObject query = copyJsonObject("boolean_query");
        requestBody.put("query", query);

        JSONArray should = query.getJSONObject("bool").getJSONArray("should");

        should.put(queryObjectWithSingleParameter("event_type_clause", "eventType", "audit,quickfind,search_term"));
        should.put(queryObjectWithSingleParameter("event_type_clause", "eventType", "netpublish,quickfind,search_term"));
        query.getJSONObject("bool").put("minimum_should_match", 1);

        JSONArray must = query.getJSONObject("bool").getJSONArray("must");
        if (catalogId != null)
        {
            must.put(queryObjectWithSingleParameter("event_catalog_clause", "catalogId", catalogId));
        }

        if (startingDate != null)
        {
            must.put(queryObjectWithTwoParameters("event_date_range_clause", "startingDate", startingDate, "endingDate", endingDate));
        }

        String jsonResponse = ElasticSearch.sendToElasticSearch("GET", getUriForEventQuery() + "?search_type=count", requestBody.toString());

        return parseResultsForQuckfindSearchTermCounts(jsonResponse);
    }

    /**
     * Returns the assets that occur most often in events of the given types.
     * 
     * @param eventTypes
     * @param catalogId
     * @param startingDate
     * @param endingDate
     * @return
     * @throws Exception
     */
    public static JSONArray getMostCommonAssetsForEventTypes(String[] eventTypes, String catalogId, String startingDate, String endingDate) throws Exception
    {
        String uri = getUriForEventQuery();
        String query = getQueryForMostCommonAssetsForEventTypes(eventTypes, catalogId, startingDate, endingDate);
        String jsonString = ElasticSearch.sendToElasticSearch("GET", uri, query);
        JSONArray results = parseResultsFromQueryForMostCommonAssetsForEventType(jsonString);
        return results;
    }
}
