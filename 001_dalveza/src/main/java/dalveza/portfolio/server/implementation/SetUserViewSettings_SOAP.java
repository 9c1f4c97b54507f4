/*
 * Stores a user's view settings for a catalog as a single raw string, with no merging. Whatever
 * the client sends replaces the stored value, unlike SetUserViewSettings, which edits individual
 * XML elements.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/*
 * Implementation of SetUserViewSettings_SOAP
 */

/**
 * Sets a user's stored view settings for a catalog.
 */

@Deprecated
public class SetUserViewSettings_SOAP implements Invocable <Void>
{
	private String sessionId;
	private String catalogId;
	private String settings;
	
	public SetUserViewSettings_SOAP (String sessionId, String catalogId, String settings)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.settings = settings;
	}

	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkSessionId (sessionId, catalogId);

		try
		{
			DB db = new DB();
			// The catalog GUID is resolved through the database here, not through Cache.
			long catId = db.getDamCatalogIdFromGuid (catalogId);

			// The session is looked up again after checkSessionId to get the lowercased user name
			// that keys the record.
			String userName = SessionFactory.getInstance().getSession (sessionId).getUsernameLowerCase();
    		new SetUserViewSettingsTransaction (userName, catId, settings).execute();

		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException (e);
		}

		return null;
	}

	private static class SetUserViewSettingsTransaction extends DB.Transaction <Void>
	{
	    private String userName;
	    private long catalogId;
	    private String settings;

		public SetUserViewSettingsTransaction (String userName, long catalogId, String settings)
	    {
	    	super(new DB());
	    	this.userName = userName;
	    	this.catalogId = catalogId;
	    	this.settings = settings;
	    }
		public Void runDatabaseCommands() throws Exception
		{
			String current = db.getUserViewSettings (userName, catalogId);

			// A null from getUserViewSettings means the user has no record for this catalog yet,
			// so one is created; otherwise the record is overwritten.
			if (null == current)
	        {
			    db.createUserViewSettings (userName, catalogId, settings);
	        } else {
	            db.updateUserViewSettings (userName, catalogId, settings);
	        }

			return null;
		}

	}
}
