package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogViewSettings;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DtoFactory;
import dalveza.portfolio.util.Invocable;

public class GetUserViewSettings implements Invocable<CatalogViewSettings>
{
	private String sessionId;
	private String catalogId;
	
	
	public GetUserViewSettings(String sessionId, String catalogId)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
	}
	
	@Override
	public CatalogViewSettings invoke() throws DamEspException
	{
	  ImplementationUtils.checkSessionId(sessionId, catalogId);
		String xml;
		try
		{
			// Get the user settings from the DB. If there are no user-specific settings then
			// return the default settings (for the catalog). If there are no default settings
			// for the catalog, then return null.
			DB db = new DB();
			String userName = SessionFactory.getInstance().getSession(sessionId).getUsernameLowerCase();
			long internalId = Cache.getCachedCatalogInfo(catalogId).internalId;
			xml = db.getUserViewSettings(userName, internalId);
			if (xml == null) {
				xml = db.getDefaultViewSettings(internalId);
			}
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
	  CatalogViewSettings result = null;
	  if(xml != null)
	  {
	    result = DtoFactory.catalogViewSettingsFromXml(xml);
    }
    
		return result;
	}
}
