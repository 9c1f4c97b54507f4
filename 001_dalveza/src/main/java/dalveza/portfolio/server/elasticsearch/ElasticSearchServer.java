/*
 * Builds and sends the Elasticsearch requests for asset storage and search: asset documents,
 * versions, interim versions and checkouts kept as child documents of an asset, AssetQuery
 * translation, audit events in the shared global index and per-catalog mapping upgrades. Most
 * methods map a catalog guid to its index through Cache, build a URI with makeUriForType, send
 * JSON via ElasticSearch.sendToElasticSearch and parse the reply with org.json or jettison.
 * initialize must run first because it loads the QUERIES templates, and IS_VERSION_5 switches
 * request syntax throughout. Searches flow from getAssets through getEsQuery to
 * populateAssetQueryResults, which adds fields kept outside the index. A
 * RecentlyUpdatedAssetManager thread, started at class load, tracks assets whose index entries may
 * lag a write.
 */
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
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import dalveza.portfolio.server.dto.AssetVersionDiff;
import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetToJsonObject;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.util.DateUtils;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.HttpUtils;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import java.util.regex.Pattern;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.autosync.ServerFolderTree;
import dalveza.portfolio.server.dto.Cluster;
import dalveza.portfolio.server.dto.ClusterOptions;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.SystemFields;
import java.util.TreeMap;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.SortOptions;
import java.util.TimeZone;
import org.json.JSONTokener;
import com.fasterxml.jackson.core.JsonProcessingException;
import java.util.Comparator;

/**
 * This class encapsulates all interaction with Elastic Search.
 * Its functionality is divided into the following categories:
 * <ul>
 *     <li> creating and saving of assets </li>
 *     <li> searches </li>
 *     <li> management of catalog levels ("catalog info") </li>
 * </ul>
 */
