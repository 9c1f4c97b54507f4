/*
 * Creates or updates the mappings between a catalog's field definitions and its metadata
 * definitions. invoke validates the catalog id, the session, the mappings array and the administer
 * permission. It then checks every mapping before any database work: each must pass isValid, carry
 * numeric field and metadata definition ids, and have a key not seen earlier in the same request.
 * The transaction updates mappings that already exist and inserts the rest after confirming that
 * both definitions exist. Only after it succeeds are the cache's field definition name maps
 * rebuilt and the mappings change counter incremented.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOrUpdateMetadataMappings implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(AddOrUpdateMetadataMappings.class);

    String sessionId;
    String catalogGuid;
    MetadataMapping[] mappings;
    
    public AddOrUpdateMetadataMappings(String sessionId, String catalogGuid, MetadataMapping[] mappings)
    {
        this.sessionId = sessionId;
        this.catalogGuid = catalogGuid;
        this.mappings = mappings;
    }
    
    @Override
    public Void invoke() throws DamEspException
    {
        log.debug("AddOrUpdateMetadataMappings.invoke");
        
        // validate parameters
        ValidationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
        // check the session and permissions
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogGuid);
        // mappings is null-checked after the session check, so a bad session is reported before a
        // null array. An empty array passes and writes nothing, yet still rebuilds the name maps
        // and bumps the counter.
        ValidationUtils.checkNullParameter(mappings, "mappings");
        ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.canAdministerCatalog);
        // Check for duplicates and bad ids
        Set<String> mappingKeys = new HashSet<String>();
        for (MetadataMapping m : mappings)
        {
            if (!m.isValid())
            {
                throw new DamEspException(FaultCode.InvalidParameters, "invalid metadata mapping");
            }
            
            try
            {
                // The parsed value is discarded; the call only proves that the id parses as a
                // long. For example, "12" passes, while "12a" or null throws NumberFormatException
                // and is reported as InvalidParameters.
                Long.valueOf(m.getFieldDefinitionId());
            }
            catch (Exception e)
            {
                throw new DamEspException(FaultCode.InvalidParameters, "bad field definition id: " + m.getFieldDefinitionId());
            }
            try
            {
                Long.valueOf(m.getMetadataDefinitionId());
            }
            catch (Exception e)
            {
                throw new DamEspException(FaultCode.InvalidParameters, "bad metadata definition id: " + m.getMetadataDefinitionId());
            }
            // HashSet.add returns false when the key is already present, so a second mapping with
            // the same makeKey result is rejected as DuplicateFile before anything is written.
            if (false == mappingKeys.add(m.makeKey()))
            {
                throw new DamEspException(FaultCode.DuplicateFile, "duplicate metadata mapping: " + m.makeKey());
            }
        }
            
        try
        {
            // All mappings go through this one transaction object, and any exception from it is
            // wrapped before the cache is touched.
            new AddOrUpdateMetadataMappingsTransaction(catalogGuid, mappings).execute();
            
        }
        catch (Exception e)
        {
            // wrap any non-Damespexceptions we might get
            throw DamEspException.damEspExceptionForException(e);
        }

        // Re-build the field to metadata maps in the cache
        Cache.updateFieldDefinitionNameMaps(catalogGuid);
        // Record that the catalog mappings have changed
        Cache.incrementChangeStatusNumber(catalogGuid, ChangeStatusType.metadataMappingsModified);
        
        return null;
    }
    
    public static class AddOrUpdateMetadataMappingsTransaction extends DB.Transaction<Void>
    {
        String catalogGuid;
        MetadataMapping[] mappings;
        
        public AddOrUpdateMetadataMappingsTransaction(String catalogGuid, MetadataMapping[] mappings)
        {
            super(new DB());
            
            this.catalogGuid = catalogGuid;
            this.mappings = mappings;
        }

        @Override
        public Void runDatabaseCommands() throws Exception
        {
            // The internal catalog id is looked up in the cache inside the transaction, using the
            // GUID it was given.
            long catalogId = Cache.getCachedCatalogInfo(catalogGuid).internalId;
            
            for (MetadataMapping mapping : mappings)
            {
                // see if we already have a mapping for this
                if (db.doesMetadataMappingExist(catalogId, mapping))
                {
                    // An existing mapping is updated without the field and metadata definition
                    // existence checks that guard the insert path.
                    db.updateMetadataMapping(catalogId, mapping);
                    
                }
                else
                {
                    // Does our field definition exist?
                    long fieldDefId = Long.valueOf(mapping.getFieldDefinitionId());
                    
                    // The field definition must exist within this catalog, while the metadata
                    // definition check below takes no catalog id.
                    if (false == db.doesFieldDefinitionExist(catalogId, fieldDefId))
                    {
                        // An exception here stops the loop at the first mapping whose definition
                        // is missing, so mappings later in the array are not processed.
                        throw new DamEspException(FaultCode.ItemNotFound, "field definition id " + fieldDefId + " does not exist");
                    }

                    // Does our metadata definition exist?
                    long metadataDefId = Long.valueOf(mapping.getMetadataDefinitionId());
                    
                    if (false == db.doesMetadataDefinitionExist(metadataDefId))
                    {
                        throw new DamEspException(FaultCode.ItemNotFound, "metadata definition id " + metadataDefId + " does not exist");
                    }
                    // This is reached only when the mapping does not exist yet and both
                    // definitions were found.
                    db.insertMetadataMapping(catalogId, mapping);
                }
            }
            
            return null;
        }
    }
}
