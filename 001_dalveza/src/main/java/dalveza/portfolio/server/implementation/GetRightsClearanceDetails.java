/*
 * Returns the detailed clearance answer for a single asset as a Jettison JSONArray. invoke checks
 * the session and the catalog and requires non-null asset, format, territory and date values. It
 * then obtains a basic auth token and calls Fadel.queryForRightsClearanceDetails, which also
 * receives the available and not-available URLs. The Jackson JsonNode it returns is turned into
 * text and parsed again, so the answer must be a JSON array. Any failure, including an answer that
 * is not an array, is logged and rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import com.fasterxml.jackson.databind.JsonNode;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Fadel;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.codehaus.jettison.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetRightsClearanceDetails implements Invocable<JSONArray> {

    private static final Logger log = LoggerFactory.getLogger(GetRightsClearanceDetails.class);

    private String sessionId;
    private String catalogId;
    private String assetId;
    private String formatId;
    private String territoryId;
    private String startDate;
    private String endDate;
    private String availableURL;
    private String notAvailableURL;


    public GetRightsClearanceDetails(final String sessionId, final String catalogId, final String assetId, final String formatId, final String territoryId, final String startDate, final String endDate, final String availableURL, final String notAvailableURL) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.formatId = formatId;
        this.territoryId = territoryId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.availableURL = availableURL;
        this.notAvailableURL = notAvailableURL;
    }

    public JSONArray invoke() throws DamEspException {

        ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkValidCatalog(catalogId);

        // availableURL and notAvailableURL are not checked here and are passed on as given, which
        // may be null.
        ValidationUtils.checkNullParameter(assetId, "assetId");
        ValidationUtils.checkNullParameter(formatId, "formatId");
        ValidationUtils.checkNullParameter(territoryId, "territoryId");
        ValidationUtils.checkNullParameter(startDate, "startDate");
        ValidationUtils.checkNullParameter(endDate, "endDate");

        try {
            String authToken = Fadel.getFadelBasicAuthToken();
            JsonNode tempResults = Fadel.queryForRightsClearanceDetails(authToken, assetId, formatId, territoryId, startDate, endDate, availableURL, notAvailableURL);
            // Going through a string bridges the two JSON libraries: Jackson writes the text and
            // Jettison parses it.
            String tempResultsAsString = tempResults.toString();
            JSONArray results = new JSONArray(tempResultsAsString);
            log.debug("Results of rights clearance details query: " + results.toString());
            return(results);
        } catch (Exception e) {
            log.error("Error querying Fadel for rights clearance details.", e);
            throw DamEspException.damEspExceptionForException(e);
        }

    }
}
