package dalveza.portfolio.server.directoryservices;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a connection to a directory server and methods to query said server.<br>
 * Provided: <ul>
 * <li>anonymous bind to server</li>
 * <li>authenticated bind to the server, using the description's credentials (username and password)<br>
 * <li>method to search the directory using default server credentials</li>
 * <li>search accepts search base, LDAP search filter and return attribute specification</li>
 * </li></ul>
 * This class is NOT THREAD SAFE
 * <p><p>
 *
 */
public class DirectoryServiceConnection
{
	private static Logger log = LoggerFactory.
		getLogger(DirectoryServiceConnection.class);

	private DirectoryServiceDescription desc;
	private LdapContext context;

	/**
	 * @param service never null
	 */
	public DirectoryServiceConnection(DirectoryServiceDescription service)
	{
		this.desc = service;
	}
		
	/**
	 * @return never null
	 */
	public DirectoryServiceDescription getDesc(){ return this.desc; }

	/**
	 * @return may be null if <code>this.isConnected()==false</code>
	 * @throws NamingException 
	 */
	public LdapContext getContext() throws NamingException
	{
		return this.context;
	}

	
	/**
	 * @return see description on <code>DirectoryServiceDescription.isServiceTypeActiveDirectory()</code>
	 */
	public boolean isActiveDirectory()
	{
		return desc.isServiceTypeActiveDirectory();
	}
	
	
	/**
	 * @return see description on <code>DirectoryServiceDescription.isServiceTypeOpenDirectory()</code>
	 */
	public boolean isOpenDirectory()
	{
		return desc.isServiceTypeOpenDirectory();
	}

	/**
	 * Creates a connection to the server configured at <code>this.desc.getLdapURL</code>
	 * and binds anonymously via {@link #connectAs(String, String) connectAs}.
	 * @throws Exception
	 */
	public void anonymousConnect() throws Exception
	{
		// Connect anonymously.
		connectAs(null, null);
	}

	/**
	 * Creates a connection to the server configured at <code>this.desc.getLdapURL</code>
	 * and binds with the credentials configured in {@link #desc this.desc} via {@link #connectAs(String, String) connectAs}.
	 * @throws Exception
	 */
	public void connect() throws Exception
	{
		// Connect using the configured credentials.
		connectAs( desc.getLoginDN(), desc.getCredential() );
	}

	/**
	 * Search the server beginning at <code>searchBaseDN</code> and return search result entries that match <code>searchFilter</code>.<br>
	 * Each search result entry return is restricted to <code>restrictions</code> attributes only.<p>
	 * </p><em>Note: the search base DN does not need to be a prefix of the default baseDN configured for <code>this.desc</code></em></p>
	 * @param searchBaseDN The starting search base DN that should contain entries that might match the <code>searchFilter</code> filter
	 * @param searchFilter The LDAP search filter that will restrict the entries that we are interested in
	 * @param restrictions A list of one or more attributes of interest.&nbsp; Entries that match the LDAP <code>searchFilter</code> filter
	 * only have a subset of their attributes returned, as specified in this list
	 * @param searchScope 
	 * @return may be null if the search failed with a size limit or invalid name error
	 * @throws Exception
	 */
	public NamingEnumeration<SearchResult> search(String searchBaseDN, String searchFilter, List<String> restrictions, Integer searchScope)
		throws Exception
	{
		NamingEnumeration<SearchResult> results = null;
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(searchScope);
		constraints.setReturningAttributes( restrictions.toArray(new String[0]) );
		try
		{
			results = context.search( searchBaseDN, searchFilter, constraints );
		}
		catch ( SizeLimitExceededException slee )
		{
			// Some LDAP servers limit the size of results returned. If the results exceed this size limit the search will fail with an exception.
			log.error("LDAP search threw SizeLimitExceededException", slee);
		}
		catch ( InvalidNameException ne )
		{
			log.error("LDAP search threw InvalidNameException", ne);
		}
		return results;
	}

	private static final String[] LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY = new String[]{
			"namingContexts", 
			"defaultNamingContext", 
			"ldapServiceName", 
			"krbName", 
			"supportedSASLMechanisms",
			"dNSHostName",
			"dnsHostName"
		};
	private static final String MATCH_ANY_OBJECT = "(objectClass=*)";

