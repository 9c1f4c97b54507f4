/*
 * For each item of an export-assets job, loads the asset from the search index, embeds catalog
 * metadata into the item's product file, then moves the file into a folder tree under the
 * configured destination that mirrors the asset's "Directory Path". initialize must run before any
 * item, since handleTask relies on the destination folder it sets. handleTask uses the job's
 * catalog info and the per-item state, and overwrites state.filename with the name the file
 * actually ends up with.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the export of assets.
 */
public class ExportAssetsTaskHandler extends CopyMoveTaskHandler {

	private static final Logger log = LoggerFactory.getLogger(ExportAssetsTaskHandler.class);
	
	ExportAssetsTaskHandler(JobProcessor processor, Task task) {
		super(processor, task);
	}
	
	@Override
	public boolean willHandleTask(Task task) {
		return task.getType() == TaskType.exportAssets;
	}

	@Override
	public void initialize() throws Exception {
		// The destination is kept both in its stored form and, in destinationFolder, as a resolved
		// native path; only the resolved path is used when building the move target.
		destinationFolderInternal = task.valueForSetting(TaskSetting.destination);
		destinationFolder = NativeAgent.resolvePath(destinationFolderInternal);
		destinationCatalogId = task.valueForSetting(TaskSetting.destinationCatalog);
	}
	
	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception {
		Asset sourceAsset = ElasticSearchServer.getAssetById(
				pjob.catalogInfo.catalogGuid,
				state.assetId,
				pjob.catalogInfo.fieldDefinitionMap.keySet(),
				null);

		// A metadata embedding failure of type DamEspException is only logged, so the file is
		// still moved without embedded metadata; other exceptions propagate after the finally
		// block has cleared the DB handle.
		try {
			DB db = new DB();
			new MetadataEmbedder().embed(pjob.catalogInfo.catalogGuid, state.productPath, sourceAsset, db.getMetadataMappings(pjob.catalogInfo.internalId));
		} catch (DamEspException e) {
			log.error("Error while applying metadata to file " + state.filename, e);
		} finally {
			DB.clearHandle();
		}

		// Move the file.
		String[] dirParts = sourceAsset.getSingleValueForName("Directory Path").split(":");
		PortfolioPath destinationPath = new PortfolioPath(destinationFolder);
		for (String component : dirParts) {
			destinationPath = destinationPath.appendSingleComponent(component);
		}

		// Make sure the path exists.
		File file = new File(ImplementationUtils.resolvePath(destinationPath.toString()));
		// The result of mkdirs is ignored, so an already existing folder is not treated as an
		// error.
		file.mkdirs();

		// Resolve name conflicts.
		state.filename = JobProcessingUtils.getUnusedName(state.filename, null, destinationPath.toString());
		PortfolioPath.move(new PortfolioPath(state.productPath), destinationPath.appendSingleComponent(state.filename));
	}
}
