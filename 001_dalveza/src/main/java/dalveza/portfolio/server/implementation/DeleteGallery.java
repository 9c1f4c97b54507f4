/*
 * Deletes a gallery from a catalog. invoke checks the catalog, the gallery id, the session and
 * gallery permissions, then delegates to the static deleteGallery. deleteGallery removes the
 * database row in a transaction, then removes the gallery from the Elasticsearch index, then
 * increments the galleriesDeleted change counter. Because these steps run in that order, a failure
 * in an earlier step skips the later ones.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class DeleteGallery implements Invocable<Void>
{
	private String sessionId;
	private String galleryId;
	private String catalogId;

	public DeleteGallery(String theSessionId, String theCatalogId, String theGalleryId)
	{
		sessionId = theSessionId;
		catalogId = theCatalogId;
		galleryId = theGalleryId;
	}
    
	@Override
	public Void invoke() throws DamEspException 
	{
    	
    	// Check the catalog id
    	ImplementationUtils.checkValidCatalog(catalogId);
    	
    	// Check the parameters
		ValidationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
    
		// Make sure that valid credentials were provided & get the session
		SessionFactory.Session session =  ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		// Check gallery permission
		ImplementationUtils.checkGalleryPermissions(session, catalogId, galleryId);
		
		try
		{
			// Any failure here, including a non-numeric galleryId, is rewrapped as a
			// DamEspException.
			deleteGallery(catalogId, galleryId);
		}
		catch(Exception e){throw DamEspException.damEspExceptionForException(e);}
    	
    	return null;
	}
	
	/**
	 * Performs no session or permission checks of its own, so callers must do them first;
	 * exceptions pass through unwrapped.
	 */
	public static void deleteGallery(String catalogId, String galleryId) throws Exception
	{
		// Delete the gallery
		new DeleteGallery.DeleteGalleryTransaction(catalogId, galleryId).execute();
		
		// remove gallery id from elastic search
		ElasticSearchServer.deleteGallery(catalogId, galleryId);
		
		// increment the change status number
		Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesDeleted);
	}
    
	private static class DeleteGalleryTransaction extends DB.Transaction<Void>
    {

        private final String catalogId;
		private final String galleryId;

        public DeleteGalleryTransaction(String theCatalogId, String theGalleryId)
        {
        	super(new DB());
            catalogId = theCatalogId;
            galleryId = theGalleryId;
        }

        @Override
        public Void runDatabaseCommands() throws Exception
        {
            // The internal catalog id comes from the cache, and the gallery id is parsed as a long
            // at this point. An id like "x1" therefore throws NumberFormatException inside the
            // transaction.
            db.deleteGallery(Cache.getCachedCatalogInfo(catalogId).internalId, Long.valueOf(galleryId) );

            return null;
        }
    }
}
