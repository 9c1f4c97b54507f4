/*
 * Returns the disk preview settings cached for a named catalog, for admins or catalog admins only.
 * The value comes straight from the Cache entry without any database access, and it can be null
 * when the entry holds no settings.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetDiskPreviewInfo
  implements Invocable<DiskPreviewInfo> {
    private String sessionId;
    private String catalogName;

    public GetDiskPreviewInfo(String sessionId, String catalogName) {
        this.sessionId = sessionId;
        this.catalogName = catalogName;
    }

    @Override
    public DiskPreviewInfo invoke()
      throws DamEspException {

        // Make sure they are admin user or catalog admin
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        try {
            Cache.CatalogInfo info = Cache.getCachedCatalogInfoByName(catalogName);
            if (info == null)
             throw new DamEspException(FaultCode.ItemNotFound,  "No catalog found for name: " + catalogName);
            return info.dpi;
        }
        catch (Exception e) {
            // Any exception from the lookup is rethrown as UnexpectedError with the original as
            // its cause.
            throw new DamEspException(FaultCode.UnexpectedError, "error retrieving disk preview settings", e);
        }
    }

}
