/*
 * Records audit events for assets (cataloged, deleted, downloaded, previewed, field values
 * changed) and for quickfind search terms, as JSON documents written to ElasticSearch.
 * Single-asset events are turned into one-entry maps and share the bulk path, which sends one
 * document per batch of assets. Errors from the write are logged and swallowed, so callers never
 * see a failure from auditing. Deletion events can also be removed after a retention period, which
 * comes from a preference or falls back to a default.
 */
package dalveza.portfolio.server.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class logs audit events to elastic search
 *
 */
public class Audit {

    private static final Logger log = LoggerFactory.getLogger(Audit.class);
    /**
     * With a batch size of 1, each asset in a bulk call becomes its own event document.
     */
    private static final int BATCH_SIZE = 1;
    private static final int DEFAULT_DELETION_EVENT_RETENTION_DAYS = 30;

    
    public static void recordAssetCataloged(String catalogId, String assetId, String filename, String username) {
        sendAuditEventToElasticSearch("audit,asset,cataloged", catalogId, assetId, filename, username);        
    }
    
    public static void recordAssetsDeleted(String catalogId, Map<String, String> assetIdsToFilenames, String username) {
    	// A null username is recorded as "AutoSync" for deletions only; other events just leave
    	// the username field out.
    	if (username == null)
    		username = "AutoSync";
        sendAuditEventToElasticSearchBulk("audit,asset,deleted", catalogId, assetIdsToFilenames, username);        
    }
    
    /**
     * Falls back to the default of 30 when the preference is missing, cannot be parsed, or is
     * negative. For example, "7" gives 7, while "-5" or "abc" gives 30.
     */
    static int getAssetDeletionRetentionDays() {
        int days = DEFAULT_DELETION_EVENT_RETENTION_DAYS;
	    Integer daysFromPreferences = -1;
	    String daysString = new PreferencesManager().getDefaultPreference("asset.audit.deleted.event.retention.days"); 
	    if (daysString != null) {
		    try {
		        daysFromPreferences = Integer.valueOf(daysString);
		    }
		    catch (NumberFormatException e) {
		        log.error("Got bad value " + daysString + " from preferences for asset deletion retention days, defaulting to " + DEFAULT_DELETION_EVENT_RETENTION_DAYS);
		    }
		    // A parse failure leaves daysFromPreferences at -1, so this test also keeps the
		    // default in that case.
		    if (daysFromPreferences >= 0)
		      days = daysFromPreferences;
	    }
	  
	    return days;
    }
    
    public static void reapAssetDeletionEvents() {
        int numDays = getAssetDeletionRetentionDays();
        reapAssetDeletionEvents(numDays);
    }
    
    /**
     * @param olderThanDays must be non-negative.
     */
    public static void reapAssetDeletionEvents(int olderThanDays) {
        if (olderThanDays < 0) {
            throw new IllegalArgumentException("olderThanDays cannot be negative");
        }
        Long now = new Date().getTime();
        // The 24L forces long arithmetic. Thirty days is 2,592,000,000 ms, which would overflow an
        // int.
        Long then = now - (olderThanDays * 24L * 60 * 60 * 1000);
        // The cutoff goes to the server as epoch milliseconds in decimal text.
        String timestamp = then.toString();
        ElasticSearchServer.removeLogEvents("audit,asset,deleted", null, timestamp);
    }
    
    public static void recordAssetDownloaded(String catalogId, String assetId, String filename, String username) {
        sendAuditEventToElasticSearch("audit,asset,downloaded", catalogId, assetId, filename, username);        
    }
    
    public static void recordAssetPreviewed(String catalogId, String assetId, String filename, String username) {
        sendAuditEventToElasticSearch("audit,asset,previewed", catalogId, assetId, filename, username);        
    }
    
    public static void recordAssetFieldValuesChanged(String catalogId, String assetId, String filename, String username) {
        sendAuditEventToElasticSearch("audit,asset,updatedFieldValues", catalogId, assetId, filename, username);        
    }

