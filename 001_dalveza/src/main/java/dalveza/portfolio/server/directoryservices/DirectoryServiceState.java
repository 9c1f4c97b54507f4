package dalveza.portfolio.server.directoryservices;

import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory state of a directory service sync: the identity mappings and
 * the lookup maps built from them and from the LDAP query results.
 */

public class DirectoryServiceState 
    {




        private static final Logger log = LoggerFactory.getLogger( DirectoryServiceState.class );


        
        // basic per sync identity
        /**
         * This is the UUID of the DirectoryServiceDescription;
         */
        String serviceUuid;


        
        /**
         * The mappings this state was built from
         */
        List<IdentityMapping> mappings = new ArrayList<>();
        /**
         * The INVERSE of <catalogGuidsByIdentityMappingGuid> : maps a catalog guid
         * to its mapping
         */
        Map<String, IdentityMapping> mappingsByCatalogGuid = new HashMap<>();
        /**
         * Maps the uuid of a mapping to the catalog guid of its target workgroup.
         */
        Map<String, String> catalogGuidsByIdentityMappingGuid = new HashMap<>();
        
        
        /**
         * Maps the distinguished name directly referenced by a mapping entry
         * to the mapping that references it.
         * 
         * NB, there can be many mappings associated with each source DN
         * 
         */
        Map<String, List<IdentityMapping>> entrySourceDNToMappingsMap = new HashMap<>();
        /**
         * Maps the distinguished name of an individual mapping entry
         * to the mapping entry itself.
         */
        Map<String, IdentityMappingEntry> entrySourceDNToMappingEntryMap = new HashMap<>();

        /**
         * Maps the distinguished name of a container LDAP object (OU, Role, Group, etc)
         * to a list of children belonging to the object.  The children are
         * always user dns.
         */
        Map<String, List<String>> parentToChildUserDNs = new HashMap<>();

        /**
         * Maps discovered source dns to the results of querying each.
         */
        Map<String, DirectoryServiceQueryResultItem> sourceDNToQueryResultItem = new HashMap<>();

        

        
        /**
         * Maps user names to user DNs based on the acct name in the user query results
         * These aren't populated continuously, they are populated on certain operations
         */
        Map<String, String> userAccountNameToUserDN = new HashMap<>();
        /**
         * Maps user DNs to user names based on the acct name in the user query results
         * These aren't populated continuously, they are populated on certain operations
         */
        Map<String, String> userDNToUserAccountName = new HashMap<>();
        /**
         * Maps user DNs to a set of mappings that reference them.  As we process
         * them, we will add mapping UUIDs to the sets appropriate to the 
         * user DNs.
         */
        Map<String, Set<String>> userDNToMappingUUIDs = new HashMap<>();
        
        /**
         * Maps the distinguished names of LDAP items to a workgroup guid -> role guid map,
         * so that role assignments can be handed down to their children.
         * The first role set for a workgroup is kept.
         */
       Map<String, Map<String, String>> ldapDNToWorkgroupGuidToRoleGuidMap = new HashMap<>();


        /**
         * Tracks all excluded user distinguished names for specific guids.  These
         * don't have to have all existed or be tracked anywhere else.
         */
        Map<String, Set<String>> groupGuidToExcludedUserDN = new HashMap<>();


        /**
         * Set of user distinguished names that have been excluded from all groups. 
         */
        Set<String> completelyExcludedDNs = new HashSet<>();
        

        
        /**
         * Contains all dns that don't have anything backing them.
         */
        Set<String> missingSourceDNs = new HashSet<>();
        
        
        
        
        
        
        public DirectoryServiceState( String directoryServiceDescriptionUUID )
            {
                serviceUuid = directoryServiceDescriptionUUID;
            }

        
        
        /**
         * @param mappings 
         */
        public void setMappingsAndBuildRelatedMaps( List<IdentityMapping> mappings )
            {
                // clear the list to prevent dupes and then repopulate it
                this.mappings.clear();
                if (null != mappings )
                    {
                        this.mappings.addAll( mappings );

                        for ( IdentityMapping im : this.mappings )
                            {
                                // populate mapping by group guid map
                                String catalogGuidForThisMapping = im.getTargetGroupGuid();
                                mappingsByCatalogGuid.put( catalogGuidForThisMapping, im );
                                // build guids map to speed up the easy stuff
                                catalogGuidsByIdentityMappingGuid.put( im.getUuid(), catalogGuidForThisMapping );

                                Collection<IdentityMappingEntry> closIme = im.getEntries();
                                for ( IdentityMappingEntry ime : closIme )
                                    {
                                        String sourceDN = ime.getSourceDN();
                                        // 1, append a reference to the mapping in the entrySourceDNToMappingsMap
                                        List<IdentityMapping> mappingsFromThisDN = entrySourceDNToMappingsMap.get( sourceDN );
                                        if ( null == mappingsFromThisDN )
                                            {
                                                mappingsFromThisDN = new ArrayList<>();
                                                entrySourceDNToMappingsMap.put( sourceDN, mappingsFromThisDN );
                                            }
                                        if ( !mappingsFromThisDN.contains( im ) )
                                            {
                                                mappingsFromThisDN.add( im );
                                            }
                                        entrySourceDNToMappingEntryMap.put( sourceDN, ime );

                                        // 2, IF it is a user (source type 3), add it to userDNToMappingUUIDs so we can process it later
                                        if ( 3 == ime.getSourceType().intValue() )
                                            {
                                                Set<String> userMappingUuids = userDNToMappingUUIDs.get( ime.getSourceDN() );
                                                if ( null == userMappingUuids )
                                                    {
                                                        userMappingUuids = new HashSet<>();
                                                        userDNToMappingUUIDs.put( ime.getSourceDN(), userMappingUuids );
                                                    }
                                                userMappingUuids.add( im.getUuid() );
                                            } 
                                        // IF it is an excluded user (source type 4), record the exclusion for this catalog guid
                                        else if ( 4 == ime.getSourceType().intValue()  )
                                            {
                                                Set<String> excludedDNs = groupGuidToExcludedUserDN.get( catalogGuidForThisMapping );
                                                if ( excludedDNs == null )
                                                    {
                                                        excludedDNs = new HashSet<>();
                                                        groupGuidToExcludedUserDN.put( catalogGuidForThisMapping, excludedDNs );
                                                    }
                                                excludedDNs.add( ime.getSourceDN() );
                                            }


                                        // 3, add its role
                                        String roleGuid = ime.getRoleOverrideGuid();
                                        if ( null != roleGuid && 0 < roleGuid.length() )
                                            {
                                                setSubjectRoleInCatalog( sourceDN, catalogGuidForThisMapping, roleGuid );
                                            }
                                    }


                            } // fini for each identitymapping
                            
                    } // fini if mappings is non null
            }




        public Set<String> getAllMappedSourceDNs()
            {
                return this.entrySourceDNToMappingsMap.keySet();
            }


        /* ======================================================
            Various gets and sets, most low level, nothing special
           ====================================================== */
        public Integer getEntrySourceType( String dn )
            {
                return this.entrySourceDNToMappingEntryMap.get( dn ).getSourceType();
            }
        

        
        public DirectoryServiceQueryResultItem getCachedQueryResultItem( String sourceDN )
            {
                return sourceDNToQueryResultItem.get( sourceDN );
            }
       
        
        
        public List<String> getChildUserDNs( String parentSourceDN )
            {
                return parentToChildUserDNs.get( parentSourceDN );
            }



        public void addMissingSourceDN( String dn )
            {
                missingSourceDNs.add( dn );
            }
        
        
                
        public void cacheQueryResultItem( String sourceDN, DirectoryServiceQueryResultItem ldapItem )
            {
                sourceDNToQueryResultItem.put( sourceDN, ldapItem );
            }
       
        
        
        public void setChildUserDNs( String sourceDN, List<String> childDNs )
            {
                parentToChildUserDNs.put( sourceDN, childDNs );
            }
        
        
        
        public String getCatalogGuidForMappingUUID( String uuid )
            {
                return catalogGuidsByIdentityMappingGuid.get( uuid );
            }
        
        
        
        public Set<String> getExcludedUserDNsForWogrkoup( String guid )
            {
                return ( null != this.groupGuidToExcludedUserDN )? this.groupGuidToExcludedUserDN.get( guid ): null;
            }
    
        
        
        /**
         * Figure out which mappings reference this dn as an entry source.
         * Return their UUIDs as strings.
         * @param ldapDN
         * @return 
         */
        public List<String> getMappingUUIDsForEntrySourceDN( String ldapDN )
            {
                List<IdentityMapping> idms = this.entrySourceDNToMappingsMap.get( ldapDN );
                Set<String> uuids = new HashSet<>();
                for ( IdentityMapping im: idms )
                    {
                        uuids.add( im.getUuid() );
                    }
                return new ArrayList<>( uuids );
            }
        
        
        
        public void appendMappingUuidForUserDN( String userDN, String mappingUuid )
            {
                Set<String> uuids = this.userDNToMappingUUIDs.get( userDN );
                if ( uuids == null )
                    {
                        uuids = new HashSet<>();
                        this.userDNToMappingUUIDs.put( userDN, uuids );
                    }
                uuids.add( mappingUuid );
            }

        
        
        /**
         * Copies the workgroup roles of the parent item to the child item.
         * @param childDN - the LDAP DN of the CHILD item getting the mapping
         * @param parentDN - (first) LDAP DN of the PARENT item
         */
        public void setChildItemRoleInWorkgroupByParent( String childDN, String parentDN )
            {
                Map<String, String> workgroupRoleMap = this.ldapDNToWorkgroupGuidToRoleGuidMap.get( parentDN );
                if ( workgroupRoleMap == null )
                    {
                        return;
                    }
                Set<String> wgGuids = workgroupRoleMap.keySet();
                for( String wgGuid: wgGuids )
                    {
                        String roleGuid = workgroupRoleMap.get( wgGuid );
                        this.setSubjectRoleInCatalog( childDN, wgGuid, roleGuid );
                    }
            }
        
        
        
        public void appendMappingUuidsForUserDN( String userDN, Collection<String> mappingUuids )
            {
                Set<String> uuids = this.userDNToMappingUUIDs.get( userDN );
                if ( uuids == null )
                    {
                        uuids = new HashSet<>();
                        this.userDNToMappingUUIDs.put( userDN, uuids );
                    }
                uuids.addAll( mappingUuids );
            }
        
        
        
        public Set<String> getAllMappedLdapUserAccountNames()
            {
                return userAccountNameToUserDN.keySet();
            }
        
        
        
        public Set<String> getAllMappedWorkgroupGuids()
            {
                return this.mappingsByCatalogGuid.keySet();
            }
            
        
        
        private void setSubjectRoleInCatalog(String ldapDN, String workGroupGuid, String roleGuid) 
            {
                if ( null != roleGuid 
                     && 0 != roleGuid.length() )
                    {
                        Map<String, String> catalogRoleMap =  ldapDNToWorkgroupGuidToRoleGuidMap.get( ldapDN );
                        if ( null == catalogRoleMap )
                            {
                                catalogRoleMap = new HashMap<>();
                                ldapDNToWorkgroupGuidToRoleGuidMap.put( ldapDN, catalogRoleMap );
                            }
                        if ( !catalogRoleMap.containsKey( workGroupGuid ) )
                            {
                                catalogRoleMap.put( workGroupGuid, roleGuid );
                            }
                    } 
            }
        
        
        
        /**
         * If a source DN maps to a user, this method will create a mapping
         * from that user's LDAP account acct name to the user's DN, and back.
         * Users named "administrator" are dropped from the query results.
         */
        public void buildUserAccountNameToDNMap()
            {
                Set<String> allDNs = sourceDNToQueryResultItem.keySet();
                // iterate, find users, pull their names, append to list
                Set<String> adminDNsToRemove = new HashSet<String>();
                for ( String dn: allDNs )
                    {
                        DirectoryServiceQueryResultItem item = this.sourceDNToQueryResultItem.get( dn );
                        if ( item != null )
                            {
                                boolean isUser = item.isUser();
                                if ( isUser )
                                    {
                                        // scan for account name and 
                                        String name = getLdapUserItemShortName( item );
                                        if ( name == null )
                                            {
                                                log.warn( "LDAP user item had no account name: " + item.getDn() );
                                                continue;

                                            }
                                        if ( name.equalsIgnoreCase( "administrator" ) )
                                            {
                                                log.warn( "Ignoring LDAP user with name " + name );
                                                adminDNsToRemove.add( dn );
                                            }
                                        else
                                            {
                                                userAccountNameToUserDN.put( name, item.getDn() );
                                                userDNToUserAccountName.put( item.getDn(), name );
                                            }
                                    }
                            }
                        else
                            {
                                log.warn( "Failed to retrieve any LDAP item for mapped DN: " + dn );
                                addMissingSourceDN( dn );
                            }
                    }
                // once the iteration is complete, remove the administrator
                for ( String dn: adminDNsToRemove )
                    {
                        sourceDNToQueryResultItem.remove( dn );
                    }
            }

        private static String getLdapUserItemShortName( DirectoryServiceQueryResultItem item )
            {
                String name = null;
                // prefer sAMAccountName, fall back to the uid attribute
                if ( item != null && item.isUser() )
                    {
                        name = item.getAttributeValue( "sAMAccountName" );
                        if ( name == null )
                            {
                                Collection<String> uids = item.getValuesForAttributeName( "uid" );
                                if ( null == uids || uids.size() == 0 )
                                    {
                                        name = null;
                                    }
                                else if ( uids.size() == 1 )
                                    {
                                        name = uids.iterator().next();
                                    }
                                else
                                    {
                                        String dn = item.getDn();
                                        //look through list and match to dn
                                        for ( String uid : uids )
                                            {
                                                String dnStart = "uid=" + uid + ",";
                                                if ( dn.startsWith( dnStart ) )
                                                    {
                                                        name = uid;
                                                        break;
                                                    }
                                            }
                                    }
                            }
                    }
                return name;
            }
        
        

        
        
        
    
        
        
        
        public IdentityMapping removeMappingTargetingWorkgroup( String missingWorkgroup )
            {
                // get the mapping for the group guid
                IdentityMapping mapping = this.getMappingForGroupGuid( missingWorkgroup );
                this.purgeMapping( mapping );
                return mapping;
            }
        
        
        
        public IdentityMapping getMappingForGroupGuid( String missingWorkgroup )
            {
                return this.mappingsByCatalogGuid.get( missingWorkgroup );
            }
        
        
        
        public void purgeMapping( IdentityMapping mapping )
            {
                // first remove the mapping from the list of mappings
                this.mappings.remove( mapping );
                
                // now remove any remaining pointers to that mapping
                mappingsByCatalogGuid.remove( mapping.getTargetGroupGuid() );
                catalogGuidsByIdentityMappingGuid.remove( mapping.getUuid() );
                Set<String> dnSet = entrySourceDNToMappingsMap.keySet();
                for ( String dn: dnSet )
                    {
                        Collection<IdentityMapping> dnMappings = entrySourceDNToMappingsMap.get( dn );
                        dnMappings.remove( mapping );
                    }
                
                // now remove the mapping UUID from all refs in the usermappingUUIDmap
                dnSet = userDNToMappingUUIDs.keySet();
                for ( String dn: dnSet )
                    {
                        Collection<String> mappingUuids = userDNToMappingUUIDs.get( dn );
                        mappingUuids.remove( mapping.getUuid() );
                    }
            }
        
        
        /**
         * Collects the excluded user DNs that are not included in any
         * non-pseudo workgroup mapping they aren't excluded from.  DNs that
         * are included in either of the two pseudo-group mappings are skipped.
         * Does nothing once the set has been built.
         */
        public void buildCompletelyExcludedDNs()
            {
                // only need to do all this if there is nobody in the set yet
                if ( completelyExcludedDNs.size() > 0 )
                    {
                        return;
                    }
                Set<String> wgGuids = this.mappingsByCatalogGuid.keySet();
                    
                // for each of the workgroups, collect a union of their exclusions
                completelyExcludedDNs.clear();
                Set<String> allExcludedDNs = new HashSet<>();
                for ( String wgGuid: wgGuids )
                    {
                        Set<String> excludedDNs = this.groupGuidToExcludedUserDN.get( wgGuid );
                        if ( excludedDNs != null )
                            {
                                allExcludedDNs.addAll( excludedDNs );
                            }
                    }
                // skip the things that are included in the pseudo-group mappings
                Iterator<String> excludedDNIterator = allExcludedDNs.iterator();
                while ( excludedDNIterator.hasNext() )
                    {
                        String excludedDN = excludedDNIterator.next();
                        if ( !this.isIncludedInGroupMapping( excludedDN, "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0" )
                                && !this.isIncludedInGroupMapping( excludedDN, "8B63F84B-5139-4a33-841B-5CAA6052743E" ) )
                            {
                                boolean completelyExcluded = true;
                                for ( String wgGuid: wgGuids )
                                    {
                                        if ( !IdentityMapping.isPseudoWorkgroup( wgGuid ) )
                                            {
                                                Set<String> excludedDNs = this.groupGuidToExcludedUserDN.get( wgGuid );

                                                if ( excludedDNs == null 
                                                        || ! excludedDNs.contains( excludedDN ) )
                                                    {
                                                        // not excluded from this workgroup, but included by it
                                                        if ( isIncludedInGroupMapping( excludedDN, wgGuid ) )
                                                            {
                                                                completelyExcluded = false;
                                                            }
                                                    }
                                                if ( !completelyExcluded )
                                                    {
                                                        break;
                                                    }
                                            }
                                    }
                                if ( completelyExcluded )
                                    {
                                        completelyExcludedDNs.add( excludedDN );
                                    }
                            }
                    }
            }
        
        
        
        /**
         * Given a userDN, return true if it is included by the mapping of
         * this workgroup, directly or as a child of a mapped item, and is
         * not excluded from the workgroup.
         */
        public boolean isIncludedInGroupMapping( String userDN, String wgGuid )
            {
                // check first to see if it is excluded from the group and if so, return false
                Set<String> excludedDNs = this.groupGuidToExcludedUserDN.get( wgGuid );
                if ( ( excludedDNs != null )
                     && ( excludedDNs.contains( userDN ) ))
                    {
                        return false;
                    }
                
                
                
                // get the mapping, grab all of the item DNs
                boolean result = false;
                IdentityMapping mapping = this.getMappingForGroupGuid( wgGuid );
                if ( mapping != null )
                    {
                        Collection<IdentityMappingEntry> entries = mapping.getEntries();
                        // break if result == true
                        for ( IdentityMappingEntry entry : entries )
                            {
                                // if the DN itself is listed in the mapping as a user (source type 3), return true
                                if ( ( entry.getSourceType().intValue() == 3 )
                                        && userDN.equals( entry.getSourceDN() ) )
                                    {
                                        result = true;
                                    }
                                // if the DN is included as a descendant of a non-exclusion entry (source type 4 is an exclusion)
                                else if ( entry.getSourceType().intValue() != 4 )
                                    {
                                        Collection<String> childDNs = this.parentToChildUserDNs.get( entry.getSourceDN() );
                                        if ( ( childDNs != null )
                                                && childDNs.contains( userDN ) )
                                            {
                                                result = true;
                                            }
                                    }
                                
                                // break the loop on any hit
                                if ( result )
                                    {
                                        break;
                                    }
                                
                            }
                    }
                return result;
            }
        
        
        
        public Set<String> getCompletelyExcludedDNs()
            {
                return this.completelyExcludedDNs;
            }
        
        
        
        public String getUserDNForAccountName( String accountName )
            {
                return this.userAccountNameToUserDN.get( accountName );
            }
        
        public String getUserAccountNameForDN( String userDN )
            {
                return this.userDNToUserAccountName.get( userDN );
            }
        

        
        public Set<String> getCatalogGuidsForUserDN( String userDN )
            {
                Set<String> catalogGuids = new HashSet<>();
                Set<String> mappingGuids = this.userDNToMappingUUIDs.get( userDN );
                if ( null != mappingGuids )
                    {
                        for ( String mappingUuid: mappingGuids )
                            {
                                catalogGuids.add( catalogGuidsByIdentityMappingGuid.get( mappingUuid ) );
                            }
                    }
                return catalogGuids;
            }

        
        
        public Set<String> getAllDeepMappedUserDNs()
            {
                return this.userDNToMappingUUIDs.keySet();
            }

        
        
        /**
         * Returns all DNs that are unmatched in LDAP
         * @return 
         */
        public Set<String> getMissingSourceDNs()
            {
                return this.missingSourceDNs;
            }

        
        
        public Set<String> getWorkgroupGuidsForUserDN( String userDN )
            {
                Set<String> workgroupGuids = new HashSet<>();
                Set<String> mappingUuids = this.userDNToMappingUUIDs.get( userDN );
                if ( mappingUuids != null )
                    {
                        for ( String mappingUuid: mappingUuids )
                            {
                                workgroupGuids.add( this.catalogGuidsByIdentityMappingGuid.get( mappingUuid ) );
                            }
                    }
                return workgroupGuids;
            }
        
        
        
        public Map<String,String> getWorkgroupRoleMapForUserDN( String userDN )
            {
                return this.ldapDNToWorkgroupGuidToRoleGuidMap.get( userDN );
            }


    }
