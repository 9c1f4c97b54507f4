/*
 * Lists field list uses for a catalog and the calling user. The catalog is validated, but the
 * session is checked without a catalog. The session's lower-cased user name is then passed to the
 * database query along with the catalog's internal id.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFieldListUses implements Invocable<List<FieldListUsage>>
{
  private static final Logger log = LoggerFactory.getLogger(GetFieldListUses.class);

  public GetFieldListUses(String sessionId, String catalogId)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
  }

  @Override
  public List<FieldListUsage> invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogId);
    // The returned session supplies the user name below.
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);

    Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);

    try
    {
      DB db = new DB();
      
      String userName = session.getUsernameLowerCase();

      return db.getAllFieldListUses(catalogInfo.internalId, userName);
    }
    catch (Exception e)
    {
      // Any failure here, including a catalog absent from the cache, is logged and then rewrapped.
      log.error(e.getMessage(), e);
      throw DamEspException.damEspExceptionForException(e);
    }

  }

  private String sessionId;
  private String catalogId;

}
