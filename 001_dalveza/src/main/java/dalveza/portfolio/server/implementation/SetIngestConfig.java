/*
 * Replaces a catalog's ingest configuration for a user allowed to administer that catalog, then
 * bumps the catalog's ingest-fields change counter. The catalog and the session are checked before
 * the permission. The cached catalog info supplies the internal id that the database uses.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * The SetIngestConfig call is implemented here
 */
public class SetIngestConfig implements Invocable <Void>
{
	private String sessionId;
	private String catalogId;
	private IngestConfig ingestConfig;

	public SetIngestConfig (String sessionId, String catalogId, IngestConfig ingestConfig)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.ingestConfig = ingestConfig;
	}

	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog (catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId (sessionId, catalogId);
		ImplementationUtils.checkPermission (session, catalogId, UserPermission.canAdministerCatalog);

		Cache.CatalogInfo info = Cache.getCachedCatalogInfo (catalogId);

		try
		{
			DB db = new DB();
			db.setIngestConfig (info.internalId, ingestConfig);
		} catch (Exception exc) {
			throw DamEspException.damEspExceptionForException (exc);
		}

		// This is reached only after the write succeeds; any exception from the write is wrapped
		// and thrown first, so the counter is not bumped.
		Cache.incrementChangeStatusNumber (catalogId, ChangeStatusType.ingestFieldsModified);

		return null;
	}

	
}
