/*
 * Returns the stored preference string for the session's user. The session is resolved directly
 * through SessionFactory, and an InvalidCredentialsException is converted through
 * damEspExceptionForEspException. The preferences are then read from the database, keyed by the
 * lower-cased user name.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserPreferences implements Invocable<String>
{
	private final static Logger log = LoggerFactory.getLogger(GetUserPreferences.class);

	private String sessionId;

	public GetUserPreferences(String sessionId)
	{
		this.sessionId = sessionId;
	}

	@Override
	public String invoke() throws DamEspException
	{
		SessionFactory.Session session;
		try
		{
			session = SessionFactory.getInstance().getSession(sessionId);
		}
		catch (InvalidCredentialsException e) { throw DamEspException.damEspExceptionForEspException(e); }

		try
		{
			DB db = new DB();
			String result = db.getUserPreferences(session.getUsernameLowerCase());

			return result;
		} catch (Exception e)
		{
			// Database failures are wrapped as a DamEspException.
			throw DamEspException.damEspExceptionForException(e);
		}

	}

}
