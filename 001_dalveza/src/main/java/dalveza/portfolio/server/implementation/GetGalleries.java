/*
 * Lists galleries for a catalog and the session's user inside a database transaction. The class
 * serves as both the invocable and the transaction. invoke checks the catalog and session, assigns
 * a new DB and calls execute, and runDatabaseCommands supplies the query.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class GetGalleries extends DB.Transaction<List<Gallery>> implements Invocable<List<Gallery>>
{
  public GetGalleries(String sessionId, String catalogId)
  {
    super(null);
    this.sessionId = sessionId;
    this.catalogId = catalogId;
  }
  
  @Override
  public List<Gallery> invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogId);
    ImplementationUtils.checkSessionId(sessionId, catalogId);
    
    // The constructor passes null to the transaction, so db is set here, before execute, for
    // runDatabaseCommands to use.
    db = new DB();
        
    try
    {
      return execute();
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
    
  }
  
  @Override
  public List<Gallery> runDatabaseCommands() throws Exception
  {
    // The user name and the catalog's internal id are both resolved inside the transaction body.
    String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
    return db.listGalleries(Cache.getCachedCatalogInfo(catalogId).internalId, userName);
  }
  
  private String sessionId;
  private String catalogId;
  
}
