/*
 * An immutable event saying that an asset was added to a catalog; it carries the catalog and asset
 * ids, and getType gives the string that handlers switch on.
 */
package dalveza.portfolio.server.trigger.event;

import dalveza.portfolio.util.event.BaseEvent;

public class AssetCatalogedEvent extends BaseEvent
{
    public static final String ASSET_CATALOGED_EVENT = "ASSET_CATALOGED_EVENT";

    public final String catalogId;
    public final String assetId;

    public AssetCatalogedEvent (String catalogId, String assetId)
    {
        this.catalogId = catalogId;
        this.assetId = assetId;
    }

    public String getType ()
    {
        return ASSET_CATALOGED_EVENT;
    }

    @Override
    public String toString ()
    {
        // QuartzEventHandler builds job names from this text, so two events with the same ids get
        // the same job name.
        return ASSET_CATALOGED_EVENT + ": catalogId=" + catalogId + " assetId=" + assetId;
    }

}
