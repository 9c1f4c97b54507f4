/*
 * Checks out assets for the current user after validating the catalog, the session and the
 * modifyAssetContents permission. The assets come either from one id or from a JSON asset query.
 * For each matched asset, the DB's checked-out flag and the lock state decide whether it can be
 * taken. A successful checkout sets the DB flag and then creates a checkout record in
 * ElasticSearch holding the user's id, name and full name. Per-asset failures are returned under
 * "failures", keyed by asset id.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

public class Checkout implements Invocable<Map<String, Object>> {

    private final String catalogId;
    private final String sessionId;
    private final AssetQuery query;

    private enum Result {
        ALREADY_CHECKED_OUT,
        NOT_FOUND,
        SUCCESS,
        UNEXPECTED_ERROR,
        IS_LOCKED
    }

    /**
     * Wraps the single id in an id query, so missing ids can be reported as NOT_FOUND.
     */
    public Checkout(String sessionId, String catalogId, String assetId) {
        this.sessionId=sessionId;
        this.catalogId=catalogId;
        query = ImplementationUtils.getGetAssetByIdQuery(assetId);
    }

    /**
     * Accepts an arbitrary query, for which no NOT_FOUND detection is done.
     */
    public Checkout(String sessionId, String catalogId, JSONObject json) {
        this.sessionId=sessionId;
        this.catalogId=catalogId;
        query = new JsonObjectToAssetQuery().map(json);
    }

    @Override
    public Map<String, Object> invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        // Check that the user has permission to check out of the catalog
        SessionFactory.Session session=null;
        try {
            session = SessionFactory.getInstance().getSession(sessionId);
        } catch (InvalidCredentialsException e){
            throw new DamEspException(FaultCode.InvalidCredentials, e.getMessage(), e);
        }
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetContents);
        AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, query, getResultOptions(), null);
        Map<String,String> allResults = new HashMap<>();
        Map<String, String> failures = new HashMap<>();
        // Get the current logged in user name and id
        String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
        Map <String,Object> user = new DB().getUserForUserName(userName);
        Integer userId = (Integer) (user.get("id"));
        String userFullName = (String) (user.get("full_name"));
        // With no matching assets, the loop is skipped and only the not-found check can add
        // failures.
        if (0 < assets.getAssets().length) {
            for (Asset asset: assets.getAssets()) {
                try {
                    // Relies on the DB flag rather than the checkoutStatus field fetched from
                    // ElasticSearch; the id must parse as a long, and a parse failure is treated
                    // as a database error below.
                    Boolean isCheckedOut = new DB().getIsCheckedOut(Long.valueOf(asset.getAssetId()));
                    if (isCheckedOut) {
                        allResults.put(asset.getAssetId(), Result.ALREADY_CHECKED_OUT.name());
                        failures.put(asset.getAssetId(), Result.ALREADY_CHECKED_OUT.name());
                    } else {
                        // make sure the asset is not locked
                        boolean isLocked = ImplementationUtils.checkIsLocked(catalogId, asset.getAssetId());
                        if (isLocked) {
                            allResults.put(asset.getAssetId(), Result.IS_LOCKED.name());
                            failures.put(asset.getAssetId(), Result.IS_LOCKED.name());
                        } else {
                            // update the db first, then ES
                            try {
                                // The DB flag is set before the ElasticSearch record; if
                                // createCheckout throws, the flag is cleared again.
                                new DB.SetIsCheckedOutTransaction(asset.getAssetId(), true).execute();
                                try {
                                    ElasticSearchServer.createCheckout(catalogId, asset.getAssetId(), userId.toString(), userName, userFullName);
                                } catch (Exception e) {
                                    // reset 'checkedOut' like nothing happened
                                    new DB.SetIsCheckedOutTransaction(asset.getAssetId(), false).execute();
                                }
                                allResults.put(asset.getAssetId(), Result.SUCCESS.name());
                            } catch (Exception e) {
                                allResults.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                                failures.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                            }
                        }
                    }
                } catch (Exception e) {
                    // catch DB exceptions
                    throw new DamEspException(FaultCode.InvalidOperation, "Database error: " + e);
                }
            }
        }
        // Missing ids can only be computed for id queries; for example, 3 requested ids with 2
        // hits mark the remaining id NOT_FOUND.
        if (QueryOperator.assetsById == query.getQueryTerm().getOperator()
                && (assets.getTotalNumberOfAssets() != query.getQueryTerm().getValues().length)) {
            // there were ids passed in that didn't return results: not found...?
            Set<String> notFoundIds = new HashSet<>(Arrays.asList(query.getQueryTerm().getValues()));
            // remove ids that already have a result
            notFoundIds.removeAll(allResults.keySet());
            // add remaining ones to failures
            for (String k: notFoundIds) {
                allResults.put(k, Result.NOT_FOUND.name());
                failures.put(k, Result.NOT_FOUND.name());
            }
        }


        // Only failures are returned; an asset with no entry in it was checked out.
        Map<String,Object> r = new HashMap<>();
        r.put("failures", failures);
        return r;
    }

    /**
     * Requests only the checkout status field, since invoke needs nothing else from each hit.
     */
    private AssetQueryResultOptions getResultOptions() {
        AssetQueryResultOptions o = new AssetQueryResultOptions();
        Set<String> fields = new HashSet<String>();
        fields.add("com.dalveza.portfolio.checkoutStatus");
        o.setFieldNames(fields.toArray(new String[fields.size()]));
        return o;
    }
}
