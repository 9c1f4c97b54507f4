/*
 * Stores a catalog's default view settings. The session is checked for the catalog and the catalog
 * GUID is turned into the internal database id. A transaction then inserts the settings or
 * replaces the existing ones.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class SetDefaultViewSettings implements Invocable<Void> {

	private String sessionId, catalogId, settings;
	
	public SetDefaultViewSettings(String sessionId, String catalogId, String settings) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.settings = settings;
	}
	
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkSessionId(sessionId, catalogId);
		// The GUID is resolved outside the transaction, so a lookup error here is not converted by
		// the catch below.
		long catId = new DB().getDamCatalogIdFromGuid(catalogId);

		try {
			SetDefaultViewSettingsTransaction t = new SetDefaultViewSettingsTransaction(catId, settings);
			t.execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		return null;
	}
	
	public static class SetDefaultViewSettingsTransaction extends DB.Transaction<Void> {
		private long catalogId;
		private String settings;
		
		public SetDefaultViewSettingsTransaction(long catalogId, String settings) {
			super(new DB());
			this.catalogId = catalogId;
			this.settings = settings;
		}

		public Void runDatabaseCommands() throws Exception {
			// Existing settings are read inside the same transaction, which decides whether a
			// create or an update follows.
			String current = db.getDefaultViewSettings(catalogId);
			if (null == current) {				
				db.createDefaultViewSettings(catalogId, settings);
			} else {
				db.updateDefaultViewSettings(catalogId, settings);
			}
			return null;
		}
		
	}

}
