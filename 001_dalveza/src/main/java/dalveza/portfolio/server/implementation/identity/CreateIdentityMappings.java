/*
 * Creates a batch of identity mappings, each linking a directory service UUID to a target group
 * GUID, after an admin check and validation of the batch. invoke first gathers the distinct
 * service UUIDs and group GUIDs so that each is looked up only once. Any unknown one fails with
 * InvalidParameters before anything is written. The whole list is then inserted in one
 * REPEATABLE_READ transaction, and the list the caller passed in is returned.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.skife.jdbi.v2.TransactionIsolationLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateIdentityMappings implements Invocable<java.util.List<IdentityMapping>> {

    private static final Logger log = LoggerFactory.getLogger(CreateIdentityMappings.class);
    
    private String sessionId;
    private java.util.List<IdentityMapping> mappingsToCreate;
    
    public CreateIdentityMappings(String sessionId, java.util.List<IdentityMapping> mappingsToCreate) {
        this.sessionId = sessionId;
        this.mappingsToCreate = mappingsToCreate;
    }
    
    /* (non-Javadoc)
     * @see dalveza.portfolio.util.Invocable#invoke()
     */
    @Override
    public java.util.List<IdentityMapping> invoke() throws DamEspException {
        ImplementationUtils.checkIfAdmin(sessionId, true);
        // Validation runs before the lookups, so the loops below read service and group ids from a
        // list already checked and prepared for create.
        IdentityMapping.validateAndPrepareForCreate(mappingsToCreate);

        // The sets collapse repeats: five mappings sharing one service and two groups cost one
        // service lookup and two catalog lookups.
        Set<String> directoryServiceGuids = new HashSet<>();
        Set<String> catalogGuids = new HashSet<>();
        for (IdentityMapping m : mappingsToCreate) {
            directoryServiceGuids.add(m.getIdentityServiceUuid());
            catalogGuids.add(m.getTargetGroupGuid());
        }

        // Each distinct service must exist in the database; the first missing one ends the call
        // with UnknownIdentityService.
        for (String s : directoryServiceGuids) {
            DirectoryServiceDescription desc = new DB().getDirectoryServiceForUuid(s);
            if (null == desc) {
                log.error("Unable to find identity service description.");
                throw new DamEspException(FaultCode.InvalidParameters, "UnknownIdentityService");
            }
        }
        new DB();
        for (String s : catalogGuids) {
            // the two reserved group ids skip the catalog lookup
            if (!"9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0".equals(s) && !"8B63F84B-5139-4a33-841B-5CAA6052743E".equals(s)) {
                // Any other group GUID must resolve through the catalog cache; a null result fails
                // with UnknownEntityException before any insert.
                Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(s);
                if (null == catalogInfo) {
                    log.error("Unable to find catalog.");
                    throw new DamEspException(FaultCode.InvalidParameters, "UnknownEntityException");
                }
            }
        }

        try {
            // All mappings go in through one transaction, so a failure writes none of them; any
            // exception is converted to a DamEspException.
            new CreateIdentityMappingsTransaction(mappingsToCreate).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        // Returns the caller's own list, in whatever state validateAndPrepareForCreate left it.
        return mappingsToCreate;
    }

    public static class CreateIdentityMappingsTransaction extends DB.Transaction<Void> {
        
        private java.util.List<IdentityMapping> mappings;
        
        public CreateIdentityMappingsTransaction(java.util.List<IdentityMapping> mappings) {
            super(new DB());
            this.mappings = mappings;
            
            // The isolation level is set in the constructor, before execute runs the commands.
            isolationLevel = TransactionIsolationLevel.REPEATABLE_READ;
        }
        
        @Override
        public Void runDatabaseCommands() throws Exception {
            return createIdentityMappings(db, mappings);
        }
        
        /**
         * Takes the DB as an argument rather than reading a field, so it can run against any
         * transaction's DB; it always returns null.
         */
        public static Void createIdentityMappings(DB db, java.util.List<IdentityMapping> mappings) throws Exception {
            db.createIdentityMappings(mappings);
            
            return null;
        }
    }
}
