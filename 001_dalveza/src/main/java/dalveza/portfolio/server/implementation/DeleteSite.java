/*
 * Deletes a NetPublish site by numeric id. invoke validates both ids, parses the site id and loads
 * the site. If the site exists, it checks the NetPublish license and the caller's permissions on
 * the site's catalog, then hands the site to SiteManager for deletion.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class DeleteSite implements Invocable<Void>
{
	private String siteId;
	private String sessionId;
	
	public DeleteSite(String theSessionId, String theSiteId)
	{
		sessionId = theSessionId;
		siteId = theSiteId;
	}
    
	@Override
	public Void invoke() throws DamEspException 
	{
		ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ValidationUtils.checkNullOrEmptyParameter(siteId, "siteId");

		long internalSiteId = 0;
		try
		{
			// A non-numeric id such as "s7" becomes InvalidParameters, with the parse error kept
			// as the cause.
			internalSiteId = Long.valueOf(siteId);
		}
		catch(Exception e)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "bad site id: " + siteId, e);
		}
		
		NetPublishSite site = new DB().getSite(internalSiteId);
		DB.clearHandle();
			
		// An unknown site id returns normally, without any license or permission check.
		if(site != null)
		{
			ImplementationUtils.checkHasNPLicense();
			
			ImplementationUtils.checkNetPublishPermissions(sessionId, site.getCatalogId());
			DB.clearHandle();
			
			// call delete on the site manager to get everything working correctly
			SiteManager.instance().deleteSite(site);
		}
    
    	
    	return null;
	}
    
}
