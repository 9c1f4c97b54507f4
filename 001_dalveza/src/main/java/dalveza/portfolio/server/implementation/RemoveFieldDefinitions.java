/*
 * Removes field definitions from one catalog for a user allowed to administer it. The requested
 * ids are parsed and checked against the catalog's own definitions. Ids that belong to another
 * catalog are silently dropped, and a request naming a system field is refused. The remaining ids
 * are deleted in a single DB.Transaction, and the catalog's field-definition change counter is
 * then incremented.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveFieldDefinitions implements Invocable<Void>
{
  private static final Logger log = LoggerFactory.getLogger(RemoveFieldDefinitions.class);

  private String sessionId;
  private String catalogId;
  String[] fieldIds;

  public RemoveFieldDefinitions(String sessionId, String catalogId, String[] fieldIds)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.fieldIds = fieldIds;
  }

  public Void invoke() throws DamEspException
  {
    log.debug("Entering RemoveFieldDefinitions");

    ImplementationUtils.checkValidCatalog(catalogId);
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

    ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

    // Checked only after the catalog, session and permission checks, so an unauthorised caller
    // gets the permission error first.
    if( fieldIds == null || fieldIds.length == 0)
    {
      throw new DamEspException(FaultCode.InvalidParameters, "fieldIds is empty or null");
    }

    // get list of field definitions for this catalog:
    List<FieldDefinition> defs = null;
    try
    {
      // Used only for the system-field check further down.
      defs = new DB().getFieldDefinitions(Cache.getCachedCatalogInfo(catalogId).internalId);
    }
    catch (Exception e)
    {
      throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
    }


    // Going to build up a list of field definitions that are valid for this catalog.
    // As we validate them, we'll add them to fieldIdsToRemove as strings.
    List<String> fieldIdsToRemove = new ArrayList<>();

    Map<String, Long> fieldDefIds = null;
    try
    {
      // The map's values are the catalog's definition ids; membership tests below are done against
      // these values.
      fieldDefIds = new DB().getFieldDefinitionNameToIdMap(Cache.getCachedCatalogInfo(catalogId).internalId);
    }
    catch (Exception e)
    {
      throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
    }
    if( fieldDefIds == null )
    {
      throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database");
    }

    List<String> fieldIdList = Arrays.asList(fieldIds);

    //See if fieldIds contains valid values
    for(String s : fieldIdList)
    {
      long id = 0;
      try
      {
        id = Long.parseLong(s);
      }
      catch (NumberFormatException e)
      {
        throw new DamEspException(FaultCode.InvalidParameters, "unrecognized field definition id " + s); 
      }
      // Autoboxed to Long for the lookup, matching the map's value type.
      if( !fieldDefIds.containsValue(id) )
      {
        // id represents a field definition that doesn't belong to catalog
        continue;
      }

      fieldIdsToRemove.add(s);
    }

    // Runs after the parsing loop but still before the transaction, so naming a system field
    // rejects the whole request.
    for(FieldDefinition fd : defs)
    {
      if(!fieldIdList.contains(fd.getId()))
        continue;

      if( fd.isSystemField() )
        throw new DamEspException(FaultCode.InvalidOperation, "cannot remove system field " + fd.getSystemName());
    }

    try
    {
      // Only the ids validated above are passed; the counter is bumped only if the transaction
      // returns normally.
      new RemoveFieldDefinitionsTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, fieldIdsToRemove.toArray(new String[0])).execute();

      Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }

    return null;
  }

  
  /**
   * Public and static so it can be run outside invoke; it trusts its ids and removes each one in
   * order.
   */
  public static class RemoveFieldDefinitionsTransaction extends DB.Transaction<Void>
  {
    private long catalogId;
    private String[] fieldDefIds;
    public RemoveFieldDefinitionsTransaction(long catalogId, String[] fieldDefIds) {
      super(new DB());
      this.catalogId = catalogId;
      this.fieldDefIds = fieldDefIds;
    }

    public Void runDatabaseCommands() throws Exception
    {
      for(String fd_id : fieldDefIds)
      {
        db.removeFieldDefinition(catalogId, Long.valueOf(fd_id));
      }

      return null;
    }
  }


}
