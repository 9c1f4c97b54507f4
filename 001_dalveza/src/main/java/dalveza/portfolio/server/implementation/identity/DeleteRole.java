/*
 * Deletes a role by name. After an admin check and name validation, one transaction demotes the
 * catalog memberships and identity mappings that use the role to Role.DEMOTED_ROLE_LEVEL, then
 * deletes the role.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class DeleteRole implements Invocable<Void> {
    
    // instance data
    private String sessionId;
    private String roleName;

    public DeleteRole(String sessionId, String roleName) {
        this.sessionId = sessionId;
        this.roleName = roleName;
    }

    /* (non-Javadoc)
     * @see dalveza.portfolio.util.Invocable#invoke()
     */
    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkIfAdmin(this.sessionId, false);
        ValidationUtils.checkNullOrEmptyParameter(this.roleName, "roleName");
        // Runs after the null/empty check, so it always receives a non-empty name.
        Role.validateForDelete(this.roleName);
        
        try {
            new DeleteRoleTransaction(this.roleName).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        return null;
    }

    public static class DeleteRoleTransaction extends DB.Transaction<Void> {
        // instance data and message fields
        private String roleName;

        /**
         * Protected, so the public class can be built only from this package or a subclass.
         */
        protected DeleteRoleTransaction(String roleName) {
            super(new DB());
            this.roleName = roleName;
        }
        
        @Override
        public Void runDatabaseCommands() throws Exception {
            // References to the role are demoted first, in the same transaction, before the role
            // itself is deleted.
            db.demoteRoleInstancesCatalogMembership(this.roleName, Role.DEMOTED_ROLE_LEVEL);
            db.demoteRoleInstancesIdSvcMapping(this.roleName, Role.DEMOTED_ROLE_LEVEL);
            db.deleteRole(this.roleName);
            return null;
        }
    }

}
