/*
 * Applies a batch of user-to-catalog role memberships for an administrator or catalog
 * administrator session. invoke first resolves every named catalog through the cache and validates
 * each entry. It then runs a database transaction that checks that all users, catalogs and roles
 * exist before writing the memberships. After the write it reverts checkouts for Reader or Editor
 * entries and invalidates the catalog data cache for the touched accounts. It syncs memberships to
 * the directory service when a touched user came from LDAP, and bumps each touched catalog's
 * permissions-modified change number. The post-write steps read the transaction's usersByName map,
 * so they rely on execute having filled it.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.directoryservices.UpdateCatalogMembershipsFromIdentityMappings;
import dalveza.portfolio.server.directoryservices.UserGroupMembership;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds or updates catalog memberships for users.
 */
public class AddOrUpdateCatalogMembership implements Invocable<Void>
{
  private String sessionId;
  /**
   * The caller's list as given; invoke walks it twice, and the transaction receives the same
   * reference.
   */
  private List<UserCatalogInfo> memberships;
  
  public AddOrUpdateCatalogMembership(String sessionId, List<UserCatalogInfo> memberships)
  {
    this.sessionId = sessionId;
    this.memberships = memberships;
  }
  
  private static final Logger log = LoggerFactory.getLogger(AddOrUpdateCatalogMembership.class);
  
  public Void invoke() throws DamEspException
  {
    // The null check runs before the session check, so a null list is rejected before
    // authorization is looked at.
    ValidationUtils.checkNullParameter(memberships, "user catalog infos");
    
    // verify session and administrator or catalog administrator
    ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
    
    // ensure catalogs are all valid and verify each membership info
    Map<String, Cache.CatalogInfo> infos = new HashMap<String, Cache.CatalogInfo>();
    // Filled in the second pass with one database-derived membership record per entry, and only
    // used for the directory-service sync.
    Collection<UserGroupMembership> userGroupMemberships = new ArrayList<UserGroupMembership>();
    
    for (UserCatalogInfo i : memberships)
    {
      Cache.CatalogInfo info = null;
      try
      {
        // Any lookup failure is wrapped as a DamEspException, while a null result means no catalog
        // of that name and is reported as invalid parameters.
        info = Cache.getCachedCatalogInfoByName(i.getCatalogName());
      }
      catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }
      
      if (null == info)
      {
        throw new DamEspException(FaultCode.InvalidParameters, "No catalog found for name: " + i.getCatalogName());
      }
      
      // Later lookups lower-case the requested name, so they find this entry when the cached name
      // differs from it only in case.
      infos.put(info.catalogName.toLowerCase(), info);
      
      // validate fields for the membership
      UserCatalogInfo.validate(i);
    }
    
    // The transaction checks users, catalogs and roles against the database and then writes all
    // memberships; any failure is logged and rethrown, so none of the steps below run.
    AddOrUpdateCatalogMembershipTransaction transaction = new AddOrUpdateCatalogMembershipTransaction(memberships);
    try
    {
      transaction.execute();
    }
    catch (Exception e)
    {
      log.error("Unable to update catalog memberships", e);
      throw DamEspException.damEspExceptionForException(e);
    }
    
    // revert checkouts if necessary
    Set<String> updatedUsers = new HashSet<String>();
    // Holds catalog GUIDs, so a catalog named by several entries gets its change number
    // incremented only once at the end.
    Set<String> catalogsWithPermissionChanges = new HashSet<String>();
    for (UserCatalogInfo i : memberships)
    {
      // The match is case-sensitive, so only role names spelled exactly "Reader" or "Editor" have
      // the account's checkouts in that one catalog reverted.
      if ("Reader".equals(i.getRoleName()) || "Editor".equals(i.getRoleName()))
      {
        String catalogId = infos.get(i.getCatalogName().toLowerCase()).catalogGuid;
        ImplementationUtils.revertCheckoutsForUser(i.getAccountName(), new HashSet<String>(Arrays.asList(new String[]{catalogId})));
      }
      
      // Account names are collected as given, without lower-casing, for the cache invalidation
      // after the loop.
      updatedUsers.add(i.getAccountName());
      catalogsWithPermissionChanges.add(infos.get(i.getCatalogName().toLowerCase()).catalogGuid);
      
      // add to our update collection for user catalog memberships
      UserGroupMembership m = new DB().getUserCatalogMemebershipsForUserCatalogInfo(i);
      userGroupMemberships.add(m);
    }
    
    // Runs once, after all checkouts are reverted, with every touched account name.
    SessionFactory.getInstance().invalidateCatalogDataCache(null, updatedUsers);
    
