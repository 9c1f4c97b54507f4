package dalveza.portfolio.server.elasticsearch;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SortOptions;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates all interaction with Elastic Search.
 * Its functionality is divided into the following categories:
 * <ul>
 *     <li> creating and saving of assets </li>
 *     <li> searches </li>
 *     <li> management of catalog levels ("catalog info") </li>
 * </ul>
 */
public class ElasticSearchServer extends ElasticSearch {

    private final static Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);

    private final static List<String> excludedFromAll = Arrays.asList(
            new String[] {"SuggestedKeywords"} );

    private static void addSortAndPagingOptions(
            AssetQuery assetQuery, 
            AssetQueryResultOptions resultOptions,
            AssetQueryResults results,
            String catalogGuid, 
            JSONObject esRequest) throws JSONException, DamEspException {

        JSONArray sort = new JSONArray();
        esRequest.put("sort", sort);
        SortOptions so = assetQuery.getSortOptions();

        if (so == null || so.getSortFieldName() == null) {
            addSortField(catalogGuid, sort, "_uid", true);        
        } else {
            addSortField(catalogGuid, sort, so.getSortFieldName(), so.getSortOrderAscending());
            addSortField(catalogGuid, sort, "_uid", so.getSortOrderAscending());
        }

        if (resultOptions != null) {

            int clusterOffset = (results == null) ? 0 : results.getTotalNumberOfClusteredAssets();

            //
            // The starting index also counts the clustered assets (groups of similar
            // assets), so the Elastic Search offset is taken relative to them.
            //
            if (resultOptions.getStartingIndex() >= clusterOffset) {
                esRequest.put("from", resultOptions.getStartingIndex() - clusterOffset);
            }

            if (resultOptions.getPageSize() > 0) {
                esRequest.put("size", resultOptions.getPageSize());    
            }

        }
    } // end addSortAndPagingOptions method

    private static void addSubQueryTermToArray(JSONArray array, AssetQueryTerm subQuery, String catalogGuid) throws JSONException {

        JSONObject subQueryJSON = queryTermToEsQuery(subQuery, catalogGuid);

        // If "match unparsed query string", we have to embed the resulting query under a
        // "query" key. This is what we check here.
        if (subQuery.getOperator() != null && subQuery.getOperator().equals(QueryOperator.matchUnparsedQueryString)) {
            JSONObject subQueryJSONWithKey = new JSONObject();
            subQueryJSONWithKey.put("query", subQueryJSON);
            array.put(subQueryJSONWithKey);
        } else {
            array.put(subQueryJSON);
        }
    } // end addSubQueryTermToArray method

    private static JSONObject queryTermToEsQuery(AssetQueryTerm aqt, String catalogGuid) throws JSONException {

        JSONObject query = new JSONObject();
        QueryOperator op = aqt.getOperator();

        // If operator and, or
        if (op.equals(QueryOperator.operatorAnd) || op.equals(QueryOperator.operatorOr)) {

            String connector = op.equals(QueryOperator.operatorAnd) ? "and" : "or";
            JSONArray array = new JSONArray();
            addSubQueryTermToArray(array, aqt.getSubqueries()[0], catalogGuid);
            addSubQueryTermToArray(array, aqt.getSubqueries()[1], catalogGuid);

            query.put(connector, array);

            // If match unparsed query string
        } else if (op.equals(QueryOperator.matchUnparsedQueryString)) {

            JSONObject queryString = new JSONObject();
            query.put("query_string", queryString);
            if (null != aqt.getFieldName()) {
                queryString.put("default_field", aqt.getFieldName());
            }

            String[] values = aqt.getValues();
            if (values.length > 0) {

                String value = values[0];
                value = value.trim();
                Boolean useStartsWith = true;

                if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length()-1) == '"')) {
                    useStartsWith = false;
                } else if (StringUtils.containsAny(value,"+-!^~?.") && (value.indexOf(' ') == -1)) {
                    // If the search expression contains a syntax character AND no spaces
                    // make the whole expression a phrase.
                    value = "\"" + value + "\"";
                    useStartsWith = false;
                } 
                int posColon = value.indexOf(':');
                if ( (posColon > 0) && (value.length() > (posColon +1)) && (value.charAt(posColon +1) == '"') && (value.charAt(value.length()-1) == '"') ) {
                    useStartsWith = false;
                }

                if (useStartsWith) {
                    value = addStartsWithTokenToValues(value);
                }
                queryString.put("query", value);
            }


        } else if ((op == QueryOperator.assetsById) || (op == QueryOperator.assetsNotHavingId)) {
            JSONObject ids = new JSONObject();
            if (op == QueryOperator.assetsNotHavingId) {
                JSONObject not = new JSONObject();
                not.put("ids", ids);
                query.put("not", not);
            } else {
                query.put("ids", ids);
            }
            JSONArray values = new JSONArray();
            ids.put("type", "asset");
            ids.put("values", values);
            for (String id : aqt.getValues()) {
                values.put(id);
            }

        } else {
            if (AssetQueryTerm.isValueCountOperator(op)) {
                String scriptOp;
                switch(op) {
                    case valueCountGreaterThan: scriptOp = ">"; break;
                    case valueCountLessThan: scriptOp = "<"; break;
                    default: scriptOp = "=";
                }
                JSONObject script = new JSONObject();
                query.put("script", script);
                script.put("file", "filter-by-value-count");
                JSONObject params = new JSONObject();
                script.put("params", params);
                params.put("fieldName", aqt.getFieldName());
                params.put("size", Integer.valueOf(aqt.getValues()[0]));
                params.put("op", scriptOp);

            } else {

                String filterType = "regexp";
                String geoRelation = "intersects";
                String regexp = "";
                String rangeType = "";

                String value = null;
                if ((aqt.getValues() != null) && (aqt.getValues().length > 0)) {
                    value = aqt.getValues()[0].toLowerCase();
                }
                String fieldName = aqt.getFieldName();
                if ("asset_id".equals(fieldName)) {
                    fieldName = "_uid";
                    if (value != null) {
                        value = ElasticSearchServer.getSearchValueForAssetId(value, op);
                    }
                }

                if (op == QueryOperator.notNullValue || op == QueryOperator.nullValue) {
                    filterType = "exists";
                } else if (op == QueryOperator.equalValue || op == QueryOperator.notEqualValue) {
                    filterType = "term";
                } else if (op == QueryOperator.intersectsGeometry) {
                    filterType = "geo_shape";
                } else if (op == QueryOperator.startsWithValue || op == QueryOperator.notStartsWithValue) {
                    regexp = escapeForRegularExpression(value) + ".*";
                } else if (op == QueryOperator.containsValue || op == QueryOperator.notContainsValue) {
                    regexp = ".*" + escapeForRegularExpression(value) + ".*";
                } else if (op == QueryOperator.endsWithValue || op == QueryOperator.notEndsWithValue) {
                    regexp = ".*" + escapeForRegularExpression(value);
                } else {
                    filterType = "range";
                }

                if ("regexp".equals(filterType)) {

                    JSONObject regexpTerm = new JSONObject();
                    query.put(filterType, regexpTerm);
                    regexpTerm.put(fieldName, regexp);    

                } else if ("exists".equals(filterType)) {

                    JSONObject existsTerm = new JSONObject();
                    query.put(filterType, existsTerm);
                    existsTerm.put("field", fieldName);                

                } else if ("range".equals(filterType)) {
                    
                    TimeZone tz = TimeZone.getDefault();
                    String tzOffset = "";
                    String now = "now";

                    try {
                        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
                        FieldDefinition fd = info.fieldDefinitionMap.get(info.internalToSystemName.get(fieldName));
                        if ((fd != null) && (!fd.isSystemField())) {
                            // Calculate the timezone offset in seconds
                            StringBuilder sb = new StringBuilder();
                            int tzOffsetSeconds = tz.getOffset(System.currentTimeMillis()) / 1000;
                            if (tzOffsetSeconds >= 0) {
                                sb.append('+');
                            }
                            sb.append(tzOffsetSeconds);
                            sb.append('s');
                            tzOffset = sb.toString();
                            // Add the calculated offset to "now" (see ElasticSearch documentation for date math)
                            now = now + tzOffset;
                        }
                    } catch (DamEspException e) {
                        log.error("Failed to get timezone offset for query term", e);
                    }

                    if      (op == QueryOperator.greaterThanValue)      rangeType = "gt";
                    else if (op == QueryOperator.lessThanValue)         rangeType = "lt";
                    else if (op == QueryOperator.greaterThanOrEqualValue) rangeType = "gte";
                    else if (op == QueryOperator.lessThanOrEqualValue)    rangeType = "lte";

                    JSONObject rangeFieldTerm = new JSONObject();
                    query.put(filterType, rangeFieldTerm);

                    JSONObject rangeTerm = new JSONObject();
                    rangeFieldTerm.put(fieldName, rangeTerm);

                    if (AssetQueryTerm.isDateRangeWithOneValueOperator(op)) {
                        if (op == QueryOperator.inNextDays) {
                            rangeTerm.put("gte", now);
                            rangeTerm.put("lte", now + "+" + value + "d");
                        } else if (op == QueryOperator.inPreviousDays) {
                            rangeTerm.put("lte", now);
                            rangeTerm.put("gte", now + "-" + value + "d");
                        }
                    } else if (AssetQueryTerm.isDateRangeWithNoValuesOperator(op)) {
                        if (op == QueryOperator.today) {
                            rangeTerm.put("gte", "now" + tzOffset + "/d");
                            rangeTerm.put("lte", "now" + tzOffset + "/d");
                        } else if (op == QueryOperator.thisMonth) {
                            rangeTerm.put("gte", "now" + tzOffset + "/M");
                            rangeTerm.put("lte", "now" + tzOffset + "/M");
                        } else if (op == QueryOperator.thisYear) {
                            rangeTerm.put("gte", "now" + tzOffset + "/y");
                            rangeTerm.put("lte", "now" + tzOffset + "/y");
                        } else if (op == QueryOperator.inPast) {
                            rangeTerm.put("lt", now);
                        } else if (op == QueryOperator.inFuture) {
                            rangeTerm.put("gt", now);
                        }
                    } else {
                        /* Otherwise, put the original query value into the range request */
                        rangeTerm.put(rangeType, value);
                    }

                } else if ("term".equals(filterType)) {

                    JSONObject termTerm = new JSONObject();
                    query.put(filterType, termTerm);
                    termTerm.put(fieldName, value);  

                } else if ("geo_shape".equals(filterType)) {

                    JSONObject geoFilter = new JSONObject();
                    query.put(filterType, geoFilter);

                    JSONObject fieldConstraints = new JSONObject();
                    geoFilter.put(fieldName, fieldConstraints);

                    JSONTokener geoTokener = new JSONTokener(value);
                    JSONObject geoShapeTerm = new JSONObject(geoTokener);                    

                    fieldConstraints.put("shape", geoShapeTerm);
                    fieldConstraints.put("relation", geoRelation);

                }

                switch (op) {
                    case nullValue:
                    case notEqualValue:
                    case notStartsWithValue:
                    case notContainsValue:
                    case notEndsWithValue:
                        JSONObject notTerm = new JSONObject();
                        notTerm.put("not", query);
                        query = notTerm;
                        break;
                }
            }
        }


        return query;
    } // end queryTermToEsQuery method

    private static String getSearchValueForAssetId(String value, QueryOperator op) {

        String result = value;

        switch (op) {
        case notEqualValue:
        case notStartsWithValue:        
        case equalValue:
        case startsWithValue:
        case lessThanValue:
        case lessThanOrEqualValue:
        case greaterThanValue:
        case greaterThanOrEqualValue:
            result = "asset#" + value;
            break;
        default:
            break;
        }

        return result;

    }

    /**
     * Add a "*" to each word in a search expression (but don't add a "*" to the operators AND, OR
     * or NOT).  This allows a user search on "Pass" to find "Passport".
     * @param value  the search expression before the "*" are added
     * @return  search expression after the "*" is added to each word
     */
    public static String addStartsWithTokenToValues(String value) {

        List<String> queryOperators = Arrays.asList(new String[] {"NOT", "OR", "AND", "(", ")"});
        String words[] = value.split("\\s");
        String newQuery = "";
        String delimiter = "";

        for(String word : words) {
            if (!word.isEmpty()) {
                if (!queryOperators.contains(word)) {
                    if (word.charAt(word.length()-1)==')') {
                        word = word.substring(0, word.length()-1);
                        word = word + "*)";
                    } else {
                        word = word + "*";
                    }
                }
                newQuery += (delimiter + word);
                delimiter = " ";
            }
        }

        return newQuery;

    } // end addStartsWithTokenToValues method

    /* This method turns our field definitions into a format that Elastic Search can
     * understand. The FieldDefinitions for an asset have to be up to date.
     */
    public static JSONObject elasticSearchMappingsForFieldDefinitions(String catalogGuid, List<FieldDefinition> fieldDefs, String collation, boolean forCreation) throws Exception {
        JSONObject esMapping = new JSONObject();
        JSONObject esType = new JSONObject();
        esMapping.put("asset", esType);
        JSONObject esProperties = new JSONObject();
        esType.put("properties", esProperties);
        for (FieldDefinition def : fieldDefs) {
            JSONObject esProp = new JSONObject();
            if (excludedFromAll.contains(def.getSystemName())) {
                esProp.put("include_in_all", false);
            }
            if (def.getType() == 0 || def.getType() == 4) {
                // For our string fields, we'll utilize an Elastic Search feature called "fields" which allows you to have multiple mappings for a single field.
                // In this case, one for the regular analyzed field, and a "collated" one analyzed according to the catalog's collation.
                esProperties.put(def.getInternalName(), esProp);
                esProp.put("type", "string");
                esProp.put("index", "analyzed");
                esProp.put("analyzer", "lowercase_keyword");
                esProp.put("store", "yes");
                JSONObject fields = new JSONObject();
                esProp.put("fields", fields);
                JSONObject field = new JSONObject();
                fields.put("collated", field);
                field.put("type", "string");
                field.put("analyzer", getAnalyzerNameForCollation(collation));
                field.put("store", "yes");
            } else if (def.getType() == 5) {
                esProperties.put(def.getInternalName(), esProp);
                esProp.put("type", "string");
                esProp.put("index", "analyzed");
                esProp.put("analyzer", "Document Text".equals(def.getSystemName()) ? "all_analyzer" : "text_block_analyzer");
                esProp.put("store", "no");
            } else if (def.getType() == 8) {
                esProperties.put(def.getInternalName(), esProp);
                esProp.put("type", "geo_shape");
                esProp.put("tree", "geohash");
                esProp.put("precision", "1m");
                esProp.put("distance_error_pct", 0.05);
            } else if (def.getType() == 9) {
                esProperties.put(def.getInternalName(), esProp);
                esProp.put("type", "geo_point");
                if (!ElasticSearch.IS_VERSION_5) {
                    // This isn't supported in version 5.
                    esProp.put("lat_lon", true);
                    esProp.put("geohash", true);
                    esProp.put("geohash_prefix", true);
                    esProp.put("geohash_precision", "1m");
                }
            } else {
                String esFieldType = null;
                switch(def.getType()) {
                case 1: esFieldType = "long"; break;
                case 2: esFieldType = "double"; break;
                case 3: esFieldType = "date"; break;
                case 7: esFieldType = "boolean"; break;
                }
                if (esFieldType != null) {
                    esProperties.put(def.getInternalName(), esProp);
                    esProp.put("type", esFieldType);
                    esProp.put("store", "yes");
                }
            }
        }

        if (forCreation) {
            addAllConfig(esType, true);
        } else {
            // Leave "_all" config unchanged.
            JSONObject allConfig = getAllConfig(catalogGuid);
            if (allConfig != null) {
                esType.put("_all", allConfig);                
            }
        }

        if (forCreation) {
            JSONObject suggestProp = new JSONObject();
            suggestProp.put("type", "completion");
            suggestProp.put("analyzer", "all_suggest_index_analyzer");
            suggestProp.put("search_analyzer", "all_suggest_search_analyzer");
            if (!ElasticSearch.IS_VERSION_5) {
                // This isn't supported in version 5.
                suggestProp.put("payloads", false);
            }
            esProperties.put("all_suggest", suggestProp);
        }

        return esMapping;
    } // end elasticSearchMappingsForFieldDefinitions method

    public static void addAllConfig(JSONObject type, boolean enabled) throws Exception {
        JSONObject allConfig = new JSONObject();
        allConfig.put("enabled", enabled);
        allConfig.put("analyzer", "all_analyzer");
        type.put("_all", allConfig);
    } // end addAllConfig method

    private static JSONObject getAllConfig(String catalogGuid) throws Exception {
        JSONObject mappingDoc = new JSONObject(ElasticSearch.sendToElasticSearch("GET", ElasticSearchServer.makeAssetTypeUri(catalogGuid) + "_mapping", null));
        return optNestedObject(new String[] {ElasticSearchServer.getCatalogIndexNameFromGuid(catalogGuid), "mappings", "asset", "_all"}, mappingDoc);
    } // end getAllConfig method

    private static JSONObject optNestedObject(String[] path, JSONObject root) {
        JSONObject result = root;
        for (String key : path) {
            if (result == null) {
                break;
            }
            result = result.optJSONObject(key);
        }
        return result;
    } // end optNestedObject method

    private static String getAnalyzerNameForCollation(String collation) {
        Collation c = Collation.fromString(collation);
        return (c.name() + "_collation");
    } // end getAnalyzerNameForCollation method

    public static void processAssets(String catalogGuid, AssetQuery assetQuery, 
            AssetQueryResultOptions resultOptions, AssetFieldsReader dataReader) 
                    throws Exception {

        // Turn the query's field names into internal field names.
        convertAssetQueryFieldNamesToInternalNames(catalogGuid, assetQuery);

        AssetQueryTerm aqt = assetQuery.getQueryTerm();

        boolean isQueryById = false;

        if (aqt!=null) {
            if (aqt.getOperator() == QueryOperator.assetsById) {
                isQueryById = true;
            }

        }

        if (isQueryById) {

            // No need for a regular index search.
            // We can speed it up using Multi Get.

            Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);

            String uri = "/" + ElasticSearch.indexNameFromCatalogId(info.internalId) + "/" + "asset" +  "/";
            uri = uri + "_mget";

            String[] fields = resultOptions == null ? new String[0] : resultOptions.getFieldNames();

            // Batch processing is split into chunks of ID list
            new ElasticSearch.ProcessAssetIdsInChunks(uri, fields, dataReader).process(Arrays.asList(aqt.getValues()).iterator());

        } else {

            // Regular ElasticSearch search.
            String uri = ElasticSearchServer.makeAssetTypeUri(catalogGuid);
            if ((resultOptions != null) && (resultOptions.getClusterOptions() != null)) {
                resultOptions.getClusterOptions().setQueryURI(uri);
            }

            // Turn our query into an Elastic Search query.
            String jsonQuery = getEsQuery(catalogGuid, assetQuery, resultOptions, null, null);

            // Do the scrolling or a non-scrolling searching in batches of 2000
            new ElasticSearch.ProcessAssetsByScrolling(uri, jsonQuery, 2000, dataReader).process();
        }


    } // end processAssets method

    /**
     * Retrieve a custom field stored in ElasticSearch from the catalog_info table.
     *
     * @return  the value of the requested field (as a String)
     */
    @Deprecated
    public static String getCatalogInfoField(String catalogGuid, String field) throws Exception {

        final String kType_CatalogInfo = "catalog_info";
        final String kCatalogInfo_Id = "1";

        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
        String indexName = ElasticSearch.indexNameFromCatalogId(info.internalId);
        String uri = "/" + indexName + "/" + kType_CatalogInfo + "/" + kCatalogInfo_Id;
        String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, null);
        JSONObject esResults = new JSONObject(jsonDoc);
        JSONObject fieldsObject = esResults.getJSONObject("_source");
        String result = fieldsObject.getString(field);

        return result;
    }  // end getCatalogInfoField method

    public static List<MultiValuedAttribute> saveAsset(Asset asset, String catalogGuid, Map<String, FieldDefinition> nameMapFieldDefinition, boolean refresh) throws Exception {
        List<MultiValuedAttribute> nonEsAttributes = new ArrayList<>();
        String json = assetToJson(asset, nameMapFieldDefinition, nonEsAttributes, catalogGuid);
        String uri = ElasticSearchServer.makeAssetTypeUri(catalogGuid) + asset.getAssetId();
        if (refresh) {
            uri = uri + "?refresh=true";
        }
        sendToElasticSearch("PUT", uri, json);
        return nonEsAttributes;
    }

} // end ElasticSearchServer class
