package dalveza.portfolio.server.elasticsearch;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.autosync.ServerFolderTree;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Cluster;
import dalveza.portfolio.server.dto.ClusterOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.SystemFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchServer extends ElasticSearch {

    private final static Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);

    /**
     * Return the catalog info for the index of a JSON result from elastic search
     *
     * @param jsonAsset
     * @return CatalogInfo
     */
    private static Cache.CatalogInfo catalogInfoFromJSONAsset(JSONObject jsonAsset) throws Exception {
        final long catalogId = catalogIdFromIndexName(jsonAsset.getString("_index"));
        return Cache.getCachedCatalogInfoByInternalId(catalogId);
    }

    /**
     * Convert a json object from elastic search into an Asset object
     *
     * @param jsonAsset     a JSON result from elastic search
     * @param catInfo       CatalogInfo for the catalog where the asset came from.
     *                      If the value is null it will be determined from the jsonAsset itself.
     * @return an Asset object
     */
    private static Asset convertESJsonToAsset(JSONObject jsonAsset, Cache.CatalogInfo catInfo) throws Exception {
        final Asset asset = new Asset();

        asset.setAssetId(jsonAsset.getString("_id"));    // elastic search id

        // if catInfo data was not provided then derive it from the json asset
        if(catInfo == null) {
            catInfo = catalogInfoFromJSONAsset(jsonAsset);
        }

        // add field values
        addESJsonFieldsToAsset(jsonAsset.optJSONObject("_source"),  asset, catInfo);
        addESJsonFieldsToAsset(jsonAsset.optJSONObject("fields"), asset, catInfo);

        return asset;
    }

    /*
     * Does nothing if the fields or the catalog info are null.
     */
    private static void addESJsonFieldsToAsset(JSONObject jsonFields, Asset asset, Cache.CatalogInfo catalogInfo) throws JSONException
    {
        if(jsonFields == null || catalogInfo == null) {
            return;
        }
        
        for(Iterator<?> iter = jsonFields.keys(); iter.hasNext(); ) {
            final String key = (String)iter.next();
            final Object o = jsonFields.get(key);

            String fieldName = catalogInfo.internalToSystemName.get(key);
            if ("com.dalveza.portfolio.isPanoramic".equals(key))
            {
                // this field keeps its internal name
                fieldName = key;
            }
            if(fieldName == null) {
                continue;
            }

            if(o instanceof JSONArray) {
                final JSONArray array = (JSONArray)o;

                final List<String> values = new ArrayList<String>();
                for(int j = 0; j < array.length(); j++) {
                    values.add(restrictStringLength(array.get(j).toString(), 1310720));
                }
                final MultiValuedAttribute mva = new MultiValuedAttribute();
                mva.setName(fieldName);
                mva.setValues(values.toArray(new String[values.size()]));
                asset.addAttribute(mva);
            }
            else {
                asset.setAttributeValue(fieldName, restrictStringLength(o.toString(), 1310720));
            }
        }
    }

    public static List<String> getSuggestedTerms(String catalogGuid, String completionTerm) throws DamEspException {
        final List<String> results = new ArrayList<String>();
        try {
            final String jsonRequest = String.format("{\"suggest\":{\"text\" : %s, " +
                    "  \"completion\": {\"field\" : \"%s\", \"size\" : 10}}}",
                    JSONObject.quote(completionTerm), "all_suggest");

            final Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
            final String uri = "/" + ElasticSearch.indexNameFromCatalogId(info.internalId) + "/_suggest";
            String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, jsonRequest);

            final JSONObject esResults = new JSONObject(jsonDoc);
            if (esResults.has("suggest")) {
                final JSONArray suggestList = esResults.getJSONArray("suggest");
                if (suggestList != null && suggestList.length() > 0) {
                    final JSONObject firstCompletion = suggestList.getJSONObject(0);
                    if (firstCompletion.has("options")) {
                        final JSONArray optionsList = firstCompletion.getJSONArray("options");
                        if (optionsList != null) {
                            for (int i = 0; i < optionsList.length() && i < 10; i++) {
                                final JSONObject jsonOption = optionsList.getJSONObject(i);
                                String text = jsonOption.getString("text");
                                if (text.length() > 200) {
                                    text = jsonOption.getString("text").substring(0, 200);
                                    int spaceFound = text.lastIndexOf(" ");
                                    if (spaceFound > 0) {
                                        results.add(text.substring(0, spaceFound));
                                    } else {
                                        results.add(text);
                                    }
                                } else {
                                    results.add(jsonOption.getString("text"));
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        return results;
    }

    /**
     * Class for use in retrieving results of a base path query
     */
    private static class BasePathResultsReader extends AssetFieldsReader {
        public Map<String, ServerFolderTree.FileInfo> results = new TreeMap<String, ServerFolderTree.FileInfo>(FileUtils.FILESYSTEM_COLLATOR);
        public long total = 0;

        private String path = null;
        private ServerFolderTree.FileInfo fileInfo = null;

        protected boolean getFieldValues(String key, Object value) {

            if("Path".equals(key)) {
                path = (String)value;
            }
            else if("Last Modified".equals(key)) {
                fileInfo = new ServerFolderTree.FileInfo();
                fileInfo.modified = DateUtils.truncateMilliseconds(DateUtils.stringToDate2((String)value).getTime());
            }

            return true;
        }

        @Override
        protected void endFieldValues() {

            if(path != null && fileInfo != null) {
                results.put(path, fileInfo);
                total++;
                fileInfo = null;
                path = null;
            }
        }
    }

    /**
     * Queries ElasticSearch for the list of files and their modified times that are in a folder.
     *
     * @param catalogGuid
     * @param basePath A folder that is part of a catalog. Paths below it are matched.
     * @return map from path to file info
     * @throws Exception
     */
    public static Map<String, ServerFolderTree.FileInfo> getPathToInfoMapForBasePath(String catalogGuid, PortfolioPath basePath) throws Exception {
        String uri = makeAssetTypeUri(catalogGuid);
        // the page size is used for pagination.
        if(IS_VERSION_5) {
            uri += "_search?scroll=1m";
        } else {
            uri += "_search?search_type=scan&size=2000&scroll=1m";
        }

        final JSONObject doc = new JSONObject();
        if(IS_VERSION_5) {
            doc.put("size", 2000);
        }

        // specify the fields we want to receive
        final JSONArray fields = new JSONArray();
        doc.put(IS_VERSION_5 ? "_source" : "fields", fields);
        fields.put("Path");
        fields.put("Last Modified");

        // add the filter
        final JSONObject filter = new JSONObject();
        doc.put(IS_VERSION_5 ? "query" : "filter", filter);
        final JSONObject regexp = new JSONObject();
        filter.put("regexp", regexp);
        regexp.put("Directory Path", escapeForRegularExpression(basePath.toString().toLowerCase()) + ":.*");

        String jsonText = doc.toString();
        jsonText = sendToElasticSearch("GET", uri, jsonText);

        final JSONObject initialResults = new JSONObject(jsonText);

        final String scrollId = initialResults.getString("_scroll_id");
        if(scrollId == null) {
            throw new DamEspException(FaultCode.UnexpectedError, "no scroll id returned from elasticsearch");
        }

        uri = "/_search/scroll?scroll=1m";

        final BasePathResultsReader resultReader = new BasePathResultsReader();
        resultReader.scrollId = scrollId;

        long total = 0;
        do {
            total = resultReader.total;
            try {
                sendToElasticSearch("GET", uri, resultReader.scrollId, resultReader);
            } catch(Exception e) {
                log.error(e.getMessage(), e);
                break;
            }
        } while(total != resultReader.total);

        return resultReader.results;
    }

    /**
     * Used to get thumbnails.
     */
    static class GetThumbnailsTransaction extends DB.Transaction<Map<String, byte[]>> {

        private long catalogId;
        private Set<String> assetIds;

        public GetThumbnailsTransaction(long catalogId, Set<String> assetIds) {
            super(new DB());
            this.catalogId = catalogId;
            this.assetIds = assetIds;
        }

        @Override
        public Map<String, byte[]> runDatabaseCommands() throws Exception {
            return db.getThumbnails(catalogId, assetIds);
        }

    }

    static class GetGalleryForIdTransaction extends DB.Transaction<Gallery>
    {
        private long galleryId;

        public GetGalleryForIdTransaction(long galleryId) {
            super(new DB());
            this.galleryId = galleryId;
        }


        public Gallery runDatabaseCommands() throws Exception {
            return db.getGalleryById(galleryId);
        }
    }

    /**
     * Return the query object for elastic search based on the request.
     * The returned object currently is not enclosed in a "query" : {} container.
     * If the query object includes an aggregation or post filter then it needs
     * to be enclosed 'as is' within the "query" container.
     *
     * @param assetQuery the request
     * @return JSONObject
     */
    private static JSONObject getBareEsQuery(AssetQuery assetQuery, String catalogGuid) throws JSONException {

        JSONObject query = new JSONObject();
        JSONObject galleryQueryObject = null;

        // this gallery query is added to the overall query at a later point
        if (assetQuery.getGalleryId() != null) {

            GalleryType type = GalleryType.saved;
            Gallery g = null;

            try {
                g = new GetGalleryForIdTransaction(Long.valueOf(assetQuery.getGalleryId())).execute();
                type = g.getType();
            } catch(Exception e) {
                log.error(e.getMessage(), e);
            }

            if (type == GalleryType.smart) {
                // here we combine the query terms and the query term from the smart gallery.

                AssetQueryTerm savedFind = g.getSavedFind();

                try {
                    convertQueryTermFields(savedFind, catalogGuid);
                }catch (Exception e){
                    log.error("Could not convert saved find to Internal Fields.",e);
                }

                if (null == assetQuery.getQueryTerm()) {
                    // If there is no query in the request, just use the query from the Smart Gallery.
                    assetQuery.setQueryTerm(savedFind);
                } else {
                    // If there are 2 queries we have to combine them to one big query with AND operator.
                    AssetQueryTerm combinedQuery = new AssetQueryTerm(QueryOperator.operatorAnd, null, null, new AssetQueryTerm[]{savedFind, assetQuery.getQueryTerm()});
                    assetQuery.setQueryTerm(combinedQuery);
                }
            }
            else {
                // match the gallery id to the asset's _parent field.
                final JSONObject termObject = new JSONObject();
                termObject.put("collection_id", assetQuery.getGalleryId());

                final JSONObject subQuery = new JSONObject();
                subQuery.put("term", termObject);

                galleryQueryObject = new JSONObject();
                galleryQueryObject.put("query", subQuery);
                galleryQueryObject.put("type", "collection");
            }
        }

        // parse the query term in the asset query
        final QueryOperator operator = assetQuery.getQueryTerm() == null ? null : assetQuery.getQueryTerm().getOperator();
        if(operator == null) {
            if(galleryQueryObject != null) {
                query.put("has_child", galleryQueryObject);
            }
            else {
                query.put("match_all", new JSONObject());
            }
        }
        else if(operator == QueryOperator.matchUnparsedQueryString) {
            query = queryTermToEsQuery(assetQuery.getQueryTerm(), catalogGuid);
            if(galleryQueryObject != null) {
                query = addGalleryQueryToQuery(galleryQueryObject, query, true);
            }
        }
        else if (operator == QueryOperator.assetsById || operator == QueryOperator.assetsNotHavingId) {
            final JSONObject ids = new JSONObject();
            query.put("ids", ids);
            final JSONArray values = new JSONArray();

            ids.put("type", "asset");
            ids.put("values", values);

            for (String id : assetQuery.getQueryTerm().getValues()) {
                values.put(id);
            }

            // add a "not" to match all ids that are not listed in the query.
            if(operator == QueryOperator.assetsNotHavingId) {
                final JSONObject not = new JSONObject();
                not.put("not", query);
                query = not;
            }

            if(galleryQueryObject != null) {
                query = addGalleryQueryToQuery(galleryQueryObject, query, false);
            }
        } else {
            query = queryTermToEsQuery(assetQuery.getQueryTerm(), catalogGuid);

            // match the gallery id to the asset's _parent field.
            if(galleryQueryObject != null) {
                query = addGalleryQueryToQuery(galleryQueryObject, query, false);
            }
        }

        return query;
    }

    /**
     * Combine a gallery query with another query using the "and" operator.
     *
     * @param galleryQueryObject the gallery query. This is all ready an object.
     * @param query the other query.
     * @param useQueryKey true if the other query should be contained within a query object.
     * @return the combined query
     */
    private static JSONObject addGalleryQueryToQuery(JSONObject galleryQueryObject, JSONObject query, boolean useQueryKey) throws JSONException {
        final JSONArray subqueries = new JSONArray();

        final JSONObject filter = new JSONObject();
        filter.put("has_child", galleryQueryObject);
        subqueries.put(filter);

        if(useQueryKey) {
            final JSONObject subquery = new JSONObject();
            subquery.put("query", query);
            subqueries.put(subquery);
        }
        else {
            subqueries.put(query);
        }

        query = new JSONObject();
        query.put("and", subqueries);
        return query;
    }

    /**
     * Build a query that will return all the assets who are parents of checkout data.
     */
    private static String getEsQueryForCheckouts(Set<String> parentIds) {

        final Map<String, Object> ids = new HashMap<String, Object>();
        ids.put("values", parentIds);

        final Map<String, Object> innerQuery = new HashMap<String, Object>();
        innerQuery.put("ids", ids);

        final Map<String, Object> hasParent = new HashMap<String, Object>();
        hasParent.put("type", "asset");
        hasParent.put("query", innerQuery);

        final Map<String, Object> query = new HashMap<String, Object>();
        query.put("has_parent", hasParent);

        // Need to set the size so that all results can be returned.
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("size", parentIds.size());
        result.put("query", query);

        return (new org.codehaus.jettison.json.JSONObject(result)).toString();
    }

    /**
     * Build the JSON search object for elastic search.
     *
     * @param assetQuery The query
     * @param fieldsNotInElasticSearch Any requested result field names that are not in ElasticSearch
     *        should be added to this array. May be null.
     * @param assetResults This is where aggregations should be put. May be null.
     * @return
     * @throws Exception
     */
    private static String getEsQuery(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions resultOptions,
                                     Set<String> fieldsNotInElasticSearch, AssetQueryResults assetResults) throws Exception {
        final AssetQueryTerm queryTerm = assetQuery.getQueryTerm();
        final boolean isTopLevelQueryById = queryTerm != null && queryTerm.getOperator().equals(QueryOperator.assetsById);
        final boolean isUnparsedQuery = queryTerm != null && queryTerm.getOperator().equals(QueryOperator.matchUnparsedQueryString);
        final boolean isCheckedOutByQuery = null != queryTerm && (queryTerm.getOperator().equals(QueryOperator.equalValue) || queryTerm.getOperator().equals(QueryOperator.notNullValue)) && null != queryTerm.getFieldName() && "com.dalveza.portfolio.checkedOutBy".equals(queryTerm.getFieldName());

        final JSONObject esRequest = new JSONObject();

        final Set<String> sourceFields = new HashSet<String>();
        final JSONArray fields = getNamesOfFieldsNotInElasticSearch(resultOptions, fieldsNotInElasticSearch, sourceFields);


        if (isCheckedOutByQuery) {

            JSONObject termOrWildcard = new JSONObject();
            final JSONObject innerQuery = new JSONObject();

            if (queryTerm.getOperator() == QueryOperator.equalValue) {
                String userName = null;

                if (null == queryTerm || null == queryTerm.getValues() || 0 == queryTerm.getValues().length) {
                    throw new DamEspException(FaultCode.UnexpectedError, "cannot determine user name.");
                }
                userName = queryTerm.getValues()[0];
                termOrWildcard.put("user_name", userName.toLowerCase());
                innerQuery.put("term", termOrWildcard);
            } else {
                termOrWildcard.put("user_name", "*");
                innerQuery.put("wildcard", termOrWildcard);
            }

            final JSONObject hasChild = new JSONObject();
            hasChild.put("type", "checkout");
            hasChild.put("query", innerQuery);

            final JSONObject outerQuery = new JSONObject();
            outerQuery.put("has_child", hasChild);

            esRequest.put("query", outerQuery);
            addSortAndPagingOptions(assetQuery, resultOptions, assetResults, catalogGuid, esRequest);


        } else if (isTopLevelQueryById) {

            // Custom query format for a top level assets by ID query.
            final JSONArray docs = new JSONArray();
            esRequest.put("docs", docs);

            for (String id : queryTerm.getValues()) {
                JSONObject doc = new JSONObject();
                docs.put(doc);
                doc.put("_id", id);

                if (fields != null) {
                    doc.put(IS_VERSION_5 ? "_source" : "fields", fields);
                }

                if (!sourceFields.isEmpty() && (!IS_VERSION_5 || fields == null)) {
                    doc.put("_source", sourceFields);
                }
            }
        } else {

            // standard es query format
            final AssetQueryTerm term = assetQuery.getQueryTerm();
            if (term != null && "_id".equals(term.getFieldName())) {
                term.setOperator(QueryOperator.assetsById);
            }

            JSONObject query = getBareEsQuery(assetQuery, catalogGuid);

            boolean isQuery = true;

            if(assetQuery.getQueryTerm() == null) {
                esRequest.put("query", query);
            }
            else if(isTopLevelQueryById) {
                esRequest.put("query", query);

                // We might not be returning all results.
                if(resultOptions == null || resultOptions.getPageSize() == 0) {
                    esRequest.put("size", assetQuery.getQueryTerm().getValues().length);
                }
            }
            else if(isUnparsedQuery && assetQuery.getGalleryId() == null) {
                esRequest.put("query", query);
            }
            else {
                isQuery = false;
                esRequest.put(IS_VERSION_5 ? "query" : "filter", query);
            }

            if (fields != null) {
                esRequest.put(IS_VERSION_5 ? "_source" : "fields", fields);
            }

            if (!sourceFields.isEmpty() && (!IS_VERSION_5 || fields == null)) {
                esRequest.put("_source", sourceFields);
            }

            if (assetResults != null && resultOptions != null && resultOptions.getClusterOptions() != null) {
                final ClusterOptions co = resultOptions.getClusterOptions();

                JSONObject clusterRequest = new JSONObject();
                if (isQuery) {
                    clusterRequest.put("query", query);
                } else {
                    JSONObject filter = new JSONObject();
                    filter.put("filter", query);

                    JSONObject filtered = new JSONObject();
                    filtered.put("filtered", filter);

                    clusterRequest.put("query", filtered);
                }

                JSONObject aggregations = new JSONObject();
                clusterRequest.put("aggregations", aggregations);

                final JSONObject clusters = new JSONObject();
                aggregations.put("clusters", clusters);
                if (co.getPrecision() < 1) {
                    // this configuration causes all results to go into the one bucket
                    final JSONObject oneBucket = new JSONObject();
                    clusters.put("filters", oneBucket);
                    final JSONArray filters = new JSONArray();
                    oneBucket.put("filters", filters);
                    final JSONObject matchAll = new JSONObject();
                    filters.put(matchAll);
                    matchAll.put("match_all", new JSONObject());
                } else {
                    final JSONObject geohash = new JSONObject();
                    clusters.put("geohash_grid", geohash);
                    geohash.put("field", "Centroid");
                    geohash.put("precision", Math.min(co.getPrecision(), 12));  // limit to 12
                }

                final JSONObject subAggregations = new JSONObject();
                clusters.put("aggregations", subAggregations);
                final JSONObject coverage = new JSONObject();
                subAggregations.put("coverage", coverage);
                final JSONObject bounds = new JSONObject();
                coverage.put("geo_bounds", bounds);
                bounds.put("field", "Centroid");


                final JSONObject clusterResults = new JSONObject(ElasticSearch.sendToElasticSearch("GET", co.getQueryURI(), clusterRequest.toString()));
                final JSONObject aggregations1 = clusterResults.optJSONObject("aggregations");
                if (aggregations1 != null) {
                    final JSONArray expansionList = new JSONArray();

                    final JSONArray clusterList = aggregations1.getJSONObject("clusters").getJSONArray("buckets");
                    final int numClusters = clusterList.length();
                    final ArrayList<Cluster> clusters1 = new ArrayList<Cluster>(numClusters);
                    for (int i = 0; i < numClusters; i++) {
                        final JSONObject bucket = clusterList.getJSONObject(i);
                        final String geohash = bucket.has("key") ? bucket.getString("key") : "";
                        final int count = bucket.getInt("doc_count");
                        if (count > co.getExpansionThreshold()) {
                            final Cluster cluster = new Cluster(geohash, count);
                            final JSONObject bounds1 = bucket.getJSONObject("coverage").getJSONObject("bounds");
                            final JSONObject ul = bounds1.getJSONObject("top_left");
                            final JSONObject lr = bounds1.getJSONObject("bottom_right");
                            cluster.setBounds(ul.getDouble(("lon")), ul.getDouble("lat"),
                                    lr.getDouble(("lon")), lr.getDouble("lat"));
                            clusters1.add(cluster);
                        } else {
                            expansionList.put(geohash);
                        }
                    }

                    if (clusters1.size() > 0) {
                        assetResults.setClusters(clusters1.toArray(new Cluster[clusters1.size()]));
                    }

                    if (expansionList.length() != 1 || !expansionList.getString(0).equals("")) {
                        final JSONObject filter = new JSONObject();
                        final JSONObject term1 = new JSONObject();
                        filter.put("terms", term1);
                        term1.put("Centroid.geohash", expansionList);
                        if (isQuery) {
                            esRequest.put("post_filter", filter);
                        } else {
                            JSONArray filters = new JSONArray();
                            filters.put(filter);
                            filters.put(query);
                            query = new JSONObject();
                            query.put("and", filters);
                            esRequest.put("filter", query);
                        }
                    }
                }
            }

            addSortAndPagingOptions(assetQuery, resultOptions, assetResults, catalogGuid, esRequest);
        }

        return esRequest.toString();
    }

    /**
     * Add all requested fields that ElasticSearch can return to a JSON array
     * and put all other field names in the provided sets.
     *
     * @param resultOptions
     * @param fieldsNotInElasticSearch if result options has fields not in elastic search, their names are added to this set. May be null.
     * @param fieldsNeedingSourceFilter fields that are fetched with a source filter are added to this set. May be null.
     * @return json array with field names
     */
    private static JSONArray getNamesOfFieldsNotInElasticSearch(AssetQueryResultOptions resultOptions,
                                                                Set<String> fieldsNotInElasticSearch, Set<String> fieldsNeedingSourceFilter) {

        JSONArray fields = null;
        if (resultOptions != null && resultOptions.getFieldNames() != null) {
            fields = new JSONArray();

            // check for fields that are not stored in elastic search
            for (String name : resultOptions.getFieldNames()) {
                if (fieldsNeedingSourceFilter != null && SystemFields.sourceFilterSearchFields.contains(name)) {
                    fieldsNeedingSourceFilter.add(name);
                } else if (fieldsNotInElasticSearch != null && SystemFields.nonElasticSearchFields.contains(name)) {
                    fieldsNotInElasticSearch.add(name);
                } else {
                    fields.put(name);
                }
            }
        }
        return fields;
    }

}
