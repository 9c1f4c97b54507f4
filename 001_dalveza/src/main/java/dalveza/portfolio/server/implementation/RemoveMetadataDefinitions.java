/*
 * Deletes metadata definitions for an administrator or catalog administrator. It first visits
 * every catalog and removes each metadata mapping whose definition id is among the ones being
 * deleted. Only after that does it delete the definitions themselves in a database transaction.
 * Any failure at either step is rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveMetadataDefinitions implements Invocable<Void>
{
  private static final Logger log = LoggerFactory.getLogger(RemoveMetadataDefinitions.class);

  private String sessionId;
  private String[] definitionIds;

  public RemoveMetadataDefinitions(String sessionId, String[] definitionIds)
  {
    this.sessionId = sessionId;
    this.definitionIds = definitionIds;
  }

  public Void invoke() throws DamEspException
  {
    log.debug("RemoveMetadataDefinitions.invoke");
    ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

    try
    {
      // First remove any mappings that use this metadata definition
      Set<Catalog> catalogs = new GetCatalogs(sessionId).invoke();

      for( Catalog catalog : catalogs )
      {
        Set<MetadataMapping> mappingsToDelete = new HashSet<MetadataMapping>();
        Set<MetadataMapping> mappings = new GetMetadataMappings(sessionId, catalog.getCatalogId()).invoke();
        for( MetadataMapping mapping : mappings )
        {
          // Compared with equals against each requested id, so a mapping with a null definition id
          // would throw here.
          String mdDefId = mapping.getMetadataDefinitionId();
          for( String defIdToDelete : definitionIds )
          {
            if( mdDefId.equals(defIdToDelete) )
            {
              mappingsToDelete.add(mapping);
              // Stops at the first match, since one match is enough to delete the mapping and the
              // set already holds it.
              break;
            }
          }
        }

        // Catalogs with no affected mappings are skipped, so RemoveMetadataMappings is not called
        // with an empty array.
        if( !mappingsToDelete.isEmpty() )
        {
          MetadataMapping mappingsToDeleteArray[] = mappingsToDelete.toArray(new MetadataMapping[]{});
          new RemoveMetadataMappings(sessionId, catalog.getCatalogId(), mappingsToDeleteArray).invoke();
        }
      }

      // then remove this metadata definition
      new RemoveMetadataDefinitionsTransaction(definitionIds).execute();
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }

    return null;
  }

  /**
   * A non-static inner class; it gets its ids through the constructor, not from the outer
   * instance.
   */
  private class RemoveMetadataDefinitionsTransaction extends dalveza.portfolio.server.db.DB.Transaction<Void>
  {
    String[] definitionIds;
    public RemoveMetadataDefinitionsTransaction(String[] definitionIds)
    {
      super(new DB());
      this.definitionIds = definitionIds;
    }

    public Void runDatabaseCommands() throws Exception
    {
      db.deleteMetadataDefinitions(definitionIds);
      return null;
    }
  }
}