public class ElasticSearchServer
        extends ElasticSearch {

    /**
     * Named JSON request templates parsed from queries.json by initialize. The field stays null
     * until then, so getQuery, createIndexWithPortfolioSettings, copyJsonObject and the other
     * template users throw a NullPointerException if they run first. Template text carries
     * %%name%% placeholders that addParam replaces by plain text substitution.
     */
    private static JSONObject QUERIES = null;

    /**
     * Database transaction that reads thumbnail bytes for a set of asset ids in one catalog and
     * returns them keyed by asset id. createAssetThumbnailVersion and getAssetThumbnailsById run
     * it through execute(); the catalog is named by its internal numeric id, not its guid.
     */
    static class GetThumbnailsTransaction
            extends DB.Transaction<Map<String, byte[]>> {
        private long catalogId;
        private Set<String> assetIds;

        public GetThumbnailsTransaction(long catalogId, Set<String> assetIds) {
            // Each transaction gets a fresh DB instance, which runDatabaseCommands reaches through
            // the inherited db field.
            super(new DB());
            this.catalogId = catalogId;
            this.assetIds = assetIds;
        }

        @Override
        public Map<String, byte[]> runDatabaseCommands() throws Exception {
            // Ids with no stored thumbnail are simply absent from the map, so callers look each id
            // up and test for null or an empty map.
            return db.getThumbnails(catalogId, assetIds);
        }

    }
    private static final Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);
    /**
     * System names listed here get include_in_all false in the mapping and are kept out of the
     * all_suggest completion input built by assetToJson; their values are still indexed as normal
     * fields.
     */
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
        // The index is created with a single PUT. Only when IS_VERSION_5 is set does the body
        // carry the default_analysis template as settings.analysis; otherwise content stays null,
        // no body is sent and the index takes the server's default settings.
        String content = null;
        if (IS_VERSION_5) {
            // getJSONObject throws JSONException if the template is absent, so queries.json must
            // define default_analysis for this path.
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
        // The checkout is stored as a child of the asset, and the parsed indexing response is
        // returned to the caller.
        JSONObject o = new JSONObject();
        // Without IS_VERSION_5 the parent id is also written into the body as _parent;
        // getCheckoutInfoById later reads it from there in that mode, and from the hit's _parent
        // otherwise.
        if (!IS_VERSION_5) {
            o.put("_parent", assetId);
        }
        o.put("user_id", userId);
        o.put("user_name", userName);
        o.put("user_full_name", userFullName);
        // checkout_time is the current time as an ISO 8601 string; getCheckoutInfoById returns it
        // as the fourth value of the checkoutStatus attribute.
        o.put("checkout_time", ISO8601.dateToString(new Date()));
        String json = o.toString();
        String uri = makeUriForType(catalogGuid, "checkout");
        // The URI already ends with a slash, so the POST goes to
        // /<index>/checkout/?parent=<assetId> and the server generates the document id;
        // getCheckout later reads that id back from the hit's _id.
        uri += "?parent=" + assetId;

        return new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));
    }

    /**
     * Removes every child document of one type under an asset. With IS_VERSION_5 it POSTs to
     * _delete_by_query with only a routing parameter; otherwise it DELETEs through the older
     * _query endpoint with q=_parent:<assetId> as the filter. Example for asset 17 without
     * IS_VERSION_5: DELETE /<index>/checkout/_query?routing=17&q=_parent:17. The parsed response
     * is returned unchanged.
     */
    private static JSONObject deleteChildObjectsOfType(String catalogId, String assetId, String type)
            throws Exception {
        String uri = makeUriForType(catalogId, type);
        uri += (IS_VERSION_5 ? "_delete_by_query" : "_query")
                + "?routing=" + assetId
                + (IS_VERSION_5 ? "" : "&q=_parent:" + assetId);
        // No body is sent; the match comes entirely from the URI parameters built above.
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
        // Version documents are children of the asset: the parent URL parameter added below routes
        // them to the asset's shard, and without IS_VERSION_5 the body also names the parent.
        if (!IS_VERSION_5) {
            o.put("_parent", version.getAssetId());
        }
        o.put("user_name", version.getUserShortName());
        // The timestamp is stored under "date"; getLatestAssetVersionQuery sorts on it, the squash
        // searches compare against it and parseVersionSummaryFromJson reads it back with
        // DateUtils.stringToDate.
        o.put("date", ISO8601.dateToString(version.getTimestamp()));
        o.put("cause", version.getCause());
        // content_version is kept as given; getLatestAssetContentVersion later reads it with
        // Integer.parseInt and createAssetVersion compares the result with the next content
        // version.
        o.put("content_version", version.getAssetContentId());
        // metadata is the asset JSON string produced by assetToJson; getAssetMetadata and
        // convertEsVersionToAsset parse it back into fields.
        o.put("metadata", version.getMetadata());
        o.put("comment", version.getComment());
        String json = o.toString();
        // Interim versions go to their own child type, which lets a committed version delete them
        // all with one query below without touching committed versions.
        String type = version.isInterim() ? "interim_version" : "version";
        String uri = makeUriForType(version.getCatalogId(), type);
        // refresh=true makes the new version visible to the very next search, such as the squash
        // searches run before a following commit.
        uri += "?refresh=true";
        uri += "&parent=" + version.getAssetId();

        // The indexing response of the new version is what the method returns, whatever happens in
        // the cleanup steps that follow.
        JSONObject results = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));

        // delete all interim versions of the asset once a new version is
        // committed (but not when the new version itself is an interim version)
        boolean needsRefresh = false;
        // A committed version supersedes every pending interim version of the asset, so they are
        // deleted by query; when the new version is itself interim, the earlier interim versions
        // stay and getLatestInterimVersion reads the first of them.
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

        // A single refresh after all deletions makes them visible together instead of refreshing
        // on each request.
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
        // Returns the version hits that the commit should replace, found with three chained
        // searches on this catalog's version type.
        String proximateCheckinQuery;
        String proximateOtherUserEditsQuery;
        String squashMeQuery;
        // Checkins and interim versions never squash anything; only a committed version with
        // another cause may absorb this user's recent edits.
        if (version.getCause() != AssetVersion.AssetVersionCause.checkin && !version.isInterim()) {
            // get the earliest recent version edit/checkin to squash this version
            // into, currently set as 5 minutes
            Date fiveMinutesAgo = new Date(new Date().getTime() - TimeUnit.MINUTES.toMillis(5));
            // Jackson's StdDateFormat renders the cutoff as an ISO 8601 string, the form
            // substituted into the templates as recentTime.
            String fiveMinutesAgoISO = new StdDateFormat().format(fiveMinutesAgo);
            String squashTime = fiveMinutesAgoISO;
            String uri;

            // if the last version is a checkin, these changes are part of an overall
            // check-in so start squashing from then
            uri = makeUriForType(version.getCatalogId(), "version");
            // All three searches reuse this same _search URI on the version type.
            uri += "_search";
            proximateCheckinQuery = getVersionQueryForUserAndDate(version, fiveMinutesAgoISO, "checkin");
            JSONObject proximateCheckins = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, proximateCheckinQuery));
            // With no checkin hit the window start remains the five-minute cutoff.
            squashTime = getMostRecentSquashForESResults(proximateCheckins, squashTime);

            // if another user has made edits since then, use their most recent
            // edit as the earliest point to squash to
            proximateOtherUserEditsQuery = getVersionQueryForOtherUsersAndDate(version, squashTime, "edited");
            // This search starts from the possibly moved squashTime, so edits by others before a
            // recent checkin do not count.
            JSONObject proximateOtherUserEdits = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, proximateOtherUserEditsQuery));
            squashTime = getMostRecentSquashForESResults(proximateOtherUserEdits, squashTime);

            // squash edits from this user that occur between that earliest point and now
            squashMeQuery = getVersionQueryForUserAndDate(version, squashTime, "edited");
            JSONObject squashEms = new JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, squashMeQuery));

            // hits.total is read as an int. Only hits on the returned page are deleted, so the
            // page size set by the template, or the server default when it sets none, bounds how
            // many versions one commit can squash.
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

    /**
     * Moves the squash start to the "date" of the first hit when there is any hit, otherwise
     * returns the time passed in. Which date comes first, and so which one wins, is decided by the
     * sort inside the query template.
     */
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
        // Picks the template for the current request syntax: the plain key with IS_VERSION_5,
        // otherwise the _1_7 variant. addParam skips null values, so a null user short name leaves
        // %%username%% in the query text.
        String queryKey = IS_VERSION_5 ? "versionQueryForOtherUsersAndDate"
                : "versionQueryForOtherUsersAndDate_1_7";
        return getQuery(queryKey, "assetId", version.getAssetId(),
                "cause", causeSearch, "username", version.getUserShortName(),
                "recentTime", squashTime);
    }

    /**
     * Same substitution as getVersionQueryForOtherUsersAndDate, but with the template that matches
     * this user's own versions; the date argument is whatever start time the caller has reached,
     * which after the first step may be later than five minutes ago.
     */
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
        // Copies every version of origAssetId into destCatalog under newAssetId and deletes the
        // source copy, reading the source through scan/scroll and writing through _bulk.
        // search_type=scan returns no documents in its first reply, only a _scroll_id and the
        // total; documents arrive from the scroll calls below, each keeping the scroll context
        // alive for another minute.
        uri += "_search?search_type=scan&scroll=1m";
        JSONObject response = getDocumentForParent(origAssetId, "version", uri);

        // No versions: nothing to move, and no bulk request is sent.
        if (response.getJSONObject("hits").getInt("total") <= 0) {
            return;
        }

        String scrollId = response.getString("_scroll_id");
        String scrollUri = "/_search/scroll/?scroll=1m";
        // The scroll id is posted as the raw request body, a form the scroll endpoint accepts.
        JSONObject scrollResult = new JSONObject(ElasticSearch.sendToElasticSearch("POST", scrollUri, scrollId));
        //create a delete/create set for every item on the source list
        String bulkEntry = "";
        int entryCount = 0;
        // Each moved version adds three bulk lines (create action, document, delete action), and
        // the buffer is flushed once it holds 5000 or more lines, so a batch carries at most 1667
        // versions. Example: 2000 versions flush after the 1667th (5001 lines), and the remaining
        // 333 go out in the final request after the loop.
        int BULK_BATCH = 5000;
        // Scrolling ends when a page comes back with no hits, which is how the scroll API reports
        // exhaustion.
        while (scrollResult.getJSONObject("hits").getJSONArray("hits").length() > 0) {
            JSONArray currentHits = scrollResult.getJSONObject("hits").getJSONArray("hits");
            for (int i = 0; i < currentHits.length(); i++) {
                JSONObject singleHit = (JSONObject) currentHits.get(i);
                JSONObject singleSource = singleHit.getJSONObject("_source");
                // Without IS_VERSION_5 the stored _parent is rewritten so the copied document
                // points at the new asset.
                if (!IS_VERSION_5) {
                    singleSource.put("_parent", newAssetId);
                }

                // Both lookups depend only on the two catalog guids and go through the catalog
                // cache on every hit.
                String origCatalogIndex = getCatalogIndexNameFromGuid(sourceCatalog);
                String destCatalogIndex = getCatalogIndexNameFromGuid(destCatalog);
                // The create action routes and parents the copy by newAssetId, while the delete
                // action below routes by origAssetId so it reaches the shard where the source
                // child lives.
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

                // Lines are counted rather than versions, which is why the counter rises by three
                // per hit.
                entryCount += 3;
                if (entryCount >= BULK_BATCH) {
                    ElasticSearch.sendToElasticSearch("POST", "/_bulk?refresh=true", bulkEntry);
                    entryCount = 0;
                    bulkEntry = "";
                }
            }
            // Each scroll reply carries the id to send for the next page.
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
        // Returns the _source of the first interim_version hit for the asset, or null when it has
        // none; the query and any ordering come from the getDocumentForParent template.
        // getLatestInterimAssetsById reads the metadata string out of the returned object.
        String uri = makeUriForType(catalogId, "interim_version");
        uri += "_search";
        JSONObject response = getDocumentForParent(assetId, "interim_version", uri);
        if (response.getJSONObject("hits").getInt("total") > 0) {
            return response.getJSONObject("hits").getJSONArray("hits").getJSONObject(0).getJSONObject("_source");
        }
        return null;
    }

    /**
     * Fills the getDocumentForParent template, or its _1_7 variant without IS_VERSION_5, with the
     * asset id and child type, then sends it as a GET with a body to the URI the caller built,
     * which may already carry scroll parameters as in moveVersionsForAsset.
     */
    private static JSONObject getDocumentForParent(String assetId, String type, String uri)
            throws Exception {
        String queryKey = IS_VERSION_5 ? "getDocumentForParent"
                : "getDocumentForParent_1_7";
        String jsonRequest = getQuery(queryKey, "assetId", assetId, "type", type);
        String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, jsonRequest);
        return new JSONObject(jsonDoc);
    }

    /**
     * Builds the newest-version search by hand: a match on _parent equal to the asset id, sorted
     * by date descending, with size=1 so only the latest version comes back. The asset id is
     * concatenated into the JSON without escaping, so it has to be free of quotes and backslashes.
     */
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

    /**
     * Returns the content_version of the newest version as an int, or 0 when the asset has no
     * versions. Any failure, including a content_version that is not a decimal integer, is
     * rethrown as DamEspException with FaultCode.UnexpectedError. createAssetVersion compares the
     * value with the incoming content version to decide whether a new thumbnail version is needed.
     */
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
        // Copies the asset's current database thumbnail into the catalog's vault: with a content
        // version it is added as that version's thumbnail, with null it replaces the current
        // thumbnail content.
        Vault vault;
        try {
            vault = VaultFactory.createForCatalog(catalogId);
            Set<String> assetIds = new HashSet<>();
            assetIds.add(assetId);
            Map<String, byte[]> thumbnails = null;
            // The thumbnail read uses the catalog's internal id from the cache, not the guid
            // passed in.
            thumbnails = new GetThumbnailsTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, assetIds).execute();
            // The FileNotFound raised here is inside the try, so the catch below rewraps it, like
            // every other exception, as UnexpectedError with the original as cause.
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

    /**
     * Records a version for an asset and returns the asset object that was versioned, which may
     * differ from the one passed in. For checkins and edits it first swaps in the newest interim
     * copy, or reloads the asset from the index. With versioning off and any cause but
     * interimEdit, no version is written and a checkin or edit only clears interim versions.
     * Otherwise it serializes the asset into an AssetVersion, may store a thumbnail version, and
     * commits through createVersion, which also squashes recent edits.
     */
    public static Asset createAssetVersion(Asset asset, AssetVersion.AssetVersionCause cause, String contentVersion,
            String catalogId, String userShortName, Map<String, FieldDefinition> fieldDefsByName, String comment)
            throws DamEspException {

        if (asset == null || asset.getAssetId() == null) {
            throw new DamEspException(FaultCode.InvalidParameters, "Asset cannot be null or empty");
        }

        log.debug("Creating a version for asset " + asset.getAssetId());

        // Both checks throw before any request is made when a value is null or empty.
        ValidationUtils.checkNullOrEmptyParameter(userShortName, "userShortName");
        ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");

        // Document Text is removed from the fields to fetch; a null fieldDefsByName leaves
        // fieldDefsToRetrieve null, meaning no field restriction is passed on.
        Set<String> fieldDefsToRetrieve = null;
        if (fieldDefsByName != null) {
            fieldDefsToRetrieve = new HashSet<>();
            fieldDefsToRetrieve.addAll(fieldDefsByName.keySet());
            fieldDefsToRetrieve.remove("Document Text");
        }

        // For checkins and edits the asset passed in is replaced by the copy held in its newest
        // interim version, when one exists and the asset is not checked out by another user.
        if (AssetVersion.isCheckinOrEdit(cause)) {
            //get latest interim asset
            List<String> assetIds = new ArrayList<>();
            assetIds.add(asset.getAssetId());
            AssetQueryResults latestInterimAssetsById = getLatestInterimAssetsById(catalogId, assetIds, fieldDefsToRetrieve, userShortName);
            Asset[] assets = latestInterimAssetsById.getAssets();
            //there should only be one resulting member, and it should be this asset
            //otherwise reload the asset by its id
            Boolean found = false;
            // getLatestInterimAssetsById returns at most one entry per requested id, and only this
            // asset's id was requested, so the loop finds at most one match.
            for (Asset tmpAsset : assets) {
                if (tmpAsset.getAssetId().equals(asset.getAssetId())) {
                    asset = tmpAsset;
                    found = true;
                }
            }
            // No interim copy: the asset is reloaded from the main index with the same field set.
            // getAssetById returns null when the id is not indexed.
            if (!found) {
                asset = getAssetById(catalogId, asset.getAssetId(), fieldDefsToRetrieve, null);
            }
        }

        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);

        // With versioning off, interimEdit still falls through to the else branch and writes an
        // interim version, so pending edits are kept even in such catalogs; any other cause writes
        // no version at all.
        if (!catInfo.isVersioningEnabled && cause != AssetVersion.AssetVersionCause.interimEdit) {
            // A checkin or edit commits the interim state, so the leftover interim versions are
            // deleted; a failure is rethrown as DamEspException.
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

            // Marking the version interim makes createVersion file it under the interim_version
            // type and skip squashing and interim cleanup.
            if (cause == AssetVersion.AssetVersionCause.interimEdit) {
                av.setIsInterim(true);
            }

            try {
                //after all the checkin/edit stuff, add the populated lat/long to the Asset to keep ES in sync
                GeoMetadataUtilities.setGeometryForAsset(asset);

                // The list passed in collects attributes of the field type that assetToJson does
                // not index; it is discarded here, so those values are not part of the version's
                // metadata.
                av.setMetadata(assetToJson(asset, fieldDefsByName, new ArrayList<>(), catalogId));
            } catch (JSONException e) {
                log.error(e.getMessage(), e);
                throw DamEspException.damEspExceptionForException(e);
            }

            try {
                //a new thumbnail version is made when the asset is cataloged or copied,
                //or when a non-interim version has a newer content version than the last saved one
                if (catInfo.isVersioningEnabled) {
                    // Thumbnail versions exist only in catalogs with versioning on; in the
                    // interimEdit-only path of a non-versioned catalog this block is skipped.
                    boolean shouldCreateNewThumbnailVersion = false;

                    // cataloged and copied always get a thumbnail version; other non-interim
                    // causes get one only when the new content version is higher than the newest
                    // stored one. Example: stored content_version 3 with contentVersion "4"
                    // creates one, "3" does not. interimEdit never does.
                    if (cause == AssetVersion.AssetVersionCause.cataloged || cause == AssetVersion.AssetVersionCause.copied) {
                        shouldCreateNewThumbnailVersion = true;
                    } else if (cause != AssetVersion.AssetVersionCause.interimEdit) {

                        int lastSavedContentVersion = getLatestAssetContentVersion(catalogId, asset.getAssetId());

                        // contentVersion must be a decimal string here; null or other text throws
                        // NumberFormatException, which the catch below rewraps.
                        int iContentVersion = Integer.parseInt(contentVersion);

                        if (iContentVersion > lastSavedContentVersion) {
                            shouldCreateNewThumbnailVersion = true;
                        }
                    }

                    if (shouldCreateNewThumbnailVersion) {
                        createAssetThumbnailVersion(catalogId, asset.getAssetId(), contentVersion);
                    }

                }

                // The version is written only after the thumbnail step, so a thumbnail failure
                // aborts before any version document exists.
                ElasticSearchServer.createVersion(av);
            } catch (Exception e) {
                log.warn("Unable to create an Asset Version", e);
                throw DamEspException.damEspExceptionForException(e);
            }
        }

        return asset;
    }



	// logger
	
	public static Asset getAssetFromVersionMetadata(String catalogId, String assetId, String versionId, Map<String, FieldDefinition> fieldDefinitionsWhiteList, List<String> fieldDefinitionsBlackList) throws Exception {
		// Rebuilds an Asset from one version's stored metadata JSON. Keys are internal field names
		// mapped to system names through the catalog cache; keys without a mapping are dropped, a
		// non-null whitelist keeps only the field names it contains, and blacklisted names are
		// skipped. getAssetMetadata returns null both for non-vault catalogs and for versions not
		// found, and both raise InvalidParameters here.
		String json = getAssetMetadata(catalogId, assetId, versionId);
		if (json == null) {
			throw new DamEspException(FaultCode.InvalidParameters, "metadata for asset " + assetId + " and version " + versionId + " not found");
		}
		Asset asset = new Asset();
		asset.setAssetId(assetId);
		// The metadata is parsed with jettison because setValuesForFieldName works on jettison
		// objects.
		org.codehaus.jettison.json.JSONObject obj = new org.codehaus.jettison.json.JSONObject(json);
		
		Map<String, String> internalToSystemName = Cache.getCachedCatalogInfo(catalogId).internalToSystemName;

		Iterator<?> keys = obj.keys();
		while(keys.hasNext())
		{
			String key = keys.next().toString();
			String fieldName = internalToSystemName.get(key);
			if (fieldName == null) {
				continue;
			}

			if (fieldDefinitionsWhiteList != null)
			{
				FieldDefinition fieldDef = fieldDefinitionsWhiteList.get(fieldName);
				if (fieldDef == null) {
					continue;
				}
			}
			// The blacklist is checked against system names, which is how getDiffForAssetVersions
			// drops its bookkeeping fields.
			if (fieldDefinitionsBlackList != null && fieldDefinitionsBlackList.contains(fieldName))
			{
				continue; // skip blacklisted fields
			}
			ElasticSearchServer.setValuesForFieldName(obj, key, fieldName, asset);
		}
		return asset;
	}

	/**
	 * Sets one asset field from one JSON key: an array gives one string per element, any other
	 * value a single string from toString(). Example: ["a","b"] sets two values, 42 sets "42".
	 * json.get throws when the key is absent, so callers pass only keys they took from the object
	 * itself.
	 */
	public static void setValuesForFieldName(org.codehaus.jettison.json.JSONObject json, String jsonKey, String fieldName, Asset asset) throws Exception {
		String[] values;
		org.codehaus.jettison.json.JSONArray array = json.optJSONArray(jsonKey);
		if (array != null)
		{
			values = new String[array.length()];
			for (int i=0; i<array.length(); i++) {
				values[i] = array.get(i).toString();
			}
		}
		else {
			values = new String[] { json.get(jsonKey).toString() };
		}
		asset.setValuesForName(fieldName, values);
	}
	

    /**
     * Returns the named QUERIES template as text with placeholders filled. params alternate name
     * and value; an odd count throws ArrayIndexOutOfBoundsException on the last name, and a
     * missing key surfaces as a RuntimeException wrapping the JSONException. Example:
     * getQuery("k", "assetId", "17") turns every %%assetId%% into 17. Values are inserted
     * verbatim, so callers escape them first where needed, as isCheckedOutByUser does with
     * jsonStringContent.
     */
    public static String getQuery(String key, String ... params)
    {
        String result;
        try
        {
            result = QUERIES.get(key).toString();
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < params.length; i+=2)
        {
            result = addParam(params[i], params[i+1], result);
        }
        return result;
    }

    /**
     * Replaces every occurrence of %%paramKey%% with paramValue as plain text, without JSON
     * escaping; a null value returns the query unchanged, leaving the placeholder in place.
     */
    public static String addParam(String paramKey, String paramValue, String query)
    {
        return (paramValue == null) ? query : query.replace("%%" + paramKey + "%%", paramValue);
    }

    /**
     * Escapes a value for insertion between quotes that a template already supplies:
     * JSONObject.quote adds surrounding quotes and escapes the content, and the substring strips
     * the outer pair. Example: a"b becomes a\"b. Null stays null, which makes addParam leave the
     * placeholder untouched.
     */
    private static String jsonStringContent(String value)
    {
        if (value == null)
        {
            return null;
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }


    public static boolean isCheckedOutByUser(String catalogGuid, String assetId, String username) throws DamEspException {

		boolean result = false;
        try
        {
            // The nested calls run inside out: the template is loaded, then assetId and username
            // are substituted after JSON escaping.
            String payload =
                    addParam("username", jsonStringContent(username),
                    addParam("assetId", jsonStringContent(assetId),
                    getQuery( IS_VERSION_5 ? "isCheckedOutByUser" : "isCheckedOutByUser_1_7")));

            // The search runs on the asset type; a hit means the template's conditions hold for
            // this asset and user. Any failure, including a reply without hits, becomes
            // DamEspException with UnexpectedError.
            JSONObject esResults = new JSONObject(sendToElasticSearch("POST", makeUriForType(catalogGuid, "asset") + "_search", payload));

            JSONObject hits = esResults.getJSONObject("hits");

            // if there are hits, this asset is checked out by the given user.
            JSONArray hitsArray = hits.optJSONArray("hits");
            result = (hitsArray != null) && hitsArray.length() > 0;

        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "Error getting asset info: " + e);

        }
		

		return result;
	}


    /**
     * A null username reports any checkout as someone else's; otherwise the result is true only
     * when a checkout exists and isCheckedOutByUser finds none for this user. A checked-out asset
     * thus costs two searches.
     */
    public static boolean isCheckedOutByAnother(String catalogGuid, String assetId, String username) throws Exception
    {
        boolean isCheckedOut = isCheckedOut(catalogGuid, assetId);
        if (username == null)
        {
            return isCheckedOut;
        }
		
        return (isCheckedOut && !isCheckedOutByUser(catalogGuid, assetId, username));
    }

    /**
     * Searches checkout children of the asset through makeQueryForChildren and treats any hit
     * total above zero as checked out; the metadata exclusion in that query only trims the reply.
     */
    public static boolean isCheckedOut(String catalogGuid, String assetId) throws Exception
    {
        String uri = makeUriForType(catalogGuid, "checkout") + "_search";
        String json = makeQueryForChildren(assetId).toString();
		
        org.codehaus.jettison.json.JSONObject response = new org.codehaus.jettison.json.JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));
        org.codehaus.jettison.json.JSONObject hits = response.getJSONObject("hits");
        int i = hits.getInt("total");
        if (0 < i)
        {
            return true;
        }
		
        return false;
    }

    /**
     * Returns the user_name of the first checkout getCheckout finds, or null when there is no
     * checkout or the field is absent.
     */
    public static String getUsernameForCheckedOutBy(String catalogGuid, String assetId) throws Exception
    {
        String result = null;

        org.codehaus.jettison.json.JSONObject checkout = getCheckout(catalogGuid, assetId);
        if (checkout != null)
        {
            result = checkout.optString("user_name", null);
        }
		
        return result;
    }
	
	/**
	 * Stores the file's metadata, serialized by assetToJson, in the asset's checkout document
	 * through a partial update; getOriginalFileMetadataFromCheckout reads it back. If the asset
	 * has no checkout nothing is written.
	 */
	public static void saveOriginalFileMetadataInCheckout(String catalogGuid, Asset fileMetadata, Map<String, FieldDefinition> nameMapFieldDefinition) throws Exception {

		org.codehaus.jettison.json.JSONObject checkout = getCheckout(catalogGuid, fileMetadata.getAssetId());
		if (checkout != null) {
			// The checkout id comes from getCheckout's copied _id, and parent routes the update to
			// the asset's shard.
			String uri = makeUriForType(catalogGuid, "checkout") + checkout.getString("_id") + "/_update?parent=" + fileMetadata.getAssetId();
            String json = assetToJson(fileMetadata, nameMapFieldDefinition, new ArrayList<>(), catalogGuid);
            // quote turns the JSON into a string literal, so file_metadata is stored as a string
            // field, not an object, and readers parse it a second time.
            String updateContent = "{\"doc\":{\"file_metadata\":" + org.codehaus.jettison.json.JSONObject.quote(json) + "}}";
			ElasticSearch.sendToElasticSearch("POST", uri, updateContent);
		}
	}

	/**
	 * Returns null when there is no checkout or it carries no file_metadata; otherwise parses the
	 * stored string and maps internal keys to system names the way getAssetFromVersionMetadata
	 * does, but without white or black lists.
	 */
	public static Asset getOriginalFileMetadataFromCheckout(String catalogGuid, String assetId) throws Exception {
		org.codehaus.jettison.json.JSONObject checkout = getCheckout(catalogGuid, assetId);
		
		String checkoutFileMetadata = null;
		if (checkout != null)
		{
			checkoutFileMetadata = checkout.optString("file_metadata", null);
		}
		
		Asset fileMetadata = null;

		if (checkoutFileMetadata != null)
		{
			Map<String, String> internalToSystemName = Cache.getCachedCatalogInfo(catalogGuid).internalToSystemName;

			org.codehaus.jettison.json.JSONObject jsonCheckoutMetadata = new org.codehaus.jettison.json.JSONObject(checkoutFileMetadata);
			
			fileMetadata = new Asset();
			fileMetadata.setAssetId(assetId);
			Iterator<?> keys = jsonCheckoutMetadata.keys();
			while(keys.hasNext())
			{
				String key = keys.next().toString();
				String fieldName = internalToSystemName.get(key);
				if (fieldName != null)
				{
					ElasticSearchServer.setValuesForFieldName(jsonCheckoutMetadata, key, fieldName, fileMetadata);
				}
			}
		}
		return fileMetadata;
	}

    /**
     * Returns the _source of the first checkout child found for the asset, with the hit's _id
     * copied in under "_id", or null when none exists. The search names no sort, so with several
     * checkouts the one returned is whichever hit comes first.
     */
    public static org.codehaus.jettison.json.JSONObject getCheckout(String catalogGuid, String assetId) throws Exception
    {
        String uri = makeUriForType(catalogGuid, "checkout") + "_search";
        String json = makeQueryForChildren(assetId).toString();
        org.codehaus.jettison.json.JSONObject response = new org.codehaus.jettison.json.JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));

        org.codehaus.jettison.json.JSONObject result = null;

        org.codehaus.jettison.json.JSONObject hits = response.getJSONObject("hits");

        if (hits != null)
        {
            org.codehaus.jettison.json.JSONArray hitsArray = hits.getJSONArray("hits");
            if (hitsArray != null && hitsArray.length() > 0)
            {
                org.codehaus.jettison.json.JSONObject hit0 = hitsArray.optJSONObject(0);
                if (hit0 != null)
                {
                    result = hit0.optJSONObject("_source");
                    // The id is copied into the source object because callers address the checkout
                    // document by it, as saveOriginalFileMetadataInCheckout does.
                    result.put("_id", hit0.getString("_id"));
                }
            }
        }
		
        return result;
    }

    /**
     * make a structure like this:
     {
     "sort": [
         { "field1":  { "order": "desc" }},
         { "field2":  { "order": "asc"  }}
     ]
     }
     */
    private static org.codehaus.jettison.json.JSONArray makeSortObject(String[] fields, Boolean[] ascending) throws Exception
    {
        org.codehaus.jettison.json.JSONArray result = new org.codehaus.jettison.json.JSONArray();

        // fields[i] pairs with ascending[i], so both arrays need the same length. Example: fields
        // ["date"] with ascending [true] gives [{"date":{"order":"asc"}}].
        for (int i = 0; i < fields.length; i++)
        {
            org.codehaus.jettison.json.JSONObject field = new org.codehaus.jettison.json.JSONObject();
            org.codehaus.jettison.json.JSONObject order = new org.codehaus.jettison.json.JSONObject();
            field.put(fields[i], order);
            order.put("order", ascending[i] ? "asc" : "desc");
            result.put(field);
        }

        return result;
    }

    /**
     * Returns the content_version of one version id of the asset, or null for non-vault catalogs
     * or when that version is not found.
     */
    public static String assetVersionToContentVersion(String catalogId, String assetId, String versionId) throws Exception
    {
        String result = null;

        if (StorageUtil.isVaultCatalog(catalogId))
        {
            // The query combines the asset's children with the version id, so at most one hit is
            // expected; the ascending date sort and taking the last entry yield the newest should
            // several match.
            org.codehaus.jettison.json.JSONObject query = makeQueryForChildren(assetId, versionId, false);
            query.put("sort", makeSortObject(new String[]{"date"}, new Boolean[]{true}));
            org.codehaus.jettison.json.JSONArray versions = getAssetVersions(makeUriForType(catalogId, "version") + "_search", query);

            if (versions != null && versions.length() > 0)
            {
                // sorted ascending by date, so just grab the last one
                org.codehaus.jettison.json.JSONObject version = versions.optJSONObject(versions.length() - 1);
                if (version != null)
                {
                    org.codehaus.jettison.json.JSONObject source = version.optJSONObject("_source");
                    if (source != null)
                    {
                        result = source.optString("content_version", null);
                    }
                }
            }
        }
		
        return result;
    }

    /**
     * Shorthand for all children of the asset with their metadata left out of _source.
     */
    private static org.codehaus.jettison.json.JSONObject makeQueryForChildren(String assetId)
    {
        return makeQueryForChildren(assetId, null, false);
    }

    /**
     * Builds the search body for children of one asset, to be sent to a child type's _search URI:
     * a has_parent query matching the asset by _id, ANDed with an ids query when a child id is
     * given. Example with versionId v1:
     * {query:{bool:{must:[{has_parent:...},{ids:{values:[v1]}}]}}, size:10000,
     * _source:{exclude:metadata}}.
     */
    private static org.codehaus.jettison.json.JSONObject makeQueryForChildren(String assetId, String versionId, boolean includeMetadata)
    {
        java.util.Map<String,Object> matchObj = new java.util.HashMap<String,Object>();
        matchObj.put("_id", assetId);

        java.util.Map<String,Object> match = new java.util.HashMap<String,Object>();
        match.put("match", matchObj);

        java.util.Map<String,Object> hasParentObj = new java.util.HashMap<String,Object>();
        hasParentObj.put("type", "asset");
        hasParentObj.put("query", match);

        java.util.Map<String,Object> hasParent = new java.util.HashMap<String,Object>();
        hasParent.put("has_parent", hasParentObj);

        java.util.Map<String,Object> query = new java.util.HashMap<String,Object>();

        if (versionId == null)
        {
            query.put("query", hasParent);
        }
        else
        {

            // only return the version we want
            java.util.List<String> idList = new java.util.ArrayList<String>();
            idList.add(versionId);

            java.util.Map<String,Object> idsObj = new java.util.HashMap<String,Object>();
            idsObj.put("values", idList);

            java.util.Map<String,Object> ids = new java.util.HashMap<String,Object>();
            ids.put("ids", idsObj);

            java.util.List<Object> mustTerms = new java.util.ArrayList<Object>();
            mustTerms.add(hasParent);
            mustTerms.add(ids);

            java.util.Map<String,Object> must = new java.util.HashMap<String,Object>();
            must.put("must", mustTerms);

            java.util.Map<String,Object> bool = new java.util.HashMap<String,Object>();
            bool.put("bool", must);

            query.put("query", bool);
        }

        // At most 10000 children come back from one request; there is no paging beyond that.
        query.put("size", 10000); // up to 10, 000 versions should be plenty

        // Excluding metadata keeps version listings and checkout lookups small, since each version
        // carries a full copy of the asset's fields.
        if (!includeMetadata)
        {
            java.util.Map<String,Object> excludes = new java.util.HashMap<String,Object>();
            excludes.put("exclude", "metadata");
            query.put("_source", excludes);
        }

        return new org.codehaus.jettison.json.JSONObject(query);
    }

    /**
     * Posts the query to the given search URI and returns the raw hits array; the URI decides
     * which child type is searched.
     */
    private static org.codehaus.jettison.json.JSONArray getAssetVersions(String uri, org.codehaus.jettison.json.JSONObject query) throws Exception
    {
        String json = query.toString();
        org.codehaus.jettison.json.JSONObject response = new org.codehaus.jettison.json.JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));
        org.codehaus.jettison.json.JSONObject hits = response.getJSONObject("hits");
        return hits.getJSONArray("hits");
    }
	
	/**
	 * Lists all versions of an asset, oldest first, or returns an empty list for non-vault
	 * catalogs. With includeDiffs each summary also receives the fields changed against the
	 * previous version, costing one getDiffForAssetVersions call per version, and each of those
	 * lists the versions again through getPreviousVersionId.
	 */
	public static List<AssetVersionSummary> getAssetVersionSummaries(String catalogId, String assetId, boolean includeDiffs) throws Exception {
		List<AssetVersionSummary> ret = new ArrayList<AssetVersionSummary>();
		if (StorageUtil.isVaultCatalog(catalogId))
		{
			org.codehaus.jettison.json.JSONObject query = makeQueryForChildren(assetId);
			query.put("sort", makeSortObject(new String[]{"date"}, new Boolean[]{true}));
			org.codehaus.jettison.json.JSONArray array = getAssetVersions(makeUriForType(catalogId, "version") + "_search", query);

			ret = parseVersionSummariesFromJson(array);

			if (includeDiffs) {
				for (AssetVersionSummary summary : ret) {
					AssetVersionDiff diff = getDiffForAssetVersions(catalogId, assetId, summary.getVersionId(), null);
					if (diff != null) {
						Set<String> fields = diff.getEditedFieldDefs();
						summary.setEditedFields(fields);
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Finds the version just before assetVersionId after Collections.sort, which uses
	 * AssetVersionSummary's natural ordering; returns null for the first version or an id not
	 * found. Example: with sorted ids [a, b, c], b gives a and a gives null.
	 */
	public static String getPreviousVersionId(String catalogId, String assetId, String assetVersionId) throws DamEspException {
		List<AssetVersionSummary> summaries = null;
		try
		{
			summaries = getAssetVersionSummaries(catalogId, assetId, false);
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		Collections.sort(summaries);
		
		for (int ix=0; ix<summaries.size(); ix++) {
			if (summaries.get(ix).getVersionId().equals(assetVersionId)) {
				if (ix > 0) {
					return summaries.get(ix-1).getVersionId();
				}
			}
		}
		return null;
	}

	/**
	 * Compares two versions' metadata; a null right version means the version before the left one,
	 * and the result is null when there is no such version. Six bookkeeping fields, such as
	 * Created, Last Modified and Flags, are blacklisted first, so changes to them alone produce no
	 * differences. Both sides go through the same field definitions and AssetToJsonObject mapping
	 * before diffMaps.
	 */
	public static AssetVersionDiff getDiffForAssetVersions(String catalogId, String assetId, String versionIdLeft, String versionIdRight) throws Exception {

		AssetVersionDiff diff = null;

		List<String> blackList = new ArrayList<String>();
		blackList.add("Created");
		blackList.add("Cataloged");
		blackList.add("Last Modified");
		blackList.add("Last Updated");
		blackList.add("Updated By");
		blackList.add("Flags");

		if (versionIdRight == null) {
			versionIdRight = getPreviousVersionId(catalogId, assetId, versionIdLeft);
		}

		if (versionIdRight != null) {
			Asset assetLeft = getAssetFromVersionMetadata(catalogId, assetId, versionIdLeft, null, blackList);
			Asset assetRight = getAssetFromVersionMetadata(catalogId, assetId, versionIdRight, null, blackList);

			DB db = new DB();
			// Field definitions come straight from the database by internal catalog id rather than
			// from the catalog cache used elsewhere here.
			Map<String, FieldDefinition> fieldDefs = db.getFieldDefinitionMap(Cache.getCachedCatalogInfo(catalogId).internalId);
			
			Map<String, Object> assetMapLeft = assetToMap(assetLeft, fieldDefs);
			Map<String, Object> assetMapRight = assetToMap(assetRight, fieldDefs);

			diff = diffMaps(assetMapLeft, assetMapRight, fieldDefs);
		}
		return diff;
	}

	/**
	 * Reads a diff value as a list and parses its first element with the ISO parser; a null or
	 * empty list gives null. A value that is not a List throws ClassCastException, which diffMaps
	 * catches and logs.
	 */
	private static DateTime dateDiffValueToDateTime(
		final Object value, final DateTimeFormatter parser) throws Exception
	{
		DateTime result = null;
		List<String> l = (List<String>)value;
		if (null != l && 0 < l.size())
		{
			result = parser.parseDateTime(l.get(0));
		}
		return result;
	}

	/**
	 * Maps Guava's MapDifference onto AssetVersionDiff: keys only in the left map become
	 * additions, keys only in the right map removals, and keys with unequal values modifications.
	 * When the right side is the previous version, as getDiffForAssetVersions picks by default,
	 * additions are fields the newer version gained.
	 */
	private static AssetVersionDiff diffMaps(Map<String, Object> assetLeft, Map<String,Object> assetRight, Map<String, FieldDefinition> fieldDefs) {
		MapDifference<String, Object> mapDiff = Maps.difference(assetLeft, assetRight);

		AssetVersionDiff diff = new AssetVersionDiff();
		diff.setAdditions(mapDiff.entriesOnlyOnLeft());
		diff.setRemovals(mapDiff.entriesOnlyOnRight());
		Map<String, MapDifference.ValueDifference<Object>> m = mapDiff.entriesDiffering();

        // drop date fields (type 3) whose values differ in text but name the same instant
		Map<String, MapDifference.ValueDifference<Object>> result = new HashMap<>(m);
        // Dropped entries are removed from the copy made above, so iterating the original map
        // cannot throw ConcurrentModificationException.
        if (null != m && !m.isEmpty())
        {
            final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
            for (String s : m.keySet())
            {
                FieldDefinition fd = fieldDefs.get(s);
                // Only fields whose definition has type 3, mapped as date by
                // elasticSearchMappingsForFieldDefinitions, are checked for equal instants.
                // Example: 12:00Z and 13:00+01:00 on the same day differ as text but give the same
                // millis, so the field is removed from the modifications.
                if (null != fd && 3 == fd.getType())
                {
                    MapDifference.ValueDifference<Object> d = m.get(s);
                    if (null != d)
                    {
                        try
                        {
                            DateTime left = dateDiffValueToDateTime(d.leftValue(), parser);
                            DateTime right = dateDiffValueToDateTime(d.rightValue(), parser);
                            if (null != left && null != right)
                            {
                                if (left.getMillis() == right.getMillis()) // eliminate bogus difference
                                {
                                    result.remove(s); // remove bogus
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }

		diff.setModifications(result);

		return diff;
	}

	/**
	 * Partially updates one version document's content_version; parent routes the update to the
	 * asset's shard, and refresh=true makes the change visible to the next version search.
	 */
	public static void updateContentVersion(String catalogId, String assetId, String assetVersion, String contentVersion) throws Exception
	{
		String uri = ElasticSearchServer.makeUriForType(catalogId, "version") + assetVersion + "/_update?parent=" + assetId + "&refresh=true";

		org.codehaus.jettison.json.JSONObject outerDoc = new org.codehaus.jettison.json.JSONObject();
		org.codehaus.jettison.json.JSONObject doc = new org.codehaus.jettison.json.JSONObject();

		outerDoc.put("doc", doc);
		doc.put("content_version", contentVersion);

		ElasticSearch.sendToElasticSearch("POST", uri, outerDoc.toString());
	}

	/**
	 * Converts an Asset into a plain map by mapping it to JSON with AssetToJsonObject, taking its
	 * attributes object and reading that back with Jackson, so MapDifference can compare values
	 * with equals. Values therefore take Jackson's default types, such as lists, which
	 * dateDiffValueToDateTime expects.
	 */
	private static Map<String, Object> assetToMap(Asset asset, Map<String, FieldDefinition> fieldDefs) throws IOException, org.codehaus.jettison.json.JSONException	{

		// convert the metadata to a map:
		// get at the attributes, turn them into a
		// string, then read that into a
		// new map of object.

		org.codehaus.jettison.json.JSONObject json = new AssetToJsonObject(fieldDefs).map(asset);		
		org.codehaus.jettison.json.JSONObject attrs = json.getJSONObject("attributes");
		String attrsAsString = attrs.toString();
		
		Map<String, Object> map = new ObjectMapper().readValue(attrsAsString, HashMap.class);

		return map;
	}

	// returns null if not a vault catalog
	public static String getAssetMetadata(String catalogId, String assetId, String versionId) throws Exception
	{
		// Returns the metadata JSON string of the first hit; null also when the version is not
		// found or carries no metadata. Inside this branch the catalog is already known to be a
		// vault catalog, so the query includes metadata and filters by versionId; a null versionId
		// drops that filter and the first child returned is used.
		String result = null;

		if (StorageUtil.isVaultCatalog(catalogId))
		{
			org.codehaus.jettison.json.JSONArray versions = getAssetVersions(makeUriForType(catalogId, "version") + "_search",
				StorageUtil.isVaultCatalog(catalogId) ? makeQueryForChildren(assetId, versionId, true) : makeQueryForChildren(assetId));

			if (versions != null && versions.length() > 0)
			{
				org.codehaus.jettison.json.JSONObject version = versions.optJSONObject(0);
				if (version != null)
				{
					org.codehaus.jettison.json.JSONObject source = version.optJSONObject("_source");
					if (source != null)
					{
						result = source.optString("metadata", null);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Keeps the order of the hits, which is date ascending for getAssetVersionSummaries.
	 */
	private static List<AssetVersionSummary> parseVersionSummariesFromJson(org.codehaus.jettison.json.JSONArray json) throws org.codehaus.jettison.json.JSONException
	{
		List<AssetVersionSummary> ret = new ArrayList<AssetVersionSummary>();
		for(int ix=0; ix<json.length(); ix++)
		{
			org.codehaus.jettison.json.JSONObject versionAsJson = json.getJSONObject(ix);

			AssetVersionSummary version = parseVersionSummaryFromJson(versionAsJson);

			ret.add(version);
		}
		return ret;
	}
	
	/**
	 * cause, content_version, date and user_name are required and throw JSONException when absent,
	 * while a missing comment becomes an empty string.
	 */
	private static AssetVersionSummary parseVersionSummaryFromJson(org.codehaus.jettison.json.JSONObject json) throws org.codehaus.jettison.json.JSONException {
		AssetVersionSummary ret = new AssetVersionSummary();
		ret.setVersionId(json.getString("_id"));

		org.codehaus.jettison.json.JSONObject source = json.getJSONObject("_source");

		String value = source.getString("cause");
		ret.setContentId(source.getString("content_version"));

		// valueOf throws IllegalArgumentException for a cause string that names no
		// AssetVersionCause constant, failing the whole listing.
		AssetVersion.AssetVersionCause cause = AssetVersion.AssetVersionCause.valueOf(value);
		ret.setCause(cause);

		String timestampString = source.getString("date");
		Date timestamp = DateUtils.stringToDate(timestampString);
		ret.setTimestamp(timestamp);
		ret.setUserShortName(source.getString("user_name"));
		ret.setComment(source.optString("comment"));

		return ret;
	}
	
	//--------------------------------------------
	// Schema upgrades
	//--------------------------------------------

	public static synchronized void upgradeSchema() throws Exception {
		// Upgrades every catalog the database lists, one after another; synchronized so two
		// callers cannot run upgrades at the same time. An exception in one catalog stops the loop
		// and leaves the later catalogs unchanged.
		List<Catalog> catalogs = (new DB()).listCatalogs();
		for(Catalog cat : catalogs)	{
			upgradeSchemaForCatalog(cat.getCatalogId());
		}
	}

	/**
	 * Steps a catalog's stored search schema version forward one migration at a time and saves the
	 * result.
	 */
	private static void upgradeSchemaForCatalog(String catalogId) throws Exception {	

		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);		
		long catalog_id = catInfo.internalId;	
		String collation = (new DB()).getCollationForCatalog(catalog_id);
		
		// get the current search schema version

		String esSchemaVersion = (new DB()).getElasticSearchSchemaVersion(catalog_id);		
		// null runs 0→1 and then falls into 1→2, so a fresh catalog ends at "2"; a catalog already
		// at "2" runs nothing, and its version is still written back. The save happens only after
		// both steps, so if 1→2 throws the stored value stays null and 0→1 runs again next time.
		if(esSchemaVersion == null) {
			upgradeSchema_0_to_1(catInfo, collation);
			esSchemaVersion = "1";
		} 

		if(esSchemaVersion.equals("1")) {
			upgradeSchema_1_to_2(catInfo, collation);
			esSchemaVersion = "2";
		} 
		
		(new DB()).saveElasticSearchSchemaVersion(catalog_id, esSchemaVersion);
	}

   /**
    * Fails the upgrade with a message naming the catalog when a required field definition is
    * missing.
    */
   private static void checkFieldDefinitionForSchemaUpgrade(FieldDefinition fd, String name, Cache.CatalogInfo catInfo) throws Exception {
      if (fd == null) {
         throw new Exception("Missing required field definition '" + name + "' from catalog " + catInfo.catalogName + " (id=" + catInfo.internalId + ")");
      }
   }

   private static void upgradeSchema_0_to_1(Cache.CatalogInfo catInfo, String collation) throws Exception {
      //add type for new fields: SuggestedKeywords and com.dalveza.portfolio.isPanoramic

      FieldDefinition fd_suggestedKeywords = catInfo.fieldDefinitionMap.get("SuggestedKeywords");
      // Both definitions are checked before any mapping is sent, so a catalog missing either gets
      // no change from this step.
      checkFieldDefinitionForSchemaUpgrade(fd_suggestedKeywords, "SuggestedKeywords", catInfo);

      FieldDefinition fd_isPanoramic = catInfo.fieldDefinitionMap.get("com.dalveza.portfolio.isPanoramic");
      checkFieldDefinitionForSchemaUpgrade(fd_isPanoramic, "com.dalveza.portfolio.isPanoramic", catInfo);

      //create a single FieldDefinition elasticsearch Mapping and attempt to add it to the index
      for (FieldDefinition fd : new FieldDefinition[] {fd_suggestedKeywords, fd_isPanoramic}) {
         List<FieldDefinition> fieldDefs = new ArrayList<>();
         fieldDefs.add(fd);

         // Each field gets its own mapping request; forCreation false keeps the index's current
         // _all settings and adds no all_suggest property.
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

   /**
    * Collects the Geometry, Centroid and Number of Bands definitions, logging each one missing.
    */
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

      // If any definition is missing the upgrade throws before any mapping is sent, so the stored
      // schema version does not advance.
      if (fieldDefs.size() != newFields.length) {
         throw new Exception("Unable to upgrade elasticsearch schema for catalog " + catInfo.catalogName + " due to missing system fields");
      }

      createMappingsForFieldDefinitions(catInfo, collation, fieldDefs.toArray(new FieldDefinition[fieldDefs.size()]));
   }

   /**
    * Sends mapping updates to the catalog's asset type for the given definitions.
    */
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

   /**
    * Cap on each field value copied from search results; addESJsonFieldsToAsset writes the same
    * number out directly.
    */
   private static final int MAX_VALUE_RETURN_LENGTH = 1310720;

   /**
    * Must run before any template-based method: it loads queries.json from this class's package as
    * UTF-8 into QUERIES, initializes the base client, then makes sure the shared global index and
    * its event mapping exist. synchronized keeps two callers from loading and creating at the same
    * time.
    */
   public static synchronized void initialize() throws Exception {

      InputStream jsonInput = ElasticSearchServer.class.getResourceAsStream("queries.json");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      IOUtils.copy(jsonInput, baos);
      QUERIES = new JSONObject(baos.toString("UTF-8"));

      ElasticSearch.initialize();

      // Tracks the probe's HTTP status; 404 is the only value that triggers index creation.
      int httpStatus = -1;
      /*
       * Check for the global index, and if it does not exist, create it.
       */
      HttpGet request = new HttpGet(ELASTICSEARCH_URL + "/" + "global" + "/_mapping");

      // This handler lets 404 through without throwing, so the status can be inspected after the
      // call; any other non-success status aborts initialization.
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
      // The status is read from the handler, which stored it while handling the response.
      httpStatus = handler.httpStatus;

      // 404 on the mapping means the global index does not exist yet.
      if(httpStatus == 404)
      {
         HttpPut request1 = new HttpPut(ELASTICSEARCH_URL + "/" + "global" + "/");

         // Without IS_VERSION_5 the PUT has no body and the index takes the server defaults.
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

      // The event mapping PUT runs on every initialization, whether or not the index already
      // existed.
      String body;

      // With IS_VERSION_5 event_timestamp is a date field and type and search_term enable
      // fielddata so aggregations can run on them; otherwise the _timestamp meta-field is enabled
      // and filled from the timestamp path. Both forms index type, catalog_id and site_id with the
      // keyword analyzer, and username and search_term with lowercase_keyword from the index
      // analysis settings.
      if(IS_VERSION_5)
      {
         body = "{\"event\":{\"properties\":{";
         body += "\"event_timestamp\":{\"type\":\"date\"},";
         body += "\"type\":{\"type\":\"string\",\"analyzer\":\"keyword\",\"fielddata\":true},\"catalog_id\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"site_id\":{\"type\":\"string\",\"analyzer\":\"keyword\"},\"username\":{\"type\":\"string\",\"analyzer\":\"lowercase_keyword\"},\"search_term\":{\"type\":\"string\",\"analyzer\":\"lowercase_keyword\",\"fielddata\":true}}}}";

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

               // A rejected mapping, for instance one that conflicts with existing fields, fails
               // initialization here.
               if(!HttpUtils.isSuccess(this.httpStatus))
               {
                  throw new Exception("Unable to create event mapping. " + toString());
               }
            }
         };

      HttpUtils.executeRequest(request1, handler1);

   }

   /**
    * Indexes one event in the global event index with a server-generated id, sent as UTF-8 JSON; a
    * non-success status throws with the handler's text. The caller builds the document, using the
    * EVENTKEY_ names for its fields.
    */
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

   /**
    * Streams event search results into one ObjectNode per result entry: plain source values become
    * string fields of the entry, while asset_id and filename go into the current asset node, and
    * each finished object inside the assets array is appended to the entry's assets list. Keys
    * starting with an underscore and the sort key are skipped, so hit metadata is left out.
    */
   private static class EventLogResultsReader extends AssetFieldsReader {

      private class EventLogQueryContentHandler extends AssetFieldsReader.QueryContentHandler {
         public EventLogQueryContentHandler() {
            super(EventLogResultsReader.this);
         }

         @Override
         public boolean endObject() throws ParseException, IOException {
            // When an object closes directly under the assets key during value collection, the
            // collected asset node moves into the entry and a fresh one is started; getValues and
            // keyStack belong to the parent handler.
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
         // The default handler is swapped for one that also collects the asset sub-objects.
         QueryContentHandler handler = new EventLogQueryContentHandler();
         handler.setResultsType(ResultsType.query);
         return handler;
      }

      /**
       * Filled in result order and returned by getLogEvents after the request completes.
       */
      public List<ObjectNode> entries = new ArrayList<>();
      private ObjectMapper mapper = new ObjectMapper();
      private ObjectNode currentEntry = mapper.createObjectNode();
      private ObjectNode currentAsset = mapper.createObjectNode();

      /**
       * Creates the assets array on first use, so entries without assets get no empty array.
       */
      private ArrayNode getAssetArray() {
         ArrayNode result = (ArrayNode)currentEntry.get("assets");
         if (result == null) {
            result = currentEntry.putArray("assets");
         }

         return result;
      }

      /**
       * Null values are ignored outright; the inner null test never applies.
       */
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

      /**
       * Stores the finished entry and starts a new one, so values never carry over into the next
       * entry.
       */
      @Override
      protected void endFieldValues() {
         entries.add(currentEntry);
         currentEntry = mapper.createObjectNode();
      }
   }

   /**
    * Builds a filter body for event searches: must clauses for the event type, an optional
    * timestamp range where either bound may be null, and one term per termCriteria entry, while
    * notTermCriteria entries go under must_not. useSort orders by timestamp. Example: type
    * "audit,asset,deleted" with a start S and no end gives must [{term:{type}},
    * {range:{timestamp:{gte:S}}}].
    */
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

      // must_not is added only when there is at least one entry, so an empty map leaves the bool
      // without that key.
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

   /**
    * Streams every matching event to the reader by scrolling in pages of 2000, so results are not
    * capped; the list-returning overload below stops at 10000.
    */
   public static void getLogEvents(AssetFieldsReader reader, String eventType, String startingDate, String endingDate, Map<String, String> termCriteria, Map<String, String> notTermCriteria, boolean useSort) throws Exception {
      new ProcessAssetsByScrolling("/global/event/", getLogEventQuery(eventType, startingDate, endingDate, termCriteria, notTermCriteria, useSort).toString(), 2000, reader).process();
   }

   public static List<ObjectNode> getLogEvents(String eventType, String startingDate, String endingDate, Map<String, String> otherCriteria, Map<String, String> notTermCriteria, boolean useSort) throws Exception
   {

      ObjectNode body = getLogEventQuery(eventType, startingDate, endingDate, otherCriteria, notTermCriteria, useSort);
      // One request with a 10000-hit cap; the scrolling overload above has no such limit.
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
      // A null timestamp removes every event of the type, and of the site when one is given;
      // otherwise only events stamped before it.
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

      // lt keeps events stamped exactly at the cutoff.
      if(!removeAll)
      {
         ObjectNode rangeNode = mustArray.addObject();
         ObjectNode range = rangeNode.putObject("range");
         ObjectNode timeNode = range.putObject("timestamp");
         timeNode.put("lt", timestamp);
      }

      try
      {
         // With IS_VERSION_5 a POST to _delete_by_query, otherwise a DELETE on the older _query
         // endpoint; the body is the same bool query in both cases.
         ElasticSearch.sendToElasticSearch(IS_VERSION_5?"POST":"DELETE", "/global/event/" + (IS_VERSION_5 ? "_delete_by_query" : "_query"), body.toString());
      }
      catch (Exception e) {
         // Failures are logged with the event type and site and swallowed, so callers see no
         // exception, and the response of a successful call is not inspected.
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
         // String.valueOf lets callers pass numeric or string ids alike.
         assetIdArray[i] = String.valueOf(assetIds.get(i));
      }

      qt.setValues(assetIdArray);
      query.setQueryTerm(qt);

      deleteAssetsByQuery(catalogGuid, query);
   }

   /**
    * Wraps the bare query from getBareEsQuery under "query", deletes the matching asset documents
    * and refreshes the index so later searches no longer see them. Gallery filters and
    * smart-gallery terms on the AssetQuery apply here too, since getBareEsQuery handles them.
    */
   public static void deleteAssetsByQuery(String catalogGuid, AssetQuery query) throws Exception
   {
      JSONObject bareQuery = getBareEsQuery(query, catalogGuid);

      JSONObject wrappedQuery = new JSONObject();
      wrappedQuery.put("query", bareQuery);

      String uri = makeAssetTypeUri(catalogGuid) + (IS_VERSION_5?"_delete_by_query":"_query");

      ElasticSearch.sendToElasticSearch(IS_VERSION_5?"POST":"DELETE", uri, wrappedQuery.toString());
      refreshIndexForCatalog(catalogGuid);
   }

   /**
    * Forces a refresh of the catalog's index so recent writes and deletions become searchable.
    */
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
        // The gallery id is JSON-quoted, so quotes or backslashes in it cannot break the body; all
        // collection documents with that id are deleted and the index refreshed.
        content.append("\"collection_id\": " + JSONObject.quote(galleryId));
       content.append("}");
      content.append("}");
      content.append("}");

      sendToElasticSearch(IS_VERSION_5?"POST":"DELETE", uri, content.toString());
      refreshIndexForCatalog(catalogId);
   }

   /**
    * Scrolls collection documents whose parent is the asset, 2000 per page, and gathers their
    * collection_id values; duplicates collapse in the set.
    */
   public static Set<String> getGalleriesForAsset(String catalogId, String assetId) throws Exception {
       GalleryIdsReader reader = new GalleryIdsReader();

       String galleriesContainingAssetQuery = "{\"filter\":{\"has_parent\":{\"parent_type\":\"asset\",\"filter\":{\"ids\":{\"type\":\"asset\",\"values\":[" + JSONObject.quote(assetId) + "]}}}}}";

       new ProcessAssetsByScrolling(makeGalleryTypeUri(catalogId),
                                    galleriesContainingAssetQuery,
                                    2000,
                                    reader).process();

       return reader.ids;
   }

   /**
    * Keeps only collection_id values; every other field of the scrolled documents is ignored.
    */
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

       // In vault catalogs with a named user, the newest interim copy wins; when the asset is
       // checked out by another user or has no interim version, the main index document is used.
       // The result is null when the asset is not indexed at all.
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

   /**
    * Returns at most one asset per id, built from the newest interim version's metadata; ids
    * checked out by another user or without interim versions are left out, so the result can be
    * shorter than the input. With a null username any checkout excludes the asset. Failures are
    * rewrapped as UnexpectedError.
    */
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

   /**
    * Wraps the version's metadata string as the _source of a synthetic hit carrying the asset id,
    * so convertESJsonToAsset maps it like an ordinary search result.
    */
   private static Asset convertEsVersionToAsset(JSONObject latestInterimVersion, String catalogId, String assetId, Set<String> fields) throws Exception {
       JSONObject metadata = new JSONObject();
       metadata.put("_id", assetId);
       metadata.put("_source", new JSONObject(latestInterimVersion.getString("metadata")));
       return convertESJsonToAsset(metadata, Cache.getCachedCatalogInfo(catalogId));
   }

   /**
    * Builds an equalValue query on _id limited to one gallery. getEsQuery later turns a top-level
    * _id term into assetsById, so the ids become an ids query combined with the gallery filter,
    * while the URI stays _search because it is chosen before that change.
    */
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

   /**
    * Returns the asset only when it belongs to the gallery, otherwise null; fields limits the
    * attributes returned.
    */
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

   /**
    * Fetches assets by id through multi-get, because the assetsById operator makes getUriForQuery
    * choose _mget. Ids not found in the index are dropped, so the list can be shorter than the
    * input. A null or empty id list returns an empty list without any request.
    */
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

   /**
    * Sends a raw _update body for one asset document; both ids must be non-empty. The body must
    * follow the update API, for example {"doc":{...}} for a partial update.
    */
   public static void updateAsset(String catalogGuid, String assetId, String requestBody) throws Exception {
      ValidationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
      ValidationUtils.checkNullOrEmptyParameter(assetId, "assetId");
      String uri = makeAssetTypeUri(catalogGuid) + assetId + "/_update";
      ElasticSearch.sendToElasticSearch("POST", uri, requestBody);
   }

   /**
    * Builds {"doc":{key:value,...}} from the map so only those fields change; a null map sends
    * nothing.
    */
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

   /**
    * A top-level assetsById query is served by multi-get, which answers with docs instead of hits;
    * docListFromESResults handles both reply shapes.
    */
   private static String appendSearchAction(AssetQuery assetQuery) {
      String searchAction = "_search";
      AssetQueryTerm queryTerm = assetQuery.getQueryTerm();
      if (queryTerm != null && queryTerm.getOperator() == QueryOperator.assetsById) {
         searchAction = "_mget";
      }
      return searchAction;
   }

   /**
    * Builds /<index>/asset/_search, or _mget for a by-id query, for one catalog.
    */
   private static String getUriForQuery(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions resultOptions) throws Exception {
      Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
      String uri = "/" + ElasticSearch.indexNameFromCatalogId(info.internalId) + "/asset/";
      return uri + appendSearchAction(assetQuery);
   }

   /**
    * Joins the index names with commas so one request covers all catalogs, for example
    * /a,b/asset/_search.
    */
   private static String getUriForQuery(String[] catalogGuids, AssetQuery assetQuery, AssetQueryResultOptions resultOptions) throws Exception {
      List<String> internalIds = new ArrayList<String>();
      for (String catalogId : catalogGuids) {
         Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
         internalIds.add(ElasticSearch.indexNameFromCatalogId(info.internalId));
      }
      String uri = "/" + StringUtils.join(internalIds, ",") + "/asset/";
      return uri + appendSearchAction(assetQuery);
   }

   /**
    * Keeps the first maxLength characters; s must not be null.
    */
   private static String restrictStringLength(String s, int maxLength) {
      if (s.length() > maxLength) {
         s = s.substring(0, maxLength);
      }
      return s;
   }

   /**
    * Rewrites the requested field names to internal names on the options object itself and returns
    * that same object. A lone "*" expands to every internal name the catalog knows; names without
    * a mapping pass through unchanged.
    */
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

   /**
    * Rewrites the query in place: field names in the term tree and the sort field become internal
    * names.
    */
   private static void convertAssetQueryFieldNamesToInternalNames(String catalogId, AssetQuery query) throws DamEspException {
      Map<String, String> systemMapInternal = Cache.getCachedCatalogInfo(catalogId).systemToInternalName;
      if (query.getQueryTerm() != null) {
         AssetQueryTerm aqt = query.getQueryTerm();
         // A top-level unparsed query string keeps its field name, since its searched fields are
         // named inside the query text.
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

   /**
    * Collects internal names of searchable fields; definitions without an internal-name mapping
    * are skipped.
    */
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

   /**
    * Walks the term tree: a term with a field name gets it mapped when known, and terms without
    * one are treated as and/or nodes whose subqueries are converted recursively.
    */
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

   /**
    * Main search entry point. Requested fields kept outside the index are noted first, on the
    * options as passed in, then the public search runs. For vault catalogs the hits are then
    * handed to replaceAssets as the newest interim copies for the given user, and the non-index
    * fields are filled in for those copies. Any error is rewrapped with
    * damEspExceptionForException.
    */
   public static AssetQueryResults getAssets(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions options, String username) throws DamEspException {
      AssetQueryResults result = null;

      Set<String> fieldsNotInElasticSearch = new HashSet<String>();
      getNamesOfFieldsNotInElasticSearch(options, fieldsNotInElasticSearch, null);
      try {
         result = getPublicAssetQueryResults(catalogGuid, assetQuery, options);
         if (StorageUtil.isVaultCatalog(catalogGuid)) {
            // populateAssetQueryResults gets a null docList here, so it works on the assets
            // already held in interimResults.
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

   /**
    * A _search reply has hits whose total can exceed the page size; a _mget reply has docs, and
    * its total starts as the number of requested ids and is lowered later for each doc not found.
    */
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

   /**
    * Searches several catalogs in one request. Field names are translated, the query is built and
    * result fields are resolved through the first catalog only; catalogIds must be non-empty.
    */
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

   /**
    * Runs one search on the main index: translate field names, choose _search or _mget, record the
    * URI for clustering, build and send the request, then turn the documents into assets and add
    * fields kept outside the index.
    */
   public static AssetQueryResults getPublicAssetQueryResults(String catalogGuid, AssetQuery assetQuery, AssetQueryResultOptions options) throws Exception {
      AssetQueryResults result = new AssetQueryResults();
      convertAssetQueryFieldNamesToInternalNames(catalogGuid, assetQuery);
      AssetQueryResultOptions resultOptions = convertResultOptionsToInternalNames(catalogGuid, options);
      String uri = getUriForQuery(catalogGuid, assetQuery, resultOptions);

      // getEsQuery sends its cluster aggregation request to the URI stored here, so it has to be
      // set before getEsQuery runs.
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

   /**
    * Fills asset objects either from fresh documents or, with a null docList, from the assets the
    * result already holds.
    */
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

      // Each helper below removes the field name it serves from fieldsNotInElasticSearch, so
      // whatever remains afterwards is left to populateDiskPreviewData.
      if (false == fieldsNotInElasticSearch.isEmpty() && false == resultAssetsById.isEmpty()) {
         // Catalog ids need the documents' _index; with a null docList this step removes nothing,
         // and the catalog id field stays in the set.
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
               // A thumbnail is returned as a single Base64 string value.
               at.setValues(new String[] {Base64.encodeBase64String(thumbnailData)});
               asset.addAttribute(at);
            }

            // Re-checked because the helpers above may have emptied the set.
            if (!fieldsNotInElasticSearch.isEmpty()) {
               // Added fields not in ES, if needed.
               // Add their values.
               ImplementationUtils.populateDiskPreviewData(catalogGuid, asset, fieldsNotInElasticSearch);
            }
         }
      }
   }

   /**
    * Derives each document's catalog from its _index name, so it also works for multi-catalog
    * searches whose hits come from different indexes.
    */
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

   /**
    * Asks the database for all result ids at once; an id absent from the reply reads as false. If
    * the database returns null, no asset gets the attribute.
    */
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

   /**
    * Adds lockStatus only for ids the database reports; unlike hasUnembeddedMetadataChanges, ids
    * it omits get no attribute.
    */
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

   /**
    * Looks up checkout children of all result assets in one search and attaches user id, user
    * name, full name and checkout time as the four values of checkoutStatus.
    */
   private static void getCheckoutInfoById(Map<String, Asset> resultAssetsById, String catalogGuid, Set<String> fieldsNotInElasticSearch) throws Exception {
      if (fieldsNotInElasticSearch.remove("com.dalveza.portfolio.checkoutStatus")) {
         Set<String> foundAssetIds = resultAssetsById.keySet();
         // The query's size equals the number of ids, so one checkout per asset fits in a single
         // page.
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
               // With IS_VERSION_5 the parent comes from the hit's _parent metadata, otherwise
               // from the _parent field createCheckout stored in the body.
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

   /**
    * Returns null when no thumbnail was requested or there are no assets, so callers test for
    * null; otherwise one database read covers every result id.
    */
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

   /**
    * Turns each document into an Asset, deriving its catalog from the document's _index.
    */
   private static Map<String, Asset> populateResultsWithAssets(AssetQueryResults result, JSONArray docList) throws Exception {
      Map<String, Asset> resultAssetsById = new HashMap<String, Asset>();
      for (int i = 0; i < docList.length(); i++) {
         JSONObject jsonAsset = docList.getJSONObject(i);
         // Multi-get marks missing ids with found false; they lower the total instead. Example:
         // _mget for 3 ids with one missing sets total 3 in docListFromESResults and 2 here.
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

   /**
    * Captures the digits after cat_ at the start of an index name; catalogIdFromIndexName replaces
    * the whole match with that group.
    */
   static Pattern idStripper = Pattern.compile("cat_([0-9]+)(.*)");

   /**
    * Same limit as the 200-character cut in getSuggestedTerms, which writes the number out.
    */
   private static final int MAX_SUGGEST_VALUE_RETURN_LENGTH = 200;

   /**
    * Example: "cat_42" gives 42, and "cat_42_x" also gives 42 since the trailing group is dropped.
    * A name without cat_ plus digits is returned unchanged and Long.valueOf throws
    * NumberFormatException.
    */
   private static long catalogIdFromIndexName(String indexName) {
      return Long.valueOf(idStripper.matcher(indexName).replaceAll("$1"));
   }

    /**
     * Return the catalog info for the index of a JSON result from elastic search
     *
     * @param jsonAsset
     * @return CatalogInfo
     */
    private static Cache.CatalogInfo catalogInfoFromJSONAsset(JSONObject jsonAsset) throws Exception {
        // Resolves the catalog by the internal id parsed from the hit's index name, so index names
        // have to follow idStripper's pattern.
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
        // _source and fields are both applied in turn: newer replies carry values in _source,
        // older stored-field replies in fields.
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

            // Keys are internal names; keys the catalog cannot map are skipped, except the
            // isPanoramic key, which keeps its own name.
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
                    // Each value is cut to MAX_VALUE_RETURN_LENGTH characters before it is stored
                    // on the asset.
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

    /**
     * Asks the completion suggester on all_suggest for up to 10 options matching the typed text
     * and returns their texts. Any error, including an unknown catalog, becomes a DamEspException.
     */
    public static List<String> getSuggestedTerms(String catalogGuid, String completionTerm) throws DamEspException {
        final List<String> results = new ArrayList<String>();
        try {
            // completionTerm is JSON-quoted, so any characters can be embedded in the request.
            final String jsonRequest = String.format("{\"suggest\":{\"text\" : %s, " +
                    "  \"completion\": {\"field\" : \"%s\", \"size\" : 10}}}",
                    JSONObject.quote(completionTerm), "all_suggest");

            final Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
            final String uri = "/" + ElasticSearch.indexNameFromCatalogId(info.internalId) + "/_suggest";
            String jsonDoc = ElasticSearch.sendToElasticSearch("GET", uri, jsonRequest);

            final JSONObject esResults = new JSONObject(jsonDoc);
            // The reply nests options under the named suggestion; its first entry holds them.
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
                                // Texts over 200 characters are cut to 200 and then back to the
                                // last space so no word is split; if the only space is at index 0
                                // or there is none, the plain 200-character cut is kept.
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
        /**
         * Results are keyed by path and ordered with the file-system collator, and total counts
         * the entries added; getPathToInfoMapForBasePath watches total to tell when scrolling
         * stops adding data.
         */
        public Map<String, ServerFolderTree.FileInfo> results = new TreeMap<String, ServerFolderTree.FileInfo>(FileUtils.FILESYSTEM_COLLATOR);
        public long total = 0;

        private String path = null;
        private ServerFolderTree.FileInfo fileInfo = null;

        /**
         * An entry is added only once both Path and Last Modified have been read for a result.
         */
        protected boolean getFieldValues(String key, Object value) {

            if("Path".equals(key)) {
                path = (String)value;
            }
            else if("Last Modified".equals(key)) {
                fileInfo = new ServerFolderTree.FileInfo();
                // Last Modified is parsed with stringToDate2 and stored in milliseconds after
                // truncateMilliseconds.
                fileInfo.modified = DateUtils.truncateMilliseconds(DateUtils.stringToDate2((String)value).getTime());
            }

            return true;
        }

        /**
         * Resets both halves after storing, so the next result starts empty.
         */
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
        // Lists every indexed file under basePath with its modification time by scrolling the
        // asset type. With IS_VERSION_5 a plain scroll with the page size in the body; otherwise
        // scan mode with size=2000 in the URL, where scan applies the size per shard.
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
        // Only Path and Last Modified are fetched, through _source filtering with IS_VERSION_5 or
        // stored fields otherwise.
        doc.put(IS_VERSION_5 ? "_source" : "fields", fields);
        fields.put("Path");
        fields.put("Last Modified");

        // add the filter
        final JSONObject filter = new JSONObject();
        doc.put(IS_VERSION_5 ? "query" : "filter", filter);
        final JSONObject regexp = new JSONObject();
        filter.put("regexp", regexp);
        // Directory Path is matched by regexp against the lower-cased, escaped base path followed
        // by a colon and anything, so every folder beneath it matches.
        regexp.put("Directory Path", escapeForRegularExpression(basePath.toString().toLowerCase()) + ":.*");

        String jsonText = doc.toString();
        jsonText = sendToElasticSearch("GET", uri, jsonText);

        final JSONObject initialResults = new JSONObject(jsonText);

        final String scrollId = initialResults.getString("_scroll_id");
        if(scrollId == null) {
            throw new DamEspException(FaultCode.UnexpectedError, "no scroll id returned from elasticsearch");
        }

        // Later pages come from the scroll endpoint, with the reader's scrollId posted as the
        // body.
        uri = "/_search/scroll?scroll=1m";

        final BasePathResultsReader resultReader = new BasePathResultsReader();
        resultReader.scrollId = scrollId;

        long total = 0;
        // total is sampled before each request and compared afterwards, so the loop ends on the
        // first page that adds no entries. An error ends the loop and returns what was gathered so
        // far.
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
     * Reads one gallery by numeric id; getBareEsQuery uses it to tell smart galleries from saved
     * ones.
     */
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

        // The gallery filter built below is merged in after the query term is translated.
        JSONObject query = new JSONObject();
        JSONObject galleryQueryObject = null;

        // this gallery query is added to the overall query at a later point
        if (assetQuery.getGalleryId() != null) {

            GalleryType type = GalleryType.saved;
            Gallery g = null;

            // If the lookup fails, the error is logged and type stays saved, so the request falls
            // back to filtering through collection children.
            try {
                g = new GetGalleryForIdTransaction(Long.valueOf(assetQuery.getGalleryId())).execute();
                type = g.getType();
            } catch(Exception e) {
                log.error(e.getMessage(), e);
            }

            // A smart gallery is matched by its saved find rather than by membership documents;
            // the saved find is merged into the AssetQuery, which is modified in place.
            if (type == GalleryType.smart) {
                // here we combine the query terms and the query term from the smart gallery.

                AssetQueryTerm savedFind = g.getSavedFind();

                // A conversion failure is logged and the saved find is used with its names
                // unchanged.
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
                // Saved galleries are matched through has_child on collection documents whose
                // collection_id equals the gallery id.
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
        // Four shapes follow: no term (match_all, or only the gallery filter), an unparsed query
        // string, an ids query that may be negated, or the general translation by
        // queryTermToEsQuery.
        if(operator == null) {
            if(galleryQueryObject != null) {
                query.put("has_child", galleryQueryObject);
            }
            else {
                query.put("match_all", new JSONObject());
            }
        }
        else if(operator == QueryOperator.matchUnparsedQueryString) {
            // true below wraps the query_string under "query", as a query placed inside an and
            // filter must be.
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
                // Example: assetsNotHavingId with ids 7 and 9 gives
                // {not:{ids:{type:asset,values:[7,9]}}}.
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

        // Queries such as query_string are wrapped under "query" so they can sit beside the
        // has_child filter in the and array.
        if(useQueryKey) {
            final JSONObject subquery = new JSONObject();
            subquery.put("query", query);
            subqueries.put(subquery);
        }
        else {
            subqueries.put(query);
        }

        // Example: gallery G and term T give
        // {and:[{has_child:{type:collection,query:{term:{collection_id:G}}}}, T]}.
        query = new JSONObject();
        query.put("and", subqueries);
        return query;
    }

    /**
     * Build a query that will return all the assets who are parents of checkout data.
     */
    private static String getEsQueryForCheckouts(Set<String> parentIds) {

        // The has_parent query returns checkout documents, not assets: those whose parent asset id
        // is in the set.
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
        // size equals the number of parent ids, so one checkout per asset comes back in a single
        // page.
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
        // The flags are computed before the standard branch may turn an _id term into assetsById,
        // so that change does not make isTopLevelQueryById true.
        final boolean isTopLevelQueryById = queryTerm != null && queryTerm.getOperator().equals(QueryOperator.assetsById);
        final boolean isUnparsedQuery = queryTerm != null && queryTerm.getOperator().equals(QueryOperator.matchUnparsedQueryString);
        // A checkedOutBy term is answered from checkout children: equalValue matches the
        // lower-cased user name with a term query, notNullValue matches any checkout through a
        // user_name wildcard of *.
        final boolean isCheckedOutByQuery = null != queryTerm && (queryTerm.getOperator().equals(QueryOperator.equalValue) || queryTerm.getOperator().equals(QueryOperator.notNullValue)) && null != queryTerm.getFieldName() && "com.dalveza.portfolio.checkedOutBy".equals(queryTerm.getFieldName());

        final JSONObject esRequest = new JSONObject();

        final Set<String> sourceFields = new HashSet<String>();
        // fields lists the requested names the index can return; source-filter names go to
        // sourceFields and non-index names to fieldsNotInElasticSearch. It is null when no field
        // list was requested.
        final JSONArray fields = getNamesOfFieldsNotInElasticSearch(resultOptions, fieldsNotInElasticSearch, sourceFields);


        if (isCheckedOutByQuery) {

            JSONObject termOrWildcard = new JSONObject();
            final JSONObject innerQuery = new JSONObject();

            if (queryTerm.getOperator() == QueryOperator.equalValue) {
                String userName = null;

                // A checkedOutBy equality term without a value cannot be answered and is rejected.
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
            // An _mget body: one doc entry per id, each carrying the field list, so the reply has
            // one entry per requested id whether or not it was found.
            esRequest.put("docs", docs);

            for (String id : queryTerm.getValues()) {
                JSONObject doc = new JSONObject();
                docs.put(doc);
                doc.put("_id", id);

                if (fields != null) {
                    doc.put(IS_VERSION_5 ? "_source" : "fields", fields);
                }

                // With IS_VERSION_5 the field list already sits under _source, so sourceFields is
                // added only when there is no field list; without IS_VERSION_5 _source carries
                // just the source-filter fields.
                if (!sourceFields.isEmpty() && (!IS_VERSION_5 || fields == null)) {
                    doc.put("_source", sourceFields);
                }
            }
        } else {

            // standard es query format
            final AssetQueryTerm term = assetQuery.getQueryTerm();
            // An _id term becomes assetsById so getBareEsQuery emits an ids query; this edits the
            // caller's AssetQuery.
            if (term != null && "_id".equals(term.getFieldName())) {
                term.setOperator(QueryOperator.assetsById);
            }

            JSONObject query = getBareEsQuery(assetQuery, catalogGuid);

            boolean isQuery = true;

            // Where the bare query lands decides the later steps: no term and an unparsed query
            // without gallery go under "query" and stay queries; anything else is placed as a
            // filter (under "query" with IS_VERSION_5) and isQuery becomes false.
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

            // The cluster aggregation is a separate request sent before the main search, to the
            // URI stored in the cluster options, and only when the caller passed a results object.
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
                // precision below 1 puts every hit into one bucket through a single match_all
                // filter; otherwise hits are grouped by geohash cell of Centroid, with precision
                // capped at 12.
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

                // Each bucket also gets the geo bounds of its Centroid values, which become the
                // cluster's box.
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
                        // The one-bucket filters form has no key, so its geohash is the empty
                        // string.
                        final String geohash = bucket.has("key") ? bucket.getString("key") : "";
                        final int count = bucket.getInt("doc_count");
                        // Buckets above the expansion threshold become Cluster summaries; smaller
                        // ones are listed for expansion, so their assets are returned one by one.
                        // Example: threshold 50 with cell A holding 120 and cell B holding 12
                        // gives one cluster for A and the expansion list [B].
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

                    // Unless the list is exactly the one empty key from the one-bucket form, the
                    // main request is narrowed to assets whose Centroid geohash is in the list: as
                    // post_filter for a query, or ANDed into the filter otherwise. An empty list
                    // also takes this path, so when every bucket became a cluster no individual
                    // assets are returned.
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

            // Sort and paging are applied after clustering so the cluster count can shift the
            // offset.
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
                // Source-filter membership is tested first, so a name in both SystemFields sets
                // counts as a source field; when either set argument is null, names of that kind
                // fall through to the returned array.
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


    /**
     * Adds sort and paging to the request; _uid is appended after the main sort in the same
     * direction, so hits with equal sort values keep a fixed order between pages.
     */
    private static void addSortAndPagingOptions(
            AssetQuery assetQuery, 
            AssetQueryResultOptions resultOptions,
            AssetQueryResults results,
            String catalogGuid, 
            JSONObject esRequest) throws JSONException, DamEspException {

        JSONArray sort = new JSONArray();
        esRequest.put("sort", sort);
        SortOptions so = assetQuery.getSortOptions();

        // Without a sort field the hits are ordered by _uid ascending alone.
        if (so == null || so.getSortFieldName() == null) {
            addSortField(catalogGuid, sort, "_uid", true);        
        } else {
            addSortField(catalogGuid, sort, so.getSortFieldName(), so.getSortOrderAscending());
            addSortField(catalogGuid, sort, "_uid", so.getSortOrderAscending());
        }

        if (resultOptions != null) {

            // Example: startingIndex 30 with 10 clustered assets gives from 20. A startingIndex
            // below the clustered count sends no from, so the search starts at the first hit.
            int clusterOffset = (results == null) ? 0 : results.getTotalNumberOfClusteredAssets();

            //
            // The starting index also counts the clustered assets (groups of similar
            // assets), so the Elastic Search offset is taken relative to them.
            //
            if (resultOptions.getStartingIndex() >= clusterOffset) {
                esRequest.put("from", resultOptions.getStartingIndex() - clusterOffset);
            }

            // A page size of 0 or less sends no size, leaving the server default.
            if (resultOptions.getPageSize() > 0) {
                esRequest.put("size", resultOptions.getPageSize());    
            }

        }
    } // end addSortAndPagingOptions method

    /**
     * Translates one operand of an and/or; a query_string result is a query, not a filter, so it
     * is wrapped under "query" before joining the filter array.
     */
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

    /**
     * Translates one AssetQueryTerm into a search object, recursing for and/or, which combine
     * subqueries 0 and 1. Field terms become regexp, exists, term, geo_shape, range or a
     * value-count script depending on the operator, and negated operators are wrapped in not at
     * the end.
     */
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
            // With no values the query_string has no query text.
            if (values.length > 0) {

                String value = values[0];
                value = value.trim();
                Boolean useStartsWith = true;

                // Example: "sea view" in quotes stays a phrase; sea view becomes sea* view*; a-b
                // has a syntax character and no space, so it becomes "a-b".
                if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length()-1) == '"')) {
                    useStartsWith = false;
                } else if (StringUtils.containsAny(value,"+-!^~?.") && (value.indexOf(' ') == -1)) {
                    // If the search expression contains a syntax character AND no spaces
                    // make the whole expression a phrase.
                    value = "\"" + value + "\"";
                    useStartsWith = false;
                } 
                // A field:"phrase" value, such as Name:"blue car", also skips the prefix
                // wildcards.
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
            // Value-count operators run the filter-by-value-count script file with the field, the
            // count from the first value and >, < or =. Example: valueCountGreaterThan on Keywords
            // with value 3 sends op > and size 3; a non-numeric value throws
            // NumberFormatException.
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
                    // Only the first value is used, lower-cased.
                    value = aqt.getValues()[0].toLowerCase();
                }
                String fieldName = aqt.getFieldName();
                // asset_id is searched on _uid, whose values carry the type prefix asset#, so
                // getSearchValueForAssetId prepends it for the operators that compare whole
                // values.
                if ("asset_id".equals(fieldName)) {
                    fieldName = "_uid";
                    if (value != null) {
                        value = ElasticSearchServer.getSearchValueForAssetId(value, op);
                    }
                }

                // Operators not matched here fall through to range, which covers the comparison
                // and date operators.
                if (op == QueryOperator.notNullValue || op == QueryOperator.nullValue) {
                    filterType = "exists";
                } else if (op == QueryOperator.equalValue || op == QueryOperator.notEqualValue) {
                    filterType = "term";
                } else if (op == QueryOperator.intersectsGeometry) {
                    filterType = "geo_shape";
                } else if (op == QueryOperator.startsWithValue || op == QueryOperator.notStartsWithValue) {
                    // Example: startsWithValue "ab" gives the regexp ab.*, containsValue .*ab.*
                    // and endsWithValue .*ab.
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
                    
                    // For user fields the JVM's current UTC offset is added to "now" in seconds,
                    // for example +3600s at UTC+1, so relative dates and day, month or year
                    // rounding follow local time. System fields, unknown fields and a failed cache
                    // lookup keep plain now.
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

                    // Example: inNextDays with value 7 gives gte now and lte now+7d, both shifted
                    // by the offset.
                    if (AssetQueryTerm.isDateRangeWithOneValueOperator(op)) {
                        if (op == QueryOperator.inNextDays) {
                            rangeTerm.put("gte", now);
                            rangeTerm.put("lte", now + "+" + value + "d");
                        } else if (op == QueryOperator.inPreviousDays) {
                            rangeTerm.put("lte", now);
                            rangeTerm.put("gte", now + "-" + value + "d");
                        }
                    } else if (AssetQueryTerm.isDateRangeWithNoValuesOperator(op)) {
                        // The same rounded expression is used for both bounds; date math rounds it
                        // down for gte and up for lte, covering the whole day, month or year.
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

                    // The value is parsed as a JSON shape object and matched with relation
                    // intersects.
                    JSONTokener geoTokener = new JSONTokener(value);
                    JSONObject geoShapeTerm = new JSONObject(geoTokener);                    

                    fieldConstraints.put("shape", geoShapeTerm);
                    fieldConstraints.put("relation", geoRelation);

                }

                // nullValue wraps exists in not, so it matches documents lacking the field; the
                // other cases negate their positive form.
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

    /**
     * Example: equalValue with 42 becomes asset#42; contains and ends-with operators keep the raw
     * value, since their regexps already allow any prefix.
     */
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
        // Splits on single whitespace characters; the empty strings left by runs of spaces are
        // skipped below, so runs collapse to one space.
        String words[] = value.split("\\s");
        String newQuery = "";
        String delimiter = "";

        // Example: Pass AND (blue) gives Pass* AND (blue*). Operators are matched
        // case-sensitively, so a lower-case and gets a star too.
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
        // Builds the asset type mapping keyed by internal name: types 0 and 4 become analyzed
        // strings with a collated sub-field, 5 an unstored text block, 8 geo_shape, 9 geo_point,
        // and 1, 2, 3 and 7 long, double, date and boolean; any other type gets no mapping.
        // forCreation also adds the _all settings and the all_suggest completion field.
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
            // The collated sub-field, analyzed with the catalog's collation analyzer, is what
            // addSortField sorts on.
            if (def.getType() == 0 || def.getType() == 4) {
                // For our string fields, we'll utilize an Elastic Search feature called "fields" which allows you to have multiple mappings for a single field.
                // In this case, one for the regular analyzed field, and a "collated" one analyzed according to the catalog's collation.
                esProperties.put(def.getInternalName(), esProp);
                esProp.put("type", "string");
                esProp.put("index", "analyzed");
                esProp.put("analyzer", "lowercase_keyword");
                esProp.put("store", "yes");
                if (ElasticSearch.IS_VERSION_5) esProp.put("fielddata", true); // 5.x text fields sort and aggregate only with fielddata
                JSONObject fields = new JSONObject();
                esProp.put("fields", fields);
                JSONObject field = new JSONObject();
                fields.put("collated", field);
                field.put("type", "string");
                field.put("analyzer", getAnalyzerNameForCollation(collation));
                field.put("store", "yes");
                if (ElasticSearch.IS_VERSION_5) field.put("fielddata", true);
            } else if (def.getType() == 5) {
                esProperties.put(def.getInternalName(), esProp);
                esProp.put("type", "string");
                esProp.put("index", "analyzed");
                // Document Text uses all_analyzer, the analyzer _all is configured with; other
                // text blocks use text_block_analyzer.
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
                // Types without a case here produce no property at all.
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

        // An update copies the index's current _all config into the mapping, so sending it does
        // not change that setting.
        if (forCreation) {
            addAllConfig(esType, true);
        } else {
            // Leave "_all" config unchanged.
            JSONObject allConfig = getAllConfig(catalogGuid);
            if (allConfig != null) {
                esType.put("_all", allConfig);                
            }
        }

        // all_suggest is added only at creation; it is the completion field that assetToJson fills
        // and getSuggestedTerms queries.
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

    /**
     * Reads the live mapping and returns <index>.mappings.asset._all, or null when any level is
     * missing.
     */
    private static JSONObject getAllConfig(String catalogGuid) throws Exception {
        JSONObject mappingDoc = new JSONObject(ElasticSearch.sendToElasticSearch("GET", ElasticSearchServer.makeAssetTypeUri(catalogGuid) + "_mapping", null));
        return optNestedObject(new String[] {ElasticSearchServer.getCatalogIndexNameFromGuid(catalogGuid), "mappings", "asset", "_all"}, mappingDoc);
    } // end getAllConfig method

    /**
     * Example: path [a, b] on {a:{b:{x:1}}} gives {x:1}; a missing level gives null, and later
     * keys are not read.
     */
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

    /**
     * The analyzer name is the Collation constant's name plus _collation, which must exist in the
     * index analysis settings.
     */
    private static String getAnalyzerNameForCollation(String collation) {
        Collation c = Collation.fromString(collation);
        return (c.name() + "_collation");
    } // end getAnalyzerNameForCollation method

    /**
     * Feeds every matching asset to dataReader in batches instead of building result objects.
     */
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

        // assetsById uses chunked multi-get of the listed ids; other queries scroll 2000 at a
        // time. Unlike getAssets, no interim copies or non-index fields are added, and result
        // option field names are passed on without conversion to internal names.
        if (isQueryById) {

            // No need for a regular index search.
            // We can speed it up using Multi Get.

            Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);

            String uri = "/" + ElasticSearch.indexNameFromCatalogId(info.internalId) + "/" + "asset" +  "/";
            uri = uri + "_mget";

            // Without result options an empty field list is passed.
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

        // Reads document id 1 of type catalog_info in the catalog's index and returns one string
        // field of its _source; a missing document or field throws JSONException.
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

    /**
     * Indexes the whole asset document with PUT under its asset id, replacing any earlier document
     * entirely. Attributes of the field type assetToJson skips are returned to the caller instead
     * of being indexed; refresh makes the document searchable at once.
     */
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

    /**
     * Serializes an asset to its index document: one key per internal field name, typed by the
     * field's definition, plus all_suggest.input gathering text values for completion.
     */
    private static String assetToJson(Asset asset, Map<String, FieldDefinition> nameMapFieldDefinition, List<MultiValuedAttribute> ignored, String catalogGuid) throws JSONException, DamEspException
    {
        JSONObject o = new JSONObject();
        JSONObject suggestedTerms = new JSONObject();
        JSONArray input = new JSONArray();
        Map<String, String> internalToSystemName = dalveza.portfolio.server.manager.Cache.getCachedCatalogInfo(catalogGuid).internalToSystemName;

        suggestedTerms.put("input", input);
        o.put("all_suggest", suggestedTerms);

        // Attributes are looked up by name first, then through internal-to-system names; unknown
        // names and null value lists are skipped, and type 6 attributes go to the ignored list.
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
            // Multivalued fields always become arrays; a single-valued field is overwritten by
            // each value, so the last one that parses wins.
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
                                // This break leaves only the switch, so a value that fails to
                                // parse is skipped and the loop moves to the next value.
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
                            // A date is only validated; the original text is what gets indexed.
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
                            // Only the exact string true becomes true; anything else, including
                            // TRUE, is stored as false.
                            boolean v = "true".equals(s);
                            if (array == null) o.put(internalName, v);
                            else array.put(v);
                        }
                        break;

                    case 8:
                        try
                        {
                            // Type 8 expects a JSON object and type 9 a JSON array such as [lon,
                            // lat]; text that does not parse is logged and skipped.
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
                        // Text fields are cleaned first and the cleaned value is both indexed and
                        // offered for completion.
                        s = cleanUpTextForElasticSearch(s);
                        if (array == null) o.put(internalName, s);
                        else array.put(s);
                        // The exclusion is checked by system name, so SuggestedKeywords values are
                        // indexed but do not feed completion.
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

        // The limit is 2,000,000 characters; the cut comes before the replacement, which does not
        // change the length.
        int kMaxTextLength = 2 * 1000 * 1000;
        if (s.length() > kMaxTextLength)
        {
            s = s.substring(0, kMaxTextLength);
        }
        s = s.replace((char) 31, (char) 32); // Unit Separator becomes a space.
        return s;
    }

    /**
     * queryTermToEsQuery lower-cases the path value for its term filter, and getAssetAndVerifyPath
     * then compares each result's path with the requested one ignoring case.
     */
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

    /**
     * The same labels parseApplicationTypeBuckets writes as literals into the application value.
     */
    public static final String EVENT_TOKEN_APPLICATION_CLIENT = "client";
    public static final String EVENT_TOKEN_APPLICATION_NETPUBLISH = "netpublish";

    /**
     * The pruning thread starts when the class loads, before initialize, and runs until
     * shutdownRecentlyAddedAssetsManager is called.
     */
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

    
    /**
     * Remembers the asset id a path was just given in a catalog; getRecentlyAddedAssetId reports
     * it for kElasticSearchLatency ms afterwards.
     */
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
        // Returns the first result whose Path equals the requested path ignoring case.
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
        // Path is added to the caller's set, which therefore must be mutable; a null set requests
        // all fields.
        if (fields != null)
        {
            fields.add("Path");
            resultOptions.setFieldNames(fields.toArray(new String[] {}));
        }

        Asset result = null;
        int counter;
        int kMaxTries = 10;
        // The asset is fetched once, then each pass waits out its latency window; a pass that did
        // not have to wait ends the loop with the result.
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
        // counter reaches kMaxTries only when all ten passes had to wait; any break leaves it
        // lower.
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
        // A null catalog uses the catalog-independent asset URI from makeAssetTypeUri().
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
        // Never throws: serialization and search failures are logged and the list gathered so far,
        // possibly empty, is returned.
        List<String> galleryIds = new ArrayList<>();

        Map<String, Object> o = new HashMap<>();
        Map<String, Object> query = new HashMap<>();
        Map<String, Object> hasParent = new HashMap<>();
        Map<String, Object> hasParentQuery = new HashMap<>();
        Map<String, Object> matchQuery = new HashMap<>();

        // The numeric asset id is written as a JSON number inside the match.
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
                            // Gallery ids are taken from the collection document id up to its
                            // first underscore, for example "12_345" gives "12".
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
        // size 0 returns no hits, only the aggregations.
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

        // For Keywords a second terms aggregation over SuggestedKeywords is added so the parser
        // can mark keywords that also appear there as smart.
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
        // Buckets are keyed by value, so a value seen twice keeps its later bucket.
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

        // SuggestedKeywords buckets only mark values already present as smart; values found only
        // there are not added.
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
        // Sorted by count, highest first; entries with equal counts come in HashMap order, which
        // is not fixed.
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
        // Matches deletion events with a timestamp strictly greater than the given epoch-millis
        // value, optionally for one catalog, oldest first, at most 10000 per call.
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
        // One entry per asset of each event, holding asset_id, filename and the event's timestamp.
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
        // Lists events whose type starts with audit,asset and whose asset_id matches, oldest
        // first.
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
        // The asset id is JSON-quoted, so any characters can be embedded in the body.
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
        // Flattens events: each asset in an event's assets array yields one entry with that
        // asset's requested keys plus, when requested, the event's type, username and timestamp.
        // Example: an event listing two assets gives two entries sharing one timestamp. username,
        // type, timestamp and assets must be present in every hit, or JSONException is thrown.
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

    /**
     * Copies a template and fills one placeholder; the value is inserted without escaping.
     */
    private static JSONObject queryObjectWithSingleParameter(String key, String parameterName, String parameterValue) throws JSONException
    {
        return new JSONObject(addParam(parameterName, parameterValue, QUERIES.getJSONObject(key).toString()));
    }

    /**
     * Fills two placeholders in order; a null value leaves its placeholder in the text.
     */
    private static JSONObject queryObjectWithTwoParameters(String key, String param1Name, String param1Value, String param2Name, String param2Value) throws JSONException
    {
        return new JSONObject(addParam(param2Name, param2Value, addParam(param1Name, param1Value, QUERIES.getJSONObject(key).toString())));
    }

    /**
     * Returns an independent copy by reparsing the template's text, so callers can change it
     * without altering QUERIES.
     */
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
        // Both templates are copies, so filling them in leaves QUERIES unchanged.
        JSONObject aggs = copyJsonObject("search_terms_aggregation");

        aggs.getJSONObject("search_terms").getJSONObject("terms").put("size", maxRows);
        requestBody.put("aggs", aggs);

        JSONObject query = copyJsonObject("boolean_query");
        requestBody.put("query", query);

        JSONArray should = query.getJSONObject("bool").getJSONArray("should");

        should.put(queryObjectWithSingleParameter("event_type_clause", "eventType", "audit,quickfind,search_term"));
        should.put(queryObjectWithSingleParameter("event_type_clause", "eventType", "netpublish,quickfind,search_term"));
        // minimum_should_match 1 requires one of the two quickfind event types while the must
        // clauses still apply.
        query.getJSONObject("bool").put("minimum_should_match", 1);

        JSONArray must = query.getJSONObject("bool").getJSONArray("must");
        if (catalogId != null)
        {
            must.put(queryObjectWithSingleParameter("event_catalog_clause", "catalogId", catalogId));
        }

        // The date range is added only when startingDate is set; a null endingDate then leaves
        // %%endingDate%% in the text, since addParam skips null values.
        if (startingDate != null)
        {
            must.put(queryObjectWithTwoParameters("event_date_range_clause", "startingDate", startingDate, "endingDate", endingDate));
        }

        // Without IS_VERSION_5, search_type=count makes the reply carry only aggregations.
        String jsonResponse = ElasticSearch.sendToElasticSearch("GET", getUriForEventQuery() + (IS_VERSION_5 ? "" : "?search_type=count"), requestBody.toString());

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
        // Returns, per asset id, how many events of the given types mention it, with the file name
        // taken from one sample event.
        String uri = getUriForEventQuery();
        String query = getQueryForMostCommonAssetsForEventTypes(eventTypes, catalogId, startingDate, endingDate);
        String jsonString = ElasticSearch.sendToElasticSearch("GET", uri, query);
        JSONArray results = parseResultsFromQueryForMostCommonAssetsForEventType(jsonString);
        return results;
    }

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
      
      // Each event type adds a term under should; without a catalog or date filter, these alone
      // select the events.
      for(String eventType : eventTypes) {
          JSONObject termObject = new JSONObject();
          JSONObject term = new JSONObject();
          termObject.put("term", term);
          term.put("type", eventType);
          should.put(termObject);
      }
      // The date range wraps the bool in a filtered query only when both dates are given; a single
      // bound is ignored.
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
      
      // With a catalog the bool gains a must match on catalog_id, and minimum_should_match keeps
      // at least one event type required.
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
      // The top hit per bucket returns only the assets array, which supplies the file name.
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
    
    /**
     * Reads the first top hit of each bucket; count is the number of matching events for that
     * asset id.
     */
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

    
    /**
     * Returns null, not an empty array, when the reply lacks aggregations or the named
     * aggregation.
     */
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
    
    
    /**
     * One entry per search term with its event count and the application labels it came from.
     */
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

    /**
     * Example: a term seen in both quickfind event types gives both labels joined by a comma,
     * client first; one seen only in the client type gives client.
     */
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

    
    /**
     * Copies only the requested keys that exist, reading each value as a string.
     */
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

    
    /**
     * Thread that keeps, per asset id, the time it was last flagged, and per catalog and path, the
     * id just assigned. Entries older than kElasticSearchLatency are stale: this thread prunes
     * flagged assets every 5 seconds, and path entries are pruned on each lookup. Each map is
     * guarded by synchronizing on the map object itself.
     */
    private static class RecentlyUpdatedAssetManager extends Thread {
        /**
         * 1500 ms is the window after a flag during which an asset's index entry counts as
         * possibly stale.
         */
        private static final long kElasticSearchLatency = 1500L;

        private Map<String, Long> recentlyUpdatedAssets = new HashMap<String, Long>();

        private boolean shouldShutdown = false;
        
        /**
         * interrupt cuts the 5-second sleep short so the loop notices the flag promptly.
         */
        public void shutdown() { shouldShutdown = true; interrupt(); }

        /**
         * Example: flagged at t and checked at t+400 ms leaves 1100 ms; at t+2000 ms it gives
         * -500, already expired.
         */
        private static long timeToWait(long lastUpdated) {
            return (lastUpdated + kElasticSearchLatency) - System.currentTimeMillis();
        }

        public RecentlyUpdatedAssetManager() {
            super("Recently Updated Asset Manager");
        }

        /**
         * Expired keys are gathered first and removed afterwards, since removing while iterating
         * the entry set would throw ConcurrentModificationException.
         */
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
                    // Interruptions are swallowed; the shutdown flag alone ends the loop.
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

        /**
         * Sleeps until the asset's latency window has passed and returns true if it had to wait at
         * all; a null id returns false at once. It rechecks after each sleep, so a new flag during
         * the wait extends it, and interruptions are ignored.
         */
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
            /**
             * The entry's age is measured from its creation, so storing a path again restarts its
             * window.
             */
            public final long time = System.currentTimeMillis();
            public final String assetId;
            
            public RecentlyAddedPathEntry(String assetId) {
                this.assetId = assetId;
            }
        }

        private final Map<String, Map<String, RecentlyAddedPathEntry>> recentlyAddedPaths = new HashMap<String, Map<String, RecentlyAddedPathEntry>>();

        /**
         * The per-catalog map is created on first use; a second id for the same path replaces the
         * first.
         */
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

        /**
         * Drops this catalog's entries older than kElasticSearchLatency, then returns the id
         * stored for the exact path, case included, or null.
         */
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

    public static void shutdownRecentlyAddedAssetsManager() {
        recentlyUpdatedAssetManager.shutdown();
    }

    /**
     * Bulk reader that writes, for each asset id it receives, an update action applying the
     * update-paths script, which is given the Path and Directory Path field names plus the source
     * and destination paths. The script part is built once in the constructor and shared by every
     * entry.
     */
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
            // With IS_VERSION_5 the script body is rebuilt in the nested script form, replacing
            // the script_file form built above.
            if (IS_VERSION_5) {
                // 5.x takes the file script and its parameters as one script object
                source = new JSONObject().put("script", new JSONObject().put("file", "update-paths").put("params", params));
            }
            sourceLine = source.toString()+"\n";
        }

        /**
         * Each asset takes two newline-terminated lines, the action and the shared script body, as
         * the bulk format requires.
         */
        public void writeBulkEntry(Object value) throws IOException {
            String actionLine = "{\"update\":{\"_id\":\""+value+"\",\"_type\":\"asset\",\"_index\":\""+indexName+"\"}}\n";
            out.write(actionLine.getBytes("UTF-8"));
            out.write(sourceLine.getBytes("UTF-8"));
        }
    }

    public static JSONArray getTopExtensions() throws Exception {
        // Runs the topExtensions aggregation over every index matching cat_*; when the reply lacks
        // the buckets path, for example with no assets, the error is logged and an empty array is
        // returned.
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
        // maxExtensions of 0 or less means 1000 buckets.
        if (maxExtensions <= 0) {
            maxExtensions = 1000;
        }
        // A null catalog searches every cat_* index, otherwise only that catalog's; bySizeOnDisk
        // picks the template that ranks buckets by size instead of count. sizeOnDisk is the
        // fileSize sub-aggregation value, or 0.0 when absent.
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

    /**
     * Sorts fields with definition types 0, 4 and 5 on the .collated sub-field of their internal
     * name, so the order follows the catalog collation; other names, including _uid and fields
     * without a definition, are used as given. Example: a type 0 field with internal name f7 sorts
     * on f7.collated.
     */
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

    /**
     * Counts asset documents through _count, in one catalog or, with a null guid, at the
     * catalog-independent asset URI.
     */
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

    /**
     * Galleries are stored as collection documents in the catalog's own index.
     */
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

    /**
     * Maps the guid to its internal id through the catalog cache, then to the index name.
     */
    protected static String getCatalogIndexNameFromGuid(String catalogGuid) throws DamEspException {
        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogGuid);
        return indexNameFromCatalogId(info.internalId);
    }
}
