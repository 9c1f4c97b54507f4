/*
 * Lists the user memberships of one or more named catalogs, with each entry's online status filled
 * in. invoke checks that the session is an admin or catalog admin and then delegates to
 * getMembershipsNoAuth, which makes no permission check of its own.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class GetCatalogMemberships
  implements Invocable<List<UserCatalogInfo>> {
    private String sessionId;
    private List<String> catalogNames;

    public GetCatalogMemberships(String sessionId, List<String> catalogNames) {
        this.sessionId = sessionId;
        this.catalogNames = catalogNames;
    }

    @Override
    public List<UserCatalogInfo> invoke()
      throws DamEspException {

        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        return getMembershipsNoAuth(catalogNames);
    }

    /**
     * Results are concatenated in the order the names are given, and one DB instance serves every
     * query; a name listed twice contributes its memberships twice.
     */
    public static List<UserCatalogInfo> getMembershipsNoAuth(List<String> catalogNames)
      throws DamEspException {
        ValidationUtils.checkNullParameter(catalogNames, "catalogNames");
        // Look up each catalog by name and collect its memberships
        List<UserCatalogInfo> result = new ArrayList<UserCatalogInfo>();
        DB db = new DB();
        long catalogId;
        for (String name : catalogNames) {
            try {
                // A name that cannot be resolved, including one whose cache entry is null, aborts
                // the whole call and discards the memberships already collected.
                catalogId = Cache.getCachedCatalogInfoByName(name).internalId;
            }
            catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
            List<UserCatalogInfo> infos = db.getCatalogMemberships(catalogId);
            ImplementationUtils.populateOnlineStatus(infos);
            result.addAll(infos);
        }
        return result;
    }
}
