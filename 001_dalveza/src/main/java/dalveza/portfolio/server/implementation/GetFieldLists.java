/*
 * Returns field lists for a catalog in one of three modes chosen by the arguments. With no field
 * list id, it returns either every field list in the catalog, which requires an admin or catalog
 * admin session, or only the lists for the session's user. With an id, it returns a one-element
 * list holding that field list.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFieldLists implements Invocable<List<FieldList>>
{
  private static final Logger log = LoggerFactory.getLogger(GetFieldLists.class);

  public GetFieldLists(String sessionId, String catalogId, String fieldListId, boolean getAllFieldLists)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.fieldListId = fieldListId;
    this.getAllFieldLists = getAllFieldLists;
  }

  @Override
  public List<FieldList> invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogId);
    ImplementationUtils.checkSessionId(sessionId, catalogId);

    Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
    
    try
    {
      DB db = new DB();
      
      // getAllFieldLists is ignored whenever a field list id is given.
      if (null == fieldListId)
      {
        if (getAllFieldLists)
        {
          ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

          return db.getAllFieldListsForCatalog(catalogInfo.internalId);
        }
        else
        {
          // The user name is used as the session factory returns it, without lower-casing.
          String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);

          return db.getFieldListsForUserInCatalog(catalogInfo.internalId, userName);
        }
      }
      
      FieldList fl = db.getFieldListForId(catalogInfo.internalId, fieldListId);

      // An unknown id yields ItemNotFound. Like a failed admin check above, it passes through the
      // catch below, where it is logged and rewrapped.
      if (null == fl)
      {
        throw new DamEspException(FaultCode.ItemNotFound, "Field list id: '" + fieldListId + "' does not exist.");
      }

      List<FieldList> l = new ArrayList<>();

      l.add(fl);

      return l;

    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      throw DamEspException.damEspExceptionForException(e);
    }
  }

  private String sessionId;
  private String catalogId;
  private String fieldListId;
  private boolean getAllFieldLists;

}
