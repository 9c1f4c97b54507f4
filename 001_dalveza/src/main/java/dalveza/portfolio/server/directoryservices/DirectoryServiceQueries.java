/*
 * Looks up users, groups, OUs and entries of unknown kind through a DirectoryServiceConnection,
 * and turns the JNDI search results into DirectoryServiceQueryResultItem objects. Each public
 * lookup first escapes its input. It then calls a private helper that runs fetchByDN or search
 * with an attribute list chosen for that kind of entry, and any exception from that call is
 * wrapped in an EspException. Single-entry lookups read only the first result and log a warning if
 * more follow, while the child listing drains every result through convertJndiResultsToItems.
 * Everything is static, and the only shared state is the logger and the constant filter and
 * attribute arrays.
 */
package dalveza.portfolio.server.directoryservices;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryServiceQueries 
{
	/**
	 * Shared by all static methods and used only for warnings when a lookup finds nothing usable
	 * or more than one entry.
	 */
	private static Logger log = LoggerFactory.getLogger(DirectoryServiceQueries.class);
	
	/**
	 * Message given to the EspException when the connection call itself fails, as opposed to the
	 * "scrolling" messages used when reading results fails.
	 */
	public static final String IDENTITY_SERVICE_QUERY_EXCEPTION_STRING = "IdentityServiceQueryException";
    
	/**
	 * Matches entries that are a person but not a computer, or that are a group, so the children
	 * of an OU come back as users and groups only.
	 */
	private static final String USER_OR_GROUP_QUERY = "(|(&(objectClass=person)(!(objectClass=computer)))(objectClass=group))";

	/**
	 * Attributes requested when fetching or searching for groups; the result item holds at most
	 * these names.
	 */
	private static final String[] groupRestrictAttrs =
	{ 
		"distinguishedName",
		"name",
		"cn",
		"objectClass",
		"groupType",
		"member",
		"memberUid",
		"apple-group-memberguid",
		"apple-group-nestedgroup",
		"apple-group-realname"
	};

	/**
	 * OUs need only their identity attributes, so no membership or account fields are requested.
	 */
	private static final String[] ouRestrictAttrs =
	{
		"distinguishedName",
		"name",
		"cn",
		"objectClass"
	};

	/**
	 * The union of the group and user lists, so that an entry of either kind comes back with its
	 * own fields when the type is not known in advance.
	 */
	private static final String[] unknownRestrictAttrs =
	{
		"distinguishedName",
		"name",
		"cn",
		"objectClass",
		"groupType",
		"member",
		"sAMAccountName",
		"mail",
		"memberOf",
		"userPrincipalName",
		"memberUid",
		"apple-group-realname",
		"apple-user-mailattribute",
		"authAuthority",
		"apple-group-memberguid",
		"apple-group-nestedgroup",
		"uid",
		"apple-generateduid"
	};

	/**
	 * Used both for the fetch by DN and for the filter search on a unique attribute.
	 */
	private static final String[] userRestrictAttrs =
	{
		"distinguishedName",
		"name",
		"cn",
		"objectClass",
		"sAMAccountName",
		"mail",
		"memberOf",
		"userPrincipalName",
		"apple-user-mailattribute",
		"authAuthority",
		"uid",
		"apple-generateduid"
	};

	/**
	 * Holds no state; every method is static.
	 */
	public DirectoryServiceQueries()
	{

	}

	/**
	 * Queries active directory for a group with a particular distinguished name
	 * @param sourceDN - Group DN as string
	 * @return AD LDAP object that represents query searchresults
	 * @throws EspException if the query failed
	 */
	static public DirectoryServiceQueryResultItem queryForLdapGroupByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		
		// The replacement string yields a backslash before each slash, e.g. "cn=A/B,dc=x" becomes
		// "cn=A\/B,dc=x", so JNDI does not read the slash as a composite-name separator.
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
		
		// Failures of the fetch arrive as EspException, and a null enumeration is treated like an
		// empty one.
		NamingEnumeration<SearchResult> jndiResults = queryForLdapGroup(jndiEscapedDN, connection);
		
		if(null != jndiResults)
		{
			try
			{
				// Only the first result is used, and an empty result leaves the return value null.
				if(jndiResults.hasMoreElements())
				{
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					
					// The first entry is still returned after the warning; any extra entries are
					// never read.
					if(jndiResults.hasMoreElements())
					{
						// shouldn't happen, but if it does the profile is hosed somehow.
						log.warn("Directory service returned more than one result for DN " + sourceDN);						
					}
				}
			}
			catch(NamingException ne)
			{
				// A NamingException raised while iterating is rethrown with its cause kept.
				throw new EspException("Exception scrolling through search results", ne);
			}			
		}
		
		return item;
	}
	
	/**
	 * Searches the whole subtree under the connection's default search base for groups whose
	 * attribute matches, returning the first match or null.
	 */
	static public DirectoryServiceQueryResultItem queryForLdapGroupByGloballyUniqueAttribute(String attrName, String attrMatch, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		
		// Builds "(attrName=attrMatch)", e.g. "cn" and "Staff" give "(cn=Staff)"; attrMatch is
		// appended exactly as given, with no escaping in this method.
		StringBuffer filter = new StringBuffer();
		filter.append("(");
		filter.append(attrName);
		filter.append("=");
		filter.append(attrMatch);
		filter.append(")");
		
		NamingEnumeration<SearchResult> jndiResults = queryForLdapGroupWithFilter(filter.toString(), connection);
		
		if(null != jndiResults)
		{
			try
			{
				if(jndiResults.hasMoreElements())
				{
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					
					if(jndiResults.hasMoreElements())
					{
						// soft error - if globally unique, shouldn't happen - but might (i.e. Apple Domains)
						log.warn("Directory service returned more than one result for filter " + filter.toString());						
					}
				}
			}
			catch(NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}			
		}
		
		return item;
	}
	
	/**
	 * Queries active directory for an OU with a particular distinguished name
	 * @param sourceDN - OU DN as string
	 * @return AD LDAP object that represents query search results
	 * @throws EspException if the query failed
	 */
	static public DirectoryServiceQueryResultItem queryForLdapOUByDN(String sourceDN, 
			DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
        
        String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
        
		// Same first-result handling as the group lookup, but with only the OU attribute list.
		NamingEnumeration<SearchResult> jndiResults = queryForLdapOU(jndiEscapedDN, connection);
		
		if(null != jndiResults)
		{
			try
			{
				if(jndiResults.hasMoreElements())
				{
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					
					if(jndiResults.hasMoreElements())
					{
						// shouldn't happen, but if it does the profile is hosed somehow.
						log.warn("Directory service returned more than one result for DN " + sourceDN);						
					}
				}
			}
			catch(NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}
		}
		
		return item;
	}

	/**
	 * Queries active directory for a user with a particular distinguished name
	 * @param sourceDN - User DN as string
	 * @return AD LDAP object that represents user
	 * @throws EspException if the query failed
	 */
	static public DirectoryServiceQueryResultItem queryForLdapUserByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;        
        
        // The escaped form is used for the fetch, while the check below compares against the
        // unescaped sourceDN.
        String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
        
	    NamingEnumeration<SearchResult> jndiResults = queryForLdapUser(jndiEscapedDN, connection);
	
		if(null != jndiResults)
		{
			try
			{
				if(jndiResults.hasMoreElements())
				{
					SearchResult jndiResult = jndiResults.next();
					
					// String.equals is exact and case-sensitive, e.g. a request for "cn=A/B,dc=x"
					// that comes back as "CN=A/B,dc=x" gives null and the warning.
					if(null != jndiResult && jndiResult.getNameInNamespace().equals(sourceDN))
					{
						// only accept the entry whose DN matches the requested one
						item = createResultItemFromJndiSearchResult(jndiResult);
					}
					else
					{
						log.warn("Directory service did not return object with requested DN - object may not exist.");
					}
					
					// This warning does not change the result; the first entry, if accepted, is
					// still returned.
					if(jndiResults.hasMoreElements())
					{
						log.warn("Directory service returned more than one result for DN " + sourceDN);
					}
				}
			}
			catch(NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}		
		}
	
		return item;
	}
	
	/**
	 * Queries active directory for a user with a particular account name
	 * @param accountName - User account name
	 * @param connection - DirectoryService to use to execute the query
	 * @return AD LDAP object that represents user
	 * @throws EspException if the query failed
	 */
	static public DirectoryServiceQueryResultItem queryForLdapUserByAccountName(String accountName, DirectoryServiceConnection connection) throws EspException
	{
		// Picks sAMAccountName when the connection reports Active Directory and uid otherwise, and
		// escapes the name so that "j*" becomes "j\2a" and matches literally rather than as a
		// wildcard.
		return queryForLdapUserByGloballyUniqueAttribute(connection.isActiveDirectory() ? "sAMAccountName" : "uid", escapeFilterValue(accountName), connection);
	}

	/**
	 * Escapes the LDAP filter special characters in a value (RFC 4515)
	 */
	private static String escapeFilterValue(String value)
	{
		// Null is passed through unchanged rather than escaped.
		if(null == value)
		{
			return null;
		}
		
		StringBuilder escaped = new StringBuilder();
		
		// Works on the original characters one at a time, so backslashes added by earlier cases
		// are never escaped again, e.g. "a(b)" becomes "a\28b\29".
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		
		return escaped.toString();
	}

	/**
	 * Runs a subtree search from the default search base with the user attribute list, returning
	 * the first result that has a DN, or null.
	 */
	static public DirectoryServiceQueryResultItem queryForLdapUserByGloballyUniqueAttribute(String attrName, String attrMatch, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;
		
		StringBuffer filter = new StringBuffer();
		filter.append("(");
		filter.append(attrName);
		filter.append("=");
		filter.append(attrMatch);
		filter.append(")");
		
		try
		{			
			jndiResults = connection.search(connection.getDesc().getDefaultSearchBase(), filter.toString(), Arrays.asList(userRestrictAttrs), SearchControls.SUBTREE_SCOPE);
		}
		catch(Exception searchExc)
		{
			// Any failure of the search, runtime exceptions included, is wrapped without an extra
			// message.
			throw new EspException(searchExc);
		}
		
		try
		{
			// A null or empty enumeration leaves item null and logs nothing.
			if(null != jndiResults && jndiResults.hasMoreElements())
			{
				SearchResult jndiResult = jndiResults.next();				
			
				// Unlike queryForLdapUserByDN, the returned DN is not compared with anything; any
				// non-empty name is accepted.
				if(null != jndiResult &&
						jndiResult.getNameInNamespace().length() > 0)
				{
					// matched the desired username
					item = createResultItemFromJndiSearchResult(jndiResult);
				}
				else
				{
					log.warn("Directory service did not return object with requested filter - oject may not exist.");
				}
				
				if(jndiResults.hasMoreElements())
				{
					// should NOT happen, but who knows
					log.warn("Directory service returned more than one result for filter " + filter.toString());
				}
			}
		}
		catch(NamingException ne)
		{
			throw new EspException("Error scrolling through search results", ne);
		}
		
		return item;
	}
	
	/**
	 * Lists users and groups under an OU: shallow true gives direct children only (one level), and
	 * false gives the whole subtree.
	 */
	static public List<DirectoryServiceQueryResultItem> queryForOUChildUserOrGroupItems(String ouDN, DirectoryServiceConnection connection,
			boolean shallow) throws EspException
	{
		// Same slash escaping as the single-entry lookups, because the OU DN becomes the search
		// base.
		String jndiEscapedDN = ouDN.replaceAll("/", "\\\\/");
		
		NamingEnumeration<SearchResult> childResults = queryForOUChildUsersOrGroups(jndiEscapedDN, connection, shallow);
		
		return convertJndiResultsToItems(childResults);
	}

	/**
	 * Queries directory for a DN of an unknown type (user, group or ou)
	 * @param sourceDN - DN as string
	 * @return directory object found for the DN
	 * @throws EspException if the query failed
	 */
	static public DirectoryServiceQueryResultItem queryForLdapUnknownByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
        
        String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
        
		// Requests the union attribute list, because the entry may turn out to be a user, group or
		// OU.
		NamingEnumeration<SearchResult> jndiResults = fetchLdapUnknownByDN(jndiEscapedDN, connection);
		
		if(null != jndiResults)
		{
			try
			{
				if(jndiResults.hasMoreElements())
				{
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					
					if(jndiResults.hasMoreElements())
					{
						// shouldn't happen, but if it does then you're boned somehow.
						log.warn("Directory service returned more than one result for DN " + sourceDN);						
					}
				}
			}
			catch(NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}			
		}
		
		return item;
	}
	
    /**
     * Copies the DN and adds one dto Attribute per value, e.g. a "member" attribute with values X
     * and Y becomes two Attribute("member", ...) entries; null input gives null.
     */
    static public DirectoryServiceQueryResultItem createResultItemFromJndiSearchResult(SearchResult jndiResult) throws NamingException
    {
		DirectoryServiceQueryResultItem entry = null;		
		
		if(null != jndiResult)
		{
			entry = new DirectoryServiceQueryResultItem();
			entry.setDn(jndiResult.getNameInNamespace());
			
			Attributes jndiAttrs = jndiResult.getAttributes();
			
			NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();
			
			// Guards against a null ID enumeration as well as an empty one.
			while(null != jndiAttrIds && jndiAttrIds.hasMoreElements())
			{
				String attrId = jndiAttrIds.next();
				
				Attribute attr = jndiAttrs.get(attrId);
				
				// Attributes that are missing or have no values are skipped, so the item only
				// holds attributes with at least one value.
				if(null == attr)
				{
					continue;
				}
				
				int numValues = attr.size();
				
				if(0 == numValues)
				{
					continue;
				}
				
				for(int valueIndex = 0; valueIndex < numValues; valueIndex++)
				{
					// Values are stored through toString in index order, so several values of the
					// same attribute keep their order in the item.
					entry.addAttribute(new dalveza.portfolio.server.dto.Attribute(attrId, attr.get(valueIndex).toString()));
				}
			}
		}
		
		return entry;
    }

	/**
	 * Drains the whole enumeration in order and skips null items; the returned list is never null
	 * and is empty when there are no results. The enumeration passed in must not be null, because
	 * it is read directly.
	 */
	static public List<DirectoryServiceQueryResultItem> convertJndiResultsToItems(NamingEnumeration<SearchResult> jndiResults) throws EspException
	{
		List<DirectoryServiceQueryResultItem> resultItems = new ArrayList<DirectoryServiceQueryResultItem>();
		DirectoryServiceQueryResultItem item;
		SearchResult jndiResult;
		
		try
		{
			while(jndiResults.hasMoreElements())
			{
				jndiResult = jndiResults.next();
				item = createResultItemFromJndiSearchResult(jndiResult);
				
				if(null != item)
				{
					resultItems.add(item);
				}
			}
		}
		catch(NamingException ne)
		{
			throw new EspException("Error scrolling through search results", ne);
		}
		
		return resultItems;
	}

	/**
	 * The OU DN serves as the search base, and shallow selects ONELEVEL_SCOPE or SUBTREE_SCOPE.
	 */
	private static NamingEnumeration<SearchResult> queryForOUChildUsersOrGroups(String ouDN, DirectoryServiceConnection connection,
			boolean shallow) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;
		
		try
		{
			result = connection.search(ouDN, USER_OR_GROUP_QUERY, Arrays.asList(unknownRestrictAttrs),
					(shallow ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE));
		}
		catch(Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}
	
	/**
	 * Each fetch helper differs only in its attribute list; any exception, runtime ones included,
	 * becomes an EspException with the shared message.
	 */
	private static NamingEnumeration<SearchResult> fetchLdapUnknownByDN(String unknownDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;
		
		try
		{
			result = connection.fetchByDN(unknownDN, Arrays.asList(unknownRestrictAttrs), 0);
		}
		catch(Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;		
	}
	
	private static NamingEnumeration<SearchResult> queryForLdapGroup(String groupDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;
		
		try
		{
			result = connection.fetchByDN(groupDN, Arrays.asList(groupRestrictAttrs), 0);
		}
		catch(Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;
	}

	private static NamingEnumeration<SearchResult> queryForLdapOU(String ouDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;
		
		try
		{
			result = connection.fetchByDN(ouDN, Arrays.asList(ouRestrictAttrs), 0);
		}
		catch(Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;		
	}

	private static NamingEnumeration<SearchResult> queryForLdapUser(String userDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;
				
		try
		{
			result = connection.fetchByDN(userDN, Arrays.asList(userRestrictAttrs), 0);
		}
		catch(Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}	
		
		return result;
	}

	/**
	 * Unlike the DN fetches, this searches the subtree under the default search base rather than
	 * reading a single DN.
	 */
	private static NamingEnumeration<SearchResult> queryForLdapGroupWithFilter(String filter, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;
		
		try
		{
			result = connection.search(connection.getDesc().getDefaultSearchBase(), filter, Arrays.asList(groupRestrictAttrs), SearchControls.SUBTREE_SCOPE);
		}
		catch(Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}
		
		return result;		
	}
}
