/*
 * Updates a NetPublish site from a JSON body. invoke checks the parameters and reads the required
 * catalogId from the JSON for the license and permission checks. It then maps the JSON to a
 * NetPublishSite and collects the known updatable properties that the caller explicitly set to
 * null. SiteManager.updateSite receives the site, the names to remove and the user access map, and
 * invoke returns its string result.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToNetPublishSite;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UpdateSite implements Invocable<String> {
    
    String sessionId;
    String siteId;
    JSONObject jsonSite;
    
    public UpdateSite(String sessionId, String siteId, JSONObject jsonSite) {
        this.sessionId = sessionId;
        this.siteId = siteId;
        this.jsonSite = jsonSite;
    }

    @Override
    public String invoke() throws DamEspException {
        ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ValidationUtils.checkNullOrEmptyParameter(siteId, "siteId");
        ValidationUtils.checkNullParameter(jsonSite, "site"); 
        
        // check for catalogId in sitejson
        String catalogId = null;
        try {
            // Jettison's getString throws JSONException when the key is missing, and that becomes
            // an InvalidParameters fault.
            catalogId = jsonSite.getString("catalogId");
        } catch (JSONException e) {
            throw new DamEspException(FaultCode.InvalidParameters, "catalog id not specified");
        }
        
        ImplementationUtils.checkHasNPLicense();
        
        // check perms
        ImplementationUtils.checkNetPublishPermissions(sessionId, catalogId);
        
        DB.clearHandle();
        NetPublishSite site = new JsonObjectToNetPublishSite().map(jsonSite);
        Set<String> propertiesToRemove = new HashSet<>();
        
        for (NetPublishSite.Property prop : NetPublishSite.knownUpdatableSiteProperties) {
            // Only keys that are present with an explicit JSON null count here, so a key left out
            // of the body is neither removed nor reset. For example, {"bannerImage": null} stores
            // the default banner, while any other listed property set to null is added to
            // propertiesToRemove.
            if ( jsonSite.has(prop.name) && jsonSite.isNull(prop.name) ) {
                if (prop.name.equals("bannerImage")) {
                    //a null banner image means the default banner, so store the default instead of removing it
                    try {
                        site.getSiteProperties().put("bannerImage", SiteManager.getDefaultBannerForFile());
                    } catch (IOException ioe) {
                        throw DamEspException.damEspExceptionForException(ioe);
                    }
                } else
                    propertiesToRemove.add(prop.name);
            }
        }

        Map<String, Boolean> userAccess = ImplementationUtils.jsonToUserAccessMap(jsonSite);
        // The siteId argument is set after mapping, so it replaces whatever site id the mapped
        // object held.
        site.setSiteId(siteId);
        
        return SiteManager.instance().updateSite(site, propertiesToRemove, userAccess);
    }
    
}
