/*
 * An immutable-reference event saying that an asset's metadata changed; it carries the catalog id,
 * the asset id and the list of field value changes.
 */
package dalveza.portfolio.server.trigger.event;

import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.util.event.BaseEvent;

import java.util.List;

public class MetadataUpdatedEvent extends BaseEvent
{
    public static final String METADATA_UPDATED_EVENT = "METADATA_UPDATED_EVENT";

    public final String catalogId;
    public final String assetId;
    public final List<FieldValuesChange> changes;
    
    public MetadataUpdatedEvent (String catalogId, String assetId, List<FieldValuesChange> changes)
    {
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.changes = changes;
    }
    
    public String getType ()
    {
        return METADATA_UPDATED_EVENT;
    }
    
    @Override
    public String toString ()
    {
        // The changes list is left out, so two updates to the same asset give the same text and so
        // the same Quartz job name. The later one replaces an earlier job that has not yet run.
        return METADATA_UPDATED_EVENT + ": catalogId=" + catalogId + " assetId=" + assetId;
    }

}
