/*
 * Validates a request to resynchronize one watch folder of a catalog, or a subfolder below it, and
 * passes it to that catalog's folder manager. The constructor only stores the four request values,
 * and invoke checks them in a fixed order: catalog id, watch folder id, a null relative path
 * turned into the empty string, session, then the synchronize permission, all before any folder
 * lookup. Inside the try, a missing watch folder or a rejected relative path throws, and every
 * exception from that block, including those DamEspExceptions, passes through
 * DamEspException.damEspExceptionForException before it leaves.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizeFolder
	implements Invocable<Void>
{

	private static final Logger log = LoggerFactory.getLogger(SynchronizeFolder.class);

	private String sessionId;
	private String catalogId;
	private String watchFolderId;
	private String relativePath;
	
	public SynchronizeFolder(
		String sessionId,
		String catalogId,
		String watchFolderId,
		String relativePath)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.watchFolderId = watchFolderId;
		this.relativePath = relativePath;
	}
	
	/* (non-Javadoc)
	 * @see dalveza.portfolio.util.Invocable#invoke()
	 */
	@Override
	public Void invoke()
		throws DamEspException
	{

		log.debug("SynchronizeFolder.invoke");
		
		// Check catalog id
		ImplementationUtils.checkValidCatalog(catalogId);
		
		// Check watch folder id
		ValidationUtils.checkNullOrEmptyParameter(watchFolderId, "watchFolderId");
		
		// Handle null relative path
		if (relativePath == null)
		{
			// An empty relative path stands for the watch folder itself, and replacing null here
			// also keeps validateRelativePath from calling startsWith on null.
			relativePath = "";
		}
		
		// Check session id
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

		// Check permission
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.synchronizeAutoSyncFolder);
		
		// Get the watch folder
		try
		{
			WatchFolderManager.CatalogFolderManager folderManager =
				WatchFolderManager.instance().folderManagerForCatalog(catalogId);
			
			WatchFolder watchFolder = folderManager.getWatchFolder(watchFolderId);
		
			if (watchFolder == null)
			{
				// This is thrown inside the try, so the ItemNotFound fault is also handed to
				// damEspExceptionForException in the catch below.
				throw new DamEspException(FaultCode.ItemNotFound,
					"no watch folder found for id " + watchFolderId);
			}
		
			// Validate the relative path
			validateRelativePath(relativePath, watchFolder.getPath());
			
			// Send the synchronization request
			folderManager.synchronizeWatchFolder(watchFolderId, relativePath);
			
		} catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
		return null;
	}

	/**
	 * Appends the relative path to the watch folder's absolute path and rejects the result if
	 * PortfolioPath marks it Invalid. A relative path that begins with the path's separator is
	 * also rejected, even when appending it gave a valid path. The empty string never starts with
	 * the separator, so a request for the watch folder itself passes both checks.
	 */
	private void validateRelativePath(
		String relativePath,
		String absolutePath)
		throws DamEspException
	{
		
		PortfolioPath folderPath = new PortfolioPath(absolutePath);
		
		PortfolioPath subfolderPath = folderPath.append(relativePath);
		
		if (subfolderPath.getType() == PortfolioPath.PathType.Invalid)
		{
			throw new DamEspException(FaultCode.InvalidPath,
				"relative path '" + relativePath + "' is invalid for '" + absolutePath + "'");
		} else if (relativePath.startsWith(String.valueOf(subfolderPath.getSeparator())))
		{
			throw new DamEspException(FaultCode.InvalidPath, "relative path may not start with separator");
		}
	}
}
