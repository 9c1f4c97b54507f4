/*
 * Rewrites an asset's "Path" and "Directory Path" fields when its location moves from one root to
 * another, as one kind of asynchronous job task. initialize() must run before handleTask(): it
 * loads the catalog's field definitions, the old and new roots from the task settings, and the
 * catalog's gallery IDs into instance fields. handleTask() passes each asset to
 * UpdateAssetFieldValues with an inner change builder, and that builder computes the new path and
 * checks the search index for an asset already at that path. If one exists, the duplicate takes
 * over this asset's gallery memberships and this asset is deleted, so no field changes are made.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.AddItemsToGallery;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePathTaskHandler extends TaskHandler {

	public UpdatePathTaskHandler( JobProcessor processor ) {
		super( processor );
	}

	@Override
	public boolean willHandleTask( Task task ) {
		return task.getType() == TaskType.updatePath;
	}

	@Override
	public void handleTask( Task task, JobProcessor.JobItemState state ) throws Exception {
		try {
			// The builder is an inner class so it can read oldRoot, newRoot and galleryIds, which
			// initialize() has already filled.
			UpdateAssetFieldValues.ChangeBuilder changeBuilder = new UpdatePathChangeBuilder();
			UpdateAssetFieldValues.updateFieldValuesForSingleAsset(state.assetId, pjob.catalogInfo, null, fieldDefs, false, null, pjob.username, changeBuilder);
		}
		catch ( DamEspException e ) {
			// Failures are reported through the job rather than rethrown; only a timeout fault
			// also marks the item done, and any other fault code leaves the state as it is.
			FaultCode fc = pjob.handleTaskException( e, state );
            if ( FaultCode.OperationTimedOut.equals( fc ) )
                state.setDone();
		}
	}
	
	@Override
	public void initialize() throws Exception {
		fieldDefs = new DB().getFieldDefinitionMap(pjob.catalogInfo.internalId);
		oldRoot = new PortfolioPath( pjob.destinationTask.valueForSetting( TaskSetting.oldRoot ) );
		ValidationUtils.checkNullParameter(oldRoot, TaskSetting.oldRoot.toString());
		// The string check is the one that rejects an empty setting, since the object built on the
		// line above is never null here.
		ValidationUtils.checkNullOrEmptyParameter(oldRoot.toString(), TaskSetting.oldRoot.toString());
		newRoot = new PortfolioPath( pjob.destinationTask.valueForSetting( TaskSetting.newRoot ) );
		ValidationUtils.checkNullParameter(newRoot, TaskSetting.newRoot.toString());
		ValidationUtils.checkNullOrEmptyParameter(newRoot.toString(), TaskSetting.newRoot.toString());
		// The IDs are gathered once per job, so each duplicate merge can walk them without listing
		// galleries again.
		List<Gallery> galleries = new DB().listAllGalleries(pjob.catalogInfo.internalId);
		for (Gallery gallery : galleries) {
			galleryIds.add(gallery.getGalleryId());
		}
	}

	/**
	 * Swaps the oldRoot prefix of the asset's Path for newRoot. For example, if oldRoot prints as
	 * "/a/b" and the path is "/a/b/c.jpg", cutting 4 characters leaves "/c.jpg", which is appended
	 * to newRoot.
	 */
	private PortfolioPath computeNewPath( Asset asset ) throws DamEspException {
		ValidationUtils.checkNullParameter(asset, "asset");
		String oldPath = asset.getSingleValueForName( "Path" );
		if ( null == oldPath )
			throw new DamEspException( FaultCode.InvalidPath, "Cannot update asset's path. The asset with ID '" + asset.getAssetId() + "' does not have a path attribute." );
		// Matching against the separator-terminated form requires a path to lie inside oldRoot
		// itself, not merely to share its leading characters.
		if ( ! oldPath.startsWith( oldRoot.pathEndingWithSeparator() ) )
			throw new DamEspException( FaultCode.InvalidPath, "Cannot update asset's path. The asset with path '" + oldPath + "' is not rooted at '" + oldRoot.toString() + "'." );
		// The cut uses the unterminated root length, so the separator after the old root stays at
		// the start of the remainder.
		return new PortfolioPath( newRoot + oldPath.substring( oldRoot.toString().length() ) );
	}

	
	private class UpdatePathChangeBuilder implements UpdateAssetFieldValues.ChangeBuilder {

		@Override
		public FieldValuesChange[] buildChanges(Asset asset) throws DamEspException {
			PortfolioPath newPath = computeNewPath( asset );
			String catalogId = pjob.catalogInfo.catalogGuid;
			// The lookup is by the new path string in the catalog's search index, so any asset
			// already stored there counts as a duplicate, whatever its ID.
			Asset duplicate = ElasticSearchServer.getAssetByPath(catalogId, newPath.toString(), new HashSet<String>());
			if (duplicate == null) {
				FieldValuesChange pathChange = new FieldValuesChange();
				pathChange.setAction( FieldValuesChangeAction.replaceAllValues );
				pathChange.setFieldName( "Path" );
				pathChange.setNewValues( new String[]{ newPath.toString() } );
				FieldValuesChange directoryPathChange = new FieldValuesChange();
				directoryPathChange.setAction( FieldValuesChangeAction.replaceAllValues );
				directoryPathChange.setFieldName( "Directory Path" );
				// Directory Path gets the parent of the new path, in its separator-terminated
				// form.
				directoryPathChange.setNewValues( new String[]{ newPath.getParent().pathEndingWithSeparator() } );
				return new FieldValuesChange[] { pathChange, directoryPathChange };
			}
			else {
				// An asset already exists at the new path: move gallery memberships to it and drop this one
				log.info("Found duplicate for path " + newPath.toString());
				try {
					Set<String> galleryIdsContainingAsset = ElasticSearchServer.getGalleriesForAsset(catalogId, asset.getAssetId());
					// Only galleries that hold this asset get the duplicate; galleryIds can hold
					// IDs of galleries that don't.
					for (String galleryId:galleryIds) {
						if (!galleryIdsContainingAsset.contains(galleryId))
							continue;
						// Each query selects the duplicate by its ID alone.
						AssetQuery query = new AssetQuery();
						AssetQueryTerm aqt= new AssetQueryTerm();
						query.setQueryTerm(aqt);
						aqt.setOperator(QueryOperator.assetsById);
						aqt.setValues(new String[]{duplicate.getAssetId()});
						AddItemsToGallery additems = new AddItemsToGallery(null, catalogId, galleryId, query);
						additems.addGalleryUnchecked();
					}
					// Deletion happens only after every gallery add has succeeded; an earlier
					// failure skips it and is rethrown as a DamEspException.
					ElasticSearchServer.deleteAssets(catalogId, Arrays.asList(new String[] { asset.getAssetId() }));
				} catch (Exception e) {
					throw DamEspException.damEspExceptionForException(e);
				}
				// Returning null gives the update call no field changes for this asset.
				return null;
			}
		}
		
	}
	
	Map<String, FieldDefinition> fieldDefs;
    PortfolioPath oldRoot;
    PortfolioPath newRoot;
    List<String> galleryIds = new ArrayList<String>();
	
	private static final Logger log = LoggerFactory.getLogger(UpdatePathTaskHandler.class);

}
