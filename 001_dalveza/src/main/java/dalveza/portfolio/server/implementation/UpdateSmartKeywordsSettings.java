/*
 * Saves the smart keywords settings for one catalog and bumps that catalog's change status number.
 * invoke requires a valid session, and admins skip the per-catalog canAdministerCatalog check.
 * Before the transaction runs, the catalog id is resolved through Cache to its internal numeric
 * id. saveSmartKeywordsSettings is then called with that numeric id.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class UpdateSmartKeywordsSettings implements Invocable<Void> {

	private String sessionId;
	private String catalogId;
	private SmartKeywordsSettings settings;

	public UpdateSmartKeywordsSettings(String sessionId, String catalogId, SmartKeywordsSettings settings) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.settings = settings;
	}

    @Override
    public Void invoke() throws DamEspException {

		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);

		if (!session.isAdmin()) {
			ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		}

		try {
			// Run commands in the transaction
			new UpdateSmartKeywordsSettingsTransaction(
                    Cache.getCachedCatalogInfo(catalogId).internalId,
                    settings).execute();

			// This line is reached only when the transaction did not throw, so the
			// smartKeywordsSettingsModified change is recorded only after the save.
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.smartKeywordsSettingsModified);
		} catch (Exception e) {
			// Failures from the catalog lookup, the save or the counter update all surface as
			// DamEspException via damEspExceptionForException.
			throw DamEspException.damEspExceptionForException(e);
		}
        return null;
	}

	// --------------------------------------------------------------------
	// UpdateSmartKeywordsSettingsTransaction
	// --------------------------------------------------------------------

	public static class UpdateSmartKeywordsSettingsTransaction extends DB.Transaction<Void> {

		/**
		 * Internal numeric catalog id resolved from the cache, not the external catalogId string.
		 */
		private long catalog_id;
		private SmartKeywordsSettings settings;

		public UpdateSmartKeywordsSettingsTransaction(long catalog_id, SmartKeywordsSettings settings) {
			super(new DB());

			this.catalog_id = catalog_id;
			this.settings = settings;
		}

		public Void runDatabaseCommands() throws Exception {
			db.saveSmartKeywordsSettings(catalog_id, settings);
			return null;
		}

	}
}
