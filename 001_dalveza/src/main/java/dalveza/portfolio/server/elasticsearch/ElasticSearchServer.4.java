package dalveza.portfolio.server.elasticsearch;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.ValidationUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchServer extends ElasticSearch {

   private static final Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);

   public static Asset getAssetByIdFilteredByGallery(String catalogId, Object assetId, String galleryId, Set<String> fields) throws DamEspException {
      AssetQuery assetQuery = getAssetQueryByIdFilteredByGallery(new String[] {assetId.toString()}, galleryId);
      AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();

      if (fields != null) {
         resultOptions.setFieldNames(fields.toArray(new String[0]));
      }

      AssetQueryResults aqResults = getAssets(catalogId, assetQuery, resultOptions, null);
      Asset result;
      if (null != aqResults.getAssets() && 0 != aqResults.getAssets().length) {
         result = aqResults.getAssets()[0];
      } else {
         result = null;
      }
      return result;

   }

   public static List<Asset> getAssetsById(String catalogGuid, List<?> assetIds, Set<String> fields) throws DamEspException {
      if (assetIds != null && !assetIds.isEmpty()) {
         AssetQuery assetQuery = new AssetQuery();
         AssetQueryTerm term = new AssetQueryTerm();
         assetQuery.setQueryTerm(term);
         term.setOperator(QueryOperator.assetsById);
         String[] values = new String[assetIds.size()];
         int i = 0;
         for (Object o : assetIds) {
            values[i] = o.toString();
            i++;
         }
         term.setValues(values);

         AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
         if (fields != null) {
            resultOptions.setFieldNames(fields.toArray(new String[0]));
         }

         AssetQueryResults aqResults = getAssets(catalogGuid, assetQuery, resultOptions, null);
         Asset[] assets = aqResults.getAssets();
         return Arrays.asList(assets);
      }

      return new ArrayList<Asset>();
   }

   public static void updateAsset(String catalogGuid, String assetId, String requestBody) throws Exception {
      ValidationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
      ValidationUtils.checkNullOrEmptyParameter(assetId, "assetId");
      String uri = makeAssetTypeUri(catalogGuid) + assetId + "/_update";
      ElasticSearch.sendToElasticSearch("POST", uri, requestBody);
   }

   public static void updateAsset(String catalogGuid, String assetId, Map<String, String> metadata) throws Exception {
      if (metadata == null) {
         return;
      }

      JSONObject updateRequest = new JSONObject();
      JSONObject doc = new JSONObject();
      updateRequest.put("doc", doc);
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
         doc.put(entry.getKey(), entry.getValue());
      }

      updateAsset(catalogGuid, assetId, updateRequest.toString());
   }

   private static String appendSearchAction(AssetQuery assetQuery) {
      String searchAction = "_search";
      AssetQueryTerm queryTerm = assetQuery.getQueryTerm();
      if (queryTerm != null && queryTerm.getOperator() == QueryOperator.assetsById) {
         searchAction = "_mget";
      }
      return searchAction;
   }

   private static String getUriForQuery(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions resultOptions) throws Exception {
      Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
      String uri = "/" + ElasticSearch.indexNameFromCatalogId(info.internalId) + "/asset/";
      return uri + appendSearchAction(assetQuery);
   }

   private static String getUriForQuery(String[] catalogGuids, AssetQuery assetQuery, AssetQueryResultOptions resultOptions) throws Exception {
      List<String> internalIds = new ArrayList<String>();
      for (String catalogId : catalogGuids) {
         Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
         internalIds.add(ElasticSearch.indexNameFromCatalogId(info.internalId));
      }
      String uri = "/" + StringUtils.join(internalIds, ",") + "/asset/";
      return uri + appendSearchAction(assetQuery);
   }

   private static String restrictStringLength(String s, int maxLength) {
      if (s.length() > maxLength) {
         s = s.substring(0, maxLength);
      }
      return s;
   }

   private static AssetQueryResultOptions convertResultOptionsToInternalNames(String catalogId, AssetQueryResultOptions options) throws DamEspException {
      Map<String, String> systemToInternalName = Cache.getCachedCatalogInfo(catalogId).systemToInternalName;
      if (options != null && options.getFieldNames() != null) {
         List<String> newFields = new ArrayList<String>();
         if (options.getFieldNames().length == 1 && "*".equals(options.getFieldNames()[0])) {
            // Replace "*" with all known internal field names.
            newFields.addAll(systemToInternalName.values());
         } else {
            for (String fieldName : options.getFieldNames()) {
               if (systemToInternalName.containsKey(fieldName)) {
                  newFields.add(systemToInternalName.get(fieldName));
               } else {
                  newFields.add(fieldName);
               }
            }
         }
         options.setFieldNames(newFields.toArray(new String[newFields.size()]));
      }
      return options;
   }

   /**
    * For a given systemFieldName, it returns the internal field,
    * or systemFieldName if desired result can't be found.
    * It helps locating attributes in metadata maps.
    */
   private static String systemToInternalFieldName(String systemName, Map<String, String> systemMapInternal) {
      String internalName = systemMapInternal.get(systemName);
      return internalName == null ? systemName : internalName;
   }

   private static void convertAssetQueryFieldNamesToInternalNames(String catalogId, AssetQuery query) throws DamEspException {
      Map<String, String> systemMapInternal = Cache.getCachedCatalogInfo(catalogId).systemToInternalName;
      if (query.getQueryTerm() != null) {
         AssetQueryTerm aqt = query.getQueryTerm();
         if (!aqt.getOperator().equals(QueryOperator.matchUnparsedQueryString)) {
            convertQueryTermFields(aqt, systemMapInternal);
         }
      }

      if (query.getSortOptions() != null) {
         String sortField = query.getSortOptions().getSortFieldName();
         if (sortField != null) {
            query.getSortOptions().setSortFieldName(systemToInternalFieldName(sortField, systemMapInternal));
         }
      }
   }

   private static Set<String> searchableESFields(String catalogGuid) throws DamEspException {
      Map<String, String> systemMapInternal = Cache.getCachedCatalogInfo(catalogGuid).systemToInternalName;
      Map<String, FieldDefinition> fieldDefinitionMap = Cache.getCachedCatalogInfo(catalogGuid).fieldDefinitionMap;
      Set<String> searchableFields = new HashSet<String>();
      for (Map.Entry<String, FieldDefinition> entry : fieldDefinitionMap.entrySet()) {
         if (entry.getValue().isSearchable()) {
            String internalName = systemMapInternal.get(entry.getKey());
            if (internalName != null) {
               searchableFields.add(internalName);
            }
         }
      }

      return searchableFields;
   }

   private static void convertQueryTermFields(AssetQueryTerm qt, String catalogGuid) throws DamEspException {
      Map<String, String> systemMapInternal = Cache.getCachedCatalogInfo(catalogGuid).systemToInternalName;
      convertQueryTermFields(qt, systemMapInternal);
   }

   private static void convertQueryTermFields(AssetQueryTerm qt, Map<String, String> fieldsList) {
      if (qt.getFieldName() != null && !qt.getOperator().equals(QueryOperator.assetsById)) {
         String oldFieldName = qt.getFieldName();
         if (fieldsList.containsKey(oldFieldName)) {
            qt.setFieldName(fieldsList.get(oldFieldName));
         }
      } else if (qt.getSubqueries()
            .length > 0) {
         for (AssetQueryTerm aqt : qt.getSubqueries()) {
            convertQueryTermFields(aqt, fieldsList);
         }
      }
   }

   public static AssetQueryResults getAssets(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions options, String username) throws DamEspException {
      AssetQueryResults result = null;

      Set<String> fieldsNotInElasticSearch = new HashSet<String>();
      getNamesOfFieldsNotInElasticSearch(options, fieldsNotInElasticSearch, null);
      try {
         result = getPublicAssetQueryResults(catalogGuid, assetQuery, options);
         if (StorageUtil.isVaultCatalog(catalogGuid)) {
            AssetQueryResults interimResults = getLatestInterimAssetsById(catalogGuid, assetArrayToIdList(result.getAssets()), null, username);
            populateAssetQueryResults(interimResults, null, catalogGuid, fieldsNotInElasticSearch);
            List<Asset> latestInterimAssetsById = Arrays.asList(interimResults.getAssets());
            result.replaceAssets(latestInterimAssetsById);
         }
      } catch (Exception e) {
         throw DamEspException.damEspExceptionForException(e);
      }

      return result;
   }

   private static List<String> assetArrayToIdList(Asset[] assets) {
      List<String> result = new ArrayList<String>();
      if (assets != null) {
         for (Asset asset : assets) {
            result.add(asset.getAssetId());

         }
      }
      return result;
   }

   private static JSONArray docListFromESResults(JSONObject esResults, AssetQueryResults result) throws JSONException {
      JSONObject hits = esResults.optJSONObject("hits");
      JSONArray docList;
      if (hits != null) {
         // This is a _search request.
         result.setTotalNumberOfAssets(hits.getInt("total"));
         docList = hits.getJSONArray("hits");

      } else {
         // This is a _mget (get multiple) request.
         docList = esResults.getJSONArray("docs");
         result.setTotalNumberOfAssets(docList.length());
      }
      return docList;
   }

   public static AssetQueryResults getMulticatalogAssetQueryResults(String[] catalogIds, AssetQuery assetQuery, AssetQueryResultOptions options) throws Exception {
      String firstCatalog = catalogIds[0];
      AssetQueryResults result = new AssetQueryResults();
      convertAssetQueryFieldNamesToInternalNames(firstCatalog, assetQuery);
      AssetQueryResultOptions resultOptions = convertResultOptionsToInternalNames(firstCatalog, options);
      String uri = getUriForQuery(catalogIds, assetQuery, options);

      if (options != null && options.getClusterOptions() != null) {
         options.getClusterOptions()
               .setQueryURI(uri);
      }

      Set<String> fieldsNotInElasticSearch = new HashSet<String>();
      String jsonRequest = getEsQuery(firstCatalog, assetQuery, resultOptions, fieldsNotInElasticSearch, result);
      String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, jsonRequest);
      JSONObject esResults = new JSONObject(jsonDoc);
      JSONArray docList = docListFromESResults(esResults, result);
      populateAssetQueryResults(result, docList, firstCatalog, fieldsNotInElasticSearch);
      return result;
   }

   public static AssetQueryResults getPublicAssetQueryResults(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions options) throws Exception {
      AssetQueryResults result = new AssetQueryResults();
      convertAssetQueryFieldNamesToInternalNames(catalogGuid, assetQuery);
      AssetQueryResultOptions resultOptions = convertResultOptionsToInternalNames(catalogGuid, options);
      String uri = getUriForQuery(catalogGuid, assetQuery, resultOptions);

      if (options != null && options.getClusterOptions() != null) {
         options.getClusterOptions()
               .setQueryURI(uri);
      }

      Set<String> fieldsNotInElasticSearch = new HashSet<String>();
      String jsonRequest = getEsQuery(catalogGuid, assetQuery, resultOptions, fieldsNotInElasticSearch, result);
      log.debug("Sending ES request to " + uri + ",\n" + jsonRequest);
      String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, jsonRequest);
      JSONObject esResults = new JSONObject(jsonDoc);
      JSONArray docList = docListFromESResults(esResults, result);
      populateAssetQueryResults(result, docList, catalogGuid, fieldsNotInElasticSearch);
      return result;
   }

   private static void populateAssetQueryResults(AssetQueryResults result, JSONArray docList, String catalogGuid, Set<String> fieldsNotInElasticSearch) throws Exception {
      Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
      Map<String, Asset> resultAssetsById;
      if (null != docList) {
         resultAssetsById = populateResultsWithAssets(result, docList);
      } else {
         // No ES documents: use the assets already held by the results.
         resultAssetsById = new HashMap<String, Asset>();
         for (Asset asset : result.getAssets()) {
            resultAssetsById.put(asset.getAssetId(), asset);
         }
      }

      if (false == fieldsNotInElasticSearch.isEmpty() && false == resultAssetsById.isEmpty()) {
         populateCatalogIds(resultAssetsById, fieldsNotInElasticSearch, docList);
         Map<String, byte[]> thumbnails = getAssetThumbnailsById(resultAssetsById, info, fieldsNotInElasticSearch);
         if (StorageUtil.isVaultCatalog(catalogGuid)) {
            getCheckoutInfoById(resultAssetsById, catalogGuid, fieldsNotInElasticSearch);
         }
         populateIsLockedInfoById(resultAssetsById, catalogGuid, fieldsNotInElasticSearch);
         populateHasUnembeddedMetadataById(resultAssetsById, fieldsNotInElasticSearch);

         // Fill in the info:
         for (Map.Entry<String, Asset> entry : resultAssetsById.entrySet()) {
            Asset asset = entry.getValue();
            byte[] thumbnailData = thumbnails == null ? null : thumbnails.get(asset.getAssetId());
            if (thumbnailData != null) {
               MultiValuedAttribute at = new MultiValuedAttribute();
               at.setName("Thumbnail");
               at.setValues(new String[] {Base64.encodeBase64String(thumbnailData)});
               asset.addAttribute(at);
            }

            if (!fieldsNotInElasticSearch.isEmpty()) {
               // Added fields not in ES, if needed.
               // Add their values.
               ImplementationUtils.populateDiskPreviewData(catalogGuid, asset, fieldsNotInElasticSearch);
            }
         }
      }
   }

   private static void populateCatalogIds(Map<String, Asset> resultAssetsById, Set<String> fieldsNotInElasticSearch, JSONArray docList) throws Exception {
      if (docList != null && fieldsNotInElasticSearch.remove("com.dalveza.portfolio.catalogId")) {
         for (int i = 0; i < docList.length(); i++) {
            JSONObject jsonAsset = docList.getJSONObject(i);
            Cache.CatalogInfo info = catalogInfoFromJSONAsset(jsonAsset);
            String assetId = jsonAsset.getString("_id");
            MultiValuedAttribute mva = new MultiValuedAttribute();
            mva.setName("com.dalveza.portfolio.catalogId");
            mva.setValues(new String[] {info.catalogGuid});
            Asset asset = resultAssetsById.get(assetId);
            if (asset != null) {
               asset.addAttribute(mva);
            }
         }
      }
   }

   private static void populateHasUnembeddedMetadataById(Map<String, Asset> resultAssetsById, Set<String> fieldsNotInElasticSearch) throws DamEspException {
      if (fieldsNotInElasticSearch.remove("com.dalveza.portfolio.hasUnembeddedMetadataChanges")) {
         String[] ids = resultAssetsById.keySet()
               .toArray(new String[resultAssetsById.keySet()
                     .size()]);
         Map<String, Boolean> hasUnembeddedStatuses = new DB().getUnembeddedMetadataStatuses(ids);
         if (hasUnembeddedStatuses != null) {
            for (Map.Entry<String, Asset> entry : resultAssetsById.entrySet()) {
               // populate with the given hasUnembedded status or false if
               // missing from the map
               Boolean status = hasUnembeddedStatuses.get(entry.getKey());
               entry.getValue()
                     .setSingleValueForName("com.dalveza.portfolio.hasUnembeddedMetadataChanges", Boolean.valueOf(Boolean.TRUE.equals(status))
                           .toString());
            }
         }
      }
   }

   private static void populateIsLockedInfoById(Map<String, Asset> resultAssetsById, String catalogGuid, Set<String> fieldsNotInElasticSearch) throws DamEspException {
      if (fieldsNotInElasticSearch.remove("com.dalveza.portfolio.lockStatus")) {
         String[] ids = resultAssetsById.keySet()
               .toArray(new String[resultAssetsById.keySet()
                     .size()]);
         Map<String, Boolean> lockStatuses = new DB().getLockStatuses(ids);
         if (lockStatuses != null) {
            for (String assetId : resultAssetsById.keySet()) {
               Boolean lockStatus = lockStatuses.get(assetId);
               if (lockStatus != null) {
                  MultiValuedAttribute attr = new MultiValuedAttribute();
                  attr.setName("com.dalveza.portfolio.lockStatus");
                  attr.setValues(new String[] { lockStatus.toString() });
                  Asset asset = resultAssetsById.get(assetId);
                  asset.addAttribute(attr);
               }
            }
         }
      }
   }

   private static void getCheckoutInfoById(Map<String, Asset> resultAssetsById, String catalogGuid, Set<String> fieldsNotInElasticSearch) throws Exception {
      if (fieldsNotInElasticSearch.remove("com.dalveza.portfolio.checkoutStatus")) {
         Set<String> foundAssetIds = resultAssetsById.keySet();
         String jsonRequest = getEsQueryForCheckouts(foundAssetIds);
         String uri = makeUriForType(catalogGuid, "checkout") + "_search";
         String jsonDoc = ElasticSearch.sendToElasticSearch("POST", uri, jsonRequest);
         JSONObject esResults = new JSONObject(jsonDoc);
         JSONObject hits = esResults.optJSONObject("hits");
         if (hits != null) {
            JSONArray docList = hits.getJSONArray("hits");

            for (int i = 0; i < docList.length(); i++) {
               JSONObject hit = docList.getJSONObject(i);
               JSONObject checkout = hit.getJSONObject("_source");
               String id = IS_VERSION_5 ? hit.getString("_parent") : checkout.getString("_parent");
               String userName = checkout.getString("user_name");
               String userId = checkout.getString("user_id");
               String userFullName = checkout.optString("user_full_name");
               String checkoutTime = checkout.getString("checkout_time");

               String[] values = {userId, userName, userFullName, checkoutTime};
               MultiValuedAttribute attr = new MultiValuedAttribute();
               attr.setName("com.dalveza.portfolio.checkoutStatus");
               attr.setValues(values);
               Asset a = resultAssetsById.get(id);
               // The checkout's parent may not be among the results.
               if (null != a) {
                  a.addAttribute(attr);
               }
            }
         }
      }
   }

   private static Map<String, byte[]> getAssetThumbnailsById(Map<String, Asset> resultAssetsById, Cache.CatalogInfo info, Set<String> fieldsNotInElasticSearch) throws DamEspException {
      Map<String, byte[]> thumbnails = null;
      if (fieldsNotInElasticSearch.remove("Thumbnail") && !resultAssetsById.isEmpty()) {
         thumbnails = new HashMap<String, byte[]>();
         try {
            thumbnails = new GetThumbnailsTransaction(info.internalId, resultAssetsById.keySet()).execute();
         } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
         }
      }
      return thumbnails;
   }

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

   private static Map<String, Asset> populateResultsWithAssets(AssetQueryResults result, JSONArray docList) throws Exception {
      Map<String, Asset> resultAssetsById = new HashMap<String, Asset>();
      for (int i = 0; i < docList.length(); i++) {
         JSONObject jsonAsset = docList.getJSONObject(i);
         if (jsonAsset.has("found") && !jsonAsset.getBoolean("found")) {
            // The requested asset was not found in the index.
            int total = result.getTotalNumberOfAssets();
            if (total > 0) {
               result.setTotalNumberOfAssets(total - 1);
            }
         } else {
            Asset asset = convertESJsonToAsset(jsonAsset, null);
            resultAssetsById.put(asset.getAssetId(), asset);
            result.replaceOrAddAsset(asset);
         }
      }
      return resultAssetsById;
   }

   static Pattern idStripper = Pattern.compile("cat_([0-9]+)(.*)");

   private static final int MAX_SUGGEST_VALUE_RETURN_LENGTH = 200;

   private static long catalogIdFromIndexName(String indexName) {
      return Long.valueOf(idStripper.matcher(indexName).replaceAll("$1"));
   }
}
