/*
 * Grants a user the catalog administrator role in one catalog for an admin caller. After checking
 * the catalog and that the user exists, it resolves the catalog name from the cache. It then adds
 * or updates the user's membership with that role in a transaction. Afterwards the user's cached
 * catalog data is invalidated and the catalog's permissions change counter is incremented.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.HashSet;
import java.util.Set;

public class SetUserAsCatalogAdmin implements Invocable<Void> {

	private String sessionId;
	private String userName;
	private String catalogId;
	
	public SetUserAsCatalogAdmin(String sessionId, String userName,
			String catalogId) {
		this.sessionId = sessionId;
		this.userName = userName;
		this.catalogId = catalogId;
	}

	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkIfAdmin(this.sessionId, false);
		ImplementationUtils.checkValidCatalog(catalogId);
		ValidationUtils.checkNullOrEmptyParameter(this.userName, "user name");
		ValidationUtils.checkNullOrEmptyParameter(this.catalogId, "catalog id");
		
		DB db = new DB();
		// A missing user fails here, before any catalog lookup or write.
		if (null == db.getUserForName(userName)) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"no user found for user name: " + userName);
		}
		String catalogName;
		try {
			catalogName = Cache.getCachedCatalogInfo(this.catalogId).catalogName;
			// The transaction works by catalog name, not id, so the name is read from the cache
			// first.
			new SetUserAsCatalogAdminTransaction(this.userName, catalogName).execute();

		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}		
		Set<String> updatedUsers =  new HashSet<String>();
		updatedUsers.add(userName);
		// Only the changed user's cached catalog data is dropped, passed as a one-element set.
		SessionFactory.getInstance().invalidateCatalogDataCache(null, updatedUsers);
		Cache.incrementChangeStatusNumber(this.catalogId, ChangeStatusType.permissionsModified);

		return null;
	}
	
	
	private static class SetUserAsCatalogAdminTransaction extends DB.Transaction<Void> {
		private String userName;
		private String catalogName;
		
		public SetUserAsCatalogAdminTransaction(String userName, String catalogName) {
			super(new DB());
			this.userName = userName;
			this.catalogName = catalogName;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			UserCatalogInfo uci = new UserCatalogInfo();
			uci.setAccountName(userName);
			uci.setCatalogName(catalogName);
			// The role is named by this literal string; the same UserCatalogInfo carries account,
			// catalog and role to addOrUpdateCatalogMembership.
			uci.setRoleName("Catalog Administrator");
			db.addOrUpdateCatalogMembership(uci);
			return null;
		}
		
	}
	
}
