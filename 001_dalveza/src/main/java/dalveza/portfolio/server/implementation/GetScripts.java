/*
 * Lists the server scripts available as jobs in one catalog. invoke validates the catalog, checks
 * the session against it, and then asks ScriptManager for scripts with any of the job entry
 * points, passing the session's permissions for that catalog. Failures from that lookup are
 * wrapped in a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.ServerScript;
import dalveza.portfolio.server.scripting.ScriptManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Set;

public class GetScripts implements Invocable<Set<ServerScript>> {

    private String sessionId;
    private String catalogId;

	public GetScripts(final String sessionId, final String catalogId) {
		this.sessionId = sessionId;
        this.catalogId = catalogId;
	}

	@Override
	public Set<ServerScript> invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);

        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

		try {
            return ScriptManager.getScriptsWithAnyOf(JOB_ENTRY_POINTS, session.getPermissionsForCatalog(catalogId));
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

    /**
     * These are the entry points searched for; they are passed together in a single lookup.
     */
    private static final ScriptManager.EntryPoint[] JOB_ENTRY_POINTS = {
        ScriptManager.EntryPoint.onJobEachAsset, 
        ScriptManager.EntryPoint.onJobFinalize
    };
}
