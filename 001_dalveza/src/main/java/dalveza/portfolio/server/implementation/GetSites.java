/*
 * Lists the NetPublish sites the caller may see. After checking the session and the NetPublish
 * license, invoke decides whether to filter. A server administrator sees every site in the
 * database. Any other user sees only sites whose catalog grants them canPublishNetPublishSites.
 * containsPermission scans one catalog's enabled permission list for that check.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSites implements Invocable<List<NetPublishSite>> {

	private static final Logger log = LoggerFactory.getLogger(GetSites.class);
	String sessionId;

	public GetSites(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public List<NetPublishSite> invoke() throws DamEspException {

		log.debug("GetSites.invoke");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		ImplementationUtils.checkHasNPLicense();

		try {
			// Null means no filtering. An empty set, as for a user with no qualifying catalog,
			// yields an empty list.
			Set<String> allowedCatalogIds = null;
			if (!ImplementationUtils.isServerAdministrator(session)) {
				allowedCatalogIds = new HashSet<>();
				Set<CatalogPermissions> perms = session.getCatalogPermissions();
				if (perms != null) {
					for (CatalogPermissions catalogPerms : perms) {
						if (containsPermission(catalogPerms.getEnabledPermissions(),
								UserPermission.canPublishNetPublishSites)) {
							allowedCatalogIds.add(catalogPerms.getCatalogId());
						}
					}
				}
			}

			List<NetPublishSite> sites = (new DB()).listSites();
			// Sites keep their database order, and each is kept only if its catalog id is in the
			// allowed set.
			if (allowedCatalogIds != null) {
				List<NetPublishSite> restricted = new ArrayList<>();
				for (NetPublishSite site : sites) {
					if (allowedCatalogIds.contains(site.getCatalogId())) {
						restricted.add(site);
					}
				}
				
				sites = restricted;
			}
			
			return sites;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	private static boolean containsPermission(List<UserPermission> perms, UserPermission permToCheck) {
		// A catalog with no permission list counts as lacking the permission.
		if (perms == null) {
			return false;
		}

		for (UserPermission perm : perms) {
			if (perm == permToCheck) {
				return true;
			}
		}

		return false;
	}
}
