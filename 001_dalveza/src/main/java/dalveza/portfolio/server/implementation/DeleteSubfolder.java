/*
 * Deletes a catalog subfolder together with its assets and reports how many locked assets stayed
 * behind. After checking the session and canModifyFolderStructure permission, invoke chooses a
 * path from the cached catalog info. For a vault catalog it removes every asset whose Path starts
 * with the folder path, then drops the folder from the VaultFolderTree but keeps folders that
 * still hold locked assets. For any other catalog it lets the catalog's WatchFolderManager delete
 * the subfolder.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.RemoveAssetsResult;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.PathUtil;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSubfolder implements Invocable<RemoveAssetsResult> {
	
	private static final Logger log = LoggerFactory.getLogger(DeleteSubfolder.class);

	private String sessionId;
	private String catalogId;
	private String watchfolderId;
	private String relativeFolderPath;

	public DeleteSubfolder(String theSessionId, String theCatalogId,
			String theWatchFolderId, String theRelativePath) {
		sessionId = theSessionId;
		catalogId = theCatalogId;
		watchfolderId = theWatchFolderId;
		relativeFolderPath = theRelativePath;
	}

	@Override
	public RemoveAssetsResult invoke() throws DamEspException {

		log.debug("DeleteSubfolder.invoke");

		RemoveAssetsResult result = new RemoveAssetsResult();

		// Check parameters
		ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
		ValidationUtils.checkNullOrEmptyParameter(relativeFolderPath,
				"relativeFolderPath");

		// Check credentials
		SessionFactory.Session session = ImplementationUtils
				.checkSessionId(sessionId, catalogId);

		// Check permissions
		ImplementationUtils.checkPermission(session, catalogId,
				UserPermission.canModifyFolderStructure);

		if (Cache.getCachedCatalogInfo(catalogId).isVault()) {
			VaultFolderTree tree = VaultFolderTree
					.getTreeForCatalog(catalogId);
			
			try {
				//get all the assets in that folder
				PortfolioPath path = new PortfolioPath(
						PathUtil.getBaseCatalogPath(catalogId));
					// relativeFolderPath is appended to the catalog's base path to form the full
					// folder path used by the query and the locked-asset check.
					PortfolioPath dbPath = path.append(relativeFolderPath);
				AssetQuery query = new AssetQuery();
				AssetQueryTerm term = new AssetQueryTerm();
				query.setQueryTerm(term);
				term.setFieldName("Path");
				// Matching on the path with its trailing separator keeps sibling folders out:
				// /cat/photos/ matches /cat/photos/2020/a.jpg but not /cat/photos2/b.jpg.
				term.setValues(new String[] { dbPath.pathEndingWithSeparator() });
				term.setOperator(QueryOperator.startsWithValue);
				
				//remove all the assets
				List<String> lockedAssets = new ArrayList<String>();
				String username = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
				RemoveAssetsFromCatalog.removeAssetsByQuery(catalogId, query, false, lockedAssets, username);
					
				// Must run after the removal, because it is built from the ids gathered into
				// lockedAssets.
				Set<String> foldersWithLockedAssets = getFoldersWithLockedAssets(catalogId, lockedAssets, dbPath);
					
				//remove the folder, keeping folders that still hold locked assets
				tree.removeSubfolder(relativeFolderPath, foldersWithLockedAssets);
					
				// The result stays at its defaults unless some assets were kept.
				if (!lockedAssets.isEmpty()) {
					result.setNumberOfLockedAssetsNotRemoved(lockedAssets
							.size());
				}
			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}
		} else {

			// The watch folder id is required only on this non-vault path.
			ValidationUtils.checkNullOrEmptyParameter(watchfolderId,
					"watchfolderId");

			// Get the folder manager for the catalog
			WatchFolderManager.CatalogFolderManager folderManager = null;
			try {
				folderManager = WatchFolderManager.instance()
						.folderManagerForCatalog(catalogId);
			} catch (Exception e) {
				// A failure while looking up the manager becomes UnexpectedError, while a null
				// manager becomes ItemNotFound below.
				throw new DamEspException(FaultCode.UnexpectedError,
						e.getMessage(), e);
			}

			if (folderManager == null) {
				throw new DamEspException(FaultCode.ItemNotFound,
						"no folder for catalog " + catalogId);
			}

			// Delete the subfolder
			String username = SessionFactory.getInstance()
					.getUserNameForSessionId(sessionId);
			folderManager.deleteSubfolder(watchfolderId, relativeFolderPath,
					username);
		}

		return result;
	}
	
	/**
	 * Maps locked asset ids to lower-cased folder paths relative to dbPath, reading each asset's
	 * Directory Path from Elasticsearch. For example, with dbPath /Cat/Photos, an asset in
	 * /Cat/Photos/2020/ yields 2020. An asset directly in /Cat/Photos/ yields the empty string,
	 * and an asset outside the folder is skipped.
	 */
	private Set<String> getFoldersWithLockedAssets(String catalogId,
			List<String> lockedAssets, PortfolioPath dbPath) throws Exception {
		Set<String> fields = new HashSet<>();
		fields.add("Directory Path");

		List<Asset> assets = ElasticSearchServer.getAssetsById(catalogId,
				lockedAssets, fields);
		Set<String> result = new HashSet<>();
		String dbPathWithSeparator = dbPath.pathEndingWithSeparator().toLowerCase();
		for (Asset asset : assets) {
			String path = asset.getSingleValueForName("Directory Path");
			if (path == null) {
				continue;
			}
			// Both sides are lower-cased, so the prefix test ignores case and the returned paths
			// are lower case.
			path = path.toLowerCase();
			//the path should start with the relative folder path.  if not, it must be
			//a cross folder ref....we don't want these as empty folders since the
			//unclipped ref is stored in another folder
			if (!path.startsWith(dbPathWithSeparator)) {
				continue;
			}
			String relativePath = path.substring(dbPathWithSeparator.length());
			// Drops the last character, which is the trailing separator in the example above; an
			// empty path stays empty and stands for the folder itself.
			if (!relativePath.isEmpty()) {
				relativePath = relativePath.substring(0,
						relativePath.length() - 1);
			}
			result.add(relativePath);
		}
		return result;
	}
}
