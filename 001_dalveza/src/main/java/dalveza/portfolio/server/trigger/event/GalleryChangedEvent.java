/*
 * An event saying that a gallery's contents changed; it carries the catalog, the gallery, whether
 * items were added, the query and an asset count. SendGalleryChangedEmailJob reads the catalog and
 * gallery ids from it to build a notification email.
 */
package dalveza.portfolio.server.trigger.event;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.util.event.BaseEvent;

public class GalleryChangedEvent extends BaseEvent
{
    public static final String GALLERY_CHANGED_EVENT = "GALLERY_CHANGED_EVENT";
    
    private String catalogGuid;
    private String galleryId;
    private boolean wereItemsAdded;
    private AssetQuery assetQuery;
    /**
     * Boxed, so the count may be null; toString then prints "null".
     */
    private Integer assetCount;

    public GalleryChangedEvent (String catalogGuid, String galleryId, boolean wereItemsAdded, AssetQuery assetQuery, Integer assetCount)
    {
        this.catalogGuid = catalogGuid;
        this.galleryId = galleryId;
        this.wereItemsAdded = wereItemsAdded;
        this.assetQuery = assetQuery;
        this.assetCount = assetCount;
    }
    
    public String getType ()
    {
        return GALLERY_CHANGED_EVENT;
    }
    
    public String getGalleryId()
    {
        return galleryId;
    }
    
    public String getCatalogGuid()
    {
        return catalogGuid;
    }
    
    public boolean getWereItemsAdded()
    {
        return wereItemsAdded;
    }
    
    public AssetQuery getAssetQuery()
    {
        return assetQuery;
    }
    
    public Integer getAssetCount()
    {
        return assetCount;
    }

    @Override
    public String toString ()
    {
        // Only the hash of the query's text goes in, which keeps the string short; it is still
        // part of the Quartz job name, so events that differ only in their query get different job
        // names. A null query prints as "null" and does not throw.
        String assetQueryHash = (null == assetQuery) ? "null" : String.valueOf (assetQuery.toString().hashCode());
        
        return GALLERY_CHANGED_EVENT + ": catalogId=" + catalogGuid + " galleryId=" + galleryId + " wereItemsAdded=" + wereItemsAdded + " assetQuery=" + assetQueryHash + " assetCount=" + assetCount;
    }

}
