/*
 * Replaces a catalog's path exclusion info. The caller must be a server administrator or hold
 * canAdministerCatalog on the catalog. The info is written under the catalog's cached internal id.
 * The catalog's pathExclusionsModified change counter is then incremented, and any failure in
 * either step becomes a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

// TODO: Add null parameter checks.
public class SetExclusionInfo implements Invocable<Void> {
	
	String sessionId, catalogId;
	
	ExclusionInfo exclusionInfo;
	
	public SetExclusionInfo(String sessionId, String catalogId, ExclusionInfo exclusionInfo) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.exclusionInfo = exclusionInfo;
	}

	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		// Server administrators skip the permission check, and everyone else needs
		// canAdministerCatalog.
		if (!ImplementationUtils.isServerAdministrator(session)) {
			ImplementationUtils.checkAnyPermission(session, catalogId, new UserPermission[]{UserPermission.canAdministerCatalog});
		}
		Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
		
		try {
			new DB().setExclusionInfo(catalogInfo.internalId, exclusionInfo);
			// Runs only after the write succeeds, so a failed setExclusionInfo leaves the change
			// counter unchanged.
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.pathExclusionsModified);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		
		return null;
	}

}
