package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Change the attributes of a Gallery.
 * 
 */
public class UpdateGallery implements Invocable<Void> {
	
	private String sessionId;
	private String catalogId;
	private Gallery gallery;

	
	public UpdateGallery(String sessionId, String catalogId, Gallery gallery) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.gallery = gallery;
	}

    @Override
    public Void invoke() throws DamEspException {
		
		//Check for valid catalog id
		ImplementationUtils.checkValidCatalog(catalogId);

        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

        Gallery.validateForUpdate(gallery);
		
		// Make a copy of the original gallery info, for detailed permission
        //  checking later
		Gallery originalGallery = new DB().getGalleryById(
                Long.valueOf(gallery.getGalleryId()));
		
		//Check for general gallery permissions here
		ImplementationUtils.checkGalleryPermissions(
                session, catalogId, originalGallery, gallery);
		
		//Preserve owner information from the original gallery
		gallery.setOwner(originalGallery.getOwner());
		
		try {
			updateGallery(catalogId, gallery);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
        return null;
	}

    /**
     * Update the gallery info and increment the change status number for the catalog.
     *
     * @throws Exception
     */
    public static void updateGallery(String catalogId, Gallery gallery) throws Exception {

        long internalId = Cache.getCachedCatalogInfo(catalogId).internalId;

        DB.clearHandle();

        //Run commands in the transaction
        new UpdateGalleryTransaction(internalId, gallery).execute();

        Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesModified);
    }

    // --------------------------------------------------------------------
	// UpdateGalleryTransaction
	// --------------------------------------------------------------------

	public static class UpdateGalleryTransaction extends DB.Transaction<Void> {

		private long catalog_id;
		private Gallery gallery;

		public UpdateGalleryTransaction(long catalog_id, Gallery gallery) {
			super(new DB());

			this.catalog_id = catalog_id;
			this.gallery = gallery;
		}

		public Void runDatabaseCommands() throws Exception {
			// Update the gallery
			db.updateGallery(catalog_id, gallery);
			return null;
		}

	}

}
