/*
 * Creates a gallery in a catalog and returns the Gallery produced by the DB. The owner is always
 * forced to the session user before validation. Two permission rules follow: any access type other
 * than privateAccess needs canAdministerCatalog or canManagePublicGallery, and a caller who is not
 * the owner needs canAdministerCatalog. The insert runs in CreateGalleryTransaction, after which
 * the galleriesAdded change counter is incremented.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateGallery implements Invocable<Gallery>
{
  private static final Logger log = LoggerFactory.getLogger(CreateGallery.class);

  private String sessionId;
  private String catalogId;
  private Gallery newGallery;

  public CreateGallery(String sessionId, String catalogId, Gallery newGallery)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.newGallery = newGallery;
  }

  @Override
  public Gallery invoke() throws DamEspException
  {
    log.debug("CreateGallery_Impl.invoke");

    ImplementationUtils.checkValidCatalog(catalogId);
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
    // A null gallery skips the owner assignment and reaches Gallery.validateForCreate unchanged.
    if (newGallery != null)
    {
      //Rather than fail due to an incoming empty owner field, use the user from the session as the owner.
      newGallery.setOwner(session.getUsernameLowerCase());
    }
    Gallery.validateForCreate(newGallery);
    boolean canAdministerCatalog = false;
    boolean canManagePublicGallery = false;
    try
    {
      // Permission lookups can throw EspException, which is converted to the DamEspException form
      // this command declares.
      canAdministerCatalog = session.hasPermission(catalogId, UserPermission.canAdministerCatalog);
      canManagePublicGallery = session.hasPermission(catalogId, UserPermission.canManagePublicGallery);
    }
    catch (EspException e)
    {
      throw DamEspException.damEspExceptionForEspException(e);
    }
    // For example, a user with neither permission may still create a privateAccess gallery. The
    // same user asking for any other access type gets InsufficientPrivileges naming
    // canManagePublicGallery.
    if (false == canAdministerCatalog && false == canManagePublicGallery && GalleryAccessType.privateAccess != newGallery.getAccessType())
    {
      throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.canManagePublicGallery.name());
    }
    //Since the owner is set from the session above, this check does not normally fail.
    boolean isOwner = session.getUsernameLowerCase().toLowerCase().equals(newGallery.getOwner().toLowerCase());
    if (!canAdministerCatalog && !isOwner)
    {
      throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.canAdministerCatalog.name());
    }
    try
    {
      // The transaction needs the internal numeric catalog id, which is taken from the cached
      // catalog info.
      Gallery g = new CreateGalleryTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, newGallery).execute();
      // The counter is incremented only after execute returns, so a failed insert leaves it
      // untouched.
      Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesAdded);
      return g;
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
  }


  /**
   * Wraps db.createGallery in a DB.Transaction on a new DB; its result is whatever that call
   * returns.
   */
  public static class CreateGalleryTransaction extends DB.Transaction<Gallery>
  {
    private long catalog_id;
    private Gallery gallery;

    public CreateGalleryTransaction(long catalog_id, Gallery gallery)
    {
      super(new DB());
      this.catalog_id = catalog_id;
      this.gallery = gallery;
    }

    @Override
    public Gallery runDatabaseCommands() throws Exception
    {
      return db.createGallery(catalog_id, gallery);
    }
  }

}
