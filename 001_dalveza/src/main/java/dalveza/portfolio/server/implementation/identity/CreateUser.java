/*
 * Creates a user account, optionally with membership in every catalog under one role. invoke
 * checks admin rights, validates the user and requires a role name when all catalogs are
 * requested. A REPEATABLE_READ transaction then does the rest: it lists the catalogs, stamps the
 * user with the calling session's user name, rejects duplicate names and refreshes LDAP users from
 * the directory service. It then either generates a token or builds a name/password identity, and
 * writes the user, the identity and the memberships. LDAP users can also be linked to a fixed
 * group through the directory-service mapping update.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.directoryservices.DirectoryServiceConnection;
import dalveza.portfolio.server.directoryservices.UpdateCatalogMembershipsFromIdentityMappings;
import dalveza.portfolio.server.directoryservices.UserGroupMembership;
import dalveza.portfolio.server.dto.AuthenticationIdentity;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.skife.jdbi.v2.TransactionIsolationLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateUser implements Invocable<User> {
    
    // static fields
    private static final Logger log = LoggerFactory.getLogger(CreateUser.class);

    // instance data
    private String sessionId;
    private User user;
    /**
     * Defaults to false, so the two-argument constructor adds no catalog memberships.
     */
    private boolean addToAllCatalogs = false;
    /**
     * Required and non-empty only when addToAllCatalogs is true; it becomes the role of each added
     * membership.
     */
    private String roleName;
    /**
     * Defaults to true here, while the transaction field defaults to false; the transaction always
     * receives this field's value.
     */
    private boolean addToImportOnlyWorkgroup = true;

    public CreateUser(String sessionId, User user) {
        this.sessionId = sessionId;
        this.user = user;
    }

    public CreateUser(String sessionId, User user, boolean addToAllCatalogs, String roleName, boolean addToImportOnlyWorkgroup) {
        this.sessionId = sessionId;
        this.user = user;
        this.addToAllCatalogs = addToAllCatalogs;
        this.roleName = roleName;
        this.addToImportOnlyWorkgroup = addToImportOnlyWorkgroup;
    }

    /* (non-Javadoc)
     * @see dalveza.portfolio.util.Invocable#invoke()
     */
    @Override
    public User invoke() throws DamEspException {
        //Validate trusted session is allowed to perform this op.
        ImplementationUtils.checkIfAdmin(this.sessionId, false);
        User.validateForCreate(this.user);
        
        //If creating the user as a member of all catalogs, verify a role name was provided.
        if (this.addToAllCatalogs) {
            // Checked before the transaction opens, so a missing role fails without touching the
            // database.
            ValidationUtils.checkNullOrEmptyParameter(this.roleName,
                    "role name must be present in order to add users to all catalogs.");
        }
        
        User result;
        
        try {
            // All five settings pass through to the transaction, where the actual work happens.
            result = new CreateUserTransaction(this.sessionId, this.user, this.addToAllCatalogs, this.roleName, this.addToImportOnlyWorkgroup).execute();
        } catch (Exception e) {
            String message = "Unable to create user '" + this.user.getName() + "'";
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
            
            throw DamEspException.damEspExceptionForException(e);
        }

        return result;
    }

    private static final class CreateUserTransaction extends DB.Transaction<User> {
        private String sessionId;
        private User user;
        private boolean addToAllCatalogs = false;
        private String roleName;
        private boolean addToImportOnlyWorkgroup = false;

        CreateUserTransaction(String sessionId, User user, boolean addToAllCatalogs, String roleName, boolean addToImportOnlyWorkgroup) {
            super(new DB());
            this.sessionId = sessionId;
            this.user = user;
            this.addToAllCatalogs = addToAllCatalogs;
            this.roleName = roleName;
            this.addToImportOnlyWorkgroup = addToImportOnlyWorkgroup;
            isolationLevel = TransactionIsolationLevel.REPEATABLE_READ;
        }
        
        @Override
        public User runDatabaseCommands() throws Exception {
            // Catalogs are read at the start but used only when addToAllCatalogs is true.
            List<Catalog> allCatalogs = null;
            
            try {
                allCatalogs = db.listCatalogs();
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
                
            // Stamping precedes the duplicate check and uses the name of the user behind the
            // session.
            User.stampUserForCreate(user, SessionFactory.getInstance().getUserNameForSessionId(this.sessionId));
                
            // Name uniqueness is checked inside the REPEATABLE_READ transaction before any write;
            // a match fails with DuplicateItem.
            if (null != db.getUserForName(user.getName())) {
                throw new DamEspException(FaultCode.DuplicateItem,
                        "a user with the specified name already exists: " + user.getName());
            }
            
            // check the ldap service for proper attributes
            if(null != user.isFromLDAP() && user.isFromLDAP()) {
                // Connects to the configured directory service and updates the user from it before
                // the user is saved.
                DirectoryServiceConnection idsvcConnection = new DirectoryServiceConnection(
                        ManagerUtils.getDirectoryService());
                idsvcConnection.connect();
                ManagerUtils.updateUserForDirectoryService(idsvcConnection, user);
            }
            
            AuthenticationIdentity ident = null;
            // Token users get "TOKEN-" followed by a random 36-character UUID and no
            // authentication identity; all others get an identity built from their name and
            // password.
            if(user.isIsToken()) {
                String generatedToken = "TOKEN-" + UUID.randomUUID().toString();
                user.setToken(generatedToken);
            } else {
                ident = new AuthenticationIdentity();
                ident.setIdentity(user.getName());
                ident.setCredential(user.getPassword());
            }
            
            List<UserCatalogInfo> catalogMemberships = new ArrayList<>();
            // With three catalogs this builds three memberships, one per catalog name, each with
            // roleName; otherwise the list stays empty.
            if (addToAllCatalogs) {
                for (Catalog c : allCatalogs) {
                    catalogMemberships.add(new UserCatalogInfo(user.getName(), c.getName(), roleName));
                }
            }

            try {
                // The user is written first, then the identity, which is skipped for token users
                // whose ident is null, then the memberships, possibly none.
                db.createUser(user);
                if(!user.isIsToken()) {
                    db.addAuthIdent(ident);
                }
                db.addOrUpdateCatalogMemberships(catalogMemberships);
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
            
            // Boolean.TRUE.equals also treats a null flag as false. A single membership for the
            // fixed group GUID is passed as a one-element set to the mapping update.
            if (Boolean.TRUE.equals(user.isFromLDAP()) && addToImportOnlyWorkgroup) {
                UserGroupMembership ugm = new UserGroupMembership(user.getName(), "8B63F84B-5139-4a33-841B-5CAA6052743E", null);
                Set<UserGroupMembership> s = new HashSet<>();
                s.add(ugm);
                UpdateCatalogMembershipsFromIdentityMappings.updateDirectoryServiceMappingsFromUserCatalogInternalInfo(
                        db, ManagerUtils.getDirectoryService(), s, null);
            }
            // Returns the same User passed in, now stamped, possibly updated from the directory
            // service and, for token users, carrying the generated token.
            return user;
        }
    }
}
