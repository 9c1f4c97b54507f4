/*
 * Returns a catalog's ingest configuration, with or without predefined values, to a session
 * checked against the add-asset and catalog-administration permissions. After the database read,
 * localized names are added to each ingest field's definition.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetIngestConfig implements Invocable<IngestConfig>
{
  private static final Logger log = LoggerFactory.getLogger(GetIngestConfig.class);

  public GetIngestConfig(String sessionId, String catalogId, boolean getPredefinedValues)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.getPredefinedValues = getPredefinedValues;
  }

  @Override
  public IngestConfig invoke() throws DamEspException
  {
    log.debug("GetIngestConfig.invoke()");
    ImplementationUtils.checkValidCatalog(catalogId);
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
    // The session check returns the session so that its permissions can be tested against the
    // catalog.
    ImplementationUtils.checkAnyPermission(session, catalogId, new UserPermission[] { UserPermission.addAsset, UserPermission.canAdministerCatalog });

    Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);

    IngestConfig result = null;

    try
    {
      DB db = new DB();
      // Any failure here, including a catalog absent from the cache, is rewrapped. A null
      // configuration from the database is returned unchanged.
      result = db.getIngestConfig(catalogInfo.internalId, getPredefinedValues);
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
    
    // Fix up localized names, if need be.
    
    if(result != null)
    {
      // This step runs outside the try above, so its errors are not rewrapped.
      for(IngestField field : result.getFields())
      {
        ImplementationUtils.addLocalizedNames(field.getFieldDefinition());
      }
    }

    return result;
  }

  private String sessionId;
  private String catalogId;
  private boolean getPredefinedValues;

}
