/*
 * Updates a batch of existing users in one repeatable-read database transaction, after checking
 * that the session belongs to an administrator and that the batch passes update validation. invoke
 * resolves the caller's name from the session and passes the list to an inner transaction. That
 * transaction loads each stored user, rejects repeats and forbidden renames, opens a
 * directory-service connection once if any user moves into the directory, and collects changed
 * credentials. It writes the user rows and credentials, adjusts directory group mappings for users
 * moved into or out of the directory, and returns the stored state of every user it touched.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.directoryservices.DirectoryServiceConnection;
import dalveza.portfolio.server.directoryservices.UpdateCatalogMembershipsFromIdentityMappings;
import dalveza.portfolio.server.directoryservices.UserGroupMembership;
import dalveza.portfolio.server.dto.AuthenticationIdentity;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserCatalogInternalInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.skife.jdbi.v2.TransactionIsolationLevel;

public class UpdateUsers implements Invocable<List<User>>
{
	public UpdateUsers(String sessionId, List<User> usersToUpdate){
		this.sessionId = sessionId;
		this.usersToUpdate = usersToUpdate;
	}

	@Override
	public List<User> invoke() throws DamEspException
	{
		// The admin check runs before validation, so a non-admin session fails before its input is
		// examined.
		ImplementationUtils.checkIfAdmin(sessionId, true);
		User.validateForUpdate(usersToUpdate);
		try
		{
			// This name is stamped onto every user as the modifier inside the transaction.
			String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
			
			@SuppressWarnings("unchecked")
            List<User> results = new UpdateUsersTransaction(usersToUpdate, userName).execute();
			
			return results;
		}
		catch (Exception e)
		{
			// Every failure, including the DamEspExceptions raised inside the transaction, leaves
			// through damEspExceptionForException.
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	private String sessionId;
	private List<User> usersToUpdate;
	/**
	 * This is an inner class so it can call the outer adjustMappingsForUpdatedUsers with its own
	 * db, inside the same transaction.
	 */
	private class UpdateUsersTransaction extends DB.Transaction<List<User>>
	{
	    UpdateUsersTransaction(List<User> usersToUpdate, String modifiedByUserName){
			super(new DB());
			this.usersToUpdate = usersToUpdate;
			this.modifiedByUserName = modifiedByUserName;
			// Repeatable read keeps the rows read by getUserFromDb stable while the loop bases its
			// rename and promotion decisions on them.
			this.isolationLevel = TransactionIsolationLevel.REPEATABLE_READ;
		}
		
		@Override
		public List<User> runDatabaseCommands() throws Exception
		{
			List<User> usersReadyForUpdate = new ArrayList<>();
			Map<String, AuthenticationIdentity> identsReadyForUpdate = new HashMap<>();
			List<UserCatalogInfo> ucis = new ArrayList<>();
			
			// Holds the uuid of each user seen. It rejects a user listed twice, even once by name
			// and once by uuid, and it drives the final reload.
			Set<String> userGuids = new HashSet<>();
			
			Set<User> promotedUsers = new HashSet<>();
			Set<User> demotedUsers = new HashSet<>();
			
			// Opened only when the first promotion occurs, then reused for the rest of the batch.
			DirectoryServiceConnection idsvcConnection = null;
        
			for (User newUser : usersToUpdate)
			{
				// Stamps the caller's object in place before any of the checks below.
				User.stampUserForUpdate(newUser, modifiedByUserName);
				
				User userFromDb = getUserFromDb(newUser, db);

				if (!userGuids.add(userFromDb.getUuid())){
					throw new DamEspException(FaultCode.InvalidParameters,
					"You cannot update the same user twice in the same updateUsers transaction.");
				}
				
				String userNameFromDb = userFromDb.getName();

				// A null name means the name is left unchanged, not renamed.
				boolean isChangingName = (null != newUser.getName() && !newUser.getName().equals(userNameFromDb));
				boolean isDemotingFromLdap = (userFromDb.isFromLDAP() && !newUser.isFromLDAP());

				if (isChangingName)
				{
					// The stored name decides, so the administrator cannot be renamed even when it
					// is addressed by uuid.
					if ("administrator".equals(userNameFromDb)){
						throw new DamEspException(FaultCode.InvalidParameters, "administrator user name cannot be changed.");
					}
					
					db.checkUserName(newUser.getName());
					// checkUserName runs first, so an unacceptable name fails before this test.
					// This test refuses a rename only when the same update also takes the user out
					// of the directory service.
					if (userFromDb.isFromLDAP() && isDemotingFromLdap){
						throw new DamEspException(FaultCode.InvalidOperation, "Changing the name of a directory service user is not allowed.");
					}
				}
				
				
				// Promotion and demotion test opposite flag pairs, so at most one of them applies
				// to a user.
				boolean isPromotingToLdap = (!userFromDb.isFromLDAP() && newUser.isFromLDAP());
				
                if (isPromotingToLdap){
                    if (null == idsvcConnection){
                        idsvcConnection = new DirectoryServiceConnection(ManagerUtils.getDirectoryService());
                        idsvcConnection.connect();
                    }
                    
                    // Fills in newUser's directory fields before the user is queued for writing.
                    ManagerUtils.updateUserForDirectoryService(idsvcConnection, newUser);
                    
                    // The stored user is recorded, so the mapping changes use the name and uuid
                    // from before the update.
                    promotedUsers.add(userFromDb);
                }
                else if (isDemotingFromLdap){
                    // Clears the directory links so the row written below no longer refers to a
                    // directory entry.
                    newUser.setLdapSourceDN(null);
                    newUser.setIdentSvcUuid(null);
                    demotedUsers.add(userFromDb);
                }

                usersReadyForUpdate.add(newUser);

                // For example, name "bob" unchanged with a null password is skipped. A rename to
                // "rob" with a null password still builds an identity, with a null credential.
                if ((null == newUser.getPassword() && null == newUser.getName())
                    || (null == newUser.getPassword() && !isChangingName))
				{
					continue;
				}

				AuthenticationIdentity ident = new AuthenticationIdentity();
				ident.setCredential(newUser.getPassword());
				ident.setIdentity(newUser.getName());
			
				// Keyed by the stored name, so the identity registered under the old name receives
				// the new name and/or password.
				identsReadyForUpdate.put(userNameFromDb, ident);
			}

			// All rows are written only after the loop, so any rejection above leaves this method
			// having written nothing.
			db.updateUsers(usersReadyForUpdate);
			if (null != ucis && 0 < ucis.size())
				db.addOrUpdateCatalogMemberships(ucis);
			if (null != identsReadyForUpdate && identsReadyForUpdate.size() > 0)
				db.updateAuthIdents(identsReadyForUpdate);
			
			adjustMappingsForUpdatedUsers(db, promotedUsers, demotedUsers);
			
			// Reloads by uuid so the caller gets the stored state, including the stamped fields
			// and the directory data.
			return db.getUsersForGuids(userGuids);
		}
		
		/**
		 * Looks up by uuid when the caller supplied one, and otherwise by name.
		 */
		private User getUserFromDb(User u, DB db) throws DamEspException
		{
		    User result;
		    
		    if (null == u.getUuid())
		    {
		        result = db.getUserForName(u.getName());
		    }
		    else
		    {
		        result = db.getUserForUuid(u.getUuid());
		    }
		    
		    return result;
		}

		private List<User> usersToUpdate;
        private String modifiedByUserName;
	}

    /**
     * For each promoted user, adds that user's catalog memberships plus one fixed identifier. For
     * each demoted user, removes two fixed identifiers and the "*" entry. Users are named by their
     * stored name. Sets drop repeated entries. The directory mapping update is called only when
     * there is something to add or delete.
     */
    private void adjustMappingsForUpdatedUsers(DB db, Set<User> promotedUsers, Set<User> demotedUsers) throws EspException
    {
        Set<UserGroupMembership> toAdd = new HashSet<>();
        Set<UserGroupMembership> toDelete = new HashSet<>();
        
        if (null != promotedUsers){
            for (User u : promotedUsers){
                List<UserCatalogInternalInfo> catalogInfos = db.getCatalogMembershipsForUser(u.getUuid());
                if (null != catalogInfos){
                	for (UserCatalogInternalInfo info : catalogInfos){
	                    toAdd.add(new UserGroupMembership(u.getName(), info.getCatalogUuid(), info.getRoleUuid()));
                	}
                }
                
                toAdd.add(new UserGroupMembership(u.getName(), "8B63F84B-5139-4a33-841B-5CAA6052743E", null));
            }
        }
        
        if (null != demotedUsers){
            for (User u : demotedUsers){
                toDelete.add(new UserGroupMembership(u.getName(), "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0", null));
                toDelete.add(new UserGroupMembership(u.getName(), "8B63F84B-5139-4a33-841B-5CAA6052743E", null));
                toDelete.add(new UserGroupMembership(u.getName(), "*", null));
            }
        }
        
        if (!toAdd.isEmpty() || !toDelete.isEmpty()) {
            UpdateCatalogMembershipsFromIdentityMappings.updateDirectoryServiceMappingsFromUserCatalogInternalInfo(db,
                    ManagerUtils.getDirectoryService(), toAdd, toDelete);
        }
    }
}
