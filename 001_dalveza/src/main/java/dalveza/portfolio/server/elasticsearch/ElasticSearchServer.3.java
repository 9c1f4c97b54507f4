package dalveza.portfolio.server.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchServer extends ElasticSearch
{
   private final static Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);

   private static void checkFieldDefinitionForSchemaUpgrade(FieldDefinition fd, String name, Cache.CatalogInfo catInfo) throws Exception {
      if (fd == null) {
         throw new Exception("Missing required field definition '" + name + "' from catalog " + catInfo.catalogName + " (id=" + catInfo.internalId + ")");
      }
   }

   private static void upgradeSchema_0_to_1(Cache.CatalogInfo catInfo, String collation) throws Exception {
      //add type for new fields: SuggestedKeywords and com.dalveza.portfolio.isPanoramic

      FieldDefinition fd_suggestedKeywords = catInfo.fieldDefinitionMap.get("SuggestedKeywords");
      checkFieldDefinitionForSchemaUpgrade(fd_suggestedKeywords, "SuggestedKeywords", catInfo);

      FieldDefinition fd_isPanoramic = catInfo.fieldDefinitionMap.get("com.dalveza.portfolio.isPanoramic");
      checkFieldDefinitionForSchemaUpgrade(fd_isPanoramic, "com.dalveza.portfolio.isPanoramic", catInfo);

      //create a single FieldDefinition elasticsearch Mapping and attempt to add it to the index
      for (FieldDefinition fd : new FieldDefinition[] {fd_suggestedKeywords, fd_isPanoramic}) {
         List<FieldDefinition> fieldDefs = new ArrayList<>();
         fieldDefs.add(fd);

         JSONObject mapping = elasticSearchMappingsForFieldDefinitions(catInfo.catalogGuid,
                                                                       fieldDefs,
                                                                       collation,
                                                                       false);

         try {
            createType(indexNameFromCatalogId(catInfo.internalId), "asset", mapping.toString());
         } catch (Exception e) {
            log.warn("Unable to update elasticsearch mapping for " + fd.getSystemName(), e);
         }
      }
   }

   private static void upgradeSchema_1_to_2(Cache.CatalogInfo catInfo, String collation) throws Exception {
      //map the fields added in this schema version; all of them must exist in the catalog
      String[] newFields = new String[] {"Geometry", "Centroid", "Number of Bands"};

      List<FieldDefinition> fieldDefs = new ArrayList<>();
      for (String fieldName : newFields) {
         FieldDefinition fieldDef = catInfo.fieldDefinitionMap.get(fieldName);
         if (fieldDef == null) {
            log.error("catalog " + catInfo.catalogName + " missing required field " + fieldName);
         } else {
            fieldDefs.add(fieldDef);
         }
      }

      if (fieldDefs.size() != newFields.length) {
         throw new Exception("Unable to upgrade elasticsearch schema for catalog " + catInfo.catalogName + " due to missing system fields");
      }

      createMappingsForFieldDefinitions(catInfo, collation, fieldDefs.toArray(new FieldDefinition[fieldDefs.size()]));
   }

   private static void createMappingsForFieldDefinitions(Cache.CatalogInfo catInfo, String collation, FieldDefinition[] fieldDefs) throws Exception {
      for (FieldDefinition fd : fieldDefs) {
         JSONObject mapping = elasticSearchMappingsForFieldDefinitions(catInfo.catalogGuid,
                                                                       Arrays.asList(fieldDefs),
                                                                       collation,
                                                                       false);

         try {
            createType(indexNameFromCatalogId(catInfo.internalId), "asset", mapping.toString());
         } catch (Exception e) {
            log.warn("Unable to update elasticsearch mapping for " + fd.getSystemName(), e);
         }
      }
   }

   private static JSONObject QUERIES = null;
   private static final int MAX_VALUE_RETURN_LENGTH = 1310720;

   public static synchronized void initialize() throws Exception {

      InputStream jsonInput = ElasticSearchServer.class.getResourceAsStream("queries.json");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      IOUtils.copy(jsonInput, baos);
      QUERIES = new JSONObject(baos.toString("UTF-8"));

      ElasticSearch.initialize();

      int httpStatus = -1;
      /*
       * Check for the global index, and if it does not exist, create it.
       */
      HttpGet request = new HttpGet(ELASTICSEARCH_URL + "/" + "global" + "/_mapping");

      HttpUtils.TextResponseHandler handler = new HttpUtils.TextResponseHandler()
         {
            @Override
            public void handleResponse(HttpResponse response) throws Exception
            {
               super.handleResponse(response);

               // If we got some error other than 404, throw an exception
               if(!HttpUtils.isSuccess(this.httpStatus) && this.httpStatus != 404)
               {
                  throw new Exception("Unable to query for global index status. " + toString());
               }
            }
         };

      HttpUtils.executeRequest(request, handler);
      httpStatus = handler.httpStatus;

      if(httpStatus == 404)
      {
         HttpPut request1 = new HttpPut(ELASTICSEARCH_URL + "/" + "global" + "/");

         if(IS_VERSION_5)
         {
            JSONObject body = new JSONObject();
            JSONObject settings = new JSONObject();
            body.put("settings", settings);
            settings.put("analysis", QUERIES.get("default_analysis"));
            request1.setEntity(new StringEntity(body.toString()));
         }

         HttpUtils.TextResponseHandler handler1 = new HttpUtils.TextResponseHandler()
            {
                @Override
                public void handleResponse(HttpResponse response) throws Exception
                {
                    super.handleResponse(response);

                    if (!HttpUtils.isSuccess(this.httpStatus))
                    {
                         throw new Exception("Unable to create global index. " + toString());
                    }
                }
            };

         HttpUtils.executeRequest(request1, handler1);
      }

      /*
       * Now create the event mapping.
       */

      HttpPut request1 = new HttpPut(ELASTICSEARCH_URL + "/" + "global" + "/" + "event" + "/_mapping");

      String body;

      if(IS_VERSION_5)
      {
         body = "{\"event\":{\"properties\":{";
         body += "\"event_timestamp\":{\"type\":\"date\"},";
         body += "\"type\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"catalog_id\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"site_id\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"username\":{\"type\":\"string\",\"analyzer\":\"lowercase_keyword\"},\"search_term\":{\"type\":\"string\",\"analyzer\":\"lowercase_keyword\"}}}}";

      }
      else
      {
         body = "{\"event\":{\"_timestamp\":{\"enabled\":true, \"path\":\"timestamp\", \"store\":true},\"properties\":{\"type\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"catalog_id\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"site_id\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"username\":{\"type\":\"string\",\"analyzer\":\"lowercase_keyword\"},\"search_term\":{\"type\":\"string\",\"analyzer\":\"lowercase_keyword\"}}}}";
      }

      request1.setEntity(new StringEntity(body));
      request1.addHeader("Content-Type", "application/json");

      HttpUtils.TextResponseHandler handler1 = new HttpUtils.TextResponseHandler()
         {
            @Override
            public void handleResponse(HttpResponse response) throws Exception
            {
               super.handleResponse(response);

               if(!HttpUtils.isSuccess(this.httpStatus))
               {
                  throw new Exception("Unable to create event mapping. " + toString());
               }
            }
         };

      HttpUtils.executeRequest(request1, handler1);

   }

   public static void addLogEvent(ObjectNode json) throws Exception
   {

      HttpPost request = new HttpPost(ElasticSearch.ELASTICSEARCH_URL + "/" + "global" + "/" + "event" + "/");
      String jsonText = json.toString();

      request.setEntity(new StringEntity(jsonText, "UTF-8"));
      request.addHeader("Content-Type", "application/json");

      HttpUtils.TextResponseHandler handler = new HttpUtils.TextResponseHandler()
         {
            @Override
            public void handleResponse(HttpResponse response) throws Exception
            {
               super.handleResponse(response);

               if(!HttpUtils.isSuccess(this.httpStatus))
               {
                  throw new Exception("Unable to add event. " + toString());
               }
            }
         };

      HttpUtils.executeRequest(request, handler);
   }

   private static class EventLogResultsReader extends AssetFieldsReader {

      private class EventLogQueryContentHandler extends AssetFieldsReader.QueryContentHandler {
         public EventLogQueryContentHandler() {
            super(EventLogResultsReader.this);
         }

         @Override
         public boolean endObject() throws ParseException, IOException {
            if (getValues && "assets".equals(last(keyStack))) {
               ArrayNode assets = getAssetArray();
               assets.add(currentAsset);
               currentAsset = mapper.createObjectNode();
            }

            return super.endObject();
         }
      }

      @Override
      protected ContentHandler getContentHandler() {
         QueryContentHandler handler = new EventLogQueryContentHandler();
         handler.setResultsType(ResultsType.query);
         return handler;
      }

      public List<ObjectNode> entries = new ArrayList<>();
      private ObjectMapper mapper = new ObjectMapper();
      private ObjectNode currentEntry = mapper.createObjectNode();
      private ObjectNode currentAsset = mapper.createObjectNode();

      private ArrayNode getAssetArray() {
         ArrayNode result = (ArrayNode)currentEntry.get("assets");
         if (result == null) {
            result = currentEntry.putArray("assets");
         }

         return result;
      }

      protected boolean getFieldValues(String key, Object value) {
         if (value != null) {

            if ("asset_id".equals(key) || "filename".equals(key)) {
               currentAsset.put(key, value.toString());
            } else if (key.startsWith("_") || key.equals("sort") || value == null) {
               //we skip these
            } else {
               currentEntry.put(key, value.toString());
            }
         }

         return true;
      }

      @Override
      protected void endFieldValues() {
         entries.add(currentEntry);
         currentEntry = mapper.createObjectNode();
      }
   }

   private static ObjectNode getLogEventQuery(String eventType, String startingDate, String endingDate, Map<String, String> termCriteria, Map<String, String> notTermCriteria, boolean useSort) throws Exception {

      ObjectMapper mapper = new ObjectMapper();
      ObjectNode body = mapper.createObjectNode();
      ObjectNode filter = mapper.createObjectNode();
      ObjectNode bool = mapper.createObjectNode();
      ArrayNode musts = mapper.createArrayNode();
      body.set("filter", filter);
      filter.set("bool", bool);
      bool.set("must", musts);
      ObjectNode typeFilter = musts.addObject();
      ObjectNode typeCriteria = mapper.createObjectNode();
      typeFilter.set("term", typeCriteria);
      typeCriteria.put("type", eventType);

      if (startingDate != null || endingDate != null) {
         ObjectNode dateFilter = musts.addObject();
         ObjectNode dateCriteria = dateFilter.putObject("range");
         ObjectNode dateField = dateCriteria.putObject("timestamp");

         if(startingDate != null)
         {
            dateField.put("gte", startingDate);
         }

         if(endingDate != null)
         {
            dateField.put("lte", endingDate);
         }
      }

      if (termCriteria != null) {
         for (Map.Entry<String, String> entry : termCriteria.entrySet()) {
            ObjectNode newFilter = musts.addObject();
            ObjectNode newCriteria = newFilter.putObject("term");
            newCriteria.put(entry.getKey(), entry.getValue());
         }
      }

      if (notTermCriteria != null && !notTermCriteria.isEmpty()) {
         ArrayNode mustNot = mapper.createArrayNode();
         bool.set("must_not", mustNot);
         for (Map.Entry<String, String> entry : notTermCriteria.entrySet()) {
            ObjectNode newFilter = mustNot.addObject();
            ObjectNode newCriteria = newFilter.putObject("term");
            newCriteria.put(entry.getKey(), entry.getValue());
         }
      }

      if(useSort)
      {
         ArrayNode sortFields;
         sortFields = body.putArray("sort");
         sortFields.add("timestamp");
      }

      return body;
   }

   public static void getLogEvents(AssetFieldsReader reader, String eventType, String startingDate, String endingDate, Map<String, String> termCriteria, Map<String, String> notTermCriteria, boolean useSort) throws Exception {
      new ProcessAssetsByScrolling("/global/event/", getLogEventQuery(eventType, startingDate, endingDate, termCriteria, notTermCriteria, useSort).toString(), 2000, reader).process();
   }

   public static List<ObjectNode> getLogEvents(String eventType, String startingDate, String endingDate, Map<String, String> otherCriteria, Map<String, String> notTermCriteria, boolean useSort) throws Exception
   {

      ObjectNode body = getLogEventQuery(eventType, startingDate, endingDate, otherCriteria, notTermCriteria, useSort);
      body.put("size", 10000);


      EventLogResultsReader reader = new EventLogResultsReader();

      ElasticSearch.sendToElasticSearch("GET", getUriForEventQuery(), body.toString(), reader);

      return reader.entries;
   }

   /*
    * Remove all log events of a particular type with an optional NP site id
    * in which the timestamp is older than the supplied timestamp. If no timestamp
    *  is given, remove all entries.
    */
   public static void removeLogEvents(String eventType, String siteId,
         String timestamp)
   {
      Boolean removeAll = false;
      if(timestamp == null)
      {
       removeAll = true;
      }

      ObjectMapper mapper = new ObjectMapper();
      ObjectNode body = mapper.createObjectNode();
      ObjectNode query = mapper.createObjectNode();
      body.set("query", query);
      ObjectNode bool = mapper.createObjectNode();
      query.set("bool", bool);
      ArrayNode mustArray = mapper.createArrayNode();
      bool.set("must", mustArray);


      ObjectNode typeFilter = mustArray.addObject();
      ObjectNode typeCriteria = mapper.createObjectNode();
      typeFilter.set("term", typeCriteria);
      typeCriteria.put("type", eventType);

      if(siteId != null)
      {
         ObjectNode idNode = mustArray.addObject();
         ObjectNode idCriteria = mapper.createObjectNode();
         idNode.set("term", idCriteria);
         idCriteria.put("site_id", siteId);
      }

      if(!removeAll)
      {
         ObjectNode rangeNode = mustArray.addObject();
         ObjectNode range = rangeNode.putObject("range");
         ObjectNode timeNode = range.putObject("timestamp");
         timeNode.put("lt", timestamp);
      }

      try
      {
         ElasticSearch.sendToElasticSearch(IS_VERSION_5?"POST":"DELETE", "/global/event/" + (IS_VERSION_5 ? "_delete_by_query" : "_query"), body.toString());
      }
      catch (Exception e) {
         String msg = "Cannot remove old log event entries of type " + eventType;
         if(siteId != null)
         {
            msg += " and NetPublish site: " + siteId;
         }
         log.error(msg);
      }
   }

   public static void deleteAssets(String catalogGuid, List<?> assetIds) throws Exception
   {
      AssetQuery query = new AssetQuery();
      AssetQueryTerm qt = new AssetQueryTerm();
      qt.setOperator(QueryOperator.assetsById);

      String[] assetIdArray = new String[assetIds.size()];

      for (int i = 0; i < assetIds.size(); i++)
      {
         assetIdArray[i] = String.valueOf(assetIds.get(i));
      }

      qt.setValues(assetIdArray);
      query.setQueryTerm(qt);

      deleteAssetsByQuery(catalogGuid, query);
   }

   public static void deleteAssetsByQuery(String catalogGuid, AssetQuery query) throws Exception
   {
      JSONObject bareQuery = getBareEsQuery(query, catalogGuid);

      JSONObject wrappedQuery = new JSONObject();
      wrappedQuery.put("query", bareQuery);

      String uri = makeAssetTypeUri(catalogGuid) + (IS_VERSION_5?"_delete_by_query":"_query");

      ElasticSearch.sendToElasticSearch(IS_VERSION_5?"POST":"DELETE", uri, wrappedQuery.toString());
      refreshIndexForCatalog(catalogGuid);
   }

   public static void refreshIndexForCatalog(String catalogGuid) throws Exception
   {
      sendToElasticSearch("POST", "/" + getCatalogIndexNameFromGuid(catalogGuid) + "/" + "_refresh", null);
   }

   public static void deleteGallery(String catalogId, String galleryId) throws Exception
   {
      String uri = makeGalleryTypeUri(catalogId) + (IS_VERSION_5?"_delete_by_query":"_query");

      StringBuilder content = new StringBuilder();
      content.append("{");
      content.append("\"query\": { ");
       content.append("\"match\": { ");
        content.append("\"collection_id\": " + JSONObject.quote(galleryId));
       content.append("}");
      content.append("}");
      content.append("}");

      sendToElasticSearch(IS_VERSION_5?"POST":"DELETE", uri, content.toString());
      refreshIndexForCatalog(catalogId);
   }

   public static Set<String> getGalleriesForAsset(String catalogId, String assetId) throws Exception {
       GalleryIdsReader reader = new GalleryIdsReader();

       String galleriesContainingAssetQuery = "{\"filter\":{\"has_parent\":{\"parent_type\":\"asset\",\"filter\":{\"ids\":{\"type\":\"asset\",\"values\":[" + JSONObject.quote(assetId) + "]}}}}}";

       new ProcessAssetsByScrolling(makeGalleryTypeUri(catalogId),
                                    galleriesContainingAssetQuery,
                                    2000,
                                    reader).process();

       return reader.ids;
   }

   private static class GalleryIdsReader extends AssetFieldsReader {
       public Set<String> ids = new HashSet<>();

       protected boolean getFieldValues(String key, Object value) {
           if ("collection_id".equals(key)) {
               ids.add(value.toString());
           }

           return true;
       }
   }

   public static Asset getAssetById(String catalogGuid, String assetId, Set<String> fields, String username) throws DamEspException {

       List<String> assetIds = new ArrayList<>();
       assetIds.add(assetId);
       List<Asset> results;

       if (StorageUtil.isVaultCatalog(catalogGuid) && null != username && !username.isEmpty() ) {
           AssetQueryResults aqResults = getLatestInterimAssetsById(catalogGuid, assetIds, fields, username);
           results = new ArrayList<>(Arrays.asList(aqResults.getAssets()));
           /* Fall back to the regular assets if no interim versions found */
           if (results.isEmpty()) {
               results = getAssetsById(catalogGuid, assetIds, fields);
           }
       } else {
           results = getAssetsById(catalogGuid, assetIds, fields);
       }

       if (!results.isEmpty()) {
           return results.get(0);
       }

       return null;
   }

   private static AssetQueryResults getLatestInterimAssetsById(String catalogGuid, List<String> assetIds, Set<String> fields, String username) throws DamEspException {
       AssetQueryResults results = new AssetQueryResults();

       for (Object o : assetIds)
       {
           String assetId = o.toString();
           Asset asset = null;
           try {
               if (isCheckedOutByAnother(catalogGuid, assetId, username)) {
                   continue;
               }
               JSONObject latestInterimVersion = getLatestInterimVersion(catalogGuid, assetId);
               if (null == latestInterimVersion) {
                   continue;
               }
               asset = convertEsVersionToAsset(latestInterimVersion, catalogGuid, assetId, fields);
           } catch (Exception e) {
               throw new DamEspException(FaultCode.UnexpectedError, e.toString());
           }
           results.addAsset(asset);
       }
       return results;

   }

   private static Asset convertEsVersionToAsset(JSONObject latestInterimVersion, String catalogId, String assetId, Set<String> fields) throws Exception {
       JSONObject metadata = new JSONObject();
       metadata.put("_id", assetId);
       metadata.put("_source", new JSONObject(latestInterimVersion.getString("metadata")));
       return convertESJsonToAsset(metadata, Cache.getCachedCatalogInfo(catalogId));
   }

   public static AssetQuery getAssetQueryByIdFilteredByGallery(String[] assetIds, String galleryId) throws DamEspException {
      AssetQuery assetQuery = new AssetQuery();

      assetQuery.setGalleryId(galleryId);
      AssetQueryTerm term = new AssetQueryTerm();
      assetQuery.setQueryTerm(term);
      term.setOperator(QueryOperator.equalValue);
      term.setFieldName("_id");
      term.setValues(assetIds);

      return assetQuery;
   }
}
