/*
 * Deletes identity mappings by UUID and revokes the catalog memberships they granted. The
 * transaction resolves the UUIDs and requires every resolved mapping to belong to one directory
 * service. For each target catalog it collects the members who are users of that service, removes
 * them and converts that service's orphaned users to native accounts. Last, it deletes the
 * mappings by the UUIDs given. If none of the UUIDs resolve, nothing changes.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeleteIdentityMappings implements Invocable<Void> {

    private String sessionId;
    private java.util.List<String> mappingUuids;
    
    public DeleteIdentityMappings(String sessionId, java.util.List<String> mappingUuids) {
        this.sessionId = sessionId;
        this.mappingUuids = mappingUuids;
    }
    
    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkIfAdmin(this.sessionId, false);
        // Only null is rejected here; an empty list passes on to the transaction.
        ValidationUtils.checkNullParameter(this.mappingUuids, "mapping uuids");
        
        try {
            // The caller's user name is passed on for converting orphaned users; it is resolved
            // inside the try so that failures are converted too.
            String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
            new DeleteIdentityMappingsTransaction(this.mappingUuids, userName).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        return null;
    }

    public static class DeleteIdentityMappingsTransaction extends DB.Transaction<Void> {

        private java.util.List<String> mappingGuids;
        private String modifyingUserName;
        
        public DeleteIdentityMappingsTransaction(java.util.List<String> mappingGuids, String modifyingUserName) {
            super(new DB());
            this.mappingGuids = mappingGuids;
            this.modifyingUserName = modifyingUserName;
        }
        
        @Override
        public Void runDatabaseCommands() throws Exception {
            // UUIDs that match no mapping are simply absent from this result.
            List<IdentityMapping> resolvedMappings = db.getIdentityMappingsForUuids(this.mappingGuids);
            if ((null == resolvedMappings) || (0 == resolvedMappings.size())) {
                // if none of them exist, there is nothing to delete
                return null;
            }

            // Set once from the first mapping; every later mapping must carry the same service
            // UUID.
            String identityServiceGuid = null;
            Set<String> identityServiceGuids = new HashSet<>();
            Collection<String> catalogGuids = new HashSet<>();
            for (IdentityMapping m : resolvedMappings) {
                // For services A, A, B: the first A is added here, the second A's add returns
                // false, and B's add returns true, which throws.
                if (0 == identityServiceGuids.size()) {
                    // grab the first one
                    identityServiceGuids.add(m.getIdentityServiceUuid());
                    identityServiceGuid = m.getIdentityServiceUuid();
                } else if (identityServiceGuids.add(m.getIdentityServiceUuid())) {
                    // if a 2nd one falls thru add() it's a different value and we must fail fast
                    throw new DamEspException(FaultCode.InvalidParameters,
                            "mappings from different services specified for deletion in 1 transaction");
                }
                
                // Catalog GUIDs are deduplicated, so each catalog is scanned only once.
                catalogGuids.add(m.getTargetGroupGuid());
            }

            // Indexing the service's users by UUID makes the membership test below a single map
            // lookup.
            List<User> directoryServiceUsers = db.getUsersForDirectoryService(identityServiceGuid);
            Map<String, User> directoryServiceUsersByGuid = new HashMap<>();
            for (User u : directoryServiceUsers) {
                directoryServiceUsersByGuid.put(u.getUuid(), u);
            }
            
            // get the list of users removed from each catalog
            Map<String, Set<String>> catalogMembershipsToRevoke = new HashMap<>();
            // Only members who are users of this directory service are revoked; other members keep
            // their access. A catalog with no such members gets no entry and is skipped below.
            for (String guid : catalogGuids) {
                List<String> userGuidsInThisCatalog = db.getCatalogMemberGuidsForCatalogGuid(guid);
                for (String userGuid : userGuidsInThisCatalog) {
                    if (directoryServiceUsersByGuid.containsKey(userGuid)) {
                        Set<String> usersToRevoke = catalogMembershipsToRevoke.get(guid);
                        if (null == usersToRevoke) {
                            usersToRevoke = new HashSet<>();
                            catalogMembershipsToRevoke.put(guid, usersToRevoke);
                        }
                        usersToRevoke.add(userGuid);
                    }
                }
            }
            
            // now do the actual catalog membership removals
            for (String catalogGuid : catalogMembershipsToRevoke.keySet()) {
                // The catalog GUID is turned into the internal id that removeUsersFromCatalog
                // takes, through the catalog cache.
                long catalogId = Cache.getCachedCatalogInfo(catalogGuid).internalId;
                // After each removal, the orphan conversion below runs for the whole service, so
                // it repeats once per affected catalog.
                db.removeUsersFromCatalog(catalogId, catalogMembershipsToRevoke.get(catalogGuid));

                // turn orphaned directory service users into native accounts
                db.convertOrphanedDirectoryServiceUsersToNative(identityServiceGuid, modifyingUserName);
            }
            
            // now do the actual delete of the identity mappings
            db.deleteIdentityMappings(mappingGuids);
            
            // The mapping delete above uses the caller's full UUID list, unresolved ones included,
            // and runs only after all revocations.
            return null;
        }
    }
    
}
