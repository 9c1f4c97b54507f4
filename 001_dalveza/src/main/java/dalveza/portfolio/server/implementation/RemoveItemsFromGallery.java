/*
 * Removes the assets matched by a query from one gallery by streaming delete actions into an
 * Elasticsearch bulk request. invoke checks the catalog, session, gallery id and gallery
 * permissions, then delegates to invoke_unchecked, which only checks its parameters and the query.
 * A gallery-changed event is sent only after processing succeeds, and a failure to send it is
 * logged but not rethrown.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.trigger.event.GalleryChangedEvent;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveItemsFromGallery implements Invocable<Void>
{
  private static final Logger log = LoggerFactory.getLogger(RemoveItemsFromGallery.class);

  private String sessionId;
  private String catalogId;
  private String galleryId;
  private AssetQuery assetQuery;
  private boolean validateQuery;

  public RemoveItemsFromGallery(String sessionId, String catalogId, String galleryId, AssetQuery assets)
  {
    this(sessionId, catalogId, galleryId, assets, false);
  }

  public RemoveItemsFromGallery(String sessionId, String catalogId, String galleryId, AssetQuery assets, boolean validateQuery)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.galleryId = galleryId;
    this.assetQuery = assets;
    this.validateQuery = validateQuery;
  }

  public Void invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogId);
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
    ValidationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
    ImplementationUtils.checkGalleryPermissions(session, catalogId, galleryId);

    // invoke_unchecked skips the session and permission checks, so call it directly only where
    // those were already enforced.
    return invoke_unchecked();
  }

  public Void invoke_unchecked() throws DamEspException
  {
    ValidationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
    ValidationUtils.checkNullParameter(assetQuery, "assetQuery");
    ImplementationUtils.checkValidQuery(catalogId, assetQuery, validateQuery);

    // Sets the gallery id on the caller's own query object, so the passed-in query is changed.
    assetQuery.setGalleryId(galleryId);

    boolean success = false;
    GalleryRemoverReader reader = null;
    try
    {
      reader = new GalleryRemoverReader(catalogId, galleryId);
      // Null result options are passed; the reader writes one bulk delete entry per matched asset.
      ElasticSearchServer.processAssets(catalogId, assetQuery, null, reader);

      success = true;
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
    finally
    {
      // Inside finally but guarded by success, so no event is sent when processing threw.
      if ( success )
      {
        try
        {
          // send a notification event that this gallery changed
          new GalleryChangedEvent(catalogId, galleryId, false, assetQuery, reader.numberOfAssets).dispatch();
        }
        catch (Exception e)
        {
          log.error("Error sending notification: ", e);
        }
      }
    }

    return null;
  }
  
  /**
   * Builds the bulk request body against the index derived from the catalog's internal id.
   */
  private static class GalleryRemoverReader extends ElasticSearch.BulkProcessReader
  {
    private final String galleryId;
    
    public GalleryRemoverReader(String catalogId, String galleryId) throws Exception
    {
      super(ElasticSearch.indexNameFromCatalogId(Cache.getCachedCatalogInfo(catalogId).internalId));
      this.galleryId = galleryId;
    }
    
    protected void writeBulkEntry(Object value) throws IOException 
    {
      // Example: gallery "g7" and asset value 42 give document id "g7_42" routed by "42", so the
      // delete reaches the shard that holds the asset.
      String collectionId = galleryId + "_" + value;
      // Each action line ends in a newline, as the Elasticsearch bulk format requires.
      String actionLine = "{\"delete\":{\"_id\":\"" + collectionId + "\",\"_type\":\"collection\",\"_index\":\"" + indexName + "\",\"_routing\":\"" + value.toString() + "\"}}\n";
      out.write(actionLine.getBytes("UTF-8"));
    }
  }
}
