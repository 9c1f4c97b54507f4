/*
 * Removes a set of users from a named catalog for an admin caller, then cleans up after them. The
 * catalog is resolved by name from the cache and must exist even when no users are given; a null
 * or empty set then returns without changes. Removal runs in a database transaction. After it
 * completes, each removed user's checkouts in that catalog are reverted and the cached catalog
 * data for those users is invalidated.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.directoryservices.UpdateCatalogMembershipsFromIdentityMappings;
import dalveza.portfolio.server.directoryservices.UserGroupMembership;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveUsersFromCatalog implements Invocable<Void> {
	private static Logger log = LoggerFactory.getLogger(RemoveUsersFromCatalog.class);

	private String sessionId;
	private String catalogName;
	private Set<String> userNames;
	
	public RemoveUsersFromCatalog(String sessionId, String catalogName,
			Set<String> userNames) {
		this.sessionId = sessionId;
		this.catalogName = catalogName;
		this.userNames = userNames;
	}

	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkIfAdmin(this.sessionId, false);
		ValidationUtils.checkNullOrEmptyParameter(this.catalogName, "catalog name");
        Cache.CatalogInfo catalog;
		try {
			catalog = Cache.getCachedCatalogInfoByName(catalogName);
            if (null == catalog) {
                throw new DamEspException(FaultCode.InvalidParameters,
                        "no catalog found for name: " + catalogName);
            }
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		// The catalog check above runs first, so a bad name still fails even when there is nothing
		// to remove.
		if (null == userNames || 0 == userNames.size()) {
			return null;
		}
		try {
			new RemoveUsersFromCatalogTransaction(catalogName, userNames).execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		//clear any asset checkouts the removed users hold in this catalog
        Set<String> catalogGuidSet = new HashSet<String>();
        catalogGuidSet.add(catalog.catalogGuid);
        // Checkouts are reverted only for this catalog's GUID, and only after the transaction
        // returned; a failed removal throws before reaching here.
        for (String userName : userNames) {
            ImplementationUtils.revertCheckoutsForUser(userName, catalogGuidSet);  
        }
        SessionFactory.getInstance().invalidateCatalogDataCache(null, userNames);
		return null;
	}
	
	public static class RemoveUsersFromCatalogTransaction extends DB.Transaction<Void> {
		private String catalogName;
		private Set<String> userNames;
		
		public RemoveUsersFromCatalogTransaction(String catalogName, Set<String> userNames) {
			super(new DB());
			this.catalogName = catalogName;
			this.userNames = userNames;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			Cache.CatalogInfo cat;
			try {
				// The catalog is looked up again inside the transaction, since the transaction
				// receives only the name.
				cat = Cache.getCachedCatalogInfoByName(catalogName);
			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}
            List<UserGroupMembership> exclusions = new ArrayList<UserGroupMembership>();
            for (String userName : userNames) {
                User u = db.getUserForName(userName);
                // Users from LDAP are also collected as exclusions for this catalog's GUID, with a
                // null third value, before being removed like any other user.
                if (u.isFromLDAP()) {
                    exclusions.add(new UserGroupMembership(userName, cat.catalogGuid, null));
                }
                db.removeUserFromCatalog(cat.internalId, u.getUuid());
            }
            if (!exclusions.isEmpty()) {
                try {
                    // A failure while applying the exclusions is only logged and not rethrown, so
                    // runDatabaseCommands still returns normally after the removals.
                    UpdateCatalogMembershipsFromIdentityMappings.updateDirectoryServiceMappingsFromUserCatalogInternalInfo(db, ManagerUtils.getDirectoryService(), null, exclusions);
                } catch (Exception e) {
                        RemoveUsersFromCatalog.log.error("Unable to add identity mapping exclusions", e);
                }
            }
            return null;
		}
		
	}
	
}
