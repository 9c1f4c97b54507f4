/*
 * Lets a server or catalog administrator start a usage report: the session is checked, then a new
 * UsageJob runs immediately with doExecute(false, true).
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.usage.UsageJob;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class RunUsageReport implements Invocable<Void> {
	private String sessionId;
	
	public RunUsageReport(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkIfAdminOrCatalogAdmin(this.sessionId);
		UsageJob uj = new UsageJob();
		uj.doExecute(false, true);
		return null;
	}
}
