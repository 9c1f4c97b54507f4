/*
 * Returns a user's saved view settings for one catalog. The session is checked against the catalog
 * first. The user name is then read from the session, and the catalog GUID is translated to the
 * numeric id the database uses. Finally the settings are read for that user and catalog pair.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

@Deprecated
public class GetUserViewSettings_SOAP implements Invocable<String>
{
	private String sessionId;
	private String catalogId;
	
	
	public GetUserViewSettings_SOAP(String sessionId, String catalogId)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
	}
	
	@Override
	public String invoke() throws DamEspException
	{
	  ImplementationUtils.checkSessionId(sessionId, catalogId);

		try
		{
			DB db = new DB();
			String userName = SessionFactory.getInstance().getSession(sessionId).getUsernameLowerCase();
			long catId = db.getDamCatalogIdFromGuid(catalogId);
			String result = db.getUserViewSettings(userName, catId);
			return result;
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
	}
}
