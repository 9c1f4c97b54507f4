/*
 * Returns the preauthenticated single-signon account name for a checked session, or an empty
 * string when SingleSignonManager has none.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.manager.SingleSignonManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetSingleSignonAccountName implements Invocable<String> {

	String sessionId;

	public GetSingleSignonAccountName(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String invoke() throws DamEspException {
	
		ImplementationUtils.checkSessionId(sessionId, null /*catalogId*/);
		try {
			String name = SingleSignonManager.getPreauthAccountName();
			if (name == null) {
				name = "";
			}
			return name;
		} catch (Exception e) {
			// Any failure from the lookup is wrapped as a DamEspException, so callers see one
			// exception type.
			throw DamEspException.damEspExceptionForException(e);
		}
	}

}
