/*
 * Checks the catalog, the session and the catalog-admin permission; lockAssets_internal then
 * searches the index for the requested assets and sets the lock flag of each one in the database
 * through a transaction. Every requested id starts as a failure and is cleared or reclassified as
 * it is processed, so the returned map lists exactly the ids left unchanged.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locks or unlocks assets of a catalog. Locked assets cannot be downloaded or edited; a checked-out asset can be
 * neither locked nor unlocked. The result is {"failures": {assetId: reason}} for the assets that were not changed.
 */
public class LockUnlockAssets implements Invocable<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(LockUnlockAssets.class);

    /**
     * Failure reasons, reported by name as the string values of the failures map.
     */
    private enum Result {
        ASSET_CHECKED_OUT,
        ASSET_LOCKED,
        ASSET_NOT_LOCKED,
        NOT_FOUND,
        UNEXPECTED_ERROR
    }

    private final String sessionId;
    private final String catalogId;
    private final String[] assetIds;
    /**
     * Boxed, so a null flag can reach lockAssets_internal, where the null check rejects it.
     */
    private final Boolean isLock;

    public LockUnlockAssets(String sessionId, String catalogId, String[] assetIds, Boolean isLock) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetIds = assetIds;
        this.isLock = isLock;
    }

    @Override
    public Map<String, Object> invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

        return lockAssets_internal(catalogId, assetIds, isLock);
    }

    /**
     * Locks (isLock true) or unlocks the given assets of the catalog, without session or permission checks.
     */
    public static Map<String, Object> lockAssets_internal(String catalogId, String[] assetIds, Boolean isLock) throws DamEspException {
        ValidationUtils.checkNullParameter(assetIds, "assetIds");
        ValidationUtils.checkNullParameter(isLock, "isLock");

        Map<String, String> failures = new HashMap<>();
        for (String assetId : assetIds) {
            // Every id begins as NOT_FOUND, and an id the index does not return keeps that reason.
            // Duplicate ids collapse into one map entry.
            failures.put(assetId, Result.NOT_FOUND.name());
        }

        // With no ids, the index is not queried and the result holds an empty failures map.
        if (0 < assetIds.length) {
            AssetQuery assetQuery = new AssetQuery();
            AssetQueryTerm aqt = new AssetQueryTerm();
            aqt.setOperator(QueryOperator.assetsById);
            aqt.setValues(assetIds);
            assetQuery.setQueryTerm(aqt);

            AssetQueryResultOptions options = new AssetQueryResultOptions();
            // Only the lock status field is requested, since isLocked() is the only thing read
            // from each asset.
            options.setFieldNames(new String[] { "com.dalveza.portfolio.lockStatus" });

            AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, assetQuery, options, null);
            for (Asset asset : assets.getAssets()) {
                String assetId = asset.getAssetId();
                // The id is removed before it is reclassified, so a found asset that locks or
                // unlocks successfully is absent from failures.
                failures.remove(assetId);
                // An asset already in the requested state counts as a failure, not a no-op:
                // locking a locked asset reports ASSET_LOCKED.
                if (asset.isLocked() == isLock) {
                    failures.put(assetId, (isLock ? Result.ASSET_LOCKED : Result.ASSET_NOT_LOCKED).name());
                    continue;
                }
                try {
                    // A non-numeric asset id makes Long.valueOf throw, which is handled by the
                    // catch below.
                    new DB.SetIsLockedTransaction(Long.valueOf(assetId), isLock).execute();
                } catch (Exception e) {
                    DamEspException ex = DamEspException.damEspExceptionForException(e);
                    // A checked-out asset is an expected refusal and is not logged; every other
                    // fault code is logged and reported as UNEXPECTED_ERROR.
                    if (FaultCode.FileCheckedOut == ex.getFaultCode()) {
                        failures.put(assetId, Result.ASSET_CHECKED_OUT.name());
                    } else {
                        log.error("Unable to " + (isLock ? "lock" : "unlock") + " asset " + assetId, e);
                        failures.put(assetId, Result.UNEXPECTED_ERROR.name());
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        // Example: ids "1" and "2" with isLock true, where the index returns only asset 1,
        // unlocked. Asset 1 is locked and the result is {"failures": {"2": "NOT_FOUND"}}.
        result.put("failures", failures);
        return result;
    }
}
