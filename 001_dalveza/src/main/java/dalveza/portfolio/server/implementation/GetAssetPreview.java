/*
 * Serves the still preview for an asset, either from the preview value cached on the asset or by
 * queuing background generation. invoke validates the session, rejects a null assetId and confirms
 * gallery membership through filterItemByGallery. It then uses AsyncPreviewUtils bookkeeping keyed
 * by assetId: an unexpired pending request returns an empty string at once. Otherwise it may queue
 * a video preview, returns an up-to-date cached preview directly, or submits a GeneratePreviewTask
 * and attaches its Future to the pending request. An empty return means the preview is not ready
 * yet. Faults raised after the request exists are stored on it as well as thrown.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.AsyncPreviewUtils;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Operation for getting an asset preview.
 *
 */
public class GetAssetPreview implements Invocable<String>
{

  private static final Logger log = LoggerFactory.getLogger( GetAssetPreview.class );

  /**
   * Request parameters; galleryId is null for the four-argument constructor, which makes the
   * gallery check a no-op.
   */
  private String    sessionId;
  private String    catalogId;
  private String    galleryId;
  private int       pageNumber;
  private String    assetId;


  public GetAssetPreview( String sessionId, String catalogId, int pageNumber, String assetId )
  {
    this.sessionId  = sessionId;
    this.catalogId  = catalogId;
    this.pageNumber = pageNumber;
    this.assetId    = assetId;
  }

  public GetAssetPreview( String sessionId, String catalogId, String galleryId, int pageNumber, String assetId )
  {
    this.sessionId  = sessionId;
    this.catalogId  = catalogId;
    this.galleryId  = galleryId;
    this.pageNumber = pageNumber;
    this.assetId    = assetId;
  }

