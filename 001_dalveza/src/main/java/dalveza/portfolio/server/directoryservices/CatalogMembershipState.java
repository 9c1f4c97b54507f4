package dalveza.portfolio.server.directoryservices;

import dalveza.portfolio.server.dto.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * The current state of our catalogs,catalog users, and catalog-user-memberships
 * 
 */
public class CatalogMembershipState {

	// catalog ID is key
	Map<String, CatalogState> catalogsByGuid;
	
	// users kept here ONLY by GUID
	Map<String, User> usersByGuid;

	// keyed by user GUID, value is the set of catalog GUIDs
	Map<String, Set<String>> catalogMembershipsByUserGuid;
	Map<String, String> userGuidsByShortName;
	Set<String> ldapUserNames;
	
	// keyed off of user's LDAP DNs, value is GUID
	Map<String, String> userGuidsByLdapDn;

	public CatalogMembershipState() 
	{
		catalogsByGuid = new HashMap<String, CatalogState>();
		usersByGuid = new HashMap<String, User>();
		catalogMembershipsByUserGuid = new HashMap<String, Set<String>>();
		userGuidsByShortName = new HashMap<String, String>();
		ldapUserNames = new HashSet<String>();
		userGuidsByLdapDn = new HashMap<String, String>();
	}

	/**
	 * 
	 * @param catalogGuid required param
	 * @return may be null, if not found
	 */
	public CatalogState getCatalogForGuid(String catalogGuid)
	{
		return this.catalogsByGuid.get(catalogGuid);
	}
	

	/**
	 * 
	 * @param userGuid required param
	 * @return may be null, if not found
	 */
	public User getUserForGuid(String userGuid)
	{
		return this.usersByGuid.get(userGuid);
	}

	/**
	 * 
	 * @return never null
	 */
	public Set<String> getAllLdapUserDNs()
	{
		return this.userGuidsByLdapDn.keySet();
	}
	
	
	/**
	 * 
	 * @param dn
	 * @return may be null, if not found
	 */
	public String getUserGuidForLdapDN(String dn)
	{
		return this.userGuidsByLdapDn.get(dn);
	}

	/**
	 * 
	 * @param userGuid
	 * @return may be null, if user in in no catalogs
	 */
	public Set<String> getCatalogMembershipsForUserGuid(String userGuid)
	{
		return	this.catalogMembershipsByUserGuid.get(userGuid);
	}
	

	/**
	 * 
	 * @return never null
	 */
	public Set<String> getLdapUserNames()
	{
		return this.ldapUserNames;
	}
	
	/**
	 * 
	 * @param shortName
	 * @return may be null, if name not found
	 */
	public String getUserGuidByName(String shortName)
	{
		return this.userGuidsByShortName.get(shortName);
	}
	/**
	 * There is no requirement that all maps be checked prior to update.
	 * 
	 * @param catalog required param
	 */
	public void appendCatalogAndUpdateRelatedMaps(CatalogState catalog)
	{
		String catalogGuid = catalog.getCatalogId();
		
		this.catalogsByGuid.put(catalogGuid, catalog);
		
		Set<String> userGuids = catalog.getMemberGuids();
		
		for( String userGuid : userGuids )
		{
			appendUserToCatalogMembership(userGuid, catalogGuid);
		}
	}
	
	
	/**
	 * There is no requirement that all maps be checked prior to update.
	 * 
	 * @param userGuid required param
	 * @param catalogGuid required param
	 */
	public void appendUserToCatalogMembership(String userGuid, String catalogGuid)
	{
		Set<String> catalogGuidsForUser = this.catalogMembershipsByUserGuid.get(userGuid);
		
		if(null == catalogGuidsForUser)
		{
			catalogGuidsForUser = new HashSet<String>();
			this.catalogMembershipsByUserGuid.put(userGuid, catalogGuidsForUser);
		}
		
		catalogGuidsForUser.add(catalogGuid);
	}
	
	
	/**
	 * There is no requirement that all maps be checked prior to update.
	 * 
	 * @param user required param
	 * @param shortName if null or blank, the user's name is used
	 * @param fromLdap if null, the user's own LDAP flag is used
	 */
	public void appendUserToRelevantMaps(User user, String shortName, Boolean fromLdap)
	{
		String userGuid = user.getUuid();
		
		this.usersByGuid.put(userGuid, user);
		
		if (null == shortName || shortName.trim().isEmpty())
		{
			shortName = user.getName();
		}
		
		this.userGuidsByShortName.put(shortName, userGuid);
		
		
		if (null == fromLdap)
		{
			//if null == fromLdap, then use user's fromLdap flag
			fromLdap = user.isFromLDAP();
		}
		
		if (fromLdap)
		{
			this.ldapUserNames.add(shortName);
			
			this.userGuidsByLdapDn.put( user.getLdapSourceDN(), userGuid );
		}
	}
}
