/*
 * Writes computed geometry into assets of one catalog. initialize must run first: it caches the
 * definitions of the three geo fields, skipping any that the catalog does not define. handleTask
 * loads the asset from Elasticsearch, limited to those fields, and leaves it untouched if it
 * already has a Centroid value. Otherwise GeoMetadataUtilities computes the geometry, and the
 * asset is saved with the cached definitions only when that call returns true.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.GeoMetadataUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComputeGeoSearchFieldsTaskHandler extends TaskHandler {

    private final String catalogId;
    private Map<String, FieldDefinition> nameMapFieldDefinition;

    public ComputeGeoSearchFieldsTaskHandler( JobProcessor processor) {
	super( processor);
	// The catalog is taken from the processor, so this handler serves exactly one catalog.
	catalogId = processor.catalogInfo.catalogGuid;
    }

    @Override
    public boolean willHandleTask( Task task) {
	return task.getType() == TaskType.computeGeoSearchFields;
    }

    @Override
    public void initialize() throws Exception {
	// Rebuilt on each call; a field with no cached definition is simply left out of the map.
	nameMapFieldDefinition = new HashMap<String, FieldDefinition>();
	for(String field : FIELDS) {
	    FieldDefinition fd = Cache.getCachedFieldDefinitionByName(catalogId, field);
	    if(fd != null) {
		nameMapFieldDefinition.put(field, fd);
	    }
	}
    }

    private static final String FIELD_LATITUDE = "EXIF - GPS Latitude";
    private static final String FIELD_LONGITUDE = "EXIF - GPS Longitude";
    private static final String FIELD_WGS84_BOUNDS = "Geo - WGS 84 Bounds";
    /**
     * Also serves as the field list passed to getAssetById in handleTask.
     */
    private final static Set<String> FIELDS = new HashSet<String>();
    static {
	FIELDS.add(FIELD_LATITUDE);
	FIELDS.add(FIELD_LONGITUDE);
	FIELDS.add(FIELD_WGS84_BOUNDS);
    }

    @Override
    public void handleTask(Task task, JobProcessor.JobItemState state ) throws Exception
    {
	Asset asset = ElasticSearchServer.getAssetById(catalogId, state.assetId, FIELDS, null);

	// Skip if asset already has computed geometry.
	if(asset != null && asset.getSingleValueForName("Centroid") == null)	{
	    if(GeoMetadataUtilities.setGeometryForAsset(asset)) {
		// Saved only when setGeometryForAsset reports that it set something.
		ElasticSearchServer.saveAsset(asset, catalogId, nameMapFieldDefinition, false);
	    }
	}
    }

}
