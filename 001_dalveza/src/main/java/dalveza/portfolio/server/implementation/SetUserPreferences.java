/*
 * Saves a user's preferences string, creating the stored record on first use and replacing it
 * after that. The session is resolved directly through SessionFactory, and its lowercased user
 * name keys the record inside SetUserPreferencesTransaction.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/*
 * Implements the SetUserPreferences API call
 */

public class SetUserPreferences implements Invocable <Void>
{
    private String sessionId;
    private String settings;
    
    public SetUserPreferences (String sessionId, String settings)
    {
    	this.sessionId = sessionId;
		this.settings = settings;
    }

	public Void invoke() throws DamEspException
	{
		SessionFactory.Session session;
		try
        {
			session = SessionFactory.getInstance().getSession (sessionId);
        } catch (InvalidCredentialsException e) {
        	// An InvalidCredentialsException from the session lookup is mapped through
        	// damEspExceptionForEspException, not through the generic wrapper used below.
        	throw DamEspException.damEspExceptionForEspException (e);
        }
        
        try
    	{
			new SetUserPreferencesTransaction (session.getUsernameLowerCase(), settings).execute();
    	} catch (Exception e) {
    		throw DamEspException.damEspExceptionForException (e);
    	}
        
        return null;
	}
	
	public static class SetUserPreferencesTransaction extends DB.Transaction <Void>
	{
	    private String userName;
	    private String settings;
	    
		public SetUserPreferencesTransaction (String userName, String settings)
	    {
	    	super(new DB());
	    	this.userName = userName;
	    	this.settings = settings;
	    }
		public Void runDatabaseCommands() throws Exception
		{
			String currentPrefs = db.getUserPreferences (userName);
			
			// A null from getUserPreferences means no record exists yet. Otherwise the whole
			// settings string replaces the stored one, with no merging.
			if (null == currentPrefs)
	        {
			    db.createUserPreferences (userName, settings);
	        } else {
	            db.updateUserPreferences (userName, settings);
	        }
			
			return null;
		}
	}
}
