/*
 * Deletes a set of users after an administrator check, handling one user at a time inside a
 * DB.Transaction. invoke gathers the catalog ids of the caller's session and hands them to
 * DeleteUsersTransaction, along with the names, the parsed cleanup tokens and the identity-mapping
 * flag. For each name, runDatabaseCommands reassigns or removes the user's galleries in every
 * catalog, reverts that user's checkouts, strips the user's LDAP DN from identity mappings and
 * finally deletes the user row. Catalog data caches for the names are invalidated only after the
 * transaction returns without throwing.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteUsers implements Invocable<Void>
{
	private String sessionId;
	private Set<String> userNames;
	/**
	 * Starts empty, so a null token set in the constructor leaves no tokens, which
	 * runDatabaseCommands treats as makePrivateGalleriesPublic.
	 */
	private Set<CleanupToken> cleanupTokens = EnumSet.noneOf(CleanupToken.class);
	/**
	 * Stays true unless the four-argument constructor says otherwise, so callers of the
	 * three-argument form get LDAP DNs removed from identity mappings.
	 */
	private boolean updateIdentityMappings = true;

	public DeleteUsers(String sessionId, Set<String> userNames, Set<String> cleanupTokens) 
	{
		this.sessionId = sessionId;
		// Copies the names into a new HashSet, so later changes to the caller's set do not reach
		// the transaction, and duplicate names collapse to one.
		this.userNames = new HashSet<String>(userNames);
		if(null != cleanupTokens)
		{
			for(String c : cleanupTokens)
			{
				// Each string goes through CleanupToken.fromString; the EnumSet keeps at most one
				// of each token.
				this.cleanupTokens.add(CleanupToken.fromString(c));
			}
		}
	}
	
	public DeleteUsers(String sessionId, Set<String> userNames, Set<String> cleanupTokens, boolean updateIdentityMappings) 
	{
		this(sessionId, userNames, cleanupTokens);
		this.updateIdentityMappings = updateIdentityMappings;
	}

	@Override
	public Void invoke() throws DamEspException 
	{
		// The admin check runs before any session or database access, so a failing check touches
		// nothing.
		ImplementationUtils.checkIfAdmin(sessionId, false);

		try
		{
			// These ids come from the caller's session and decide where checkouts are reverted; a
			// null or empty set skips that step for every user.
			Set<String> catalogIds = SessionFactory.getInstance().getSession(sessionId).listCatalogIds();
		  DeleteUsersTransaction trans = new DeleteUsersTransaction(userNames, cleanupTokens, updateIdentityMappings, catalogIds);
		  trans.execute();
		}
		catch(Exception e)
		{
			// Any failure from the session lookup or the transaction is rethrown as a
			// DamEspException, and the cache invalidation below is then skipped.
			throw DamEspException.damEspExceptionForException(e);
		}
		SessionFactory.getInstance().invalidateCatalogDataCache(null, userNames);

		return null;
	}
	
  /**
   * Carries the work of one delete request; the db field it uses is the DB passed to the
   * superclass constructor.
   */
  public static class DeleteUsersTransaction extends DB.Transaction<Void>
  {
		private Set<String> userNames;
		private Set<CleanupToken> cleanupTokens;
		private boolean updateIdentityMappings = false;
		private Set<String> catalogIds;

		public DeleteUsersTransaction(Set<String> userNames, Set<CleanupToken> cleanupTokens, 
				boolean updateIdentityMappings, Set<String> catalogIds)
		{
			super(new DB());
			this.userNames = userNames;
			this.cleanupTokens = cleanupTokens;
			this.updateIdentityMappings = updateIdentityMappings;
			this.catalogIds = catalogIds;
		}
		
		@Override
		public Void runDatabaseCommands() throws Exception 
		{
			// Picks one policy for all users: deletePrivateGalleries if it appears among the
			// tokens, otherwise makePrivateGalleriesPublic. Tokens {makePrivateGalleriesPublic,
			// deletePrivateGalleries} give deletePrivateGalleries; no tokens or null give
			// makePrivateGalleriesPublic.
			CleanupToken cleanupToken = CleanupToken.makePrivateGalleriesPublic;
			if(null != cleanupTokens && 1 <= cleanupTokens.size())
			{
				for(CleanupToken token : cleanupTokens)
				{
					if(CleanupToken.deletePrivateGalleries == token)
					{
						cleanupToken = CleanupToken.deletePrivateGalleries;
						break;
					}
				}
			}

			for(String name : userNames)
			{

				// Every case, default included, reaches the same call, so the chosen token is
				// simply passed on.
				switch(cleanupToken)
				{
					case deletePrivateGalleries:
						case makePrivateGalleriesPublic:
						default:
						galleryCleanupForDelete(name, cleanupToken);
				}
				if(null != catalogIds && 0 < catalogIds.size())
				{
					ImplementationUtils.revertCheckoutsForUser(name, catalogIds);
				}
				// Runs before deleteUser because updateIdentityMappings looks the user up by name
				// to find the LDAP source DN.
				if(updateIdentityMappings)
				{
					updateIdentityMappings(db, name);
				}
				db.deleteUser(name);
			}

			return null;
		}

		/**
		 * Acts only on listed galleries whose owner equals the name, ignoring case, and clears the
		 * owner on each. Public galleries are just saved. Under makePrivateGalleriesPublic a
		 * non-public gallery becomes public; under deletePrivateGalleries a private one is deleted
		 * and a locked one becomes public. Any failure is wrapped as a DamEspException.
		 */
		private void galleryCleanupForDelete(String userName, CleanupToken cleanupToken)
				throws DamEspException
		{
			try
			{
				// The set drops repeated catalog ids, so each catalog is scanned once.
				Set<String> guidsOfAllCatalogs = new HashSet<String>();
				List<Catalog> allCatalogs = db.listCatalogs();
				for(Catalog cat : allCatalogs)
				{
					guidsOfAllCatalogs.add(cat.getCatalogId());
				}

				for(String catalogGuid : guidsOfAllCatalogs)
				{
					// The gallery calls need the internal numeric id, which the cache supplies for
					// the catalog GUID.
					long internalCatalogId = Cache.getCachedCatalogInfo(catalogGuid).internalId;
					List<Gallery> galleries = db.listGalleries(internalCatalogId, userName);
					for(Gallery gallery : galleries)
					{
						if(userName.equalsIgnoreCase(gallery.getOwner()))
						{
							gallery.setOwner(null);

							if(gallery.isPublic())
							{
								db.updateGallery(internalCatalogId, gallery);
								continue;
							}

							if(CleanupToken.makePrivateGalleriesPublic == cleanupToken)
							{
								gallery.setAccessType(GalleryAccessType.publicAccess);
								db.updateGallery(internalCatalogId, gallery);
							}
							else if(CleanupToken.deletePrivateGalleries == cleanupToken)
							{
								if(GalleryAccessType.privateAccess == gallery.getAccessType())
								{
									db.deleteGallery(internalCatalogId, Long.valueOf(gallery.getGalleryId()));
								}
								else if(GalleryAccessType.lockedAccess == gallery.getAccessType())
								{
									gallery.setAccessType(GalleryAccessType.publicAccess);
									db.updateGallery(internalCatalogId, gallery);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
		}

		private void updateIdentityMappings(DB db, String name) throws DamEspException 
		{
			// Only a user flagged as from LDAP with a non-null source DN has mapping entries to
			// remove; an unknown name or a local user is left alone.
			User u = this.db.getUserForName(name);
			if(null != u && u.isFromLDAP() && null != u.getLdapSourceDN())
			{
				removeLdapUserFromGroups(db, u.getLdapSourceDN());
			}
		}

		/**
		 * For every identity mapping of the configured directory service, drops entries whose
		 * source DN equals the user's DN. It appends a source type 4 entry for that DN whenever an
		 * entry of source type 1 or 2 remains, whether or not anything was dropped. The mapping is
		 * saved only if either step changed it. A missing directory service is an UnexpectedError.
		 */
		private static void removeLdapUserFromGroups(DB db, String userSourceDN) throws DamEspException 
		{
			DirectoryServiceDescription service = ManagerUtils.getDirectoryService();
			if(null == service)
			{
				throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving directory service.");
			}

			List<IdentityMapping> mappings = new DB().getIdentityMappingsForService(service.getUuid());
			if(null != mappings && !mappings.isEmpty())
			{
				for(IdentityMapping mapping : mappings)
				{
					// Stays false, and the mapping is not written, when the DN was absent and no
					// type 1 or 2 entry remains.
					boolean madeChanges = false;
					List<IdentityMappingEntry> newEntries = new ArrayList<IdentityMappingEntry>();
					if(null != mapping.getEntries())
					{
						for(IdentityMappingEntry entry : mapping.getEntries())
						{
							if(!entry.getSourceDN().equals(userSourceDN))
							{
								newEntries.add(entry);
							}
							else
							{
								madeChanges = true;
							}
						}
					}
					if(madeChanges)
					{
						mapping.setEntries(newEntries);
					}

					//If entries of source type 1 or 2 remain, add an entry of source type 4 for the removed DN
					boolean groupOrOuMappingExists = false;
					for(IdentityMappingEntry entry : mapping.getEntries())
					{
						if(entry.getSourceType().intValue() == 2 || 
							 entry.getSourceType().intValue() == 1)
						{
							groupOrOuMappingExists = true;
							break;
						}
					}

					if(groupOrOuMappingExists)
					{
						IdentityMappingEntry entry = new IdentityMappingEntry();
						entry.setSourceType(4);
						entry.setSourceDN(userSourceDN);
					  mapping.getEntries().add(entry);

						madeChanges = true;
					}

					if(madeChanges)
					{
						try
						{
							// The write goes through the db passed in, not the separate DB
							// instance that listed the mappings.
							UpdateIdentityMapping.UpdateIdentityMappingTransaction.updateIdentityMapping(db, mapping);
						}
						catch(Exception e)
						{
							throw DamEspException.damEspExceptionForException(e);
						}
					}
				}
			}
		}
  }  	
}
