/*
 * For each asset, compares the content id of the last version summary in the search index with the
 * last content version held in the catalog's vault. When they differ, it computes corrected
 * summaries through FixContentVersions and writes each corrected content id back to the index. The
 * vault is created once per handler in the constructor, and the number of updated assets is
 * counted across items and logged when the job finishes.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.util.FixContentVersions;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixContentVersionsTaskHandler extends TaskHandler {
	private static final Logger log = LoggerFactory.getLogger(FixContentVersionsTaskHandler.class);
	
	public FixContentVersionsTaskHandler (JobProcessor processor) {
		super (processor);
		catalogId = processor.catalogInfo.catalogGuid;
		// A failure to create the vault is only logged, so the handler is still built with vault
		// left null.
		try {
			vault = VaultFactory.createForCatalog(catalogId);
		} catch (Exception e) {
			log.error("unable to create Vault interface", e);
		}
	}

	@Override
	public boolean willHandleTask (Task task) {
		return task.getType () == TaskType.fixContentVersions;
	}
	
	@Override
	public void onFinishJob(Task t) throws Exception {
		log.info("Fix content versions job for catalog " + pjob.catalogInfo.catalogName + " updated " + totalAssetsUpdated + " assets.");
	}

	@Override
	public void handleTask (Task task, JobProcessor.JobItemState state) throws Exception {
		List<AssetVersionSummary> versions = ElasticSearchServer.getAssetVersionSummaries(catalogId, state.assetId, false);
		// Only assets with ten or more versions are checked; others are skipped without
		// comparison.
		if (versions.size() > 9) {
			// The comparison uses the last element of each list, so both the index summaries and
			// the vault versions must be ordered with the latest version last.
			String lastContentVersion = versions.get(versions.size() -1).getContentId();
			// getContentVersions is available only through the Vault_uncommon type, so the vault
			// is cast to it.
			VaultFactory.ContentVersion[] contentVersions = ((VaultFactory.Vault_uncommon) vault).getContentVersions(state.assetId);
			if (contentVersions != null && contentVersions.length > 0) {
				String lastVaultContentVersion = contentVersions[contentVersions.length-1].contentId;
				if (!lastContentVersion.equals(lastVaultContentVersion)) {
					updateAssetVersionsWithCorrectContentVersions(state.assetId, versions, contentVersions);
					// The counter counts assets, not versions, so an asset with several corrected
					// versions adds one.
					totalAssetsUpdated++;
				}
			}
		}
	}
	
	private void updateAssetVersionsWithCorrectContentVersions(String assetId, List<AssetVersionSummary> assetVersions, VaultFactory.ContentVersion[] contentVersions) throws Exception {
		List<AssetVersionSummary> versionsToUpdate = FixContentVersions.getAssetVersionsWithCorrectContentVersions(assetVersions, contentVersions);
		if (!versionsToUpdate.isEmpty()) {
			log.info("Updating " + versionsToUpdate.size() + " versions for asset id " + assetId);
		}
		// Each corrected version is written to the index with its own update call.
		for (AssetVersionSummary version : versionsToUpdate) {
			ElasticSearchServer.updateContentVersion(catalogId, assetId, version.getVersionId(), version.getContentId());
		}
	}

	private final String catalogId;
	private int totalAssetsUpdated = 0;
	private Vault vault;
}
