/*
 * Looks up users, groups, organizational units and entries of unknown type in an LDAP or Active
 * Directory server through a DirectoryServiceConnection, and turns the JNDI SearchResults into
 * DirectoryServiceQueryResultItem objects. Each public lookup builds either a DN with '/' escaped
 * for JNDI or an equality filter with an escaped value, then hands it to a private helper that
 * fixes the attribute list and search scope. Single-item lookups keep only the first result and
 * log a warning if more follow, while the OU child listing collects every result. Connection
 * failures and failures while reading results are rethrown as EspException. The attribute arrays
 * are static constants shared by all calls.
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

public class DirectoryServiceLDAPQueries
{
	private static final Logger log = LoggerFactory.getLogger(DirectoryServiceLDAPQueries.class);

	/**
	 * Message given to EspException when a call to the connection's search or fetchByDN throws
	 * inside the private query helpers.
	 */
	public static final String IDENTITY_SERVICE_QUERY_EXCEPTION_STRING = "IdentityServiceQueryException";

	/**
	 * Matches entries that are persons but not computers, or that are groups; only the OU child
	 * listing uses it.
	 */
	private static final String USER_OR_GROUP_QUERY = "(|(&(objectClass=person)(!(objectClass=computer)))(objectClass=group))";

	/**
	 * Escapes the five characters that are special in an LDAP filter value as a backslash plus two
	 * hex digits, so "a*(b)" becomes "a\2a\28b\29" and cannot widen or break the filter. Every
	 * other character is copied unchanged; null input returns null.
	 */
	private static String escapeFilterValue(String value)
	{
		if (value == null) return null;

		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the single entry at the DN with the group attribute set and object scope; returns null
	 * when nothing comes back.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapGroupByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;

		// JNDI treats '/' as a separator between composite name parts, so each '/' gets a
		// backslash; in replaceAll the replacement "\\\\/" yields a literal backslash and slash,
		// turning "CN=A/B,DC=x" into "CN=A\/B,DC=x".
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");

		jndiResults = queryForLdapGroup(jndiEscapedDN, connection);

		if (jndiResults != null)
		{
			try
			{
				// A null enumeration or an empty one leaves item null, which the caller receives
				// as not found.
				if (jndiResults.hasMoreElements())
				{
					SearchResult jndiResult = jndiResults.next();
					item = createResultItemFromJndiSearchResult(jndiResult);

					// Extra results are only logged; just the first one is returned.
					if (jndiResults.hasMoreElements())
					{
						log.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			}
			catch (NamingException ne)
			{
				throw new EspException("Exception scrolling through search results", ne);
			}
		}

		return item;
	}

	/**
	 * Searches the whole subtree under the connection's default search base for (attrName=value)
	 * with the group attributes. Only the value is escaped, so attrName must already be a valid
	 * attribute name.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapGroupByGloballyUniqueAttribute(String attrName, String attrMatch, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;

		StringBuffer filterBuf = new StringBuffer();
		filterBuf.append("(");
		filterBuf.append(attrName);
		filterBuf.append("=");
		filterBuf.append(escapeFilterValue(attrMatch));
		filterBuf.append(")");

		jndiResults = queryForLdapGroupWithFilter(filterBuf.toString(), connection);

		if (jndiResults != null)
		{
			try
			{
				if (jndiResults.hasMoreElements())
				{
					SearchResult jndiResult = jndiResults.next();
					item = createResultItemFromJndiSearchResult(jndiResult);

					if (jndiResults.hasMoreElements())
					{
						log.warn("Identity service returned more than one result for filter " + filterBuf.toString());
					}
				}
			}
			catch (NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	/**
	 * Same flow as the group DN lookup, but it fetches only the distinguished name, name, cn and
	 * object classes.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapOUByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;

		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");

		jndiResults = queryForLdapOU(jndiEscapedDN, connection);

		if (jndiResults != null)
		{
			try
			{
				if (jndiResults.hasMoreElements())
				{
					SearchResult jndiResult = jndiResults.next();
					item = createResultItemFromJndiSearchResult(jndiResult);

					if (jndiResults.hasMoreElements())
					{
						log.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			}
			catch (NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}


	/**
	 * Like the other DN lookups, but it also checks that the returned entry really has the
	 * requested DN.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapUserByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;

		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");

		jndiResults = queryForLdapUser(jndiEscapedDN, connection);

		if (jndiResults != null)
		{
			try
			{
				if (jndiResults.hasMoreElements())
				{
					SearchResult jndiResult = jndiResults.next();

					// The comparison is an exact, case-sensitive string match against the
					// unescaped DN, so a DN that differs only in case or spacing from what the
					// server reports yields null and a warning.
					if (jndiResult != null && jndiResult.getNameInNamespace().equals(sourceDN))
					{
						item = createResultItemFromJndiSearchResult(jndiResult);
					}
					else
					{
						log.warn("Identity service did not return object with requested DN - oject may not exist.");
					}

					if (jndiResults.hasMoreElements())
					{
						log.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			}
			catch (NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	/**
	 * Active Directory keeps the login name in sAMAccountName; any other server is searched by
	 * uid.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapUserByAccountName(String accountName, DirectoryServiceConnection connection) throws EspException
	{
		return queryForLdapUserByGloballyUniqueAttribute(connection.isActiveDirectory() ? "sAMAccountName" : "uid", accountName,  connection);
	}

	/**
	 * Searches the subtree under the default search base with the user attribute set. Unlike the
	 * helper-based lookups, it wraps search failures without the fixed message string.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapUserByGloballyUniqueAttribute(String attrName, String attrMatch, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;

		StringBuffer filterBuf = new StringBuffer();
		filterBuf.append("(");
		filterBuf.append(attrName);
		filterBuf.append("=");
		filterBuf.append(escapeFilterValue(attrMatch));
		filterBuf.append(")");

		try
		{
			jndiResults = connection.search(connection.getDesc().getDefaultSearchBase(), filterBuf.toString(), Arrays.asList(userRestrictAttrs), SearchControls.SUBTREE_SCOPE);
		}
		catch (Exception searchExc)
		{
			throw new EspException(searchExc);
		}

		try
		{
			if (jndiResults != null && jndiResults.hasMoreElements())
			{
				SearchResult jndiResult = jndiResults.next();

				// An entry whose full name is empty is treated as not found.
				if (jndiResult != null && jndiResult.getNameInNamespace().length() > 0)
				{
					item = createResultItemFromJndiSearchResult(jndiResult);
				}
				else
				{
					log.warn("Identity service did not return object with requested filter - oject may not exist.");
				}

				if (jndiResults.hasMoreElements())
				{
					log.warn("Identity service returned more than one result for filter " + filterBuf.toString());
				}
			}
		}
		catch (NamingException ne)
		{
			throw new EspException("Error scrolling through search results", ne);
		}

		return item;
	}

	/**
	 * shallow chooses one-level scope, meaning direct children only, over the full subtree below
	 * the OU. The result list can be empty but is never null.
	 */
	public static List<DirectoryServiceQueryResultItem> queryForOUChildUserOrGroupItems(String ouDN, DirectoryServiceConnection connection, boolean shallow) throws EspException
	{
		String jndiEscapedDN = ouDN.replaceAll("/", "\\\\/");

		NamingEnumeration<SearchResult> childResults = queryForOUChildUsersOrGroups(jndiEscapedDN, connection, shallow);

		return convertJndiResultsToItems(childResults);
	}

	/**
	 * Used when the caller doesn't know whether the DN is a user or a group; the combined
	 * attribute list returns fields for either kind from one fetch.
	 */
	public static DirectoryServiceQueryResultItem queryForLdapUnknownByDN(String sourceDN, DirectoryServiceConnection connection) throws EspException
	{
		DirectoryServiceQueryResultItem item = null;
		NamingEnumeration<SearchResult> jndiResults = null;

		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");

		jndiResults = fetchLdapUnknownByDN(jndiEscapedDN, connection);

		if (jndiResults != null)
		{
			try
			{
				if (jndiResults.hasMoreElements())
				{
					SearchResult jndiResult = jndiResults.next();

					item = createResultItemFromJndiSearchResult(jndiResult);

					if (jndiResults.hasMoreElements())
					{
						log.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			}
			catch (NamingException ne)
			{
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	/**
	 * Copies the entry's full DN, then adds one DTO attribute per value, so a member attribute
	 * with three values becomes three entries sharing the id "member". Attributes that are missing
	 * or have no values are skipped, and a null result gives null.
	 */
	public static DirectoryServiceQueryResultItem createResultItemFromJndiSearchResult(SearchResult jndiResult) throws NamingException
	{
		DirectoryServiceQueryResultItem entry = null;

		if (jndiResult != null)
		{
			entry = new DirectoryServiceQueryResultItem();

			entry.setDn(jndiResult.getNameInNamespace());

			Attributes jndiAttrs = jndiResult.getAttributes();

			NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();

			while (jndiAttrIds != null && jndiAttrIds.hasMoreElements())
			{
				String attrId = jndiAttrIds.next();

				Attribute attr = jndiAttrs.get(attrId);

				if (attr == null) continue;

				int numValues = attr.size();

				if (numValues == 0) continue;

				for (int valueIndex = 0; valueIndex < numValues; valueIndex++)
				{
					// Each value is stored through toString, so non-string values keep whatever
					// text their class produces.
					entry.addAttribute(new dalveza.portfolio.server.dto.Attribute(attrId, attr.get(valueIndex).toString()));
				}
			}
		}

		return entry;
	}

	/**
	 * Reads every result in order and drops any null items. jndiResults must not be null, because
	 * hasMoreElements is called on it without a check.
	 */
	public static List<DirectoryServiceQueryResultItem> convertJndiResultsToItems(NamingEnumeration<SearchResult> jndiResults) throws EspException
	{
		List<DirectoryServiceQueryResultItem> resultItems = new ArrayList<DirectoryServiceQueryResultItem>();
		SearchResult jndiResult = null;

		try
		{
			while (jndiResults.hasMoreElements())
			{
				jndiResult = jndiResults.next();

				DirectoryServiceQueryResultItem item = createResultItemFromJndiSearchResult(jndiResult);

				if (item != null)
				{
					resultItems.add(item);
				}
			}
		}
		catch (NamingException ne)
		{
			throw new EspException("Error scrolling through search results", ne);
		}

		return resultItems;
	}

	private static NamingEnumeration<SearchResult> queryForOUChildUsersOrGroups(String ouDN, DirectoryServiceConnection connection, boolean shallow) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;

		try
		{
			// ONELEVEL_SCOPE returns only the OU's immediate entries; SUBTREE_SCOPE also descends
			// into nested containers.
			result = connection.search(ouDN, USER_OR_GROUP_QUERY, Arrays.asList(unknownRestrictAttrs), (shallow ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE));
		}
		catch (Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}
	/**
	 * Only these attributes are requested for an OU, so the built item carries nothing else.
	 */
	private static final String[] ouRestrictAttrs =
	{
		"distinguishedName",
		"name",
		"cn",
		"objectClass",
	};

	private static NamingEnumeration<SearchResult> queryForLdapOU(String ouDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;

		try
		{
			// OBJECT_SCOPE limits the fetch to the entry named by the DN itself, never its
			// children.
			result = connection.fetchByDN(ouDN, Arrays.asList(ouRestrictAttrs), SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	/**
	 * Requests group membership in both the member and memberUid forms, plus the apple-group
	 * attributes, so one list serves either schema.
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
		"apple-group-realname",
	};

	private static NamingEnumeration<SearchResult> queryForLdapGroup(String groupDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;

		try
		{
			result = connection.fetchByDN(groupDN, Arrays.asList(groupRestrictAttrs), SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	private static NamingEnumeration<SearchResult> queryForLdapGroupWithFilter(String filter, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;

		try
		{
			// The filter comes from the caller already built, with its value escaped in
			// queryForLdapGroupByGloballyUniqueAttribute.
			result =  connection.search(connection.getDesc().getDefaultSearchBase(), filter, Arrays.asList(groupRestrictAttrs), SearchControls.SUBTREE_SCOPE);
		}
		catch (Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	/**
	 * Requested for user lookups, both by DN and by attribute filter, covering Active Directory
	 * account names as well as uid-based schemas.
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
		"apple-generateduid",
	};

	private static NamingEnumeration<SearchResult> queryForLdapUser(String userDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;

		try
		{
			result = connection.fetchByDN(userDN, Arrays.asList(userRestrictAttrs), SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	/**
	 * The union of the group and user lists, shared by the unknown-type fetch and the OU child
	 * listing, whose results can be either users or groups.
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
		"apple-generateduid",
	};

	private static NamingEnumeration<SearchResult> fetchLdapUnknownByDN(String unknownDN, DirectoryServiceConnection connection) throws EspException
	{
		NamingEnumeration<SearchResult> result = null;

		try
		{
			// Same object-scope fetch as the user and group helpers; only the attribute list
			// differs.
			result = connection.fetchByDN(unknownDN, Arrays.asList(unknownRestrictAttrs), SearchControls.OBJECT_SCOPE);
		}
		catch (Exception e)
		{
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}
}
