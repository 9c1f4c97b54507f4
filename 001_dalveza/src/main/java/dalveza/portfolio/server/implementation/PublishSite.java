/*
 * Creates a NetPublish site from the given description and per-user access changes, and returns
 * the site produced by the site manager. The checks run in this order: site and catalog id
 * present, session valid for that catalog, NetPublish license, publish permission, then a
 * non-empty site name.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Map;

public class PublishSite implements Invocable<NetPublishSite>
{
	private String sessionId;
	private NetPublishSite site;
	/**
	 * This map is passed unchanged to createSite and is not validated here, so a null map reaches
	 * the site manager.
	 */
	private Map<String, Boolean> userAccessChanges;

	public PublishSite(String sessionId, NetPublishSite site, Map<String, Boolean> userAccessChanges)
	{
		this.sessionId = sessionId;
		this.site = site;
		this.userAccessChanges = userAccessChanges;
	}

	@Override
	public NetPublishSite invoke() throws DamEspException
	{
		ValidationUtils.checkNullParameter(site, "site");
		ValidationUtils.checkNullParameter(site.getCatalogId(), "site.catalogId");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, site.getCatalogId());
		ImplementationUtils.checkHasNPLicense();
		ImplementationUtils.checkPermission(session, site.getCatalogId(), UserPermission.canPublishNetPublishSites);
		ValidationUtils.checkNullOrEmptyParameter(site.getSiteName(), "site.name");

		return SiteManager.instance().createSite(site, userAccessChanges);
	}
}
