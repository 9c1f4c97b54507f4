/*
 * Answers, for a comma-separated list of asset ids in one catalog, whether rights are cleared for
 * a format, territory and date range. invoke seeds every requested id with a default payload, then
 * getExternalAssetIds searches the catalog and collects each asset's "FADEL Asset ID". The
 * external ids go to Fadel.queryForRightsClearance. getAssetIdsForExternalAssetId then maps each
 * returned key back to asset ids, using the assets stored by the search, so it must run after
 * getExternalAssetIds within the same invoke.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Fadel;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetRightsClearance implements Invocable<Map<String,Map<String,String>>> {

    private String sessionId; // Portfolio session
    private String catalogId; // Portfolio catalog
    private String assetIds; // Portfolio asset ids
    private String formatId; // format attribute id
    private String territoryId; // territory attribute id
    private String startDate;
    private String endDate;
    
    /**
     * Both fields hold per-call state: they are filled during invoke, overwritten by each call,
     * and read by the private helpers.
     */
    private String[] assetIdsArray;
    private Asset[] assets;

    private static final Logger log = LoggerFactory.getLogger(GetRightsClearance.class);

    public GetRightsClearance(final String sessionId, final String catalogId, final String assetIds, final String formatId, final String territoryId, final String startDate, final String endDate) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetIds = assetIds;
        this.formatId = formatId;
        this.territoryId = territoryId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Map<String,Map<String,String>> invoke() throws DamEspException {
            
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
	    ImplementationUtils.checkValidCatalog(catalogId);

        ValidationUtils.checkNullParameter(assetIds, "assetIds");
        ValidationUtils.checkNullParameter(formatId, "formatId");
        ValidationUtils.checkNullParameter(territoryId, "territoryId");
        ValidationUtils.checkNullParameter(startDate, "startDate");
        ValidationUtils.checkNullParameter(endDate, "endDate");

        log.debug("Querying rights clearance for assets " + assetIds + " in catalog " + catalogId + " for rights attribute ids " + formatId + ", " + territoryId + " for dates " + startDate + " to " + endDate);

        // convert string of asset ids to string[]
        assetIdsArray = assetIds.split(",");

        Map<String,Map<String,String>> resultsToReturn = new HashMap<String,Map<String,String>>(); 

        // populate default "not found" value for every asset
        Map<String,String> notFoundPayload = new HashMap<String, String>();
        // "-1" stays for ids whose asset lacks an external id, ids the search did not return, and
        // every id when the Fadel query fails.
        notFoundPayload.put("availability", "-1");
        for (String assetId : assetIdsArray) {
            resultsToReturn.put(assetId, notFoundPayload);
        }

        // get external asset ids for these portfolio asset ids
        String[] externalAssetIdsArray = getExternalAssetIds(session);
        // With no external ids there is nothing to query, so each requested id comes back with the
        // default payload.
        if (externalAssetIdsArray.length == 0) {
            return (resultsToReturn);
        }

        // query Fadel web service for provided external asset ids
        Map<String, Map<String,String>> resultsFromFadel;
        try {
            String authToken = Fadel.getFadelBasicAuthToken();
            resultsFromFadel = Fadel.queryForRightsClearance(authToken, externalAssetIdsArray, formatId, territoryId, startDate, endDate);
        } catch (Exception e) {
            log.error("Error querying Fadel for rights usage.", e);
            return (resultsToReturn);
        }
        log.debug("Results of rights clearance query: " + resultsFromFadel.toString());

        // match up external asset ids with portfolio asset ids
        for (String key : resultsFromFadel.keySet()) {
            List<String> assetIds = getAssetIdsForExternalAssetId(key);
            if (assetIds != null) {
                // for each portfolio asset id found, add as key into resultsToReturn with result payload from resultsFromFadel
                for (String assetId : assetIds) {
                    // Several assets may share one external id; for example, if assets 12 and 15
                    // both carry external id X and the response has key X, both get X's payload.
                    resultsToReturn.put(assetId, resultsFromFadel.get(key));
                }
            }
        }

        return (resultsToReturn);

    }

    /**
     * Runs an assetsById search for the requested ids as the session's lower-case user name,
     * asking only for the "FADEL Asset ID" field, and keeps the found assets for later matching.
     * Assets without that field are skipped, so the array can be shorter than the request or
     * empty.
     */
    private String[] getExternalAssetIds(SessionFactory.Session session) throws DamEspException {

        AssetQuery assetQuery = new AssetQuery();
        AssetQueryTerm assetQueryTerm = new AssetQueryTerm();
        assetQuery.setQueryTerm(assetQueryTerm);
        assetQueryTerm.setOperator(QueryOperator.assetsById);
        assetQueryTerm.setValues(assetIdsArray);
        AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
        String[] fieldNames = new String[]{"FADEL Asset ID"};
        resultOptions.setFieldNames(fieldNames);
        AssetQueryResults queryResults = ElasticSearchServer.getAssets(catalogId, assetQuery, resultOptions, session.getUsernameLowerCase());
        assets = queryResults.getAssets();
        List<String> externalAssetIds = new ArrayList<String>();
        for (Asset asset : assets) {
            String externalAssetId = asset.getSingleValueForName("FADEL Asset ID");
            if (externalAssetId != null) {
                externalAssetIds.add(externalAssetId);
            }
        }
        String[] results = externalAssetIds.toArray(new String[externalAssetIds.size()]);
        return(results);
    }

    /**
     * Scans the stored assets and returns the ids of all whose "FADEL Asset ID" equals extId, or
     * an empty list when none match.
     */
    private List<String> getAssetIdsForExternalAssetId(String extId) {
      List<String> results = new ArrayList<String>();
      for (Asset asset:assets) {
          String extIdFromAsset = asset.getSingleValueForName("FADEL Asset ID");
          if (extIdFromAsset != null && extIdFromAsset.equals(extId)) {
              results.add(asset.getAssetId());
          }
      }
      return (results);
    }

} // GetRightsClearance
