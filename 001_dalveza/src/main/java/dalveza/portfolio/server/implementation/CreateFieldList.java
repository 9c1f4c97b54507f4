/*
 * Creates a field list in a catalog and returns its new numeric id as a string. invoke checks the
 * catalog and session, requiring canManageFieldLists only for public lists, and validates the list
 * against the cached catalog info. It then runs CreateFieldListTransaction, which stamps the
 * session's lowercase user name on the list, rejects a public list whose name already exists, and
 * inserts it. The catalog's fieldListsModified change counter is bumped only after the insert
 * succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class CreateFieldList implements Invocable<String>
{
  private String sessionId;
  private String catalogId;
  private FieldList fieldList;

  public CreateFieldList(String sessionId, String catalogId, FieldList fieldList)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.fieldList = fieldList;
  }

  @Override
  public String invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogId);
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
    // Private lists need no permission beyond a valid session.
    if (fieldList.getIsPublic())
    {
      ImplementationUtils.checkPermission(session, catalogId, UserPermission.canManageFieldLists);
    }
    Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
    DtoUtils.validateFieldListForCreate(fieldList, catalogInfo);
    String userName = session.getUsernameLowerCase();
    // The initial 0 is never returned, because any failure in the transaction throws.
    int fieldListId = 0;
    try
    {
      fieldListId = new CreateFieldListTransaction(catalogInfo.internalId, fieldList, userName).execute();
    }
    catch (Exception e)
    {
      // Exceptions from the transaction, including the DuplicateItem thrown inside it, are
      // converted through damEspExceptionForException.
      throw DamEspException.damEspExceptionForException(e);
    }
    // The counter is reached only after a successful insert, so failed attempts do not signal a
    // change.
    Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldListsModified);
    return String.valueOf(fieldListId);
  }

  /**
   * Runs the duplicate check and the insert as one DB.Transaction on its own new DB. The
   * constructor writes the user name onto the FieldList passed in, so the caller's object is
   * changed.
   */
  public static class CreateFieldListTransaction extends DB.Transaction<Integer>
  {
    private long internalCatalogId;
    private FieldList fieldList;

    public CreateFieldListTransaction(long catalogId, FieldList fieldList, String userName)
    {
      super(new DB());
      internalCatalogId = catalogId;
      this.fieldList = fieldList;
      this.fieldList.setUserName(userName);
    }

    @Override
    public Integer runDatabaseCommands() throws Exception
    {
      // The name check runs only for public lists; private lists go straight to the insert.
      if (fieldList.getIsPublic() && db.fieldListNameExists(internalCatalogId, fieldList.getName()))
      {
        throw new DamEspException(FaultCode.DuplicateItem, "Public field list with name: '"+fieldList.getName()+"' already exists.");
      }
      return db.createFieldList(internalCatalogId, fieldList);
    }
  }
}
