/*
 * Enables and disables permissions of a named role for an admin caller. Both lists are applied in
 * one transaction, enabling first and disabling second. Afterwards the permissions change counter
 * under the key ALL_CATALOGS is incremented and catalog data caches are invalidated with null for
 * both arguments.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.List;

public class UpdateRole implements Invocable<Void> {

	private String roleName;
	private String sessionId;
	private List<UserPermission> permissionsToEnable;
	private List<UserPermission> permissionsToDisable;
	
	public UpdateRole(String sessionId, String roleName,
			List<UserPermission> permissionsToEnable,
			List<UserPermission> permissionsToDisable) {
		this.roleName = roleName;
		this.permissionsToEnable = permissionsToEnable;
		this.permissionsToDisable = permissionsToDisable;
		this.sessionId = sessionId;
	}

	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkIfAdmin(this.sessionId, false);
		ValidationUtils.checkNullParameter(roleName, "roleName");
		
		try {
			new UpdateRolePermissionsTransaction(this.roleName, this.permissionsToEnable, this.permissionsToDisable).execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		// A role change can touch every catalog, so the counter is bumped under ALL_CATALOGS
		// rather than one catalog id.
		Cache.incrementChangeStatusNumber("ALL_CATALOGS", ChangeStatusType.permissionsModified);
		SessionFactory.getInstance().invalidateCatalogDataCache(null, null);
		return null;
	}
	
	private static class UpdateRolePermissionsTransaction extends DB.Transaction<Void> {
		private String roleName;
		private List<UserPermission> permissionsToEnable;
		private List<UserPermission> permissionsToDisable;

		public UpdateRolePermissionsTransaction(String roleName,
				List<UserPermission> permissionsToEnablde,
				List<UserPermission> permissionsToDisable) {
			super(new DB());
			this.roleName = roleName;
			this.permissionsToEnable = permissionsToEnablde;
			this.permissionsToDisable = permissionsToDisable;
			
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			// A null list is skipped, so a caller may pass only the permissions to enable or only
			// those to disable.
			if (null != permissionsToEnable) {
				for (UserPermission p : permissionsToEnable) {
					// Permissions are stored by their enum constant name.
					db.addRolePermission(this.roleName, p.name());
				}
			}
			// Disabling runs after enabling, so a permission named in both lists, for example
			// canAdministerCatalog, is added and then removed again.
			if (null != permissionsToDisable) {
				for (UserPermission p : permissionsToDisable) {
					db.removeRolePermission(this.roleName, p.name());
				}
			}
			return null;
		}  //override runDatabaseCommands
	} //UpdateRolePermissionsTransaction
} //UpdateRole
