/*
 * Deletes a directory service by GUID after an admin check and a non-empty GUID check. In one
 * transaction the service's users are first converted to native accounts, with the caller's user
 * name passed along, and then the service itself is removed.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class DeleteDirectoryService implements Invocable<Void> {

    private String sessionId;
    private String guid;
    
    public DeleteDirectoryService(String sessionId, String guid) {
        this.sessionId = sessionId;
        this.guid = guid;
    }
    
    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkIfAdmin(this.sessionId, false);
        ValidationUtils.checkNullOrEmptyParameter(guid, "guid");
        
        try {
            // Resolved inside the try, so a failed session lookup is also converted into a
            // DamEspException.
            String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
            new DeleteDirectoryServiceTransaction(guid, userName).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        return null;
    }

    private static class DeleteDirectoryServiceTransaction extends DB.Transaction<Void> {
        
        private String guid;
        private String userName;

        public DeleteDirectoryServiceTransaction(String guid, String userName) {
            super(new DB());
            this.guid = guid;
            this.userName = userName;
        }
        
        /**
         * Users are converted first, while the service row still exists, and both steps share one
         * transaction.
         */
        @Override
        public Void runDatabaseCommands() throws Exception {
            // turn existing directory service users into native accounts
            db.convertDirectoryServiceUsersToNative(guid, userName);
            
            // remove the directory service
            db.deleteDirectoryService(guid);
            
            return null;
        }
    }
}