	/**
	 * Reads the root DSE (Directory Service Entry) attributes of the connected server.
	 * @return map of root DSE attributeId to its collected String values, never null
	 * @throws Exception 
	 */
	public Map<String,Collection<String>> queryForRootDSEAttributes() throws Exception
	{
		Map<String, Collection<String>> rootDseAttrMap = new HashMap<String, Collection<String>>();
		NamingEnumeration<SearchResult> jndiResults = this.search("", MATCH_ANY_OBJECT, Arrays.asList(LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY) , SearchControls.OBJECT_SCOPE ); 
		if( null == jndiResults || (false == jndiResults.hasMoreElements()) )
		{
			// the search may have failed or returned no entries
			return rootDseAttrMap;
		}
		
		SearchResult jndiResult = jndiResults.next(); // should be first and only result
		while (jndiResult != null)
		{
			Attributes jndiAttrs = jndiResult.getAttributes();
			NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();
			if (jndiAttrIds != null && jndiAttrIds.hasMoreElements())
			{
				String attrId = jndiAttrIds.next();
				while (attrId != null)
				{
					Attribute jndiAttr = jndiAttrs.get(attrId);
					if (jndiAttr != null)
					{
						Collection<String> valueCollection = rootDseAttrMap.get(attrId);
						if (valueCollection == null)
						{
							valueCollection = new HashSet<String>();
							rootDseAttrMap.put(attrId, valueCollection);
						}
						for (int index = 0; index < jndiAttr.size(); index++)
						{
							valueCollection.add((String)jndiAttr.get(index));
						}
					}
					if (!jndiAttrIds.hasMore())
					{
						break;
					}
					attrId = jndiAttrIds.next();
				}
			}
			if (!jndiResults.hasMore())
			{
				break;
			}
			jndiResult = jndiResults.next();
		}
		return rootDseAttrMap;
	}
	

	/**
	 * WARNING: this should ONLY be called when this.desc is an open directory setup!
	 * Does a query of the root-DSE of the directory to fetch the naming contexts attribute (first element in attribute value),
	 * then uses this to query for specified <code>uid</code>. If the <code>uid</code> is found, returns the
	 * distinguished name of that user.
	 * @param uid
	 * @return may be null or empty for unresolved user
	 * @throws Exception
	 */
	public String resolveOpenDirectoryUserDN(String uid) throws Exception
	{
		String fqUserDN = null;
		Map<String,Collection<String>> rootDSE =this.queryForRootDSEAttributes();

		Collection<String> rootDSEValues = null;
		String defaultSearchBase = "";

		rootDSEValues = rootDSE.get( "namingContexts" );
		if ((null != rootDSEValues) && (rootDSEValues.size() > 0))
		{
			defaultSearchBase = rootDSEValues.iterator().next();
		}
		
		
		// Then use it to find the user.
		StringBuffer strUserFilter = new StringBuffer();
		strUserFilter.append("(&(objectClass=person)(uid=");
		strUserFilter.append(escapeLdapFilterValue(uid));
		strUserFilter.append("))");

		List<String> userAttrs = new ArrayList<String>();
		userAttrs.add("distinguishedName");

		NamingEnumeration<SearchResult> jndiResults = this.search(defaultSearchBase, strUserFilter.toString(), userAttrs, SearchControls.SUBTREE_SCOPE);
		if (null != jndiResults) {
			while (jndiResults.hasMoreElements())
			{
				SearchResult jndiResult = jndiResults.next();
				fqUserDN = jndiResult.getNameInNamespace();
				if (fqUserDN != null && fqUserDN.length() > 0)
					break;
			}
		}
		return fqUserDN;
	}

	/**
	 * Escapes the characters that are special in an LDAP search filter value (RFC 4515).
	 * @param value may be null, in which case null is returned
	 */
	private static String escapeLdapFilterValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\u0000':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Creates a connection to the directory server configured at <code>this.desc.getLdapURL</code>.<br>
	 * Optionally binds to the directory using the supplied username and password.
	 * <ul><li>
	 * For an Open Directory server that is not an Active Directory server, first tries a CRAM-MD5 bind.
	 * </li>
	 * <li>
	 * If that is not attempted or fails, binds with simple authentication.
	 * </li>
	 * </ul>
	 * @param principal
	 * @param credential
	 * @throws Exception
	 */
	public void connectAs( String principal, String credential )
		throws Exception
	{
		if ( this.isConnected() )
		{
			// Disconnect first.
			disconnect();
		}
		boolean md5connectionSuccess = false;
		try
		{
			if ( !this.isActiveDirectory() && this.isOpenDirectory() )
			{
				connectCramMd5As( principal, credential );
				md5connectionSuccess = this.isConnected();
			}
		}
		catch( Exception md5ex) {
			log.debug(md5ex.getMessage(), md5ex);
		}

		if(! md5connectionSuccess)
		{

			Hashtable<String, String> env = makeConnectionHashtable();
			context = new InitialLdapContext( env, null );
			bindConnection( principal, credential, "simple" );
		}
	}


