/*
 * Replaces a catalog's stored cataloging options after checking the catalog id, the session and
 * the administer-catalog permission, in that order. The options are saved under the catalog's
 * internal id taken from the cache. The change-status number for catalogingOptionsModified is
 * bumped only after the save succeeds, so a failed save leaves it unchanged.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCatalogingOptions
	implements Invocable<Void>
{
	
	private static final Logger log = LoggerFactory.getLogger(UpdateCatalogingOptions.class);
	
	private String sessionId;
	private String catalogId;
	private CatalogingOptions catalogingOptions;
	
	public UpdateCatalogingOptions(
		String sessionId,
		String catalogId,
		CatalogingOptions catalogingOptions)
	{
		
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.catalogingOptions = catalogingOptions;
	}
		
	@Override
	public Void invoke()
		throws DamEspException
	{
		
		log.debug("UpdateCatalogingOptions.invoke()");
		
		ImplementationUtils.checkValidCatalog(catalogId);
		
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		
		Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
		
		try
		{
			// The options are passed on as received, and this class does not check their contents.
			// Any failure during the save is converted by damEspExceptionForException, and that
			// conversion skips the change-status step.
			new DB().saveCatalogingOptions(info.internalId, catalogingOptions);
		} catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
		Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.catalogingOptionsModified);
		
		return null;
	}

}
