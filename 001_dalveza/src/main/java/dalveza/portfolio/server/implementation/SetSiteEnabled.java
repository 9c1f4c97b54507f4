/*
 * Turns a net-publish site on or off. The site id is parsed and the site is loaded from the
 * database. Net-publish permission is then checked against the catalog the site belongs to, and
 * SiteManager rewrites the site only when its enabled flag compares unequal to the requested one.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSiteEnabled implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(SetSiteEnabled.class);

	String sessionId;
	String siteId;
	Boolean enabled;

	public SetSiteEnabled (String sessionId, String siteId, Boolean enabled)
	{
		this.sessionId = sessionId;
		this.siteId = siteId;
		this.enabled = enabled;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		log.debug ("SetSiteEnabled.invoke()");
		ValidationUtils.checkNullOrEmptyParameter (sessionId, "sessionId");
		ValidationUtils.checkNullOrEmptyParameter (siteId, "siteId");
		ValidationUtils.checkNullParameter (enabled, "enabled");

		// The site id must parse as a decimal long: "42" becomes 42, while "abc" fails with
		// InvalidParameters.
		long internalSiteId = 0;
		try
		{
			internalSiteId = Long.valueOf (siteId);
		} catch (NumberFormatException nfe) {
			throw new DamEspException (FaultCode.InvalidParameters, "bad site id: " + siteId);
		}

		DB db = new DB();
		NetPublishSite site = db.getSite (internalSiteId);

		// Permission depends on the site's own catalog, so the site has to be loaded before this
		// check.
		ImplementationUtils.checkNetPublishPermissions (sessionId, site.getCatalogId());

		DB.clearHandle();
		if (site.getEnabled() != enabled)
		{
			site.setEnabled (enabled);
			SiteManager.instance().updateSite (site, null, null);
		}

		return null;
	}
}
