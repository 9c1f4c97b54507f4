/*
 * Sets per-user access to one NetPublish site. invoke validates the ids and checks NetPublish
 * permissions against the catalog that SiteManager reports for the site id. It then parses the id
 * as a long and writes every map entry in one DB.Transaction. Each entry's key names a user and
 * its boolean value is passed to enableSiteAccess.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Map;

/**
 *	Set enabled flag for specified site to enabled/disabled for each user specified
 */
public class EnableSiteAccess implements Invocable<Void>
{
	private String sessionId;
	private String siteId;
	private boolean enable;
	Map<String, Boolean> usersToEnable;

	public EnableSiteAccess(String theSessionId, String theSiteId, Map<String, Boolean> usersToEnable) 
	{
		sessionId = theSessionId;
		siteId = theSiteId;
		this.usersToEnable = usersToEnable;
	}
	
	@Override
	public Void invoke() throws DamEspException 
	{
		ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ValidationUtils.checkNullOrEmptyParameter(siteId, "siteId");
		// The permission check uses the raw string id, so it runs before the numeric parse below.
		ImplementationUtils.checkNetPublishPermissions(sessionId, SiteManager.instance().getSiteCatalogId(siteId));

		long internalSiteId = 0;
		try
		{
			internalSiteId = Long.valueOf(siteId);
		}
		catch(Exception e)
		{
			// A non-numeric id is reported as ItemNotFound, with the parse error kept as the
			// cause.
			throw new DamEspException(FaultCode.ItemNotFound, "bad site id: " + siteId, e);
		}
		
		try
		{
			new EnableSiteAccessTransaction(internalSiteId, usersToEnable).execute();    		
		} 
		catch (Exception e) {throw DamEspException.damEspExceptionForException(e);}    	
		
		return null;
	}
		
	private static class EnableSiteAccessTransaction extends DB.Transaction<Void>
	{
		private long internalSiteId;
		Map<String, Boolean> usersToEnable;

		public EnableSiteAccessTransaction(long theSiteId, Map<String, Boolean> usersToEnable)
		{
			super(new DB());
			internalSiteId = theSiteId;
			this.usersToEnable = usersToEnable;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			// Each entry is written with its own call; an empty map writes nothing.
			for (Map.Entry<String, Boolean> entry : usersToEnable.entrySet())
			{
				db.enableSiteAccess(internalSiteId, entry.getKey(), entry.getValue());
			}
			return null;
		}
	}
}