    private static ObjectNode makeEvent(String eventType, String catalogId) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("catalog_id", catalogId);
        json.put("type", eventType);
        json.put("timestamp", getDateStringForUsageEvent());
        return json;
    }
    
    public static void recordQuickfindSearchValues(String catalogId, Collection<String> values, boolean isNetpublish) {
        final var json = makeEvent((isNetpublish ? "netpublish,quickfind,search_term" : "audit,quickfind,search_term"), catalogId);
        // Each value is sent as a separate event, with search_term overwritten on the same node
        // each time; an empty collection sends nothing.
        values.forEach(value -> {
            // Double quotes are stripped out of each term before it is logged.
            json.put("search_term", value.replace("\"", ""));
            addLogEvent(json);
        });
    }

    private static void sendAuditEventToElasticSearch(String eventType, String catalogId, String assetId, String filename, String username) {
        Map<String, String> assetIdsToFilenames = new HashMap<String, String>();
        assetIdsToFilenames.put(assetId, filename);
        sendAuditEventToElasticSearchBulk(eventType, catalogId, assetIdsToFilenames, username);
    }
    
    private static void sendAuditEventToElasticSearchBulk(String eventType, String catalogId, Map<String, String> assetIdsToFilenames, String username) {
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("catalog_id", catalogId);
        json.put("type", eventType);
        json.put("timestamp", getDateStringForUsageEvent());
        if (username != null)
            json.put("username", username);
        ArrayNode assetsArray = new ObjectMapper().createArrayNode();
        json.set("assets", assetsArray);
        // An empty map yields no batches, so no event is sent.
        List<Map<String, String>> batches = partitionMap(assetIdsToFilenames, BATCH_SIZE); // Break the input into batches, one event per batch
        for (Map<String, String> batch : batches) {
            // The same node and array are reused for each batch, so the array is cleared to drop
            // the previous batch's assets, and the timestamp is set again for each event.
            assetsArray.removeAll();
            json.put("timestamp", getDateStringForUsageEvent());
            for (String assetId : batch.keySet()) {
                String filename = batch.get(assetId);
                ObjectNode jsonAsset = new ObjectMapper().createObjectNode();
                jsonAsset.put("asset_id", assetId);
                jsonAsset.put("filename", filename);
                assetsArray.add(jsonAsset);
            }
            addLogEvent(json);
        }
    }

    /**
     * A convenience method to have exceptions in logging not throw further up the call stack.
     * @param json the log event
     */
    private static void addLogEvent(ObjectNode json) {
        // Any exception from the write is logged and dropped here, so auditing never breaks the
        // operation that triggered it.
        try {
            ElasticSearchServer.addLogEvent(json);
        } catch (Exception e) {
            log.error("Exception logging event",e);
        }
    }

    static String getDateStringForUsageEvent() {
        return DateUtils.dateWithMillisecondsToString(new Date(), false);
    }

    /**
     * Splits the map into batches of at most batchSize entries, filled in the map's key iteration
     * order.
     */
    static List<Map<String, String>> partitionMap(Map<String, String> originalMap, int batchSize) {
        // Round up so the remaining elements get a batch of their own
        int numBatches = (int)Math.ceil(((double)originalMap.size()) / batchSize);
        List<Map<String, String>> batches = new ArrayList<Map<String, String>>(numBatches);
        for (int i = 0; i < numBatches; i++) {
            batches.add(new HashMap<String, String>());
        }
        int index = 0;
        for (String key : originalMap.keySet()) {
            // The integer division of a running count picks the batch. For example, with 5 keys
            // and batchSize 2, keys 0 and 1 go to batch 0, keys 2 and 3 to batch 1, and key 4 to
            // batch 2.
            batches.get(index++ / batchSize).put(key, originalMap.get(key));
        }
        return batches;
    }

}