	/**
	 * @param principal may be null or empty for ANONYMOUS bind
	 * @param credential may be null for ANONYMOUS bind
	 */
	public void connectCramMd5As( String principal, String credential )
		throws Exception
	{
		Hashtable<String, String> env = makeConnectionHashtable();
		context = new InitialLdapContext( env, null );
		bindConnection( principal, credential, "CRAM-MD5" );
	}

	/**
	 * @param principal may be null or empty for ANONYMOUS bind
	 * @param credential may be null for ANONYMOUS bind
	 */
	public void connectDigestMd5As( String principal, String credential )
		throws Exception
	{
		Hashtable<String, String> env = makeConnectionHashtable();
		context = new InitialLdapContext( env, null );
		bindConnection( principal, credential, "DIGEST-MD5" );
	}
	
	
	/**
	 * @return true if preferences file indicates that LDAP referrals following mechanism
	 * should be controlled such that they will be ignored
	 */
	private static boolean ignoreReferrals()
	{
		String referral = new PreferencesManager().getDefaultPreference( "jndi.referral" );
		return "ignore".equalsIgnoreCase( referral );
	}
	
	
	/**
	 * @return a new instance of a hash table representing JNDI parameters (including JNDI factory class and provider URL)
	 */
	private Hashtable<String, String> makeConnectionHashtable()
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		if ( ignoreReferrals() )
		{
			env.put( "java.naming.referral", "ignore" );
			log.debug("LDAP connection set to ignore referrals");
		}
		else
		{
			env.put( "java.naming.referral", "follow");
			log.debug("LDAP connection set to follow referrals");
		}
		
		env.put( "java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory" );
		env.put( "java.naming.provider.url", desc.getLdapURL() );
		if (this.desc.getUseLdaps()) {
			// Tell the factory to use SSL connections.
			env.put( "java.naming.security.protocol", "ssl");
		}
		return env;
	}
	
	private void bindConnection( String principal, String credential, String authMethod )
		throws Exception
	{
		if (context == null)
			throw new IllegalArgumentException("Cannot bind LDAP context before it is connected!");

		// 1. Remove any existing security environment properties.
		context.removeFromEnvironment( "java.naming.security.authentication" );
		context.removeFromEnvironment( "java.naming.security.principal" );
		context.removeFromEnvironment( "java.naming.security.credentials" );
		context.removeFromEnvironment( "java.naming.security.sasl.realm");
		
		// 2. Add new security environment properties.
		if ( principal != null && principal.length() > 0 )
		{
			// We specifically do not let anonymous authentication fall through to here. If they do then they'll get an invalid credentials exception rather than an anonymous bind.
			context.addToEnvironment( "java.naming.security.principal", principal );
		}
		if ( credential != null && credential.length() > 0 )
		{
			context.addToEnvironment( "java.naming.security.credentials", credential );
		}
		if ( authMethod != null && authMethod.length() > 0 )
		{
			context.addToEnvironment( "java.naming.security.authentication", authMethod );
		}
		
		// 3. Reconnect
		if (log.isDebugEnabled())
		{
			log.debug("IdentityServiceConnection.bindConnection: logging environment for reconnect.");
			Hashtable<?, ?> env = this.context.getEnvironment();
			Set<?> keys = env.keySet();
			for (Object key : keys)
			{
				String value = "<unavailable>";
				if (!"java.naming.security.credentials".equals(key.toString()))
				{
					value = env.get(key).toString();
				}
				log.debug(key.toString() + ": " + value);
			}
		}
		context.reconnect( context.getConnectControls() );
	}

	public boolean isConnected()
	{
		return (context != null);
	}
	
	public void disconnect()
		throws Exception
	{
		if ( context != null )
		{
			context.close();
			context = null;
		}
	}

	/**
	 * Fetches an entry given its Distinguished Name <code>dn</code> and
	 * a list of attribute names <code>restrictions</code>.
	 * @param dn
	 * @param restrictions
	 * @param searchScope
	 * @return may be null if the entry was not found or the name is invalid
	 * @throws Exception
	 */
	public NamingEnumeration<SearchResult> fetchByDN( String dn, List<String> restrictions, Integer searchScope )
		throws Exception
	{
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(searchScope);
		constraints.setReturningAttributes( restrictions.toArray(new String[0]) );

		NamingEnumeration<SearchResult> results = null;
		try
		{
			results = context.search( dn, MATCH_ANY_OBJECT, constraints );
		}
		catch (NameNotFoundException nnfe)
		{
			results = null;
		}
		catch ( InvalidNameException ne )
		{
			log.error("LDAP search threw InvalidNameException", ne);
			results = null;
		}
		return results;
	}

	
}
