package dalveza.portfolio.server.autosync;

import dalveza.esp.product.CoreServiceInitializer;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.cataloging.CatalogingUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class performs all the automatic synchronization actions for an individual watch folder, on its own
 * worker thread.
 *
 * Summary of processing: The WatchFolder's path is in the internal form. It is resolved into its native form,
 * "nativeBasePath", which is retried from the worker thread if it could not be resolved at first. In startup mode
 * the assets in the catalog are reconciled with the folder tree from the native agent; afterwards the change lists
 * from the native agent are processed and the resulting items are added to the processing queue.
 */
public class WatchFolderProcessor
{
	private static final Logger log = LoggerFactory.getLogger(WatchFolderProcessor.class);

	// The separator that is used in change list paths, whether the file or folder changes come from the native agent
	// or the database.
	static final char kChangelistPathSeparator = '/';
	
	/**
	 * Whether the server is shutting down. If this is true, the monitor is left active when the thread exits.
	 */
	protected static boolean isServerShuttingDown = false;
	
	/**
	 * The catalog ID.
	 */
	private String catalogId;
		
	/**
	 * All the settings for the watch folder.
	 */
	private WatchFolder watchFolder;
	
	/**
	 * The native path of the watch folder, or null if we have not yet successfully resolved it.
	 */
	private String nativeBasePath = null;
	
	/**
	 * A thread that continually executes the processing loop.
	 */
	private WatchFolderProcessorThread thread = null;
	
	/**
	 * If we're watching a folder like e:/images/, this tree might look like so...
	 *   e:: {nm: "images", subfolders: [], files []}
	 * Then, we hook on all the files in e:/images...
	 *   e:: {nm: "images", subfolders: [], files [{red.jpg}]}
	 * And all the subfolders of e:/images, and we get...
	 *   e:: {nm: "images", subfolders: [
	 *   						: {nm: "thedir", subfolders: [], files [potatoe.jpg]},
	 *                         birds: {nm: "birds", subfolders: [, files []}
	 * etc.
	 */
	private ServerFolderTree.Root folderTree = null;
	
	/**
	 * Paths of deleted items that are waiting to be checked and processed.
	 */
	private List<String> deletedItemsQueue = new LinkedList<>();
	
	
    /* *****************************************************************************************************************************
     *
     *  Sub-requests, and related data
     *
     ***************************************************************************************************************************** */	

	private final WatchFolderProcessor parent;
	private boolean isDone = false;
	
	/**
	 * The monitor that gets change notifications from the native agent.
	 */
	private FileSystemMonitor monitor = null;
	
	/**
	 * A queue of subrequests that are waiting to run.
	 */
	private LinkedList<Request> requests = new LinkedList<>();
	
	/**
	 * The subrequest that we are currently working on.
	 */
	private Request currentRequest = null;
	
	/**
	 * A flag that is cleared by stopThread in order to cause the thread to exit.
	 */
	private boolean threadShouldContinue = true;
	
	/**
	 * The logger.
	 */
	private AutoSyncLogger logger = null;

	// Exclusion information. This information is retrieved from the database whenever its change number changes.
	private long pathExclusionsCn = -1;
	private ExclusionInfo exclusionInfo = null;

	/**
	 * The maximum number of items to add to the queue at one time.
	 */
	private static final int kMaxItemsToAddToQueueChunkSize = 1000;

	/**
	 * Log level used for the autosync log messages.
	 */
	private static final int kLog_basic = 1;
		
	/**
	 * Prepare to monitor the folder
	 */
	public WatchFolderProcessor(String catalogId, WatchFolder folder, Request request, WatchFolderProcessor parent)
	{
		this.catalogId = catalogId;
		watchFolder = folder;
		computeNativePath();
		currentRequest = request;
		this.parent = parent;
	
		String loggerPath = folder.getPath() + (parent == null ? "" : "[request]");
		logger = new AutoSyncLogger(folder.getWatchFolderId(), loggerPath);
	}
	
	/**
	 * Compute the native base path.
	 */
	private void computeNativePath()
	{
		try
		{
			String tmp = NativeAgent.resolvePath(watchFolder.getPath());
			if ((tmp == null) || (tmp.isEmpty()))
			{
				throw new Exception("resolve path operation returned null or empty value");
			}
			nativeBasePath = tmp;
		}
		catch (Exception e)
		{
			log.error("Unable to resolve WatchFolder path: " + watchFolder.getPath(), e);		
		}		
	}

	public boolean isSubRequest()
	{
		return parent != null;
	}
		
	public WatchFolder getWatchFolder()
	{
		return watchFolder;
	}
	
	public String getNativeBasePath()
	{
		return nativeBasePath;
	}
	
	public ServerFolderTree.Root getFolderTree()
	{
		return folderTree;
	}
	
	private static class WatchFolderProcessorThread extends Thread
	{
		WatchFolderProcessor processor;
		
		public WatchFolderProcessorThread(WatchFolderProcessor processor)
		{
			super(getThreadName(processor));
			this.processor = processor;
		}
		
		@Override
		public void run()
		{
			processor.isDone = false;
			
			// Any exception escaping the thread method is unexpected, so log it as an error.
			try
			{
				processor.threadMethod();
			}
			catch (Exception e)
			{
				log.error("WatchFolderProcessor thread for [" + processor.watchFolder.getPath() + "] exiting abnormally", e);
			}
			processor.isDone = true;
		}
		
		private static String getThreadName(WatchFolderProcessor processor)
		{
 			String result = "WatchFolder Processor " + processor.watchFolder.getWatchFolderId();
			if (processor.isSubRequest())
			{
				result += "-request";
			}
			return result;
		}
	}
	
	/**
	 * Start everything going for the watch folder.
	 */
	public void start()
	{
		if (!isSubRequest())
		{
			WatchFolderScheduler.register(this);
		}
		if (monitor == null)
		{
			monitor = new FileSystemMonitor(watchFolder.getPath(), nativeBasePath, logger);
		}
		if (thread == null)
		{
			threadShouldContinue = true;
			thread = new WatchFolderProcessorThread(this);
			thread.setDaemon(true);
			thread.start();
		}
		else
		{
			log.error("Attempt to start a WatchFolderProcessor thread while another is currently running");			
		}
	}

	/**
	 * Convert a relative (internal) path to a native path. It will have the same casing.
	 */
	private String relativePathToNative(String relativePath)
	{
		// Replace any slashes with the native path separator.
		return relativePath.replace(kChangelistPathSeparator, File.separatorChar);
	}

	/**
	 * Convert a relative (internal path) to an absolute native path. This is done by concatenating our native
	 * base path to it.
	 */
	private String relativePathToAbsoluteNative(String relativeNativePath)
	{
		// Concatenate the absolute native path
		return nativeBasePath + File.separator + relativePathToNative(relativeNativePath);
	}
	
	/**
	 * Convert a relative path to an absolute internal path.
	 */	
	private String relativePathToAbsoluteInternal(String relativeNativePath)
	{
		// Switch from / to :
		final char kInternalPathSeparator = ':';
		String relativeInternal = WatchFolderManager.switchCharacters(kChangelistPathSeparator, kInternalPathSeparator, relativeNativePath);
		return new PortfolioPath(watchFolder.getPath()).append(relativeInternal).toString();
	}
	
	/**
	 * Convert an absolute internal path to a path relative to basePath, using '/' separators. Returns null if the
	 * path is not within basePath.
	 */
	private static String internalToRelativePath(PortfolioPath internal, PortfolioPath basePath)
	{
		String lcInternal = internal.toString().toLowerCase();
		String match = basePath.pathEndingWithSeparator().toLowerCase();
		if (!lcInternal.startsWith(match) && !lcInternal.equals(basePath.toString().toLowerCase()))
		{
			log.error("path " + lcInternal + " not in root folder " + match);
			return null;
		}

		String resultPath = "";
		if (lcInternal.startsWith(match))
		{
			resultPath = internal.toString().substring(match.length());
		}

		final char kInternalPathSeparator = ':';
		return WatchFolderManager.switchCharacters(kInternalPathSeparator, kChangelistPathSeparator, resultPath);
	}

