/*
 * Base for task handlers that copy or move assets into a destination catalog, which may be
 * vault-backed or a watched filesystem folder. initialize reads the task settings and resolves the
 * destination's native folder. When folder structure is to be preserved, it also checks the source
 * folder and recreates its subfolders under the destination. For each item,
 * getCopyMoveDataFromState works out where the item lands. copyAssetForFilesystem then either
 * streams the content into the destination vault or copies the file on disk, and copyAssetInner
 * builds the new asset record from the source asset's metadata. Per-item calls read the fields
 * initialize sets, so initialize must run first.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.FolderStructureUtils;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public abstract class CopyMoveTaskHandler extends TaskHandler
{
	CopyMoveTaskHandler(JobProcessor jobProcessor, Task task)
	{
		super(jobProcessor);
		// Kept so initialize can read the destination, catalog and folder-structure settings from
		// it.
		this.task = task;
	}
	
	
	@Override public void initialize() throws Exception
	{
		destinationFolderInternal = task.valueForSetting(TaskSetting.destination);
		destinationCatalogId = task.valueForSetting(TaskSetting.destinationCatalog);
		// Fixed for the whole job: a vault destination never gets a native destinationFolder, so
		// that field stays null and only internal paths are used.
		isDestinationCatalogVault = Cache.getCachedCatalogInfo(destinationCatalogId).isVault();
		
		preserveFolderStructure = Boolean.TRUE.toString().equals(task.valueForSetting(TaskSetting.preserveFolderStructure));
		
		if (!isDestinationCatalogVault)
		{
			// First assume the destination folder is valid
			
			destinationFolder = NativeAgent.resolvePath(destinationFolderInternal);

			// If the destination folder can't be resolved or doesn't exist yet, build its
			// native path from the resolved parent folder.

			if ((preserveFolderStructure && destinationFolder == null) 
					|| !new File(destinationFolder).exists())
			{
				// Fallback that resolves the parent internal path and appends the last name
				// component, so a destination that does not exist yet still gets a native path if
				// its parent exists; otherwise destinationFolder keeps what resolvePath returned.
				PortfolioPath pp = new PortfolioPath(destinationFolderInternal);
				PortfolioPath ppParent = pp.getParent();

				if (ppParent.getType() != PortfolioPath.PathType.Invalid)
				{
					String parentDestinationFolder = NativeAgent.resolvePath(ppParent.getPath());
		
					if ((parentDestinationFolder != null) && new File(parentDestinationFolder).exists())
					{
						destinationFolder = new PortfolioPath(parentDestinationFolder).append(
								new PortfolioPath(destinationFolderInternal).getName()).getPath();
					}
				}
			}
		}
					
		if (preserveFolderStructure)
		{
			// The accepted source path type depends on the source catalog: managed storage for a
			// vault catalog, an internal network path for a filesystem catalog; any other
			// combination stops the job here.
			boolean isSourceCatalogVault = pjob.catalogInfo.isVault();
			
			PortfolioPath sourceFolder = new PortfolioPath(task.valueForSetting(TaskSetting.sourceFolder));
			
			if (!((isSourceCatalogVault && (sourceFolder.getType() == PortfolioPath.PathType.Managed_Storage))
				|| (!isSourceCatalogVault && (sourceFolder.getType() == PortfolioPath.PathType.Internal_Network))))
			{
				throw new Exception("source folder " + sourceFolder + " is invalid");
			}
			
			// Kept with a trailing separator so the startsWith test in getCopyMoveDataFromState
			// matches only items inside this folder, not sibling folders whose names merely begin
			// with the same text.
			sourceFolderInternal = sourceFolder.pathEndingWithSeparator();
			
			// Done once, before any item is handled, using the validated sourceFolderInternal.
			copyFolderStructure();
		}
	}
	
	/**
	 * Returns the first watch folder whose path plus the ':' separator is a case-insensitive
	 * prefix of path, or null if none matches. For example Share:Photos matches share:photos:raw:
	 * but not share:photoset:, because the appended colon blocks partial-name matches. With nested
	 * watch folders the result depends on list order, since the loop stops at the first hit.
	 */
	protected WatchFolder getWatchFolderForPath(List<WatchFolder> watchFolders, String path)
	{
		WatchFolder ret = null;

		String lcPath = path.toLowerCase();
		
		for (WatchFolder wf : watchFolders)
		{
			if (lcPath.startsWith(wf.getPath().toLowerCase() + ":"))
			{
				ret = wf;

				break;
			}
		}
		
		return ret;
	}

	protected void copyFolderStructure() throws Exception
	{
		// Stays null for a vault destination, which has no watch folder.
		String watchFolderId = null;
		
		// For a vault destination this one-character prefix makes the substring below drop just
		// the leading separator.
		String watchFolderPath = ":";
			
		if (!isDestinationCatalogVault)
		{
			WatchFolderManager.CatalogFolderManager cfm = WatchFolderManager.instance().folderManagerForCatalog(destinationCatalogId);

			WatchFolder watchFolder = getWatchFolderForPath(cfm.getFolders(), destinationFolderInternal);
			
			if (watchFolder == null)
			{
				throw new Exception("destination watchfolder for " + destinationFolderInternal + " not found");
			}

			watchFolderId = watchFolder.getWatchFolderId();
			
			watchFolderPath = watchFolder.getPath();
		}
		
		// The match in getWatchFolderForPath ignores case but guarantees the prefix length, so
		// cutting that many characters leaves the destination's path below its watch folder or
		// vault root.
		String relativeDestinationInternalPath = destinationFolderInternal.substring(watchFolderPath.length());

		// The source structure comes from the vault folder tree for a vault source catalog, or
		// from the resolved native folder otherwise; both branches pass the same destination
		// arguments.
		if (pjob.catalogInfo.isVault())
		{
			Folder ft = VaultFolderTree.getTreeForCatalog(pjob.catalogInfo.catalogGuid).getFolderTree(); 
			
			Folder sourceFolder = FolderStructureUtils.getSourceFolder(ft, sourceFolderInternal);
			
			if (sourceFolder == null)
			{
				throw new Exception("source subfolder not found");
			}
			
			FolderStructureUtils.copyFolderStructureForVaultCatalog(sourceFolder, destinationCatalogId,
					relativeDestinationInternalPath, watchFolderId);
		}
		else
		{
			Path sourceFolder = Paths.get(NativeAgent.resolvePath(sourceFolderInternal));
			
			FolderStructureUtils.copyFolderStructureForFilesystemCatalog(sourceFolder, destinationCatalogId,
					relativeDestinationInternalPath, watchFolderId);
		}
	}
	
	/**
	 * Builds one item's copy/move description from the job item state and the fields set in
	 * initialize; sourceVersionId is not filled in here and doMove keeps its default of false.
	 */
	protected CopyMoveData getCopyMoveDataFromState(JobProcessor.JobItemState state) throws Exception
	{
		CopyMoveData result = new CopyMoveData();
		
		result.username = pjob.username;
		
		result.filename = state.filename;
		
		result.sourceCatalogInfo = pjob.catalogInfo;
		result.destinationCatalogId = destinationCatalogId;
		
		result.sourceAssetId = state.assetId;

		result.sourceContentNativePath = state.productPath;
		result.sourceContentInternalPath = state.productPathInternal;

		// Check for folder structure
		
		String parentInternal;

		if (preserveFolderStructure && state.originalPathInternal.startsWith(sourceFolderInternal))
		{
			// Rebuild the item's path relative to the source folder under the destination
			
			parentInternal = new PortfolioPath(state.originalPathInternal).getParent().pathEndingWithSeparator();
			
			// For example, with sourceFolderInternal :Vol:Src: and an item at
			// :Vol:Src:a:b:photo.jpg, the parent is :Vol:Src:a:b:, the relative part is a:b:, and
			// the item goes to that subfolder of the destination; an item directly in the source
			// folder gives an empty relative part.
			String relativePathInternal = parentInternal.substring(sourceFolderInternal.length());
			
			result.destFolderInternalPath = new PortfolioPath(destinationFolderInternal).append(relativePathInternal).getPath();
			
			if (!isDestinationCatalogVault)
			{
				// The internal relative path is converted to native separators for the host OS,
				// and mkdirs creates any missing levels; its boolean result is not checked.
				result.destFolderNativePath = new PortfolioPath(destinationFolder).append(
						PortfolioPath.relativePathInternalToNative(relativePathInternal, SystemUtils.IS_OS_WINDOWS)).getPath();
				
				new File(result.destFolderNativePath).mkdirs();
			}
			else if (!relativePathInternal.isEmpty())
			{
				// Only needed when the item sits below a subfolder; the vault tree takes the path
				// without its leading and trailing separators.
				VaultFolderTree.getTreeForCatalog(destinationCatalogId).addSubfolders(
						stripLeadingAndTrailingPathSeparators(result.destFolderInternalPath));
			}
		}
		else
		{
			// Folder structure not preserved, or item outside the source folder
			
			result.destFolderNativePath = destinationFolder;
			result.destFolderInternalPath = destinationFolderInternal;
		}

		return result;
	}
	
	/**
	 * Carries what one copy or move needs between the handler and the static helpers;
	 * copyAssetForFilesystem overwrites filename with the unique name it picks for a vault
	 * destination.
	 */
	static public class CopyMoveData
	{
		public boolean doMove = false;
		public String username;
		
		public Cache.CatalogInfo sourceCatalogInfo;
		public String destinationCatalogId;
		public String sourceAssetId;
		public String sourceVersionId;
		
		public String filename;
		public String sourceContentNativePath;
		public String sourceContentInternalPath;

		public String destFolderNativePath;
		public String destFolderInternalPath;
		
		/**
		 * Does nothing until both the native path and the source catalog are set, so it can be
		 * called on partly filled data.
		 */
		public void cleanup()
		{
			if ((sourceContentNativePath != null) && (sourceCatalogInfo != null))
			{
				StorageUtil.releasePath(sourceContentNativePath, sourceCatalogInfo);
			}
		}
	}
	
	/**
	 * Copies one item's content and metadata into the destination catalog. useMoveData only
	 * enables the early return for a move onto the item's own path in the same catalog; otherwise
	 * both modes run the same steps.
	 */
	protected static void copyAssetForFilesystem(CopyMoveData cmData, boolean useMoveData) throws Exception
	{
		PortfolioPath productPath = new PortfolioPath(cmData.sourceContentNativePath);
		// Used here only for the same-path check; it is rebuilt below once an unused name is
		// known.
		PortfolioPath destinationPath = new PortfolioPath(cmData.destFolderNativePath).appendSingleComponent(cmData.filename);  
			
		if (StorageUtil.isVaultCatalog(cmData.destinationCatalogId))
		{
			// The name is made unique in the destination's internal folder before the record is
			// created, so the new asset and its vault content share it.
			cmData.filename = JobProcessingUtils.getUniqueFilename(cmData.destinationCatalogId, cmData.filename,
					cmData.destFolderInternalPath);
			
			Asset newAsset = copyAssetInner(cmData, cmData.filename);
			
			Vault vault = VaultFactory.createForCatalog(cmData.destinationCatalogId);
			
			String contentVersion = null;

			File sourceFile = new File(cmData.sourceContentNativePath);
			
			try(FileInputStream fis = new FileInputStream(sourceFile))
			{
				// Streams the source file into the vault under the new asset's id; the returned
				// content version goes into the asset version created next with the copied cause.
				contentVersion = vault.addAssetContent(fis, newAsset.getAssetId(), sourceFile.length());
			}
					
			ImplementationUtils.createAssetVersionIfVaultBasedCatalog(newAsset, AssetVersion.AssetVersionCause.copied,
					contentVersion, cmData.destinationCatalogId, cmData.username,
						Cache.getCachedCatalogInfo(cmData.destinationCatalogId).fieldDefinitionMap, null);
		}
		else
		{
			// A move onto the same path within the same catalog leaves nothing to do
			
			if (useMoveData && productPath.getPath().equalsIgnoreCase(destinationPath.getPath()) && 
					cmData.sourceCatalogInfo.catalogGuid.equals(cmData.destinationCatalogId))
			{
				return;
			}
			else
			{
				// Picks a name not yet used in the native destination folder; the file on disk and
				// the record built below both use this name.
				String newName = JobProcessingUtils.getUnusedName(cmData.filename, null, cmData.destFolderNativePath);
				
				destinationPath = new PortfolioPath(cmData.destFolderNativePath).appendSingleComponent(newName);
	
				Set<String> pathsToIgnore = new HashSet<String>();
				
				// Both source and target paths go on the ignore list before the file is touched
				// and come off in the finally block even if the copy or the record creation
				// throws.
				pathsToIgnore.add(productPath.toString());
				pathsToIgnore.add(destinationPath.toString());
		
				try
				{
					ImplementationUtils.updateIgnoreListWithFiles(pathsToIgnore, true);
					
					Path source = Paths.get(productPath.toString());
					Path destination = Paths.get(destinationPath.toString());
		
					// Without REPLACE_EXISTING, Files.copy throws if the target exists, which the
					// unused name above avoids; COPY_ATTRIBUTES carries attributes such as the
					// last-modified time across.
					Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
		
					// The record is created only after the file copy succeeds, then announced to
					// the watch folder manager and counted as an added item for the destination
					// catalog.
					Asset targetAsset = copyAssetInner(cmData, newName);
					
					WatchFolderManager.instance().notifyAssetAdded(cmData.destinationCatalogId, targetAsset);
			
					Cache.incrementChangeStatusNumber(cmData.destinationCatalogId, ChangeStatusType.itemsAdded);
				}
				finally
				{
					ImplementationUtils.updateIgnoreListWithFiles(pathsToIgnore, false);
				}
			}
		}
	}
		
	/**
	 * Fetches the source asset from Elasticsearch, allocates a new id in the destination catalog
	 * and copies the preview. It then carries over compatible attributes, rewriting the location
	 * fields, and saves the asset. Attributes that saveAsset reports as not stored in
	 * Elasticsearch are written through a DB transaction instead.
	 */
	protected static Asset copyAssetInner(CopyMoveData cmData, String newName) throws Exception
	{		
		Path sourcePath = Paths.get(cmData.sourceContentNativePath);
		// The destination folder, or the source file when there is no native destination folder,
		// as with vault destinations here.
		Path destinationPath = ((cmData.destFolderNativePath == null) ? sourcePath : Paths.get(cmData.destFolderNativePath));

		Asset sourceAsset = ElasticSearchServer.getAssetById(cmData.sourceCatalogInfo.catalogGuid, cmData.sourceAssetId,
				cmData.sourceCatalogInfo.fieldDefinitionMap.keySet(), null);
		
		Asset targetAsset = new Asset();
		
		Cache.CatalogInfo destinationCatalogInfo = Cache.getCachedCatalogInfo(cmData.destinationCatalogId);
		
		try
		{
			// DB.clearHandle runs in finally whether or not the allocation fails; failures are
			// rethrown as DamEspException.
			targetAsset.setAssetId(new DB().getNewAssetId(destinationCatalogInfo.internalId));
		} 
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		} 
		finally
		{
			DB.clearHandle();
		}
			
		// Apply the new parent folder details and preserve the other asset attributes
		
		PortfolioPath destinationInternal = new PortfolioPath(cmData.destFolderInternalPath).appendSingleComponent(newName); 
			
		PortfolioPath directory = destinationInternal.getParent();
		
		// Directory Path gets this parent with a trailing separator, while Path gets the full
		// internal path including the new name.
		String directoryPath = directory.pathEndingWithSeparator();
		
		// Copy the preview and update the location metadata.

		ServerPreviewUtils.copyPreview(cmData.sourceCatalogInfo.catalogGuid, sourceAsset.getAssetId(),
				cmData.destinationCatalogId, targetAsset.getAssetId());

		List<MultiValuedAttribute> newAttributes = new ArrayList<MultiValuedAttribute>();
		
		// The source asset's attribute objects are changed in place and reused in the new asset.
		for (MultiValuedAttribute attr : sourceAsset.getAttributes())
		{
			FieldDefinition srcFd = Cache.getCachedFieldDefinitionByName(cmData.sourceCatalogInfo.catalogGuid, attr.getName());
			FieldDefinition targetFd = Cache.getCachedFieldDefinitionByName(cmData.destinationCatalogId, attr.getName());
			
			// Only process if field definitions exist for source and
			// destination catalogs and if the field definition types 
			// are equal, or the destination type is 0.
			
			if ((null != srcFd) && (null != targetFd))
			{
				// For example, a type 2 source field is kept for a type 2 or type 0 destination
				// field but dropped for a type 3 one.
				if ((srcFd.getType() != targetFd.getType()) && (targetFd.getType() != 0))
				{
					continue;
				}
			}
			else
			{
				continue;
			}

			switch (attr.getName())
			{
				case "Filename":
					attr.setValues(new String[] { newName });
					break;
				case "Directory Path":
					attr.setValues(new String[] { directoryPath });
					break;
				case "Path":
					attr.setValues(new String[] { destinationInternal.toString() });
					break;
				case "Last Modified":
					// Takes the last-modified time of destinationPath, the destination folder or
					// the source file, and stores it as an ISO 8601 string.
					BasicFileAttributes attrs = Files.readAttributes(destinationPath, BasicFileAttributes.class);
					long ms = attrs.lastModifiedTime().toMillis(); 
					attr.setValues(new String[] { ISO8601.dateToString(new Date(ms)) });
					break;
				default:
					// keep attribute values unchanged

					break;
			}
			
			newAttributes.add(attr);
		}
		
		targetAsset.setAttributes(newAttributes.toArray(new MultiValuedAttribute[newAttributes.size()]));
		
		// A second write through the database happens only when saveAsset returns attributes it
		// did not index, using the same asset id.
		List<MultiValuedAttribute> nonEsAttributes = ElasticSearchServer.saveAsset(targetAsset,
				cmData.destinationCatalogId, destinationCatalogInfo.fieldDefinitionMap, true);
		
		if (!nonEsAttributes.isEmpty())	
		{
			try
			{
				Asset tmp = new Asset();
				
				tmp.setAssetId(targetAsset.getAssetId());
				tmp.setAttributes(nonEsAttributes.toArray(new MultiValuedAttribute[0]));
				
				new DB.UpdateAssetTransaction(cmData.destinationCatalogId, tmp).execute();
			} 
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			} 
			finally
			{
				DB.clearHandle();
			}
		}

		return targetAsset;
	}
	
	/**
	 * Drops the first character unconditionally and a trailing ':' if present, so :Vol:a:b:
	 * becomes Vol:a:b; the input needs a leading separator with text after it.
	 */
	private String stripLeadingAndTrailingPathSeparators(String vaultPath)
	{
		int end = vaultPath.length();
		
		if (vaultPath.endsWith(":"))
		{
			end -= 1;
		}

		return vaultPath.substring(1, end);
	}

	protected boolean isDestinationCatalogVault = false;
	
	protected Task task;
	/**
	 * Native destination folder, null for vault destinations.
	 */
	protected String destinationFolder;
	protected String destinationFolderInternal;
	protected String destinationCatalogId;
	protected boolean preserveFolderStructure;
	
	/**
	 * Internal source folder ending in a separator, set only when preserveFolderStructure is true.
	 */
	protected String sourceFolderInternal;
}