    // If any of the updated users come from LDAP, update the directory service mappings
    if (0 < userGroupMemberships.size())
    {
      Collection<UserGroupMembership> ldapMemberships = new ArrayList<UserGroupMembership>();
      
      for (UserGroupMembership m : userGroupMemberships)
      {
        String userName = m.userAccountName;
        
        if (null != userName)
        {
          // Keys in usersByName were lower-cased in collectAndCheckNames, so the lookup
          // lower-cases too; a missing user is skipped.
          User u = transaction.usersByName.get(userName.toLowerCase());
          
          if (null != u)
          {
            if (u.isFromLDAP())
            {
              ldapMemberships.add(m);
            }
          }
        }
      }
      
      // Once at least one LDAP user is present, the whole userGroupMemberships collection is
      // handed to the directory-service update.
      if (!ldapMemberships.isEmpty())
      {
        // if ldap is configured, update mappings in LDAP
        try
        {
          // A null service means none is configured and the sync is skipped; exceptions are only
          // logged because the memberships are already written.
          DirectoryServiceDescription service = ManagerUtils.getDirectoryService();
          if (null != service)
          {
            UpdateCatalogMembershipsFromIdentityMappings.updateDirectoryServiceMappingsFromUserCatalogInternalInfo(new DB(), service, userGroupMemberships, null);
          }
        }
        catch (Exception e)
        {
          // don't fail here!
          log.error("Unable to update identity mappings", e);
        }
      }
    }
    
    // increment affected catalogs for permissions modified status...
    for (String catalogId : catalogsWithPermissionChanges)
    {
      // Runs once per distinct catalog GUID, after the write, cache invalidation and directory
      // sync.
      Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.permissionsModified);
    }
    
    return null;
  }
  
  /**
   * Resolves every name in the batch inside one database transaction before writing, and exposes
   * usersByName to invoke afterwards.
   */
  private static class AddOrUpdateCatalogMembershipTransaction extends DB.Transaction<Void>
  {
    AddOrUpdateCatalogMembershipTransaction(List<UserCatalogInfo> memberships)
    {
      super(new DB());
      this.memberships = memberships;
    }
    
    private Map<String, Catalog> catalogsByName = new HashMap<String, Catalog>();
    private Map<String, Role> rolesByName = new HashMap<String, Role>();
    /**
     * Package-visible so invoke can check whether each touched user came from LDAP.
     */
    Map<String, User> usersByName = new HashMap<String, User>();
    
    private List<UserCatalogInfo> memberships;
    
    @Override
    public Void runDatabaseCommands() throws Exception
    {
      // A null or empty list returns without querying, which leaves all three maps empty.
      if (null == memberships || 0 == memberships.size())
      {
        // nothing to do...
        return null;
      }
      
      // collect all names
      collectAndCheckNames();
      
      // add or update memberships
      if (null != memberships)
      {
        // Reached only after every name resolved, because any missing one throws before this
        // write.
        db.addOrUpdateCatalogMemberships(memberships);
      }

      return null;
    }
    
    /**
     * Fills each map with lower-cased names mapped to null, then replaces the values with the rows
     * the db returns; a key still null afterwards was not found and throws InvalidParameters. For
     * example, accounts "Ann" and "ann" collapse into the single key "ann" and are queried once.
     */
    private void collectAndCheckNames() throws Exception
    {
      // collect names
      for (UserCatalogInfo uci : memberships)
      {
        usersByName.put(uci.getAccountName().toLowerCase(), null);
        catalogsByName.put(uci.getCatalogName().toLowerCase(), null);
        rolesByName.put(uci.getRoleName().toLowerCase(), null);
      }
      
      // get the users for the names and ensure they all exist
      List<User> users = db.getUsersForNames(usersByName.keySet());
      for (User u : users)
      {
        // Returned names are lower-cased so they overwrite the null placeholders set above.
        usersByName.put(u.getName().toLowerCase(), u);
      }
      
      for (String name : usersByName.keySet())
      {
        if (null == usersByName.get(name))
        {
          // The message carries the lower-cased key, not the caller's original spelling.
          throw new DamEspException(FaultCode.InvalidParameters, "No user found for name: " + name);
        }
      }
      
      // get the catalogs for the names and ensure they all exist
      List<Catalog> catalogs = db.getCatalogsForNames(catalogsByName.keySet());
      for (Catalog c : catalogs)
      {
        catalogsByName.put(c.getName().toLowerCase(), c);
      }

      for (String name : catalogsByName.keySet())
      {
        if (null == catalogsByName.get(name))
        {
          throw new DamEspException(FaultCode.InvalidParameters, "No catalog found for name: " + name);
        }
      }
      
      // get the roles for the names and ensure they all exist
      List<Role> roles = db.getRolesForNames(rolesByName.keySet());
      for (Role r : roles)
      {
        rolesByName.put(r.getName().toLowerCase(), r);
      }

      for (String name : rolesByName.keySet())
      {
        if (null == rolesByName.get(name))
        {
          throw new DamEspException(FaultCode.InvalidParameters, "No role found for name: " + name);
        }
      }
    }
  };
}
