/*
 * Resolves the site's catalog to check NetPublish permissions, converts the site id to a number
 * and asks the database for that site's user list with access flags.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.codehaus.jettison.json.JSONArray;

/**
 * Lists the users for a NetPublish site's access settings: every user, marked "hasAccess": true when the site is enabled for the user.
 */
public class ListUsersForSite implements Invocable<JSONArray> {

    private String sessionId;
    private String siteId;

    public ListUsersForSite(String sessionId, String siteId) {
        this.sessionId = sessionId;
        this.siteId = siteId;
    }

    @Override
    public JSONArray invoke() throws DamEspException {
        ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ValidationUtils.checkNullOrEmptyParameter(siteId, "siteId");
        // The permission check gets the raw siteId string, so it runs before the id is known to be
        // numeric.
        ImplementationUtils.checkNetPublishPermissions(sessionId, SiteManager.instance().getSiteCatalogId(siteId));

        long internalSiteId;
        try {
            // For example, "42" becomes 42, while "abc" or "4.2" throws and is reported as
            // ItemNotFound with "bad site id: abc"; null and empty ids were already rejected
            // above.
            internalSiteId = Long.valueOf(siteId);
        } catch (Exception e) {
            throw new DamEspException(FaultCode.ItemNotFound, "bad site id: " + siteId, e);
        }

        try {
            return new DB().listUsersForSite(internalSiteId);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
