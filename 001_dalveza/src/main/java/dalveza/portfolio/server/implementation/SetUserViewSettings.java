/*
 * Merges a client's sort choices and favorite organizers into a user's stored view-settings XML
 * for one catalog. invoke checks the session, reads the lowercased user name and runs
 * SetUserViewSettingsTransaction, an inner class that reads the outer catalogId and settings. The
 * transaction starts from the user's stored XML, or else the catalog default, or else an empty
 * viewsettings element. It swaps in three fresh elements built by the static helpers and writes
 * the result back.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogViewSettings;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

/*
 * Implementation of SetUserViewSettings
 */
public class SetUserViewSettings implements Invocable <Void>
{
	private String sessionId;
	private String catalogId;
	private CatalogViewSettings settings;

	public SetUserViewSettings (String sessionId, String catalogId, CatalogViewSettings settings)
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
			String userName = SessionFactory.getInstance().getSession (sessionId).getUsernameLowerCase();
			new SetUserViewSettingsTransaction (userName).execute();

		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException (e);
		}

		return null;
	}

	private class SetUserViewSettingsTransaction extends DB.Transaction <Void>
	{
		private String username;
		private long internalCatId;

		public SetUserViewSettingsTransaction (String username) throws Exception
		{
			super(new DB());
			this.username = username;
			// The catalog's internal id is taken from the cache when the transaction is built, so
			// a lookup failure is thrown here and wrapped by invoke.
			internalCatId = Cache.getCachedCatalogInfo (catalogId).internalId;

		}

		public Void runDatabaseCommands() throws Exception
		{
			String current = db.getUserViewSettings (username, internalCatId);
			boolean shouldCreate = false;
			if (null == current)
			{
				current = db.getDefaultViewSettings (internalCatId);
				// The default only serves as a starting point; the merged result is then created
				// as the user's own record.
				shouldCreate = true;
			}

			XmlElement root = (current == null ? Xmlwise.createXml ("<viewsettings/>") : Xmlwise.createXml (current));

			// Removing every existing copy before adding keeps exactly one of each of these three
			// elements, while other children of the stored XML are preserved.
			root.removeAll (root.get ("sortfield"));
			root.removeAll (root.get ("sortascending"));
			root.removeAll (root.get ("favoriteorganizers"));

			root.add (createSortAscendingElement (settings.getIsAscending()));
			root.add (createSortFieldElement (settings.getSortField()));
			root.add (createFavoriteOrganizersElement (settings.getFavoriteOrganizers()));

			if (shouldCreate)
				db.createUserViewSettings (username, internalCatId, root.toXml());
			else
				db.updateUserViewSettings (username, internalCatId, root.toXml());

			return null;
		}

	}

	private static XmlElement createSortAscendingElement (boolean value)
	{
		return new XmlElement ("sortascending", String.valueOf (value));
	}

	private static XmlElement createSortFieldElement (String fieldName)
	{
		return new XmlElement ("sortfield", fieldName);
	}

	private static XmlElement createFavoriteOrganizersElement (List <String> favorites)
	{
		XmlElement favoriteOrganizers = new XmlElement ("favoriteorganizers");
		// A null or empty list yields an empty favoriteorganizers element. A list such as
		// ["a","b"] yields one organizers child holding organizer a and organizer b.
		if (favorites != null && favorites.size() > 0)
		{
			XmlElement organizers = new XmlElement ("organizers");
			for (String fav : favorites)
			{
				organizers.add (new XmlElement ("organizer", fav));
			}

			favoriteOrganizers.add (organizers);
		}

		return favoriteOrganizers;
	}
}
