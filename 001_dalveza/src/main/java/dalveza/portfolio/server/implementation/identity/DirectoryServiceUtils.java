/*
 * Talks to an LDAP directory through JNDI via DirectoryServiceConnection. queryIdentityService
 * turns name/value criteria into one search and collects the results; verifyLdapCredentialsValid
 * runs a fixed group search only to see whether it succeeds. verifyAndResolveIdentityService
 * connects, recovers from a rejected bind by resolving the login DN anonymously, then reads the
 * root DSE to correct the service type and fill a missing default search base on the passed
 * description. authenticateLDAPBindCredentials checks a user's password by binding as that user,
 * and failures surface as DamEspException or InvalidCredentialsException with generic messages.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.directoryservices.DirectoryServiceConnection;
import dalveza.portfolio.server.directoryservices.DirectoryServiceLDAPQueries;
import dalveza.portfolio.server.directoryservices.DirectoryServiceQueries;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResult;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.util.CollectionUtils;
import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryServiceUtils
{
	private static final Logger log = LoggerFactory.getLogger(DirectoryServiceUtils.class);

	/**
	  Querying the directory service.
		@param service
			the directory service
		@param searchCriteria
			array of attributes -- searchBaseDN, searchFilter, searchScope
		@param restrictions
			attribute restrictions passed to the search
	*/
	public static DirectoryServiceQueryResult queryIdentityService(
		DirectoryServiceDescription service, Attribute[] searchCriteria, String[] restrictions)
			throws DamEspException 
	{
		// Criteria names match ignoring case, and a later attribute with the same name overwrites
		// an earlier one; unknown names are ignored.
		boolean searchBaseSpecified = false;
		String searchBaseDN = "";
		String searchFilter = "";
		// Subtree scope applies unless a searchScope criterion is given. That value is parsed with
		// Integer.valueOf before the try block, so a non-numeric value leaves as a
		// NumberFormatException, not a DamEspException.
		Integer searchScope = SearchControls.SUBTREE_SCOPE;

		// Check passed parameters 
		for (Attribute paramAttr:searchCriteria) 
		{
			if ("searchBaseDN".equalsIgnoreCase(paramAttr.getName())) 
			{
				searchBaseDN = paramAttr.getValue();
				searchBaseSpecified = true;
			} 
			else if ("searchFilter".equalsIgnoreCase(paramAttr.getName())) 
			{
				searchFilter = paramAttr.getValue();
			} 
			else if ("searchScope".equalsIgnoreCase(paramAttr.getName())) 
			{
				searchScope = Integer.valueOf (paramAttr.getValue());
			}
		}

		if (searchBaseSpecified) 
		{
			log.debug("IDLOGIC client query request, base: " + searchBaseDN + " filter: " + searchFilter);
		}
		 else 
	  {
			log.debug("IDLOGIC client query request, filter: " + searchFilter);
		}
	
		// If searchbase not specified, use default search base
		if (!searchBaseSpecified) 
		{
			// Only a missing searchBaseDN criterion falls back to the service default; an explicit
			// one is kept, even an empty string.
			if (null != service.getDefaultSearchBase())
				searchBaseDN = service.getDefaultSearchBase();
		}
	
		DirectoryServiceQueryResult results = new DirectoryServiceQueryResult();
	
		if (null != searchBaseDN) 
		{
			// Escapes each slash with a backslash, so "ou=a/b" is sent as "ou=a\/b". The literal
			// needs four backslashes because Java and the regex replacement each consume one
			// level.
			searchBaseDN = searchBaseDN.replaceAll ("/", "\\\\/");
		}
	
		if (null != searchFilter) 
		{
	  	searchFilter = searchFilter.replaceAll ("/", "\\\\/");
		}

		DirectoryServiceConnection conn = new DirectoryServiceConnection(service);

		try
		{
			conn.connect ();
	
	    log.debug ("Performing LDAP query: searchBase " + searchBaseDN + ", searchFilter "
                               + searchFilter + ", searchScope " + searchScope.toString());
      // The restrictions array becomes a list, empty if null, passed as the attributes to return.
      NamingEnumeration<SearchResult> jndiResults = conn.search(searchBaseDN, searchFilter, CollectionUtils.emptyListIfNull(restrictions), searchScope);

      // Null results, and results that createResultItemFromJndiSearchResult turns into null, are
      // skipped.
      while (null != jndiResults && jndiResults.hasMoreElements ()) 
			{
				SearchResult r = jndiResults.next ();
				if (null != r) 
				{
	    		DirectoryServiceQueryResultItem e = DirectoryServiceQueries.createResultItemFromJndiSearchResult (r);
					if (null != e) {
	  				results.addItem (e);
	  			}
	  		}
			}
		}
		catch (Exception ex) 
		{
			log.debug ("Error connecting to directory service: ", ex);
			// The disconnect's own failure is ignored, so the reported error is the original one,
			// with its class name in the message.
			try {conn.disconnect();} catch (Exception e) { /* ignored */ }
      throw new DamEspException (FaultCode.UnexpectedError, ex.getClass().getSimpleName() + " communicating with identity service", ex);
    }
    return results;
  }

  /**
  Verify connection to given directory service
  @param service
    the identity service
  */
  public static void verifyAndResolveIdentityService(DirectoryServiceDescription service) throws DamEspException 
	{
    // Saved before connecting because the fallback below may overwrite the login DN on the
    // description.
    String originalLoginDN = service.getLoginDN();
  	DirectoryServiceConnection connection = new DirectoryServiceConnection(service);
		try
		{
			try
			{
				connection.connect ();
			}
			catch(AuthenticationException ae)
			{
				// After a rejected bind, an anonymous connection resolves the configured login DN
				// to a full DN, which is written into the service before binding again. If
				// resolution yields nothing or anything here fails, the original
				// AuthenticationException is rethrown, so the caller sees the bind failure rather
				// than the fallback error.
				try
				{
				  connection.anonymousConnect ();
					String resolvedUserFQDN = connection.resolveOpenDirectoryUserDN(originalLoginDN);
					connection.disconnect();
					if(null != resolvedUserFQDN && !resolvedUserFQDN.isEmpty())
					{
					  service.setLoginDN(resolvedUserFQDN);
					}
					else
					{
						throw ae;
					}
				}
				catch(Exception ex)
				{
					throw ae;
				}
				
				// This second bind uses the resolved DN; if it also fails, the outer catch reports
				// it.
				connection.connect();
			}

		  // Check results of the retrieveRootDSE operation
		  Map<String, Collection<String>> rootDSE = connection.queryForRootDSEAttributes();

			if (null != rootDSE) 
			{
			  if (log.isDebugEnabled ()) 
	      {
			    log.debug ("rootDSE:\n" + rootDSE.toString());
			  }
	
			  // If for some reason the default searchBase was not provided, use the values from the RootDSE
			  Collection<String> values = null;

				// containsKey matches exactly, so key casing decides: "dnsHostName" switches an
				// Open Directory description to ActiveDirectory, and "dNSHostName" switches an
				// Active Directory one to OpenDirectory.
				if (service.isServiceTypeOpenDirectory() && rootDSE.containsKey("dnsHostName"))
				{
					log.warn("Client specified Open Directory but Root DSE suggests Active Directory - attempting to coerce to AD");
					service.setServiceType("ActiveDirectory");
				}
				else if (service.isServiceTypeActiveDirectory() && rootDSE.containsKey("dNSHostName"))
				{
					log.warn("Client specified Active Directory but Root DSE suggests Open Directory - attempting to coerce to OD");
					service.setServiceType("OpenDirectory");
				}
															
				// Retrieve the defaultSearchBase and Kerberos realm from the root DSE
		  	String defaultSearchBase = null;
	    	String krb5Realm = null;
	    	if (service.isServiceTypeActiveDirectory()) 
				{
		    	values = rootDSE.get("defaultNamingContext");
		    	if (null != values && 0 < values.size()) 
				  {
          	defaultSearchBase = values.iterator().next();
		    	}
        
			    // The Kerberos realm follows the '@' in ldapServiceName
		      values = rootDSE.get("ldapServiceName");
		    	if (null != values && 0 < values.size()) 
				  {
      	    String serviceName = values.iterator().next();
        	  if (serviceName.contains ("@")) 
     	  		{
	      	  	// split("@")[1] takes the text after the first '@' up to any second one, so
	      	  	// "svc@REALM" gives "REALM".
	      	  	krb5Realm = serviceName.split ("@")[1];
	          }
		      }
	    	}
	    	else 
	    	{
		    	values = rootDSE.get("namingContexts");
		    	if (null != values && 0 < values.size()) 
		    	{
		      	// Takes the first naming context other than cn=accesslog, compared ignoring case;
		      	// if that is the only one, no search base is found.
		      	for (String value:values) 
				    {
		        	if ("cn=accesslog".equalsIgnoreCase (value)) 
				      	continue;
	        
			        defaultSearchBase = value;
      			  break;
		      	}
		    	}
        
			    // The Kerberos realm follows the '@' in krbName
		    	values = rootDSE.get("krbName");
			    if (null != values && 0 < values.size()) 
			    {
		      	String serviceName = values.iterator().next();
			      if (serviceName.contains ("@")) 
	      		{
	      	  	krb5Realm = serviceName.split ("@")[1];
	        	}
		      }
	    	}

				//If searchBaseDN wasn't passed in, use the one determined from the root DSE
				String passedInSearchBase = service.getDefaultSearchBase();
				// A search base already on the description wins; otherwise the root DSE value is
				// stored, which is null when none was found.
				if(null == passedInSearchBase || passedInSearchBase.isEmpty())
				{
					service.setDefaultSearchBase(defaultSearchBase);
				}
			}

			connection.disconnect ();
		}
		catch (Exception ex) 
		{
			// Every failure ends here, the rethrown AuthenticationException included. Disconnect
			// is attempted with its error only logged, and the exception is translated into a
			// DamEspException.
			try
			{
				connection.disconnect();
			}
			catch(Exception de)
			{
				log.warn ("Exception disconnecting identity service", de);
			}

			log.debug ("Error verifying/resolving identity service", ex);
			handleIdentityServiceConnectionException(ex);
    }
	}
	
	//This query is intended to be used when attempting/testing credentials for a directory service
	private static final Attribute testODSearchFilter = new Attribute("searchFilter", "(objectClass=apple-group)");
	/**
	 * Shared by every call; scope "2" becomes 2 through Integer.valueOf in queryIdentityService,
	 * the value of SearchControls.SUBTREE_SCOPE.
	 */
	private static final Attribute testADSearchFilter = new Attribute("searchFilter", "(objectClass=group)");
	private static final Attribute testSearchScope = new Attribute("searchScope", "2");

	/**
	 * Searches the service's default search base for groups, choosing filter and returned
	 * attribute by whether the service is Active Directory, and discards the results, since only
	 * whether the query throws matters.
	 */
	public static void verifyLdapCredentialsValid(DirectoryServiceDescription service) throws DamEspException
	{
  	try
  	{
			List<Attribute> criteria = new ArrayList<Attribute>();
			List<String> restrictions = new ArrayList<String>();

			criteria.add(new Attribute("searchBaseDN", service.getDefaultSearchBase()));
			if(service.isServiceTypeActiveDirectory())
			{
				criteria.add(testADSearchFilter);
				restrictions.add("name");
			}
			else
			{
				criteria.add(testODSearchFilter);
				restrictions.add("apple-group-realname");
			}
			criteria.add(testSearchScope);

	  	DirectoryServiceUtils.queryIdentityService(service, criteria.toArray(new Attribute[0]), restrictions.toArray(new String[0]));
   	}
  	catch (EspException e)
  	{
  		// The detail is logged, but the thrown fault carries only a fixed authentication message
  		// and no cause.
  		log.error(e.getMessage(), e);
  		throw new DamEspException(FaultCode.UnexpectedError, "AuthenticationException communicating with identity service");
    }
	}

  /**
   * Never returns normally. It throws an UnexpectedError whose message names the exception kind,
   * tested as AuthenticationException, InvalidNameException, CommunicationException, then a
   * generic text, and the original exception is not attached.
   */
  private static void handleIdentityServiceConnectionException(Exception ex) 
		throws DamEspException 
	{
    String msg = null;

    if (ex instanceof AuthenticationException) {
      msg = "AuthenticationException communicating with identity service.";
    } else if (ex instanceof InvalidNameException) {
      msg = "InvalidNameException communicating with identity service.";
    } else if (ex instanceof CommunicationException) {
      msg = "CommunicationException communicating with identity service.";
    } else {
      msg = "Exception communicating with Identity service";
    }
    
    throw new DamEspException (FaultCode.UnexpectedError, msg);
  }
  
  /**
   * Authenticates the given user's plain text password using the LDAP
   * server's Bind operation.
   *
   * @param user
   *   The user whose password should be authenticated.
   * @throws InvalidCredentialsException
   *   If unable to connect to the LDAP server or if the bind fails.
   * @throws IllegalArgumentException
   *   If given a null user.
   */
  public static void authenticateLDAPBindCredentials(DirectoryServiceDescription dirSvc, User user) throws InvalidCredentialsException
  {
    if (null == user) throw new IllegalArgumentException("user cannot be null.");

    DirectoryServiceConnection connection = new DirectoryServiceConnection(dirSvc);
    try
    {
      // This connect happens before the user's bind; any failure is reported as
      // InvalidCredentialsException with the cause attached.
      connection.connect();
    }
    catch (Exception e)
    {
      throw new InvalidCredentialsException("Failed to connect to LDAP server", e);
    }

    // Principal name to use in the Bind
    String principal = user.getLdapSourceDN();

    // Use the DN. For OpenDirectory, or if the DN is not available, use the short
    // username; for ActiveDirectory, use the "userPrincipalName" instead when found.
    if (null == principal || principal.isEmpty() || connection.isOpenDirectory())
    {
      // Fall back to the default, short username
      principal = user.getName();

      // For ActiveDirectory, bind using the "userPrincipalName" attribute.
      if (connection.isActiveDirectory())
      {
        // On Active Directory, the short name is queried for userPrincipalName. Any failure, a
        // null result item included, is logged and leaves the short name as the principal.
        String adPrincipal = null;
        try
        {
          DirectoryServiceQueryResultItem item =
              DirectoryServiceLDAPQueries.queryForLdapUserByAccountName(principal, connection);
          adPrincipal = item.getAttributeValue("userPrincipalName");
        }
        catch (Exception e)
        {
          // Could not query for the given user
          log.error("Unable to query for user [" + principal + "]", e);
        }

        if (null != adPrincipal)
        {
          log.debug("userPrincipalName=" + adPrincipal);
          principal = adPrincipal;
        }
      }
    }

    try
    {
      // Any bind failure becomes a generic InvalidCredentialsException whose cause is only logged
      // at debug, so callers cannot tell a wrong password from other bind errors.
      connection.connectAs(principal, user.getPassword());
    }
    catch (Exception bindException)
    {
      log.debug(bindException.getMessage(), bindException);
      throw new InvalidCredentialsException("LDAP bind authentication failed");
    }
    finally
    {
      // Shutdown our connection made with the Bind authentication.
      if (connection.isConnected())
      {
        // Runs whether the bind worked or not; a close error is only logged and does not replace
        // the outcome.
        try
        {
          connection.disconnect();
        }
        catch (Exception closeException)
        {
          log.warn(
              "An error occurred when closing the LDAP Bind connection used for " +
              "authentication", closeException);
        }
      }
    }
  }
}