  @Override
  public String invoke() throws DamEspException
  {
    if (log.isDebugEnabled())
      log.debug( "[GetAssetPreview] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", pageNumber=" + pageNumber + ", assetId="+ assetId + "}." );


    // The session check runs before the catalogId test further down, so an empty catalogId still
    // reaches checkSessionId and filterItemByGallery before it is rejected as InvalidParameters.
    ImplementationUtils.checkSessionId( sessionId, catalogId );

    if( assetId == null )
      throw new DamEspException(FaultCode.InvalidParameters, "invalid assetId: " + assetId );

    filterItemByGallery( catalogId, galleryId, assetId );

    // Update PREVIEW bookkeeping...
    AsyncPreviewUtils.PreviewRequest pr = null;

    if( catalogId != null && !catalogId.equals( "" ))
    {
      Asset asset = null;
      try
      {
        // Get asset for rid...
        asset = AsyncPreviewUtils.getAssetForRid( catalogId, assetId );

        // Check for errors on previous attempts to create preview...
        AsyncPreviewUtils.checkForPreviewErrors( assetId );

        // Get or create PreviewRequest object...
        boolean [] isNotYetExpiredRequest = new boolean [1];
        // One-element array used as an out parameter: the call sets element 0 when a request for
        // this asset already exists and has not expired, and the caller then gets "" without a
        // second task being started.
        pr = AsyncPreviewUtils.getOrCreatePreviewRequest(assetId, isNotYetExpiredRequest);
        if( isNotYetExpiredRequest[0] ) return "";
      }
      catch( Exception e )
      {
        // Failures in this first block, including an earlier preview error raised by
        // checkForPreviewErrors, become UnexpectedError with the original message and are not
        // recorded on pr.
        throw new DamEspException( FaultCode.UnexpectedError, e.getMessage() );
      }

      try
      {
        // dpi is read per catalog and drives both the folder check and the audio/video decision
        // below.
        DiskPreviewInfo dpi = ImplementationUtils.getDiskPreviewInfo(catalogId);

        // Make sure the disk preview directory exist if preview caching is enabled
        if(dpi.isDiskPreviewsEnabled())
          ImplementationUtils.verifyFolder( dpi.getDiskPreviewPath(), false, false );

        // Check if background video preview processing is needed
        String fileExt = asset.getSingleValueForName( "Extension Win" );
        // Video work is queued independently of the still preview: it needs audio/video previews
        // enabled, a transcodable extension and an out-of-date video preview, and the
        // still-preview path continues either way.
        if(dpi.isAudioVideoPreviewsEnabled() && MediaTypes.isExtensionSupportedForTranscode(fileExt) && !ServerPreviewUtils.isPreviewUpToDate( catalogId, asset, ServerPreviewUtils.PreviewType.video ) )
          AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem(catalogId, assetId));

        // Check if we can return a cached preview
        String preview = asset.getSingleValueForName( "com.dalveza.portfolio.Preview" );
        // A cache hit needs a non-empty stored preview that ServerPreviewUtils reports as up to
        // date for the still type; a stale value falls through to regeneration.
        if( null != preview && !"".equals(preview) && ServerPreviewUtils.isPreviewUpToDate( catalogId, asset, ServerPreviewUtils.PreviewType.still ) )
        {
          // Remove request from pending set as it is an immediate response
          // (We're not queueing up the task so won't be setting the Future)
          AsyncPreviewUtils.removeRequestedPreview(assetId);
          String filename = asset.getSingleValueForName( "Filename" );
          String username = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
          // The audit entry is recorded here only on the cached path, with the user name resolved
          // from the session.
          Audit.recordAssetPreviewed(catalogId, assetId, filename, username);
          return preview; // Cached preview hit
        }

        // No cache hit but we know the file type is not supported
        if( "".equals(preview) && !"".equals(fileExt) && !MediaTypes.isExtensionSupported(fileExt))
          throw new AssetFault( FaultCode.UnsupportedType, "File type is not supported for previewing" );

        // Prepare to generate still preview from original
        String path = asset.getSingleValueForName( "Path" );
        if( "".equals(path))
          throw new AssetFault( FaultCode.UnexpectedError, "Could not retrieve asset path from the portfolio server." );

        // Submit generate preview task...
        Callable<String> task = new AsyncPreviewUtils.GeneratePreviewTask(catalogId, assetId, SessionFactory.getInstance().getUserNameForSessionId(sessionId), path);
        Future<String> future = AsyncPreviewUtils.submitTask(task);

        // Record the task on the pending request.
        pr.setFuture(future);

        // An empty string tells the caller the preview is being generated; the pending request now
        // holds the Future.
        return "";
      }
      catch( EspException ee )
      {
        // Each handler converts the failure to a DamEspException and, because pr was set in the
        // block above, also stores the matching AssetFault on the pending request for this asset.
        DamEspException dee = DamEspException.damEspExceptionForEspException( ee );
        if (null != pr)
          pr.setFault(new AssetFault(dee.getFaultCode(), dee.getMessage()));
        throw dee;
      }
      catch( AssetFault pf)
      {
        DamEspException dee = new DamEspException( pf.getFaultCode(), pf.getMessage() );
        if (null != pr)
          pr.setFault(pf);
        throw dee;
      }
      catch( Exception e )
      {
        // Any other exception becomes UnexpectedError carrying its message.
        AssetFault pf = new AssetFault( FaultCode.UnexpectedError, e.getMessage() );
        if (null != pr)
          pr.setFault( pf );
        throw new DamEspException( pf.getFaultCode(), pf.getMessage() );
      }
    }
    else
      throw new DamEspException( FaultCode.InvalidParameters, "catalog id cannot be null or empty" );
  }

  /**
   * Throws ItemNotFound when galleryId is given and the asset is not found under that gallery;
   * with a null galleryId it does nothing. An empty field set is passed because only existence is
   * checked. GetAssetThumbnail reuses this check.
   */
  public static void filterItemByGallery( String catalogId, String galleryId, Object assetId ) throws DamEspException
  {
    if( null != galleryId )
    {
      Asset asset = ElasticSearchServer.getAssetByIdFilteredByGallery( catalogId, assetId, galleryId, new HashSet<>() );
      if( null == asset )
        throw new DamEspException( FaultCode.ItemNotFound, "No item found for id: " + assetId );
    }
  }

}
