/*
 * Returns the thumbnail bytes for an asset, from the vault when a versionId is given and from the
 * database otherwise. invoke requires sessionId and catalogId, validates the session, and applies
 * the optional gallery check shared with GetAssetPreview before choosing the source.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Operation to get an asset thumbnail.
 *
 */
public class GetAssetThumbnail implements Invocable<byte[]>
{

  private static final Logger log = LoggerFactory.getLogger( GetAssetThumbnail.class );

  /**
   * galleryId and versionId stay null unless the four- or five-argument constructor sets them; the
   * five-argument form takes versionId before galleryId.
   */
  String sessionId;
  String catalogId;
  String galleryId;     // OPTIONAL
  String assetId;
  String versionId;     // OPTIONAL


  public GetAssetThumbnail(String sessionId, String catalogId, String assetId)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.assetId   = assetId;
  }

  public GetAssetThumbnail(String sessionId, String catalogId, String assetId, String versionId)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.assetId   = assetId;
    this.versionId = versionId;
  }

  public GetAssetThumbnail( String sessionId, String catalogId, String assetId, String versionId, String galleryId )
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.galleryId = galleryId;
    this.versionId = versionId;
    this.assetId   = assetId;
  }

  /**
   * Perform the operation.
   *
   * @return A byte[] containing the thumbnail
   * @throws DamEspException Fault
   */
  @Override
  public byte[] invoke() throws DamEspException
  {

    if (log.isDebugEnabled())
      log.debug("[GetAssetThumbnail] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", assetId="+ assetId + "}.");

    ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
    ValidationUtils.checkNullOrEmptyParameter( catalogId, "catalogId");

    ImplementationUtils.checkSessionId( sessionId, catalogId );

    GetAssetPreview.filterItemByGallery( catalogId, galleryId, assetId );

    // Any non-null versionId, even an empty one, routes to the vault.
    if (versionId != null)       // If version specified, it's versioning
    {
      try
      {
        return VaultFactory.createForCatalog( catalogId )
                                .getAssetThumbnail(assetId, versionId);
      }
      catch( Exception e )
      {
        // Every vault failure, a DamEspException included, is rewrapped as UnexpectedError with
        // the exception's toString in the message.
        throw new DamEspException( FaultCode.UnexpectedError, "getAssetThumbnail exception: " + e );
      }
    }
    else
    {
      return getDbThumbnail();
    }
  }

  /**
   * Queries thumbnails by the catalog's cached internal id and a one-element id set. An empty map
   * raises FileNotFound, while a non-empty map without this id yields null.
   */
  private byte[] getDbThumbnail() throws DamEspException
  {
    // Otherwise, the thumbnail is in the database
    DB db = new DB();
    try
    {
      Set<String> assetIds  = new HashSet<String>();
      assetIds.add( assetId );

      Map<String, byte[]> thumbs = db.getThumbnails(Cache.getCachedCatalogInfo(catalogId).internalId, assetIds);

      if( thumbs.isEmpty() )
      {
        throw new DamEspException( FaultCode.FileNotFound, "asset for id "+ assetId +" not found" );
      }

      return thumbs.get( assetId );
    }
    finally
    {
      // Runs both on success and on the FileNotFound path, releasing the DB handle either way.
      DB.clearHandle();
    }
  }

}
