/*
 * Builds the set of field definitions for a catalog, optionally limited to requested system names,
 * with per-field flags and predefined values filled in. invoke checks the catalog and session and
 * then defers to invoke_unchecked, which can also be called directly. Definitions are read from
 * the database by the catalog's internal id. Each kept field gets localized names and searchable
 * and sortable flags, and the Keywords field also gets a collation-sorted value list. Predefined
 * values are then loaded for the whole set.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFieldDefinitions implements Invocable<Set<FieldDefinition>>
{
  private static final Logger log = LoggerFactory.getLogger(GetFieldDefinitions.class);

  public GetFieldDefinitions(String sessionId, String catalogId, String[] fieldNames, Boolean getPredefinedValues)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.fieldNames = fieldNames;
    this.getPredefinedValues = getPredefinedValues;
  }

  @Override
  public Set<FieldDefinition> invoke() throws DamEspException
  {
    log.debug("GetFieldDefinitions invoked.");
    ImplementationUtils.checkValidCatalog(catalogId);
    ImplementationUtils.checkSessionId(sessionId, catalogId);
    
    return invoke_unchecked(catalogId, fieldNames, getPredefinedValues);
  }
  
  /**
   * Performs no catalog or session checks of its own.
   */
  public static Set<FieldDefinition> invoke_unchecked(String catalogId, String[] fieldNames, Boolean getPredefinedValues) throws DamEspException
  {
    Set<FieldDefinition> fieldDefs = new HashSet<>();
    List<FieldDefinition> defs = null;

    DB db = new DB();
    
    try
    {
      // If the catalog is not cached, the dereference throws here and is reported as the same
      // database failure.
      defs = db.getFieldDefinitions(Cache.getCachedCatalogInfo(catalogId).internalId);
    }
    catch (Exception e)
    {
      throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
    }

    if (defs != null)
    {
      for (FieldDefinition f : defs)
      {
        // The Mac Alias field is always left out, even when fieldNames names it.
        if (f.getSystemName().equals("Mac Alias"))
        {
          continue;
        }
        else if (fieldNames != null && fieldNames.length > 0)
        { //look for field name match
          Boolean found = false;
          for (String requestedField : fieldNames)
          {
            if (f.getSystemName().equals(requestedField))
            {
              found = true;
              break;
            }
          }
          if (!found)
          {
            continue;
          }
        }
        
        ImplementationUtils.addLocalizedNames(f);
        
        String catalogName = null;
        
        Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
        
        // A missing cache entry aborts the whole call rather than skipping one field.
        if(info != null)
        {
          catalogName = info.catalogName;
          // Types 6, 8, 9 and 99 are not searchable. A field is sortable only when it is
          // searchable, single-valued and not of type 5; for example, a single-valued type 5 field
          // is searchable but not sortable.
          f.setSearchable(f.getType() != 6
                  && f.getType() != 8
                  && f.getType() != 9
                  && f.getType() != 99);
          f.setSortable(f.isSearchable() && f.isMultivalued() == false && 5 != f.getType());
          
          // Only the Keywords field has its non-empty predefined values re-sorted, using the
          // collation of the catalog found by catalog name.
          if(f.getPredefinedValues() != null && f.getPredefinedValues().size() > 0 && f.getSystemName().equals("Keywords"))
          {
            List<String> sortedVals = ManagerUtils.sortListWithCatalogCollation(f.getPredefinedValues(), catalogName);
            f.setPredefinedValues(sortedVals);
          }

          if ("Bit Depth".equals(f.getSystemName()) )
          {
            f.setExtractable(false);
          }

          fieldDefs.add(f);
        }
        else
        {
          throw new DamEspException(FaultCode.UnexpectedError, "unable to get catalog name");
        }
      }
    }

    DB db1 = new DB();
    
    try
    {
      // The false pass runs only when predefined values were requested, while the true pass runs
      // on every call. A failure in either is logged and reported as UnexpectedError.
      if (getPredefinedValues)
        db1.populatePredefinedValues(fieldDefs, false);
      db1.populatePredefinedValues(fieldDefs, true);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve predefined values from database", e);
    }
    
    return fieldDefs;
  }

  String sessionId;
  String catalogId;
  String[] fieldNames;
  Boolean getPredefinedValues;
}