	public String internalToRelativePath(PortfolioPath internal)	throws Exception
	{
		if (internal == null)
		{
			throw new Exception("bad parameter: argument internal may not be null");
		}
		
		PortfolioPath basePath = new PortfolioPath(getWatchFolder().getPath());
		return internalToRelativePath(internal, basePath);
	}
	
	/**
	 * Strip the final path component from a relative path.
	 */
	private String parentFolderForRelativePath(String relativePath)
	{
		int pos = relativePath.lastIndexOf('/');
		return pos == -1 ? "" : relativePath.substring(0, pos);
	}
	
	/**
	 * Process a "folder status" change message.
	 * @return True if the root folder has just switched from incompletely scanned to completely scanned.
	 * @throws Exception 
	 */
	private boolean processChangeFolderStatus(FileSystemMonitor.FileSystemChange change, String queueName, 
			List<MultiQueue.QueueItem> items) throws Exception
	{
		boolean result = false;

		long originalFlags = folderTree.getFlags();
		
		ServerFolderTree ft = folderTree.getFolderWithRelativePath(change.path1);
		if (ft != null)
		{	
			// Set just the bits that the native agent owns from the new status update, leaving all other bits intact.
			ft.setFlags((ft.getFlags() & ~ServerFolderTree.kNativeAgentFlagsMask) |
				(change.statusFlags & ServerFolderTree.kNativeAgentFlagsMask));

            // Also update the current status of the watch folder
            watchFolder.setCurrentStatus((int)ft.getFlags());

			// If we have previously been incompletely scanned, but the flag has been cleared, then return true to
			// indicate that the tree is now ready to be flipped to in the normal operating mode for WatchFolderProcessors.
			if ((ft instanceof ServerFolderTree.Root) && (originalFlags & Folder.kFlag_IncompletelyScanned) != 0 && (ft.getFlags() & Folder.kFlag_IncompletelyScanned) == 0)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * If this is a processor running a sub-request, then retrieve the folder tree that is used by my parent.
	 */
	private ServerFolderTree.Root getParentFolderTree()
	{
		return parent == null ? null : parent.folderTree;
	}
		
	/**
	 * If this is a processor running a sub-request, this is needed to convert a relative path in my folder tree
	 * to a relative path in my parent's folder tree.
	 */
	private String getRelativePathForParentTree(String relativePath)
	{
		if (parent == null)
		{
			return null;
		}
		// Get the relative path within my parent's tree to my folder.
		String myRelativePathFromParent = internalToRelativePath(new PortfolioPath(watchFolder.getPath()),
																new PortfolioPath(parent.watchFolder.getPath()));
		if (relativePath == null || relativePath.isEmpty())
		{
			// The relative path is empty (i.e. it is equal to the folder's base path) so return
			// the relative path within my parent's tree to my base folder.
			return myRelativePathFromParent;
		}
		return myRelativePathFromParent + "/" + relativePath;
	}
	
	private ServerFolderTree getSubtreeForStatusUpdate(String relativePathToFile)
	{
		String relativePathToFolder = parentFolderForRelativePath(relativePathToFile);
		ServerFolderTree result = null;

		if (parent != null)
		{
			// We are running a subfolder sync operation. Files and folders in our folder tree are also in the parent's
			// tree, so look up the folder there.
			result = parent.folderTree.getFolderWithRelativePath(getRelativePathForParentTree(relativePathToFolder));
		}
		else
		{
			result = folderTree.getFolderWithRelativePath(relativePathToFolder);
		}
		
		if (null == result && !relativePathToFile.isEmpty())
		{
			// The folder is not in the tree, so go up one more step and try its parent folder.
			result = getSubtreeForStatusUpdate(relativePathToFolder);
		}
		
		return result;
	}
	/**
	 * Process a file add change.
	 * @throws Exception 
	 */
	private void processChangeAddFile(FileSystemMonitor.FileSystemChange change, String queueName, 
		List<MultiQueue.QueueItem> items, ChangesEventType changeType) throws Exception
	{
		boolean performModifyInstead = false;
		
		// When processing changes against the current tree (withTree), a file that is already in the tree is either
		// skipped, if its modification date is unchanged, or processed as a modification.
		if (ChangesEventType.withTree.equals(changeType))
		{		
			ServerFolderTree.FileInfo fileInfoFromTree = folderTree.getFileInfoWithRelativePath(change.path1);
			if (null != fileInfoFromTree)
			{
				folderTree.removeFileWithRelativePath(change.path1);
				ServerFolderTree.FileInfo fileInfoFromChange = change.info;
				if (fileInfoFromChange.modified == fileInfoFromTree.modified)
				{
					// Fall out of this method since we're not performing any operation.
					log(kLog_basic, "addFile - [" + change.path1 + "] is the same as the file in tree");
					return;
				}
				// Do a modify operation instead, but continue processing the method as usual.
				performModifyInstead = true;
			}
		}	
		String absoluteNativePath = relativePathToAbsoluteNative(change.path1);
		if (ImplementationUtils.isFileInIgnoreList(absoluteNativePath, change.timeOfChange))
		{
			log(kLog_basic, "addFile - [" + absoluteNativePath + "] is in ignore list");
		}
		else if (CatalogingUtils.isFileExcluded(exclusionInfo, new PortfolioPath(absoluteNativePath)))
		{
			log(kLog_basic, "addFile - [" + absoluteNativePath + "] is in exclude list");
		}
		else
		{
			String relativePath = change.path1;
			boolean alreadyExists = false;
			try
			{
				// Add it to the tree if it hasn't already been seen. The return value of addFileWithRelativePath
				// is true if the file was added, or false if it was already in the tree.
				alreadyExists = !folderTree.addFileWithRelativePath(relativePath, change.info);
				
				// If we are watching a subfolder of a larger tree, add it to that as well.
				ServerFolderTree.Root parentTree = getParentFolderTree();
				if (parentTree != null)
				{
					parentTree.addFileWithRelativePath(getRelativePathForParentTree(relativePath), change.info);
				}
			}
			catch (Exception e)
			{
				log.error("unable to add file " + change.path1 + " to folder tree [" + watchFolder.getPath() + "]", e);
				return;
			}
			if (!alreadyExists || ChangesEventType.startupSync.equals(changeType) || performModifyInstead)
			{
				processChangeAddFile_DoAdd(relativePath, absoluteNativePath, performModifyInstead, alreadyExists,
						items, changeType);
			}
			else
			{
				// We've already seen this file, so just leave it
				log(kLog_basic, "addFile - [" + change.path1 + "] already exists in tree");				
			}
		}	
	}
	
	/**
	 * A queue item for adding an asset from autosync.
	 */
	private static class AutoSyncAddItem extends QueueItems.AddItem
	{
		/**
		* The absolute native path of the file.
		 */
		protected String absoluteNativePath;
		
		/**
		 * Initialize. This class tweaks the onCancel method of AddItem.
		 * @param absoluteInternalPath	The path to the file that is to be scanned.
		 * @param absoluteNativePath	The native path to the file that is to be scanned.
		 * @param folderTree			The tree (either the entire tree, or a subtree) to be updated with the results of the scan.
		 */
		public AutoSyncAddItem(String catalogId, String absoluteInternalPath, 
			String absoluteNativePath, Map<String,Object> attributes, ServerFolderTree folderTree)
		{
			super(catalogId, absoluteInternalPath, attributes, folderTree, null);
			this.absoluteNativePath = absoluteNativePath;
		}

		/**
		 * Remove the file from the ignore list when the item is cancelled.
		 */
		@Override
		public void onCancel()
		{
			// Remove the item from the ignore list.
			ImplementationUtils.updateIgnoreListForFile(absoluteNativePath, false);
		}
	}
	
	
	/**
	 * Queue an add, or a modify instead, for a file.
	 * 
	 * @param relativePath				The relative path of the file to be added.
	 * @param absoluteNativePath		The absolute native path of the file to be added.
	 * @param performModifyInstead		True if we are performing a modify operation instead.
	 * @param alreadyExists				True if the file already existed in the folder tree.
	 * @param items						The items to queue for processing.
	 */
	private void processChangeAddFile_DoAdd(String relativePath, String absoluteNativePath, boolean performModifyInstead,
		boolean alreadyExists, List<MultiQueue.QueueItem> items, ChangesEventType changeType)
	{
		// Find whichever subtree is interesting to us, which could be the parent tree (in the case of a sub-request),
		// or our own tree.
		ServerFolderTree tree = getSubtreeForStatusUpdate(relativePath);
		long initialFolderStatus = 0;
		if (tree == null)
		{
			log(kLog_basic, "addFile - no subtree for " + relativePath);
		}
		else
		{
			initialFolderStatus = tree.getFlags();
			log(kLog_basic, "addFile [" + relativePath + "] initial folder status is " + initialFolderStatus);
		}
		
		// Prepare the queue item.
		QueueItems.MediaEngineItem qi = null;
		String absoluteInternalPath = relativePathToAbsoluteInternal(relativePath);
		if (performModifyInstead)
		{
			qi = new QueueItems.UpdateItem(catalogId, null, absoluteInternalPath, null, tree);			
		}
		else
		{
			qi = new AutoSyncAddItem(catalogId, absoluteInternalPath, absoluteNativePath, 
				new HashMap<String, Object>(), tree);			
		}
		if (syncWhenChangesAreFound())
		{
			if (qi.type().equals("autosync add"))
			{
				// Add the item to the ignore list
				ImplementationUtils.updateIgnoreListForFile(absoluteInternalPath, true);
			}
			items.add(qi);
		}
		else if (changeType == ChangesEventType.startupSync ||
				 changeType == ChangesEventType.fromDeletedItemsQueue || !alreadyExists)
		{
			qi.onAddToQueue();
		}
				
		if (tree != null && tree.getFlags() != initialFolderStatus)
		{
			log(kLog_basic, "addFile [" + relativePath + "] new folder status is " + tree.getFlags());
		}
	}
	
	private void processChangeDeleteFile(FileSystemMonitor.FileSystemChange change, String queueName, 
		List<MultiQueue.QueueItem> items, ChangesEventType changeType)
	{
		String relativePath = change.path1;
		String nativePath = relativePathToAbsoluteNative(change.path1);
		String absoluteNativePath = relativePathToAbsoluteNative(change.path1);
		
		// Ignore the delete file message if the folder tree that we are working with is incompletely scanned,
		// is unavailable, or has the error flag set.
		long flags = folderTree.getFlags();
        long errorFlags = Folder.kFlag_IncompletelyScanned | Folder.kFlag_Unavailable | Folder.kFlag_Error;
		if ((flags & errorFlags) != 0)
		{
			log(kLog_basic, "deleteFile - [" + change.path1 + "] ignoring because flags are " + flags);
		}
		else
		{
			// Do nothing if the file still exists in the filesystem.
			File file = new File(nativePath);
			if(file.exists())
			{
				log(kLog_basic, "deleteFile - [" + change.path1 + "] ignoring because " + nativePath + " exists");
			}
			else if (ImplementationUtils.isFileInIgnoreList(absoluteNativePath, change.timeOfChange))
			{
				log(kLog_basic, "deleteFile - [" + absoluteNativePath + "] is in ignore list");
			}
			else if (CatalogingUtils.isFileExcluded(exclusionInfo, new PortfolioPath(absoluteNativePath)))
			{
				log(kLog_basic, "File - [" + absoluteNativePath + "] is in exclude list");
			}
			else
			{
				ServerFolderTree.Root parentTree = getParentFolderTree();
				
				try
				{
					// If a file from the change list was not in our tree, delete it only if it is in the catalog.
					boolean didExist = folderTree.removeFileWithRelativePath(relativePath);
					if (parentTree != null)
					{
						didExist = didExist || parentTree.removeFileWithRelativePath(getRelativePathForParentTree(relativePath));
					}
					if (!didExist && changeType.equals(ChangesEventType.fromChangelist))
					{
						if (null == ImplementationUtils.getAssetIdByPath(catalogId, relativePathToAbsoluteInternal(relativePath)))
						{
							log(kLog_basic, "deleteFile - [" + change.path1 + "] ignoring because file is not in catalog.");
							return;
						}
						else
						{
							log(kLog_basic, "deleteFile - [" + change.path1 + "] file was not in folder tree but was found in catalog.");
						}
					}
				}
				catch (Exception e)
				{
					log.error("unable to remove file " + change.path1 + " from folder tree [" + watchFolder.getPath() + "]", e);
					return;
				}
				processChangeDeleteFile_DoDelete(relativePath, items);
			}
		}
	}
	
	private void processChangeDeleteFile_DoDelete(String relativePath, List<MultiQueue.QueueItem> items)
	{
		// Find whichever subtree is interesting to us, which could be the parent tree (in the case of a sub-request),
		// or our own tree.
		ServerFolderTree tree = getSubtreeForStatusUpdate(relativePath);
		long initialFolderStatus = 0;
		if (tree == null)
		{
			log(kLog_basic, "deleteFile - no subtree for " + relativePath);
		}
		else
		{
			initialFolderStatus = tree.getFlags();
			log(kLog_basic, "deleteFile [" + relativePath + "] initial folder status is " + initialFolderStatus);
		}
		
		// Prepare to update the item.
		QueueItems.RemoveItem qi = new QueueItems.RemoveItem(catalogId, relativePathToAbsoluteInternal(relativePath), tree);
		if (syncWhenChangesAreFound() && removeMissingItems())
		{
			items.add(qi);
		}
		else
		{
			qi.onAddToQueue();
		}
				
		if (tree != null && tree.getFlags() != initialFolderStatus)
		{
			log(kLog_basic, "deleteFile [" + relativePath + "] new folder status is " + tree.getFlags());
		}		
	}
	
	/**
	 * Process modifications to either the contents of a file, or its modification date, or both.
	 */
	private void processChangeModifyFile(FileSystemMonitor.FileSystemChange change, String queueName, 
		List<MultiQueue.QueueItem> items, boolean checkModificationDate) throws Exception
	{
		String absoluteNativePath = relativePathToAbsoluteNative(change.path1);
		if (ImplementationUtils.isFileInIgnoreList(absoluteNativePath, change.timeOfChange))
		{
			log(kLog_basic, "modifyFile - [" + absoluteNativePath + "] is in ignore list");
		}
		else if (CatalogingUtils.isFileExcluded(exclusionInfo, new PortfolioPath(absoluteNativePath)))
		{
			log(kLog_basic, "File - [" + absoluteNativePath + "] is in exclude list");
		}		
		else
		{
			if (checkModificationDate)
			{
				ServerFolderTree.FileInfo fileInfoFromTree = folderTree.getFileInfoWithRelativePath(change.path1);
				if (null != fileInfoFromTree)
				{
					ServerFolderTree.FileInfo fileInfoFromChange = change.info;
					if (fileInfoFromChange.modified == fileInfoFromTree.modified) {
						// Fall out of this method since we're not performing any operation.
						log(kLog_basic, "modifyFile - [" + change.path1 + "] is the same as the file in tree");
						return;
					}
				}
			}
			processChangeModifyFile_DoModify(change.path1, items);
		}	
	}
	
	private void processChangeModifyFile_DoModify(String relativePath, List<MultiQueue.QueueItem> items)
	{
		// Find whichever subtree is interesting to us, which could be the parent tree (in the case of a sub-request),
		// or our own tree.
		ServerFolderTree tree = getSubtreeForStatusUpdate(relativePath);
		long initialFolderStatus = 0;
		if (tree == null)
		{
			log(kLog_basic, "modifyFile - no subtree for " + relativePath);
		}
		else
		{
			initialFolderStatus = tree.getFlags();
			log(kLog_basic, "modifyFile [" + relativePath + "] initial folder status is " + initialFolderStatus);
		}
		
		// Prepare to update the item.
		QueueItems.UpdateItem qi = new QueueItems.UpdateItem(catalogId, 
			null, relativePathToAbsoluteInternal(relativePath), null, tree);
		if (syncWhenChangesAreFound())
		{
			items.add(qi);
		}
		else
		{
			qi.onAddToQueue();
		}
		
		if (tree != null && tree.getFlags() != initialFolderStatus)
		{
			log(kLog_basic, "modifyFile [" + relativePath + "] new folder status is " + tree.getFlags());
		}
	}
	
	/**
	 * Update the status of a folder with the status flags in given change.
	 * @param root The root folder tree that contains folder at the give relative path.
	 * @param change Change message with the current status flags of a folder.
	 */
	private static void updateFolderStatusWithChange(ServerFolderTree.Root root, FileSystemMonitor.FileSystemChange change)
	{
		ServerFolderTree folder = root.getFolderWithRelativePath(change.path1);
		if (folder != null) {
			folder.setFlags(change.statusFlags);
		}
	}


	private void processChangeAddFolder(FileSystemMonitor.FileSystemChange change, ProcessChangesResult changesResult)
	{
		String relativePath = change.path1;
		ServerFolderTree.Root parentTree = getParentFolderTree();
		try
		{
			// Add the subfolder.
			if (folderTree.addFolderWithRelativePath(relativePath))
			{
				changesResult.hasStructureChanges = true;
				log(kLog_basic, "added folder " + relativePath);
			}
			updateFolderStatusWithChange(folderTree, change);

			// If we are watching a subfolder of a larger tree, add it to that as well.
			if (parentTree != null)
			{
				if (parentTree.addFolderWithRelativePath(getRelativePathForParentTree(relativePath)))
				{
					changesResult.hasParentStructureChanges = true;
					log(kLog_basic, "added folder [" + relativePath + "] to parent tree");
				}
				updateFolderStatusWithChange(parentTree, change);
			}
		}
		catch (Exception e)
		{
			log.error("unable to add folder " + change.path1 + " to folder tree [" + watchFolder.getPath() + "]", e);
		}
	}

	private void processChangeDeleteFolder(FileSystemMonitor.FileSystemChange change)
	{
		String relativePath = change.path1;
		ServerFolderTree.Root parentTree = getParentFolderTree();
		try
		{
			ServerFolderTree removedTree = folderTree.removeFolderWithRelativePath(relativePath);
			if (null != removedTree)
			{
				if ((removedTree.getFilenames() != null) && (!removedTree.getFilenames().isEmpty()))
				{
					log(kLog_basic, "deleteFolder - removing folder that contains files.");
				}
				log(kLog_basic, "removed folder " + relativePath);
			}

			if (parentTree != null)
			{
				if (null != parentTree.removeFolderWithRelativePath(getRelativePathForParentTree(relativePath)))
				{
					log(kLog_basic, "removed folder [" + relativePath + "] from parent tree");
				}
			}
		}
		catch (Exception e)
		{
			log.error("unable to remove a folder " + change.path1 + " from folder tree [" + watchFolder.getPath() + "]", e);
		}		
	}
	
	/**
	 * Add a collection of deleted items to the list.
	 * @param paths	The paths that to add.
	 */
	public void addDeletedItems(Collection<String> paths)
	{
		synchronized (deletedItemsQueue)
		{
			deletedItemsQueue.addAll(paths);
		}
	}
	
	/**
	 * Obtain a list of change to process for deleted items.
	 * @param changes	The array of changes to fill out.
	 */
	private void getChangesForDeletedItems(List<FileSystemMonitor.FileSystemChange> changes)
	{
		synchronized (deletedItemsQueue)
		{
			// Move paths from deletedItemsQueue into changes
			for (String path : deletedItemsQueue)
			{
				// Create a FileSystemChange with the path
				FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.FileSystemChange();
				change.changeType = FileSystemMonitor.FileSystemChange.ChangeType.addFile;
				change.path1 = path;
				changes.add(change);
			}
			deletedItemsQueue.clear();			
		}
		// These changes are processed as additions, so keep only the ones whose files still exist on disk.
		List<FileSystemMonitor.FileSystemChange> filesThatExist = new ArrayList<FileSystemMonitor.FileSystemChange>();
		for (FileSystemMonitor.FileSystemChange change : changes)
		{
			String path = relativePathToAbsoluteNative(change.path1);
			File checkFile = new File(path);
			if (checkFile.exists())
			{
				filesThatExist.add(change);
			}
		}
		changes.clear();
		changes.addAll(filesThatExist);
	}
	
	/**
	 * Obtain the queue name.
	 */
	public static String getQueueName(String catalogId, WatchFolder watchFolder)
	{
		return catalogId + ':' + watchFolder.getPath();
	}
	
	private String getQueueName()
	{
		return getQueueName(catalogId, watchFolder);
	}
	
	private static class ProcessChangesResult
	{
		int changesProcessed = 0;
		boolean hasStructureChanges = false;
		boolean hasParentStructureChanges = false;
		boolean switchedToCompletelyScanned = false;
	}
	
	/**
	 * Process a list of change messages and add the resulting items to the processing queue.
	 *
	 * @param changes					The list of changes to process. It is cleared on return.
	 * @param changeType				The source of the change list.
	 * @return	A ProcessChangesResult object with the number of changes processed, whether the folder structure
	 *              changed, and whether the tree has switched to completely scanned.
	 */
	private ProcessChangesResult processChanges(List<FileSystemMonitor.FileSystemChange> changes, ChangesEventType changeType) throws Exception
	{
		String changeEventTypeString = String.valueOf(changeType);
		log(kLog_basic, "processing " + changes.size() + " changes of event type " + changeEventTypeString);

		ProcessChangesResult result = new ProcessChangesResult(); 
		String queueName = getQueueName();
		List<MultiQueue.QueueItem> items = new ArrayList<MultiQueue.QueueItem>();
		for (FileSystemMonitor.FileSystemChange change : changes)
		{
			switch (change.changeType)
			{
				case folderStatus:
					result.switchedToCompletelyScanned = processChangeFolderStatus(change, queueName, items);
					if (result.switchedToCompletelyScanned)
					{
						// Process the remaining changes as a normal change list.
						changeType = ChangesEventType.fromChangelist;
					}
					result.hasStructureChanges = true;
					break;
				case addFile:
					processChangeAddFile(change, queueName, items, changeType);
					break;
				case deleteFile:
					if (ChangesEventType.withTree.equals(changeType))
					{
						log.error("Received deleteFile change while in startup operation mode");
					}
					processChangeDeleteFile(change, queueName, items, changeType);
					break;
				case modifyFile:
					processChangeModifyFile(change, queueName, items, true);
					break;
				case addFolder:
					result.hasStructureChanges = true;
					processChangeAddFolder(change, result);
					break;
				case deleteFolder:
					if (ChangesEventType.withTree.equals(changeType))
					{
						log.error("Received deleteFolder change while in startup operation mode");	
					}					
					result.hasStructureChanges = true;
					processChangeDeleteFolder(change);
					break;
				default:
					break;
			}
			// Add the items to the queue in chunks of limited size.
			result.changesProcessed++;			
			if (items.size() == kMaxItemsToAddToQueueChunkSize)
			{
				log(kLog_basic, "adding " + items.size() + " items to processing queue");
				AssetProcessingEngine.instance().addItems(queueName, items);
				items.clear();
			}
			if (!threadShouldContinue)
			{
				// Stop processing changes so that shutdown is as quick as possible.
				break;
			}
		}

		// Any items that are still left over (waiting to be added to the queue but haven't been added yet) are added at the end.
		if (!items.isEmpty())
		{
			log(kLog_basic, "adding " + items.size() + " items to processing queue");
			AssetProcessingEngine.instance().addItems(queueName, items);
		}
		
		// Clear the changes queue before leaving, so that we're ready to add a new set.
		changes.clear();
		log(kLog_basic, result.changesProcessed + " changes processed, result.switchedToCompletelyScanned is " + result.switchedToCompletelyScanned);
		return result;
	}
	
	private enum ChangesEventType
	{
		// Files remaining in a folder tree that are queued for adding or deleting during startup processing.
		startupSync,
		// Startup mode. Changes are compared against the current folder tree.
		withTree,
		// Normal mode. Processing a change list received from the native agent.
		fromChangelist,
		// Items from the deleted items queue that still exist on disk.
		fromDeletedItemsQueue
	}
	
	private void sleepIgnoreInterrupt(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception e)
		{
			// Interruptions are ignored.
		}
		
	}
	
	public static class Request
	{
		public enum RequestType {
			// A subfolder sync. The path is the relative path to the subfolder.
			subfolderSync
		}
		
		/**
		 * The relative path to the folder that needs to be synced.
		 */
		private String path;
		
		/**
		 * The request type.
		 */
		private RequestType type;
		
		private Request()
		{
		}
		
		public static Request manualSync(String path)
		{
			Request result = new Request();
			result.path = path;
			result.type = RequestType.subfolderSync;
			return result;
		}
		
		public String getPath()
		{
			return path;
		}
		
		public RequestType getType()
		{
			return type;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Request))
			{
				return false;
			}
			boolean result;
            Request other = (Request)o;
            if (path == null)
            {
                result = other.path == null;
            }
            else
            {
			    result = path.equals(other.path);
            }
			if (result)
			{
				result = type == other.type;
			}
			return result;
		}
	}
	
	/**
	 * Add a subfolder sync request to the queue of requests.
	 * 
	 * @param request					The request to add.
	 */
	public void addRequest(Request request) throws DamEspException
	{
		if (request.equals(currentRequest))
		{
			// The given request is already being handled in the currently-running request. Omit it.
			return;
		}
		
		// Ignore this request if it equals any other request that is waiting to run.
		synchronized (requests)
		{
			for (Request r : requests)
			{
				if (r.equals(request))
				{
					// The given request is already in the queue. Omit it.
					return;
				}
			}
			requests.add(request);
		}
	}
	
	/**
	 * Start the next waiting request, if it hasn't already been started, and there is no current request.
	 * 
	 * @return True if a new request was started that requires a new WatchFolderProcessor, false otherwise.
	 */
	private boolean startNextRequest()
	{
		boolean result = false;

		synchronized (requests)
		{
			if (currentRequest == null && !requests.isEmpty())
			{
				currentRequest = requests.removeFirst();
				result = true;
			}
		}
		return result;
	}
	
	//
	// Various helpers...
	//
	
	/**
	 * Check if changes found in the file system should be synchronized to the catalog.
	 */
	private boolean syncWhenChangesAreFound()
	{
		SyncOptions synchronize = getWatchFolder().getSynchronize();
		
		boolean autoSync = synchronize == SyncOptions.onSchedule ||
							synchronize == SyncOptions.whenChangesAreFound;
		
		return autoSync;						
	}
	
	/**
	 * Check if we need to remove any missing items from the catalog.
	 */
	private boolean removeMissingItems()
	{
		boolean result = getWatchFolder().getRemoveMissingItems();
		return result;
	}

	private WatchFolder watchFolderForRequest()
	{
		WatchFolder result = new WatchFolder();
		
		// Copy a number of the settings from the original.
		result.setWatchFolderId(watchFolder.getWatchFolderId());
		
		// Form the new path by appending the request's relative path, if there is one.
		String newPath = watchFolder.getPath();
		if (!currentRequest.path.isEmpty())
		{
			newPath = new PortfolioPath(newPath).append(currentRequest.path).toString();
		}
		result.setPath(newPath);
		result.setRemoveMissingItems(watchFolder.getRemoveMissingItems());
		result.setScanContinuouslyForChanges(true);
		result.setSynchronize(SyncOptions.whenChangesAreFound);
		return result;
	}
	
	private void log(int flags, String msg)
	{
		logger.log(flags, msg);
	}

	private void setupFileSystemMonitor(boolean inStartupMode)
	{
		//
		// If our native base path hasn't yet been computed for some reason, try to do that again now.
		//
		if (nativeBasePath == null)
		{
			log(kLog_basic, "computing native base path");						
			computeNativePath();
			if (nativeBasePath != null)
			{
				// We've successfully computed a native path now, so set that on the monitor as well
				log(kLog_basic, "native base path is " + nativeBasePath);						
				monitor.setNativePath(nativeBasePath);
			}
		}
		if (watchFolder.getSynchronize() != SyncOptions.onSchedule || inStartupMode)
		{
			NativeAgent.FolderOptions options = new NativeAgent.FolderOptions();
			if (watchFolder.getSynchronize() == SyncOptions.onSchedule ||
					(parent != null && parent.watchFolder.getSynchronize() == SyncOptions.onSchedule))
			{
				options.scanOnlyOnce = true;
				UUID uuid = UUID.randomUUID();
				options.identifier = uuid.toString();
			}
			monitor.activate(options);
		}
	}

	/**
	 * This is the main thread body method for the thread that manages this watch folder.
	 *
	 * In startup mode the folder tree is built from the assets in the catalog and reconciled with the folder tree
	 * from the native agent. Once the native agent's tree is completely scanned, the processor switches to normal
	 * mode and processes the change lists from the native agent, and the deleted items queue.
	 *
	 * For subrequests the processor is started with a request parameter, which is the subfolder within the watch
	 * folder to perform the sync operation on. From this point, it is just like processing any other watch folder.
	 */
	public void threadMethod()
	{
		// List of changes to be processed. This is refreshed only once these changes are completely processed.
		List<FileSystemMonitor.FileSystemChange> changes = new ArrayList<FileSystemMonitor.FileSystemChange>();
		folderTree = null;
		boolean inStartupMode = true;
		
		// A processor for a sub-request, if it exists.
		WatchFolderProcessor requestProcessor = null;
		
		// If this is a sub-request, clear subfolder status in the parent tree. It will be set later when this sub-request is done.
		if (isSubRequest())
		{
			log(kLog_basic, "starting subrequest");
			ServerFolderTree.Root parentTree = getParentFolderTree();
			if (parentTree != null)
			{
				try
				{
					log(kLog_basic, "clearing subfolder status in parent tree");
					if (parentTree.clearSubfolderStatus(internalToRelativePath(new PortfolioPath(watchFolder.getPath()),
							new PortfolioPath(parent.watchFolder.getPath()))))
					{
						log(kLog_basic, "parent tree subfolder status changed");
					}
				}
				catch (Exception e)
				{
					// This is never expected to happen, so errors will be logged, but that's all.
					log.error("unable to clear subfolder status [" + watchFolder.getPath() + "]", e);		
				}
			}
		}

		while (threadShouldContinue)
		{
			// Check to see if the core service is available before doing anything else. If it is not available,
			// sleep a bit and check again.
			if (!CoreServiceInitializer.isAvailable())
			{
				sleepIgnoreInterrupt(1000);
				continue;
			}

			/* Attempt to retrieve our catalog information from the cache.  This is the best way to determine if a catalog
			 * is open for business or not.  */
			try
			{
				Cache.getCachedCatalogInfo(catalogId);
				
			}
			catch (Exception e)
			{
				break;
			}
			
			// Get the current exclusion list...
			updateExclusionInfo();

			DB.clearHandle();
			setupFileSystemMonitor(inStartupMode);
			// Figure out what kind of change events we are processing. Once startup mode is done and we have a tree,
			// we are normally processing a change list.
			ChangesEventType changesEventType = null;
			if ((true != inStartupMode) && (null != folderTree))
			{
				changesEventType = ChangesEventType.fromChangelist;
			}
			else
			{
                inStartupMode = doStartupModeProcessing();
				// Scheduled watch folders only need the monitor during startup.
                if (!inStartupMode && watchFolder.getSynchronize() == SyncOptions.onSchedule)
                {
                    monitor.deactivate();
                }
				if (null == folderTree)
				{
					// Tree must have failed to retrieve or something. Sleep for a bit and try again.
					sleepIgnoreInterrupt(250);
					continue;
				}
				changesEventType = inStartupMode ? ChangesEventType.withTree : ChangesEventType.fromChangelist;
			}

			// If the subfolder of a subrequest is unavailable, report it to the parent tree and stop.
			if (isSubRequest() && (folderTree.getFlags() & Folder.kFlag_Unavailable) != 0)
			{
				log(kLog_basic, "subfolder for sync request is not available");
				getParentFolderTree().mergeFlags(currentRequest.getPath(), folderTree, Folder.kFlag_Unavailable);
				break;
			}
			
			// Start any new requests if they are waiting.
            // Don't start new requests if still in startup mode
			if (!inStartupMode && startNextRequest())
			{
				// The request starts at the given relative path. Queue a subrequest.
				log(kLog_basic, "found new request with relative path [" + currentRequest.getPath() + "]");
				log.info("folder structure cn=" + folderTree.getChangeNumberForClient());
				requestProcessor = new WatchFolderProcessor(catalogId, watchFolderForRequest(), currentRequest, this);
				requestProcessor.start();
			}
			else if (requestProcessor != null && requestProcessor.isDone)
			{
				// Our request has finished. Clear the current request, since it is no longer running.
				log(kLog_basic, "subrequest for relative path [" + (currentRequest == null ? "null" : currentRequest.getPath()) + "] is complete.");
				requestProcessor = null;
				currentRequest = null;
			}
			
			//
			// Get new changes only once the present set has been completely processed.
			//
			if (changes.isEmpty() && monitor.isActivated())
			{
                List<FileSystemMonitor.FileSystemChange> newChanges = monitor.getChanges(folderTree.getVersionGuid(), folderTree.getChangeNumber()+1, false, true);
                if (newChanges != null)
                {
                    changes = newChanges;
                    if (!changes.isEmpty())
                    {
                        log(kLog_basic, "got " + changes.size() + " changes from monitor");
                    }
                }
                else
                {
                    // A null return from getChanges means the tree must be rebuilt, so deactivate the monitor and
                    // discard the tree.
                    log(kLog_basic, "monitor.getChanges returned null, deactivating monitor");
                    monitor.deactivate();
                    folderTree = null;
                }
				
				//
				// If there are any deleted items that must be processed, then apply them at the end. Don't do this
				// in startup mode.
				//
				if (changes.isEmpty() && !inStartupMode)
				{
					getChangesForDeletedItems(changes);
					if (!changes.isEmpty())
					{
						log(kLog_basic, "got " + changes.size() + " changes from deleted items queue");
						changesEventType = ChangesEventType.fromDeletedItemsQueue;
					}
				}
			}
			if (!changes.isEmpty())
			{
				try
				{
					// Only change lists from the monitor advance the change number of the tree.
					ProcessChangesResult processChangesResult = processChanges(changes, changesEventType);
					if (ChangesEventType.fromChangelist.equals(changesEventType) ||
						ChangesEventType.withTree.equals(changesEventType))
					{
						folderTree.setChangeNumber(folderTree.getChangeNumber() + processChangesResult.changesProcessed);
					}
					
					
					// Change the structure change numbers to reflect that we have changed if necessary. 
					if (processChangesResult.hasStructureChanges)
					{
						folderTree.incrementStructureChangeNumber();
					}
					if (processChangesResult.hasParentStructureChanges)
					{
                        getParentFolderTree().incrementStructureChangeNumber();
                    }

					if (processChangesResult.switchedToCompletelyScanned)
					{
						transitionFromStartupToNormalMode();
						log.info("finished startup mode processing, structure cn=" + folderTree.getChangeNumberForClient());
						inStartupMode = false;
                        if (watchFolder.getSynchronize() == SyncOptions.onSchedule)
                        {
                            monitor.deactivate();
                        }
					}
				}
				catch (Exception e)
				{
					// No exceptions are expected here. Log it and continue with the next pass.
					log.error("processChanges threw exception. [" + nativeBasePath + "]", e);
				}
			}
			else if (isSubRequest() && folderTree.isCompletelyScanned())
			{
				// Wait for the subrequest to complete. I have to make sure that the queue has emptied
				getParentFolderTree().mergeFlags(currentRequest.getPath(), folderTree, Folder.kFlag_Unavailable);
				while (threadShouldContinue)
				{
					long queueSize = 0;
					try
					{
						queueSize = AssetProcessingEngine.instance().subqueueSize(getQueueName(), null);
					}
					catch (Exception e)
					{
						log.error("exception retrieving queue size for " + getQueueName(), e);
					}
					if (queueSize <= 0)
					{
						break;
					}
					log(kLog_basic, "subrequest waiting for queue to empty (" + queueSize + " items)");
					sleepIgnoreInterrupt(1000);
				}
				break;
			}
            DB.clearHandle();
			sleepIgnoreInterrupt(1000);
		}

		// Shutdown the sub-request processor if necessary.
		if (requestProcessor != null)
		{
			requestProcessor.shutdown();
		}
		
		// Destroy the AutoSync queue of this watch folder.
		try
		{
			AssetProcessingEngine.instance().destroySubqueue(getQueueName());
		}
		catch (Exception e)
		{
			log.error("unable to destroy autosync queue " + getQueueName(), e);
		}
		
		// Leave the monitor active while the server is shutting down.
		if (monitor != null && !isServerShuttingDown)
		{
			monitor.deactivate();
			monitor = null;
		}
		DB.clearHandle();
		log(kLog_basic, "WatchFolderProcessor thread exiting normally");
	}
	
	/**
	 * Perform startup mode processing. The assets under the watch folder are retrieved from ElasticSearch and are
	 * either reconciled with the native agent's folder tree, if it is completely scanned, or used to build a
	 * temporary folder tree.
	 *
	 * Return true to remain in startup mode, or false if the native agent folder tree is completely scanned.
	 */
	private boolean doStartupModeProcessing()
	{
		boolean stillInStartupMode = true;
		log(kLog_basic, "Beginning startup mode propcessing");

		if (null == folderTree)
		{
			log(kLog_basic, "start with empty and incompletely scanned folder tree so the UI will display the \"Rebuilding...\" message");
			ServerFolderTree.Root tmpTree = new ServerFolderTree.Root(0);
			int initialFlags = Folder.kFlag_IncompletelyScanned;
			if (nativeBasePath == null)
			{
				initialFlags |= Folder.kFlag_Unavailable;
			}
			tmpTree.setFlags(initialFlags);
			folderTree = tmpTree;
			
			ServerFolderTree.Root folderTreeFromNativeAgent = null;
			if (tmpTree.isAvailable())
			{
				folderTreeFromNativeAgent = monitor.getFolderTree();
				log(kLog_basic, "retrieved folder tree from native agent");
			}
			PortfolioPath internalBasePath = new PortfolioPath(getWatchFolder().getPath());
			Map<String, ServerFolderTree.FileInfo> assets = null;
			
			// Use the database here
			log(kLog_basic, "retrieving map of assets from elasticsearch");
			try
			{
                DB.clearHandle();
				assets = ElasticSearchServer.getPathToInfoMapForBasePath(catalogId, internalBasePath);
			}
			catch (Exception e)
			{
				// Should not happen. If it does, then it means there was a database problem. Log it and leave. 
				log.error("getPathToInfoMapForBasePath threw exception. [" + nativeBasePath + "]", e);
				return true;
			}
			log(kLog_basic, "map of " + assets.size() + " assets retrieved from elasticsearch");

			if (folderTreeFromNativeAgent != null && folderTreeFromNativeAgent.isCompletelyScanned() &&
					folderTreeFromNativeAgent.isAvailable())
			{
				// Good! The Native Agent's tree is already completely scanned. Switch to that as our tree, but
				// still reconcile it with the assets retrieved from elasticsearch so that we synchronize
				// everything that might be out of whack.
				log(kLog_basic, "folder tree retrieved from the native agent was already completely scanned");
				log(kLog_basic, "switching to folder tree from native agent");
				folderTree = folderTreeFromNativeAgent;
				try
				{
					reconcileFolderTreeWithElasticSearchAssets(assets);
					stillInStartupMode = false;
				}
				catch (Exception e)
				{
					// Stay in startup mode.
					log.error("unhandled exception while reconciling folder tree with elastic search assets.", e);							
					return true;
				}
			}
			else
			{
				// Not so good, the native agent's tree isn't completely scanned. Build our own tree from the assets
				// and remain in incompletely-scanned mode so that the UI knows.
				log(kLog_basic, "folder tree retrieved from the native agent is not yet completely scanned");
				ServerFolderTree.Root folderTreeBuiltFromAssets = buildFolderTreeFromElasticSearchAssets(assets);
				if (null != folderTreeBuiltFromAssets)
				{
					long flags = folderTreeBuiltFromAssets.getFlags();
					
					if (folderTreeFromNativeAgent != null)
					{
						// Make sure we have proper change numbers and version information set
                        folderTreeBuiltFromAssets.copyChangeNumbersFrom(folderTreeFromNativeAgent);
						folderTreeBuiltFromAssets.setVersionGuid(folderTreeFromNativeAgent.getVersionGuid());
	                    // And merge flags together, too...
						folderTreeBuiltFromAssets.setFlags(flags | folderTreeFromNativeAgent.getFlags());
					}
					// Mark the tree as incompletely scanned, and keep the unavailable flag of the current tree.
					folderTreeBuiltFromAssets.setFlags(folderTreeBuiltFromAssets.getFlags() | Folder.kFlag_IncompletelyScanned |
						Folder.kFlag_Unavailable & folderTree.getFlags());
					log(kLog_basic, "switching to folder tree built from elastic search assets");
					folderTree = folderTreeBuiltFromAssets;
				}		
			}				
		}
		return stillInStartupMode;
	}
	
	/**
	 * This method is called when we receive a completely-scanned folder tree from the native agent during the
	 * startup phase, and need to reconcile files that exist in it from the ones we got from elastic search.
	 *
	 * @param assets			The map that we obtained from ElasticSearch.
	 */
	private void reconcileFolderTreeWithElasticSearchAssets(Map<String, ServerFolderTree.FileInfo> assets) throws Exception
	{
		// Any file remaining in folderTree after the pass through the assets exists on disk but not in the catalog,
		// so add file changes are processed for these.
		String queueName = getQueueName();		
		List<MultiQueue.QueueItem> items = new ArrayList<MultiQueue.QueueItem>();
		for (String internalPath: assets.keySet())
		{
			String relativePath = internalToRelativePath(new PortfolioPath(internalPath));
			ServerFolderTree.FileInfo fileInfoInWatchFolder = folderTree.getFileInfoWithRelativePath(relativePath);
			if (null == fileInfoInWatchFolder)
			{
				// The file is in the catalog but not in the watch folder, so process it as a deletion.
				FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.
					FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.deleteFile,
						relativePath, null, null);
				processChangeDeleteFile(change, queueName, items, ChangesEventType.withTree);					
			}
			else
			{
				// The file was found in both the catalog and in the watch folder, so process a modification only
				// if the modification dates differ.
				ServerFolderTree.FileInfo fileInfoInCatalog = assets.get(internalPath);
				if (fileInfoInCatalog.modified != fileInfoInWatchFolder.modified)
				{
					FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.modifyFile,
						relativePath, null, fileInfoInWatchFolder);
					processChangeModifyFile(change, queueName, items, false);				
				}
				// Remove it from the tree so that it doesn't occur below
				folderTree.removeFileWithRelativePath(relativePath);
			}
			if (items.size() == kMaxItemsToAddToQueueChunkSize)
			{
				log(kLog_basic, "adding " + items.size() + " items to processing queue");
				AssetProcessingEngine.instance().addItems(queueName, items);
				items.clear();
			}
		}
		log(kLog_basic, "finished passing through all assets from elastic search, so any assets remaining in the tree must exist on disk but not in the catalog");
		
		// Remaining items in folderTree exist on disk but not in ElasticSearch.
		queueRemainingFilesForProcessingEx(folderTree, "", queueName, items, FileSystemMonitor.FileSystemChange.ChangeType.addFile);
		if (!items.isEmpty())
		{
			log(kLog_basic, "adding " + items.size() + " items to processing queue");
			AssetProcessingEngine.instance().addItems(queueName, items);
		}
	}
	
	/**
	 * This method builds and returns a ServerFolderTree.Root that contains all the assets from elastic search, or
	 * null if the tree could not be built.
	 *
	 * @param assets					The assets that we've fetched from ElasticSearch.
	 */
	private ServerFolderTree.Root buildFolderTreeFromElasticSearchAssets(Map<String, ServerFolderTree.FileInfo> assets)
	{
		ServerFolderTree.Root tmpFolderTree = new ServerFolderTree.Root(0);
		tmpFolderTree.setLogger(logger);
		for (final Map.Entry<String, ServerFolderTree.FileInfo> entry : assets.entrySet())
		{
			String internalPath = entry.getKey();
			try
			{
				String relativePath = internalToRelativePath(new PortfolioPath(internalPath));
				tmpFolderTree.addFileWithRelativePath(relativePath, entry.getValue());
			}
			catch (Exception e)
			{
				// Shouldn't happen.
				log.error("unhandled exception while building folder tree from elastic search assets. [" + internalPath + "]", e);
				return null;
			}
		}
		return tmpFolderTree;
	}
	
	/**
	 * This method should be called when the thread has switched from startup mode to normal mode. It processes
	 * deletions for any items remaining in our folder tree, because they exist in the catalog but not on disk, and
	 * then replaces the folder tree in use with the folder tree from the native agent.
	 */
	private void transitionFromStartupToNormalMode() throws Exception
	{
		log(kLog_basic, "folder tree retrieved from the native agent is now completely scanned, so begin transition from startup mode to normal mode");
		ServerFolderTree.Root folderTreeFromNativeAgent = monitor.getFolderTree();
		if (null == folderTreeFromNativeAgent)
		{
			log.error("native agent returned null folder tree during transition from startup to normal mode.");
			return;
		}
			
		log(kLog_basic, "deleting any assets still in the startup tree - these must exist in the catalog but not on disk");
		queueRemainingFilesForProcessing(folderTree, FileSystemMonitor.FileSystemChange.ChangeType.deleteFile);
		//
		// If we are syncing changes when they are found, then we have to wait for any outstanding items to be
		// processed before we switch over to the native agent's tree.
		//
		if (syncWhenChangesAreFound())
		{
			log(kLog_basic, "waiting for all outstanding changes to process before switching to native agent's folder tree");
			while (!haveAllChangesProcessed(folderTree))
			{
				if (false == threadShouldContinue)
				{
					// The thread is stopping; leave the folder tree in its current state.
					return;
				}
				sleepIgnoreInterrupt(250);
			}
		}

		mergeFlags(folderTree, folderTreeFromNativeAgent);

        folderTreeFromNativeAgent.copyChangeNumbersFrom(folderTree);
        folderTreeFromNativeAgent.incrementStructureChangeNumber();

        // Keep the version guid of the startup tree.
		folderTreeFromNativeAgent.setVersionGuid(folderTree.getVersionGuid());
		
		// And switch to this folder tree
		log(kLog_basic, "replacing startup folder tree with completely scanned tree from the native agent");
		folderTree = folderTreeFromNativeAgent;
		if (getParentFolderTree() != null)
		{
			if (getParentFolderTree().pruneFoldersWithTree(currentRequest.getPath(), folderTree))
            {
                getParentFolderTree().incrementStructureChangeNumber();
            }
		}
	}
	
	private boolean haveAllChangesProcessed(ServerFolderTree tree)
	{
		// Check this folder and all of its subfolders for items that still need to be processed.
		boolean allChangesProcessed = (tree.getFlags() & (Folder.kFlag_FilesToAdd | 
									Folder.kFlag_FilesMissingOnDisk | Folder.kFlag_FilesModified)) == 0;
		if (allChangesProcessed)
		{
			Set<Map.Entry<String, ServerFolderTree>> subfolders = tree.getSubfolders();
			if (null != subfolders)
			{
				for (final Map.Entry<String, ServerFolderTree> entry : subfolders)
				{
					allChangesProcessed = haveAllChangesProcessed(entry.getValue());
					if (!allChangesProcessed)
					{
						break;
					}
				}
			}
		}
		return allChangesProcessed;
	}
	
	/**
	 * Merge flags from the source tree to the destination tree. The source tree is the startup folder tree, and
	 * the destination tree is the new scanned tree from the native agent.
	 *
	 * This merge does a depth-first scan of both trees, copying the flags from the source tree into the matching
	 * destination subfolders. If a source subfolder has no match in the destination, its add/delete/modify flags are
	 * merged into the destination folder, without digging into any of its children.
	 */
	private void mergeFlags(ServerFolderTree src, ServerFolderTree dest)
	{
		// Update our own flags
		// First, merge all the status flags EXCEPT the ones that the native agent owns
		dest.setFlags((dest.getFlags() & ServerFolderTree.kNativeAgentFlagsMask) |
						(src.getFlags() & ~ServerFolderTree.kNativeAgentFlagsMask));
		//
		// Now go through subfolders. Match them up. If found a match, then merge their sub-subfolders.
		// If not found, then merge the subfolder's add/delete/modify flags into this folder.
		//
		Set<Map.Entry<String, ServerFolderTree>> subfolders = src.getSubfolders();
		if (null != subfolders)
		{
			for (final Map.Entry<String, ServerFolderTree> entry : subfolders)
			{
				String srcSubfolderName = entry.getKey();
				ServerFolderTree nextSrcTree = entry.getValue();
				ServerFolderTree nextDestTree = dest.getSubfolder(srcSubfolderName);
				if (null == nextDestTree)
				{
					dest.setFlags(dest.getFlags() | (nextSrcTree.getFlags() & ServerFolderTree.kAddDeleteModifyFlagsMask));
				}
				else
				{
					mergeFlags(nextSrcTree, nextDestTree);
				}
			}
		}
	}
	
	private void queueRemainingFilesForProcessing(ServerFolderTree folderTree, FileSystemMonitor.FileSystemChange.ChangeType changeType) throws Exception
	{
		String queueName = getQueueName();
		List<MultiQueue.QueueItem> items = new ArrayList<MultiQueue.QueueItem>();
		queueRemainingFilesForProcessingEx(folderTree, "",  queueName, items, changeType);
		if (!items.isEmpty())
		{
			log(kLog_basic, "adding " + items.size() + " items to processing queue");
			AssetProcessingEngine.instance().addItems(queueName, items);
		}		
	}
	
	/**
	 * This method processes an add or delete change for every file that is left in the tree and its subfolders.
	 *
	 * @param folderTree				The tree to start from.
	 * @param path						The path to the tree, from our base path.
	 * @param queueName					The queue name in case we need it.
	 * @param items						The list that we need to add items to.
	 * @param changeType				The type of change to process - addFile or deleteFile.
	 *
	 * @exception Exception				If there is a problem, this exception is thrown.
	 */
	private void queueRemainingFilesForProcessingEx(ServerFolderTree folderTree, String path, String queueName, List<MultiQueue.QueueItem> items, FileSystemMonitor.FileSystemChange.ChangeType changeType) throws Exception
	{
		Set<String> filenames = folderTree.getFilenames();
		if (null != filenames)
		{
			// Get a local deep-copy of the list so that if we generate a synthetic delete, it doesn't cause the iterator
			// to fail.
			Set<String> deepCopiedFilenames = new HashSet<String>(filenames);  
			for (String filename : deepCopiedFilenames)
			{
				String filePath;
				if (null == path || path.isEmpty())
				{
					filePath = filename;
				}
				else
				{
					filePath = path + '/' + filename;
				}
				ServerFolderTree.FileInfo fileInfo = folderTree.getFileInfo(filename);

				// Use the processChange* methods, so that the same checks are made as for any other change.
				FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.
					FileSystemChange(changeType, filePath, null, fileInfo);
				switch (changeType)
				{
					case addFile:
						processChangeAddFile(change, queueName, items, ChangesEventType.startupSync);
						break;
					case deleteFile:
						processChangeDeleteFile(change, queueName, items, ChangesEventType.startupSync);
						break;
					default:
						throw new Exception("bad parameter: argument changeType must be either addFile or deleteFile");
				}		
					
				if (items.size() == kMaxItemsToAddToQueueChunkSize)
				{
					log(kLog_basic, "adding " + items.size() + " items to processing queue");
					AssetProcessingEngine.instance().addItems(queueName, items);
					items.clear();
				}
			}	
		}
		
		Set<Map.Entry<String, ServerFolderTree>> subfolders = folderTree.getSubfolders();
		if (null != subfolders)
		{
			for (final Map.Entry<String, ServerFolderTree> entry : subfolders)
			{
				String nextPath;
				if (null == path || path.isEmpty())
				{
					nextPath = entry.getKey();
				}
				else
				{
					nextPath = path + '/' + entry.getKey();
				}
				queueRemainingFilesForProcessingEx(entry.getValue(), nextPath, queueName, items, changeType);
			}	
		}
	}
	
	/**
	 * Update the exclusion info. It is only retrieved again when the change number of the path exclusions in the
	 * cached catalog info differs from the one it was last retrieved for.
	 */
	private void updateExclusionInfo()
	{
		try
		{
			Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);

			Long exclusionsCn = (Long)info.getChangeStatusNumbers().get(ChangeStatusType.pathExclusionsModified);
			if (pathExclusionsCn != exclusionsCn)
			{
				exclusionInfo = new DB().getExclusionInfo(Cache.getCachedCatalogInfo(catalogId).internalId);
				pathExclusionsCn = exclusionsCn;
			}
		}
		catch (Exception e)
		{
			// Not expected, so log this, but safely ignore it.
			log.error("unable to retrieve exclusion info - directories containing excluded files may display as out-of-sync", e);
		}		
	}
	
	/**
	 * Ask the worker thread to exit.
	 */
	protected void stopThread()
	{
		threadShouldContinue = false;
	}
	
	/**
	 * Shutdown everything gracefully.
	 */
	public void shutdown()
	{
		if (!isSubRequest())
		{
			WatchFolderScheduler.unregister(this);
		}
		if (thread != null)
		{
			stopThread();
			while (!isDone)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			thread = null;
		}
		currentRequest = null;
	}
	
	public synchronized void updateFolderSettings(WatchFolder wf)
	{
		log(kLog_basic, "Updating settings:\nold: " + watchFolder.toString() + "\nnew: " + wf.toString());
		if (wf.getWatchFolderId().equals(watchFolder.getWatchFolderId()) &&
			wf.getPath().equals(watchFolder.getPath()))
		{
			if (wf.equals(watchFolder))
			{
				log(kLog_basic, "no changes to settings detected");
			}
			else
			{
				shutdown();
				watchFolder = wf;
				start();
			}
		}
		else
		{
			log.error("Invalid watch folder for updating settings. id=" +
				wf.getWatchFolderId() + ", path=" + wf.getPath());
		}
	}
}
