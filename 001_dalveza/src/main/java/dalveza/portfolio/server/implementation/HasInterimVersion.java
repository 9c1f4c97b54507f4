/*
 * Reports whether an asset has an interim version. invoke first checks the session and its access
 * to the catalog, then that the catalog exists and the asset id is given, and only then asks the
 * search index for the asset's latest interim version.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

/**
 * Tells whether an asset has an interim version (edits not yet committed as a new version).
 */
public class HasInterimVersion implements Invocable<Boolean> {

    private final String sessionId;
    private final String catalogId;
    private final String assetId;

    public HasInterimVersion(String sessionId, String catalogId, String assetId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
    }

    @Override
    public Boolean invoke() throws DamEspException {
        // The session comes first, so an invalid or expired session fails with InvalidCredentials
        // before the catalog is read.
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkValidCatalog(catalogId);
        ValidationUtils.checkNullOrEmptyParameter(assetId, "assetId");

        try {
            // Any interim version found gives true; a null result gives false.
            return null != ElasticSearchServer.getLatestInterimVersion(catalogId, assetId);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
