package dalveza.portfolio.server.directoryservices;

import dalveza.esp.util.MacPList;
import dalveza.esp.util.PasswordUtils;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInternalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransientSyncData {

    private static Logger log = LoggerFactory.getLogger(TransientSyncData.class);
    
    // backreferences to complete state:
    // NOTE: these are not public because they should not be used 
    // beyond the scope of the Synchronize Users job:
    DirectoryServiceState serviceState;
    CatalogMembershipState membershipState;

    // missing mapped catalog GUIDs:
    private Set<String> missingMappedCatalogGuids;
    
    // GUIDs of identity mappings to delete:
    private Set<String> mappingsToDeleteGuids;
    
    // users to demote:
    private Set<String> userNamesToDemote;
    
    // users to create beyond promotions:
    private Set<String> userNamesToCreate;

    // users to delete:
    private Set<String> userGuidsToDelete = new HashSet<String>();
    
    // built set of users to add:
    private Set<User> usersToAdd;
    
    // maps <userName> -> <set of mapped group guids> where old account name 
    // is still in system but new mapped workgroup GUIDs have been mapped to it:
    private Map<String,Set<String>> oldMappedUserToNewMappedWorkgroupGuids = new HashMap<String, Set<String>>();
    
    // maps <userName> -> <set of mapped group guids> for new accounts:
    private Map<String,Set<String>> newMappedUserToMappedWorkgroupGuids = new HashMap<String, Set<String>>();
    
    // maps <userGuid> -> <set of previously-mapped group guids> where user 
    // still has membership in workgroups that are no longer mapped:
    private Map<String,Set<String>> oldUserGuidsToWorkgroupNoLongerMappedGuids = new HashMap<String, Set<String>>();
    
    // users to promote (keyed on user name => user to promote):
    private Map<String,User> usersToPromoteByName = new HashMap<String, User>();
    
    // promoted users list:
    private List<User> usersToPromote = new ArrayList<User>();
    
    // maps <userGuid> -> <set of mapped group guids> for workgroups that 
    // should be mapped for promoting user based on membership in AD:
    private Map<String,Set<String>> promotingUserGuidsNeedToMapToWorkgroupGuids = new HashMap<String, Set<String>>();

    // built set of workgroup GUIDs needing to be added or updated based 
    // on transfered mapping of old accounts + addition of new accounts in system:
    private Set<String> catalogGuidsToUpdate;
    
    // built list of manual mappings to add/update for promoting users needing 
    // manual mapping due to membership in AD-mapped workgroups:
    private List<IdentityMapping> identityMappingsToAddOrUpdate = new ArrayList<IdentityMapping>();
    
    // built list of catalog memberships to add or replace (if present) to assign
    // permissions on workgroups to user items in system:
    private List<UserCatalogInternalInfo> catalogMembershipsToAddOrUpdate = new ArrayList<UserCatalogInternalInfo>();
    
    private Map<String,Set<String>> catalogMembershipsToRemove = new HashMap<String,Set<String>>();
    
    public TransientSyncData(DirectoryServiceState serviceState, 
                             CatalogMembershipState membershipState) {
        
        this.serviceState = serviceState;
        this.membershipState = membershipState;
    }
    
    public void appendMissingMappedCatalogGuid( String catalogGuid ) {
        if ( null == missingMappedCatalogGuids )
            missingMappedCatalogGuids = new HashSet<String>();
        missingMappedCatalogGuids.add( catalogGuid );
    }

    public void appendMappingToDelete( IdentityMapping mapping ) {
        if ( null == mappingsToDeleteGuids )
            mappingsToDeleteGuids = new HashSet<String>();
        mappingsToDeleteGuids.add( mapping.getUuid() );
    }
    
    public Set<String> getMissingMappedWorkgroupGuids() {
        return missingMappedCatalogGuids;
    }
    
    public void setUserNamesToDemote( Set<String> userNamesToDemote ) {
        this.userNamesToDemote = userNamesToDemote;
    }
    
    public void setUserNamesToCreate( Set<String> userNamesToCreate ) {
        this.userNamesToCreate = userNamesToCreate;
    }
    
    public boolean hasUsersToAdd() {
        return ( null != usersToAdd && !usersToAdd.isEmpty());
    }

    public boolean hasUsersToDelete() {
        return ( null != userGuidsToDelete && !userGuidsToDelete.isEmpty() );
    }

    public void setOldMappedUserNewMappedWorkgroupGuids( String userName, 
                                                         Set<String> wgGuids ) {
        
        oldMappedUserToNewMappedWorkgroupGuids.put(userName, wgGuids);
    }
    
    public void setNewMappedUserToMappedWorkgroupGuids( String userName, 
                                                        Set<String> wgGuids ) {
        
        newMappedUserToMappedWorkgroupGuids.put(userName, wgGuids);
    }
    
    public void setOldUserGuidToWorkgroupNoLongerMappedGuids( String userGuid, 
                                                              Set<String> wgGuids ) {
        
        oldUserGuidsToWorkgroupNoLongerMappedGuids.put(userGuid, wgGuids);
    }
    public void appendUserGuidToDelete( String guid ) {
        userGuidsToDelete.add( guid );
    }
    
    public void setPromotingUserGuidsNeedToMapToWorkgroupGuids( String userGuid, 
                                                                Set<String> wgGuids ) {
        
        promotingUserGuidsNeedToMapToWorkgroupGuids.put(userGuid, wgGuids);
    }

    public Set<User> getUsersToAdd() {
        return usersToAdd;
    }
    
    public void buildUsersToAdd( DirectoryServiceDescription service ) {
        
        usersToAdd = new HashSet<User>();
        
        // build list of new system users and create resolved user objects:
        for ( String userName : userNamesToCreate ) {
        
            String userDN = serviceState.getUserDNForAccountName( userName );
            DirectoryServiceQueryResultItem item = serviceState.getCachedQueryResultItem( userDN );
            Map<String,String> ldapAttributes = item.getAttributesAsMap();
            
            User u = new User();
            u.setName( userName );
            u.setLongName( fullNameFromLdapAttributes( ldapAttributes ) );
            
            String email = emailAddressFromLdapAttributes( ldapAttributes, userName );
            if ( null != email )
                u.setEmail( email );
            
            u.setLdapSourceDN( userDN );
            u.setFromLDAP( true );
            u.setIdentSvcUuid( serviceState.serviceUuid );
            u.setPassword( PasswordUtils.hash( UUID.randomUUID().toString() ) );
            
            usersToAdd.add( u );
        }
    
    }
    
    public void buildCatalogMembershipsToUpdate( List<User> addedUsers ) {
        
        // NOTE: needs to run AFTER the above list is built.

        catalogGuidsToUpdate = new HashSet<String>();
        
        // add permissions to all newly added items based on the mappings they 
        // have with ESP workgroups as per AD/OD membership:
        if ( null != addedUsers ) {
            
            for ( User u : addedUsers ) {
                
                Set<String> catalogGuids = newMappedUserToMappedWorkgroupGuids.get( u.getName() );
                addCatalogMemberships(u, catalogGuids);
            }
        }
        
        // transfer all old permissions to the new user items based on mappings 
        // built earlier and added to the mapping map:
        Set<String> oldUserNames = oldMappedUserToNewMappedWorkgroupGuids.keySet();
        
        for ( String shortName : oldUserNames ) {
            
            String oldUserGuid = membershipState.getUserGuidByName( shortName );
            User u = membershipState.getUserForGuid(oldUserGuid);
            Set<String> catalogGuids = oldMappedUserToNewMappedWorkgroupGuids.get( shortName );
            addCatalogMemberships(u, catalogGuids);
        }
                
        // remove all memberships for old user items for workgroups no longer 
        // mapped:
        Set<String> removeUserGuids = oldUserGuidsToWorkgroupNoLongerMappedGuids.keySet();
        
        for ( String userGuid : removeUserGuids ) {
            
            Set<String> catalogGuids = oldUserGuidsToWorkgroupNoLongerMappedGuids.get( userGuid );
            
            for ( String catalogGuid : catalogGuids ) {
                
                Set<String> userGuids = catalogMembershipsToRemove.get( catalogGuid );
                if ( userGuids == null ) {
                    
                    userGuids = new HashSet<String>();
                    catalogMembershipsToRemove.put( catalogGuid, userGuids );
                }
                
                catalogGuidsToUpdate.add( catalogGuid );
                userGuids.add( userGuid );
            }
        }
    }

    private void addCatalogMemberships( User u, Set<String> catalogGuids ) {
        
        String userDN = u.getLdapSourceDN();
        
        if (userDN == null || userDN.isEmpty()) userDN = serviceState.getUserDNForAccountName( u.getName() );

        Map<String, String> m = serviceState.getWorkgroupRoleMapForUserDN(userDN);
        for ( String catalogGuid : catalogGuids ) {
            
            UserCatalogInternalInfo uci = new UserCatalogInternalInfo();
        
            uci.setUserUuid(u.getUuid());
            uci.setCatalogUuid(catalogGuid);
            
            String roleUuid = m.get(catalogGuid);
            if (null == roleUuid) {
                
                roleUuid = m.get( "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0" );
            }
            uci.setRoleUuid( roleUuid );
            
            catalogMembershipsToAddOrUpdate.add( uci );
        }
    }
    
    public List<UserCatalogInternalInfo> getCatalogMembershipsToAddOrUpdate() {
        
        return catalogMembershipsToAddOrUpdate;
    }
    
    public Map<String,Set<String>> getCatalogMembershipsToRemove() {
        
        return catalogMembershipsToRemove;
    }
    
    public boolean hasUsersToDemote() {
        
        return ( null != userNamesToDemote && !userNamesToDemote.isEmpty() );
    }

    public Set<String> getUserNamesToDemote() {
        
        return userNamesToDemote;
    }
    
    public Set<String> getUserGuidsToDelete() {
        
        return userGuidsToDelete;
    }

    public boolean hasCatalogMembershipsToAddOrUpdate() {
        
        return ( null != catalogMembershipsToAddOrUpdate && !catalogMembershipsToAddOrUpdate.isEmpty() );
    }

    public boolean hasUsersToPromote() {
        
        return ( null != usersToPromote && !usersToPromote.isEmpty() );
    }

    public Map<String,User> getUsersToPromoteByName() {
        
        return usersToPromoteByName;
    }
    
    public void addUserToPromote( User u ) {

        usersToPromoteByName.put( u.getName(), u );
    }

    public boolean hasIdentityMappingsToAddOrUpdate() {
        
        return ( null != identityMappingsToAddOrUpdate && !identityMappingsToAddOrUpdate.isEmpty() );
    }
    
    public List<IdentityMapping> getIdentityMappingsToAddOrUpdate() {
        
        return identityMappingsToAddOrUpdate;
    }
    
    public void buildAddAndUpdateIdentityMappings() {
        
        Set<String> userGuids = promotingUserGuidsNeedToMapToWorkgroupGuids.keySet();
        Map<String,IdentityMapping> identityMappings = new HashMap<String,IdentityMapping>();
        
        if ( null != userGuids ) {
            
            for ( String userGuid : userGuids ) {
                
                User u = membershipState.getUserForGuid( userGuid );
                String userDN = serviceState.getUserDNForAccountName( u.getName() );
                
                Set<String> catalogGuids = promotingUserGuidsNeedToMapToWorkgroupGuids.get( u.getUuid() );
                
                for ( String catalogGuid : catalogGuids ) {
                    
                    if ( serviceState.isIncludedInGroupMapping(userDN, "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0") )
                        continue;
                    
                    // check mapping map for already-added mapping first:
                    IdentityMapping mapping = identityMappings.get( catalogGuid );
                    
                    if ( null == mapping ) 
                        mapping = serviceState.getMappingForGroupGuid( catalogGuid );

                    if ( null == mapping ) {
                        
                        // create new mapping record for this workgroup:
                        mapping = new IdentityMapping();
                        mapping.setTargetGroupGuid( catalogGuid );
                        mapping.setIdentityServiceUuid( serviceState.serviceUuid );
                        mapping.setUuid( UUID.randomUUID().toString().toUpperCase() );
                    } 

                    // create a new entry + add it to mapping:
                    IdentityMappingEntry entry = new IdentityMappingEntry();
                    entry.setSourceDN( userDN );
                    entry.setSourceType( 3 );
                    entry.setMapping( mapping );

                    // now add the new entry to the mapping (if not already present):
                    if ( !mapping.getEntries().contains( entry ) )
                        mapping.getEntries().add( entry );
                    
                    // finally save mapping in mapping map:
                    identityMappings.put( catalogGuid, mapping );
                }
            }

            identityMappingsToAddOrUpdate.addAll( identityMappings.values() );
            
            // find all mappings for the source DNs that are no longer bound to AD
            // records, but for which there are mapping entries, and remove those
            // entries:
            
            // find all existing mappings:
            for ( String catalogGuid : serviceState.getAllMappedWorkgroupGuids() ) {
                
                IdentityMapping mapping = serviceState.getMappingForGroupGuid( catalogGuid );
                
                if ( null == mapping )
                    continue;
                
                // walk its entries and mark all entries with deleted users:
                Set<IdentityMappingEntry> entriesToRemove = new HashSet<IdentityMappingEntry>();

                for ( IdentityMappingEntry entry : mapping.getEntries() ) {
                    
                    if ( serviceState.getMissingSourceDNs().contains( entry.getSourceDN() ) )
                        entriesToRemove.add( entry );
                }
                
                if ( !entriesToRemove.isEmpty() ) {
                    
                    for ( IdentityMappingEntry entry : entriesToRemove )
                        mapping.getEntries().remove( entry );
                    
                    // add mapping for updating if it has not already been added:
                    if ( !identityMappingsToAddOrUpdate.contains( mapping ) )
                        identityMappingsToAddOrUpdate.add( mapping );
                }
            }
        }
    }
    
    public void buildUsersToPromote() {
        
        Set<String> userNames = usersToPromoteByName.keySet();
        
        for ( String userName : userNames ) {
            
            // get the already-retrieved user:
            User retrievedUser = usersToPromoteByName.get( userName );
            
            // copy in source AD information:
            User updateUser = new User();
            String userNameFromLdap;

            // only set its name if it is similar (case-insensitive) to the user to promote:
            userNameFromLdap = retrievedUser.getName();
            if ( null != userNameFromLdap && !userNameFromLdap.isEmpty() )
                
                if ( !userNameFromLdap.equals( userName ) &&
                     userNameFromLdap.equalsIgnoreCase( userName ) ) {
                    
                    updateUser.setName( userNameFromLdap );
                }
            
            // get the source LDAP information:
            String userDN = serviceState.getUserDNForAccountName( userNameFromLdap );
            DirectoryServiceQueryResultItem ldapItem = serviceState.getCachedQueryResultItem( userDN );
            Map<String,String> ldapAttributes = ldapItem.getAttributesAsMap();

            // if current retrieved user is missing an email address, replace it with 
            // the one from LDAP. Do NOT override an email address already set.
            String oldEmail = retrievedUser.getEmail();
            if ( null == oldEmail || oldEmail.isEmpty() ) {
            
                updateUser.setEmail( ldapAttributes.get("mail") );
            }
            
            // also set LDAP info:
            updateUser.setLdapSourceDN( userDN );
            updateUser.setFromLDAP( true );
            updateUser.setIdentSvcUuid( serviceState.serviceUuid );
            
            // add now-updated user object to be saved:
            usersToPromote.add( updateUser );
        }
    }
    
    public List<User> getUsersToPromote() {
        
        return usersToPromote;
    }
    
    public static String fullNameFromLdapAttributes( Map<String,String> ldapAttributes ) {
        
        String fullName = ldapAttributes.get("name");
        if ( fullName == null )
            fullName = ldapAttributes.get("cn");
        return fullName;

    }
    
    public static String emailAddressFromLdapAttributes( Map<String,String> ldapAttributes, 
                                                         String userName ) {
        
        // first check standard mail attribute:
        String email = ldapAttributes.get("mail");
        if ( email == null ) {
            
            // check for OpenDirectory-mail attribute value in extended PList XML:
            String mailPListTextXML = ldapAttributes.get( "apple-user-mailattribute" );
            
            if ( mailPListTextXML != null ) {
                
                try {
                    
                    Map<String,Object> mailMap = MacPList.parseFlatMacPListXML(mailPListTextXML);
                    String suffix = (String) mailMap.get("kMailAccountLocation");

                    if ( suffix != null ) {
                        
                        email = userName + "@" + suffix;
                    }
                }
                catch ( Exception e ) {
                    
                    // ignore;
                }
            }
        }
        
        return email;
    }
}
