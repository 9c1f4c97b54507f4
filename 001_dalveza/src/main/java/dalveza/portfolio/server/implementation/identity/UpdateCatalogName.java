/*
 * Renames a catalog for an admin or catalog admin caller. It validates the catalog and its new
 * name, maps the public catalog id to the internal id from the cache, writes the new name in a
 * transaction and returns the Catalog that the database call gives back.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class UpdateCatalogName implements Invocable<Catalog> {

	private String sessionId;
	private Catalog catalog;
	
	public UpdateCatalogName(String sessionId, Catalog catalog) {
		this.sessionId = sessionId;
		this.catalog = catalog;
		
	}

	@Override
	public Catalog invoke() throws DamEspException {
		ImplementationUtils.checkIfAdminOrCatalogAdmin(this.sessionId); //throws
		ValidationUtils.checkNullParameter(this.catalog, "catalog cannot be null");
		ValidationUtils.checkNullOrEmptyParameter(this.catalog.getName(), "catalog name");
		ImplementationUtils.checkValidCatalog(catalog.getCatalogId());
		// checkValidCatalog runs first, so the cached info is looked up only for a catalog it
		// accepted.
		long catalogId = Cache.getCachedCatalogInfo(catalog.getCatalogId()).internalId;
		Catalog result = null;
		try {
			result = new UpdateCatalogNameTransaction(catalogId, catalog.getName()).execute();
			
		} catch (Exception e) {
			
			throw DamEspException.damEspExceptionForException(e);
		}
		// The cache is updated only after the transaction succeeds, so a failed write leaves the
		// cached name as it was.
		Cache.updateCatalogName(catalog.getCatalogId(), catalog.getName());
		return result;
	}
	
	public static class UpdateCatalogNameTransaction extends DB.Transaction<Catalog> {
		private long catalogId;
		private String catalogName;
		
		public UpdateCatalogNameTransaction(long catalogId, String catalogName) {
			super(new DB());
			this.catalogId = catalogId;
			this.catalogName = catalogName;
		}

		@Override
		public Catalog runDatabaseCommands() throws Exception {
			return db.updateCatalogName(this.catalogId, this.catalogName);
		}

		
		
	}
}
