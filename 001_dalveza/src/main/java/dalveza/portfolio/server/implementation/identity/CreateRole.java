/*
 * Creates one role. After an admin check, the role is validated and stamped, then written inside a
 * database transaction, which hands back the same Role object it was given.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateRole implements Invocable<Role> {
    // static fields
    private static final Logger log = LoggerFactory.getLogger(CreateRole.class);

    // instance data
    private String sessionId;
    private Role role;

    public CreateRole(String sessionId, Role role) {
        this.sessionId = sessionId;
        this.role = role;
    }

    /* (non-Javadoc)
     * @see dalveza.portfolio.util.Invocable#invoke()
     */
    @Override
    public Role invoke() throws DamEspException {
        //Validate trusted session is allowed to perform this op.
        ImplementationUtils.checkIfAdmin(this.sessionId, false);
        // Stamping changes the caller's Role object, and that same object is what the transaction
        // returns.
        Role.validateAndStampForCreate(this.role);
        
        Role result;
        
        try {
            result = new CreateRoleTransaction(this.role).execute();
        } catch (Exception e) {
            // The stack trace is logged only when debug logging is on; either way the exception is
            // converted and rethrown.
            String message = "Unable to create role '" + this.role.getName() + "'";
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
            
            throw DamEspException.damEspExceptionForException(e);
        }

        return result;
    }

    /**
     * Only invoke builds it. It sets no isolation level of its own, unlike the mapping and user
     * transactions.
     */
    private static final class CreateRoleTransaction extends DB.Transaction<Role> {
        private Role role;
        
        CreateRoleTransaction(Role role) {
            super(new DB());
            this.role = role;
        }
        
        @Override
        public Role runDatabaseCommands() throws Exception {
            db.createRole(this.role);
            
            return this.role;
        }
    }
}
