/*
 * Moves a subfolder of a catalog to a new location and keeps the indexed asset paths in step with
 * it. invoke validates the arguments, checks the session and the folder-structure permission, then
 * picks a branch by the cached catalog type. Filesystem catalogs hand the move to the catalog's
 * watch-folder manager. Other catalogs move the folder in the vault folder tree and then rewrite
 * asset paths in ElasticSearch. All state comes from the constructor's arguments.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.PathUtil;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveSubfolder implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(MoveSubfolder.class);

	private String sessionId;
	private String catalogId;
	private String sourceWatchFolderId;
	private String sourceRelativeFolderPath;
	private String destinationWatchFolderId;
	private String destinationRelativeFolderPath;


	public MoveSubfolder(String sessionId, String catalogId, String sourceWatchFolderId, String sourceRelativeFolderPath,
			String destinationWatchFolderId, String destinationRelativeFolderPath)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.sourceWatchFolderId = sourceWatchFolderId;
		this.sourceRelativeFolderPath = sourceRelativeFolderPath;
		this.destinationWatchFolderId = destinationWatchFolderId;
		this.destinationRelativeFolderPath = destinationRelativeFolderPath;
	}


	@Override
	public Void invoke() throws DamEspException
	{
		log.debug("MoveSubfolder.invoke");
		ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
		ValidationUtils.checkNullOrEmptyParameter(sourceRelativeFolderPath, "sourceRelativeFolderPath");
		ValidationUtils.checkNullOrEmptyParameter(destinationRelativeFolderPath, "destinationRelativeFolderPath");

		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);

		// The watch folder ids are checked only in this branch, so a vault catalog may be called
		// with them null or empty, and the vault branch never uses them.
		if (Cache.getCachedCatalogInfo(catalogId).isFilesystem())
		{
			ValidationUtils.checkNullOrEmptyParameter(sourceWatchFolderId, "sourceWatchFolderId");
			ValidationUtils.checkNullOrEmptyParameter(destinationWatchFolderId, "destinationWatchFolderId");
			moveSubfolderForFilesystem();
		}
		else
		{
			moveSubfolderForVault();
		}

		return null;
	}


	private void moveSubfolderForVault() throws DamEspException
	{
		VaultFolderTree tree = VaultFolderTree.getTreeForCatalog(catalogId);
		// The tree move runs first and the path rewrite second. Any exception from either step,
		// including the one thrown when the move returns false, is wrapped as UnexpectedError, so
		// a failed rewrite is reported after the folder has already moved.
		try
		{
			// Move folder in vault
			boolean success = tree.moveSubfolder(sourceRelativeFolderPath, destinationRelativeFolderPath);
			if (!success)
			{
				throw new Exception("Unable to move Vault folder " + sourceRelativeFolderPath + " to " + destinationRelativeFolderPath);
			}

			// Update path in ElasticSearch
			String pathPrefix = PathUtil.getBaseCatalogPath(catalogId);
			// Both paths get the destination's separator appended, so the prefixes handed to the
			// reader end at a folder boundary. For example, with '/', base prefix P, source A/B
			// and destination C/B, the reader gets P + A/B/ and P + C/B/.
			char separator = new PortfolioPath(destinationRelativeFolderPath).getSeparator();	// Assuming the destinationRelativeFolderPath is in the right format (already sanitized)
			String dbDestinationPathWithSeparator = PortfolioPath.appendSeparator(destinationRelativeFolderPath, separator);
			String dbSourcePathWithSeparator = PortfolioPath.appendSeparator(sourceRelativeFolderPath, separator);
			AssetFieldsReader reader = new ElasticSearchServer.UpdatePathsReader(catalogId, pathPrefix + dbSourcePathWithSeparator, pathPrefix + dbDestinationPathWithSeparator);
			// Assets are selected by the base prefix plus the source path without the trailing
			// separator, while the reader rewrites them using the separator-terminated prefixes.
			ImplementationUtils.updateAssetPaths(catalogId, pathPrefix + sourceRelativeFolderPath, reader);
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "Error moving Vault folder.", e);
		}
	}


	private void moveSubfolderForFilesystem() throws DamEspException
	{
		WatchFolderManager.CatalogFolderManager folderManager = null;
		try
		{
			// Any failure looking up the manager is rethrown as UnexpectedError, keeping its
			// message and cause.
			folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
		}

		// A null manager means the catalog has no watch-folder manager, and this is reported as
		// ItemNotFound rather than UnexpectedError.
		if (folderManager == null)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "no folder for catalog " + catalogId);
		}

		// Whatever the manager's move throws reaches the caller without being wrapped here.
		folderManager.moveSubfolder(sourceWatchFolderId, sourceRelativeFolderPath,
				destinationWatchFolderId, destinationRelativeFolderPath);
	}
}
