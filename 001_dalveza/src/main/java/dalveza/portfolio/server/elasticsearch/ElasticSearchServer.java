package dalveza.portfolio.server.elasticsearch;

import com.fasterxml.jackson.databind.util.StdDateFormat;
import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.GeoMetadataUtilities;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.ValidationUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchServer
        extends ElasticSearch {

    private static JSONObject QUERIES = null;

    static class GetThumbnailsTransaction
            extends DB.Transaction<Map<String, byte[]>> {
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
    private static final Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);
    private static final List<String> excludedFromAll = Arrays.asList("SuggestedKeywords");
    private static final String EVENTLOG_INDEX = "global";
    private static final String EVENTLOG_TYPE = "event";
    // Event Keys
    public final static String EVENTKEY_TIMESTAMP = "timestamp";
    public final static String EVENTKEY_TYPE = "type";
    public final static String EVENTKEY_CATALOG_ID = "catalog_id";
    public final static String EVENTKEY_USERNAME = "username";
    public final static String EVENTKEY_ASSETS = "assets";
    public final static String EVENTKEY_FILENAME = "filename";
    public final static String EVENTKEY_ASSET_ID = "asset_id";
    public final static String EVENTKEY_SITE_ID = "site_id";
    public final static String EVENTKEY_SEARCH_TERM = "search_term";
    // Event Types
    public final static String EVENTTYPE_ASSET_CATALOGED = "audit,asset,cataloged";
    public final static String EVENTTYPE_ASSET_DELETED = "audit,asset,deleted";
    public final static String EVENTTYPE_ASSET_DOWNLOADED = "audit,asset,downloaded";
    public final static String EVENTTYPE_ASSET_PREVIEWED = "audit,asset,previewed";
    public final static String EVENTTYPE_ASSET_FIELD_VALUES_UPDATED = "audit,asset,updatedFieldValues";
    public final static String EVENTTYPE_NETPUBLISH_DOWNLOAD = "netpublish,download";
    public final static String EVENTTYPE_QUICKFIND_SEARCH_TERM = "audit,quickfind,search_term";
    public final static String EVENTTYPE_NP_QUICKFIND_SEARCH_TERM = "netpublish,quickfind,search_term";
    // AssetVersion keys and fields
    public final static String VERSION_ID_KEY = "_id";
    public final static String VERSION_CONTENT_ID_KEY = "content_version";
    public final static String VERSION_SOURCE_KEY = "_source";
    public final static String VERSION_CAUSE_KEY = "cause";
    public final static String VERSION_TIMESTAMP_KEY = "date";
    public final static String VERSION_USERNAME_KEY = "user_name";
    public final static String VERSION_ID_COMMENT_KEY = "comment";

    /**
     * Creates an index for the given index name using default portfolio analysis settings
     *
     */
    public static void createIndexWithPortfolioSettings(String indexName) throws Exception {
        String content = null;
        if (IS_VERSION_5) {
            JSONObject analysis = QUERIES.getJSONObject("default_analysis");
            JSONObject body = new JSONObject("{\"settings\":{}}");
            body.getJSONObject("settings").put("analysis", analysis);
            content = body.toString();
        }
        ElasticSearch.sendToElasticSearch("PUT", "/" + indexName + "/", content);
    }

    /**
     * Creates a checkout document on ElasticSearch for the given assetId
     *
     * @param catalogGuid Catalog ID containing this asset
     * @param assetId ID of the asset to check out
     * @throws Exception thrown if an error occurs
     */
    public static JSONObject createCheckout(String catalogGuid, String assetId, String userId, String userName, String userFullName)
            throws Exception {
        JSONObject o = new JSONObject();
        if (!IS_VERSION_5) {
            o.put("_parent", assetId);
        }
        o.put("user_id", userId);
        o.put("user_name", userName);
        o.put("user_full_name", userFullName);
        o.put("checkout_time", ISO8601.dateToString(new Date()));
        String json = o.toString();
        String uri = makeUriForType(catalogGuid, "checkout");
        uri += "?parent=" + assetId;

        return new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));
    }

    private static JSONObject deleteChildObjectsOfType(String catalogId, String assetId, String type)
            throws Exception {
        String uri = makeUriForType(catalogId, type);
        uri += (IS_VERSION_5 ? "_delete_by_query" : "_query")
                + "?routing=" + assetId
                + (IS_VERSION_5 ? "" : "&q=_parent:" + assetId);
        return new JSONObject(ElasticSearch.sendToElasticSearch(
                IS_VERSION_5 ? "POST" : "DELETE", uri, null));
    }

    /**
     * Deletes all checkout documents in ElasticSearch with the given assetId
     *
     * @param catalogId Catalog ID containing this asset
     * @param assetId ID of the asset
     * @throws Exception thrown if an error occurs
     */
    public static JSONObject deleteCheckout(String catalogId, String assetId)
            throws Exception {
        return deleteChildObjectsOfType(catalogId, assetId, "checkout");
    }

    /**
     * Deletes all interim versions in ElasticSearch with the given assetId
     *
     * @param catalogId Catalog ID containing this asset
     * @param assetId ID of the asset
     * @throws Exception thrown if an error occurs
     */
    public static JSONObject deleteInterimVersion(String catalogId, String assetId)
            throws Exception {
        return deleteChildObjectsOfType(catalogId, assetId, "interim_version");
    }

    /**
     * Deletes all versions in ElasticSearch with the given assetId
     *
     * @param catalogId Catalog ID containing this asset
     * @param assetId ID of the asset
     * @throws Exception thrown if an error occurs
     */
    public static JSONObject deleteVersions(String catalogId, String assetId)
            throws Exception {
        return deleteChildObjectsOfType(catalogId, assetId, "version");
    }

    /**
     * Creates a new version in ElasticSearch, removing the interim
     * versions and squashing recent edits
     *
     * @param version the version document to commit
     * @throws Exception thrown if an error occurs
     */
    public static JSONObject createVersion(AssetVersion version)
            throws Exception {
        // check if this version should squash any previous versions
        // before committing a new version
        JSONArray versionsToSquash = getVersionsToSquash(version);

        // create the new version document
        JSONObject o = new JSONObject();
        if (!IS_VERSION_5) {
            o.put("_parent", version.getAssetId());
        }
        o.put("user_name", version.getUserShortName());
        o.put("date", ISO8601.dateToString(version.getTimestamp()));
        o.put("cause", version.getCause());
        o.put("content_version", version.getAssetContentId());
        o.put("metadata", version.getMetadata());
        o.put("comment", version.getComment());
        String json = o.toString();
        String type = version.isInterim() ? "interim_version" : "version";
        String uri = makeUriForType(version.getCatalogId(), type);
        uri += "?refresh=true";
        uri += "&parent=" + version.getAssetId();

        JSONObject results = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));

        // delete all interim versions of the asset once a new version is
        // committed (but not when the new version itself is an interim version)
        boolean needsRefresh = false;
        if (!version.isInterim()) {
            uri = makeUriForType(version.getCatalogId(), "interim_version");
            uri += (IS_VERSION_5 ? "_delete_by_query" : "_query")
                    + "?routing=" + version.getAssetId()
                    + "&q=_parent:" + version.getAssetId();
            ElasticSearch.sendToElasticSearch(IS_VERSION_5 ? "POST" : "DELETE", uri, null);
            needsRefresh = true;
        }

        // delete versions marked for squashing
        for (int i = 0; i < versionsToSquash.length(); i++) {
            String versionId = versionsToSquash.getJSONObject(i).getString("_id");
            uri = makeUriForType(version.getCatalogId(), "version");
            uri += versionId
                    + "?routing=" + version.getAssetId()
                    + "&parent=" + version.getAssetId();
            ElasticSearch.sendToElasticSearch("DELETE", uri, null);
            needsRefresh = true;
        }

        if (needsRefresh) {
            refreshIndexForCatalog(version.getCatalogId());
        }

        return results;
    }

    /**
     * Returns a JSONArray with versions (if any) to squash
     *
     * @param version the version about to be committed
     * @throws Exception thrown if an error occurs
     */
    private static JSONArray getVersionsToSquash(AssetVersion version)
            throws Exception {
        String proximateCheckinQuery;
        String proximateOtherUserEditsQuery;
        String squashMeQuery;
        if (version.getCause() != AssetVersion.AssetVersionCause.checkin && !version.isInterim()) {
            // get the earliest recent version edit/checkin to squash this version
            // into, currently set as 5 minutes
            Date fiveMinutesAgo = new Date(new Date().getTime() - TimeUnit.MINUTES.toMillis(5));
            String fiveMinutesAgoISO = new StdDateFormat().format(fiveMinutesAgo);
            String squashTime = fiveMinutesAgoISO;
            String uri;

            // if the last version is a checkin, these changes are part of an overall
            // check-in so start squashing from then
            uri = makeUriForType(version.getCatalogId(), "version");
            uri += "_search";
            proximateCheckinQuery = getVersionQueryForUserAndDate(version, fiveMinutesAgoISO, "checkin");
            JSONObject proximateCheckins = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, proximateCheckinQuery));
            squashTime = getMostRecentSquashForESResults(proximateCheckins, squashTime);

            // if another user has made edits since then, use their most recent
            // edit as the earliest point to squash to
            proximateOtherUserEditsQuery = getVersionQueryForOtherUsersAndDate(version, squashTime, "edited");
            JSONObject proximateOtherUserEdits = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, proximateOtherUserEditsQuery));
            squashTime = getMostRecentSquashForESResults(proximateOtherUserEdits, squashTime);

            // squash edits from this user that occur between that earliest point and now
            squashMeQuery = getVersionQueryForUserAndDate(version, squashTime, "edited");
            JSONObject squashEms = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, squashMeQuery));

            if (squashEms.getJSONObject("hits").getInt("total") > 0) {
                return squashEms.getJSONObject("hits").getJSONArray("hits");
            } else {
                return new JSONArray();
            }
        } else {
            // don't squash any versions for these events
            return new JSONArray();
        }
    }

    private static String getMostRecentSquashForESResults(JSONObject esResults, String squashTime)
            throws JSONException {
        // use the date of the first hit, if any, as the new squash time
        if (esResults.getJSONObject("hits").getInt("total") > 0) {
            JSONObject firstHit = esResults.getJSONObject("hits").getJSONArray("hits").getJSONObject(0);
            squashTime = firstHit.getJSONObject("_source").getString("date");
        }
        return squashTime;
    }

    /**
     * Builds a version query for squashing edits
     *
     * @param version the version about to be committed
     * @param squashTime String containing the earliest time in ISO 8601
     * @param causeSearch String cause of edit ('checkin''edited')
     * @return String containing query
     */
    private static String getVersionQueryForOtherUsersAndDate(
            AssetVersion version, String squashTime, String causeSearch) {
        String queryKey = IS_VERSION_5 ? "versionQueryForOtherUsersAndDate"
                : "versionQueryForOtherUsersAndDate_1_7";
        return getQuery(queryKey, "assetId", version.getAssetId(),
                "cause", causeSearch, "username", version.getUserShortName(),
                "recentTime", squashTime);
    }

    private static String getVersionQueryForUserAndDate(
            AssetVersion version, String fiveMinutesAgoISO, String causeSearch) {
        String queryKey = IS_VERSION_5 ? "versionQueryForUserAndDate"
                : "versionQueryForUserAndDate_1_7";
        return getQuery(queryKey, "assetId", version.getAssetId(),
                "cause", causeSearch, "username", version.getUserShortName(),
                "recentTime", fiveMinutesAgoISO);
    }

    /**
     * Moves all versions of an asset to a different catalog, under a different parent asset id
     */
    public static void moveVersionsForAsset(String sourceCatalog, String destCatalog, String origAssetId, String newAssetId)
            throws Exception {
        //1. get scroll id for source versions
        String uri = makeUriForType(sourceCatalog, "version");
        uri += "_search?search_type=scan&scroll=1m";
        JSONObject response = getDocumentForParent(origAssetId, "version", uri);

        if (response.getJSONObject("hits").getInt("total") <= 0) {
            return;
        }

        String scrollId = response.getString("_scroll_id");
        String scrollUri = "/_search/scroll/?scroll=1m";
        JSONObject scrollResult = new JSONObject(ElasticSearch.sendToElasticSearch("POST", scrollUri, scrollId));
        //create a delete/create set for every item on the source list
        String bulkEntry = "";
        int entryCount = 0;
        int BULK_BATCH = 5000;
        while (scrollResult.getJSONObject("hits").getJSONArray("hits").length() > 0) {
            JSONArray currentHits = scrollResult.getJSONObject("hits").getJSONArray("hits");
            for (int i = 0; i < currentHits.length(); i++) {
                JSONObject singleHit = (JSONObject) currentHits.get(i);
                JSONObject singleSource = singleHit.getJSONObject("_source");
                if (!IS_VERSION_5) {
                    singleSource.put("_parent", newAssetId);
                }

                String origCatalogIndex = getCatalogIndexNameFromGuid(sourceCatalog);
                String destCatalogIndex = getCatalogIndexNameFromGuid(destCatalog);
                String createEntry = "{ \"create\": { "
                        + "\"_index\": \"" + destCatalogIndex + "\", "
                        + "\"routing\": \"" + newAssetId + "\", "
                        + "\"_parent\": \"" + newAssetId + "\", "
                        + "\"_type\": \"version\""
                        + " } }";
                String createEntryBody = singleSource.toString();
                String deleteEntry = "{ \"delete\": { "
                        + "\"_index\": \"" + origCatalogIndex + "\", "
                        + "\"_type\": \"version\", "
                        + "\"_id\": \"" + singleHit.getString("_id") + "\", "
                        + "\"routing\": \"" + origAssetId + "\""
                        + " }}";
                bulkEntry += createEntry + "\n"
                        + createEntryBody + "\n"
                        + deleteEntry + "\n";

                entryCount += 3;
                if (entryCount >= BULK_BATCH) {
                    ElasticSearch.sendToElasticSearch("POST", "/_bulk?refresh=true", bulkEntry);
                    entryCount = 0;
                    bulkEntry = "";
                }
            }
            scrollId = scrollResult.getString("_scroll_id");
            scrollResult = new JSONObject(ElasticSearch.sendToElasticSearch("POST", scrollUri, scrollId));
        }

        //send rest of bulk entries to ES
        ElasticSearch.sendToElasticSearch("POST", "/_bulk?refresh=true", bulkEntry);
    }

    /**
     * gets the latest interim version for the given asset id
     *
     * @throws Exception thrown if an error occurs
     */
    public static JSONObject getLatestInterimVersion(String catalogId, String assetId)
            throws Exception {
        String uri = makeUriForType(catalogId, "interim_version");
        uri += "_search";
        JSONObject response = getDocumentForParent(assetId, "interim_version", uri);
        if (response.getJSONObject("hits").getInt("total") > 0) {
            return response.getJSONObject("hits").getJSONArray("hits").getJSONObject(0).getJSONObject("_source");
        }
        return null;
    }

    private static JSONObject getDocumentForParent(String assetId, String type, String uri)
            throws Exception {
        String queryKey = IS_VERSION_5 ? "getDocumentForParent"
                : "getDocumentForParent_1_7";
        String jsonRequest = getQuery(queryKey, "assetId", assetId, "type", type);
        String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, jsonRequest);
        return new JSONObject(jsonDoc);
    }

    private static JSONObject getLatestAssetVersionQuery(String catalogId,
            String assetId)
            throws Exception {
        String uri = makeUriForType(catalogId, "version");
        uri += "_search";
        //asking for only the most recent result.
        uri += "?size=1";
        String jsonRequest = "{\n"
                + "    \"query\" : {\n"
                + "        \"match\" : { \n"
                + "        \t \"_parent\" : \"" + assetId + "\"\n"
                + "        }\n"
                + "    },\n"
                + "    \"sort\": { \"date\": \"desc\" } \n"
                + "}";
        String jsonDoc = ElasticSearch.sendToElasticSearch("POST", uri, jsonRequest);
        return new JSONObject(jsonDoc);
    }

    public static int getLatestAssetContentVersion(String catalogId,
            String assetId)
            throws Exception {
        int result = 0;
        try {
            JSONObject response = getLatestAssetVersionQuery(catalogId, assetId);
            if (response.getJSONObject("hits").getInt("total") > 0) {
                JSONObject firstHit = response.getJSONObject("hits").getJSONArray("hits").getJSONObject(0);
                String contentVersion = firstHit.getJSONObject("_source").getString("content_version");
                result = Integer.parseInt(contentVersion);
            }
        } catch (Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError, "Error getting latest asset content version for asset id: " + assetId + " " + e);
        }
        return result;
    }

    public static void createAssetThumbnailVersion(String catalogId, String assetId, String contentVersion)
            throws DamEspException {
        Vault vault;
        try {
            vault = VaultFactory.createForCatalog(catalogId);
            Set<String> assetIds = new HashSet<>();
            assetIds.add(assetId);
            Map<String, byte[]> thumbnails = null;
            thumbnails = new GetThumbnailsTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, assetIds).execute();
            if (thumbnails.isEmpty()) {
                throw new DamEspException(FaultCode.FileNotFound, "asset thumbnail for id " + assetId + " not found");
            }
            if (contentVersion != null) {
                vault.addAssetThumbnail(thumbnails.get(assetId), assetId, contentVersion);
            } else {
                vault.updateAssetThumbnailContent(thumbnails.get(assetId), assetId);
            }
        } catch (Exception e) {
            log.error("error creating version thumbnail", e);
            throw new DamEspException(FaultCode.UnexpectedError, "Error creating asset thumbnail version for asset id: " + assetId + " " + e, e);
        }
    }

    public static Asset createAssetVersion(Asset asset, AssetVersion.AssetVersionCause cause, String contentVersion,
            String catalogId, String userShortName, Map<String, FieldDefinition> fieldDefsByName, String comment)
            throws DamEspException {

        if (asset == null || asset.getAssetId() == null) {
            throw new DamEspException(FaultCode.InvalidParameters, "Asset cannot be null or empty");
        }

        log.debug("Creating a version for asset " + asset.getAssetId());

        ValidationUtils.checkNullOrEmptyParameter(userShortName, "userShortName");
        ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");

        Set<String> fieldDefsToRetrieve = null;
        if (fieldDefsByName != null) {
            fieldDefsToRetrieve = new HashSet<>();
            fieldDefsToRetrieve.addAll(fieldDefsByName.keySet());
            fieldDefsToRetrieve.remove("Document Text");
        }

        if (AssetVersion.isCheckinOrEdit(cause)) {
            //get latest interim asset
            List<String> assetIds = new ArrayList<>();
            assetIds.add(asset.getAssetId());
            AssetQueryResults latestInterimAssetsById = getLatestInterimAssetsById(catalogId, assetIds, fieldDefsToRetrieve, userShortName);
            Asset[] assets = latestInterimAssetsById.getAssets();
            //there should only be one resulting member, and it should be this asset
            //otherwise reload the asset by its id
            Boolean found = false;
            for (Asset tmpAsset : assets) {
                if (tmpAsset.getAssetId().equals(asset.getAssetId())) {
                    asset = tmpAsset;
                    found = true;
                }
            }
            if (!found) {
                asset = getAssetById(catalogId, asset.getAssetId(), fieldDefsToRetrieve, null);
            }
        }

        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);

        if (!catInfo.isVersioningEnabled && cause != AssetVersion.AssetVersionCause.interimEdit) {
            if (AssetVersion.isCheckinOrEdit(cause)) {
                try {
                    deleteInterimVersion(catalogId, asset.getAssetId());
                } catch (Exception e) {
                    log.warn("Unable to delete interim versions in non-version catalog", e);
                    throw DamEspException.damEspExceptionForException(e);
                }
            }
        } else {
            AssetVersion av = new AssetVersion();
            av.setAssetId(asset.getAssetId());
            av.setCause(cause);
            av.setTimestamp(new Date());
            av.setUserShortName(userShortName);
            av.setAssetContentId(contentVersion);
            av.setCatalogId(catalogId);
            av.setComment(comment);

            if (cause == AssetVersion.AssetVersionCause.interimEdit) {
                av.setIsInterim(true);
            }

            try {
                //after all the checkin/edit stuff, add the populated lat/long to the Asset to keep ES in sync
                GeoMetadataUtilities.setGeometryForAsset(asset);

                av.setMetadata(assetToJson(asset, fieldDefsByName, new ArrayList<>(), catalogId));
            } catch (JSONException e) {
                log.error(e.getMessage(), e);
                throw DamEspException.damEspExceptionForException(e);
            }

            try {
                //a new thumbnail version is made when the asset is cataloged or copied,
                //or when a non-interim version has a newer content version than the last saved one
                if (catInfo.isVersioningEnabled) {
                    boolean shouldCreateNewThumbnailVersion = false;

                    if (cause == AssetVersion.AssetVersionCause.cataloged || cause == AssetVersion.AssetVersionCause.copied) {
                        shouldCreateNewThumbnailVersion = true;
                    } else if (cause != AssetVersion.AssetVersionCause.interimEdit) {

                        int lastSavedContentVersion = getLatestAssetContentVersion(catalogId, asset.getAssetId());

                        int iContentVersion = Integer.parseInt(contentVersion);

                        if (iContentVersion > lastSavedContentVersion) {
                            shouldCreateNewThumbnailVersion = true;
                        }
                    }

                    if (shouldCreateNewThumbnailVersion) {
                        createAssetThumbnailVersion(catalogId, asset.getAssetId(), contentVersion);
                    }

                }

                ElasticSearchServer.createVersion(av);
            } catch (Exception e) {
                log.warn("Unable to create an Asset Version", e);
                throw DamEspException.damEspExceptionForException(e);
            }
        }

        return asset;
    }


}
