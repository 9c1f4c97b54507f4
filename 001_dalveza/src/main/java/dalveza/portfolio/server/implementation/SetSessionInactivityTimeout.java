/*
 * Sets the inactivity timeout on the caller's own session, after checking that the session is
 * valid and the timeout is positive.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/*
 * Implementation of SetSessionInactivityTimeout
 */


public class SetSessionInactivityTimeout implements Invocable <Void>
{
	private String sessionId;
	private long timeout;
	
	public SetSessionInactivityTimeout (String sessionId, long timeout)
	{
		this.sessionId = sessionId;
		this.timeout = timeout;
	}
	
	
	public Void invoke() throws DamEspException
	{
		SessionFactory.Session session = ImplementationUtils.checkSessionId (sessionId, null);
		
		// The session is validated first, so a bad session id fails before the timeout is checked;
		// zero and negative timeouts are rejected.
		if (timeout <= 0) 
		{
			throw new DamEspException (FaultCode.InvalidParameters, "timeout must be greater than zero");
		}
		
		session.setInactivityTimeout (timeout);
		
		return null;
	}
	
}
