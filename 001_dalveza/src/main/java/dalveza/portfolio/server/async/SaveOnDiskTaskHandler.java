package dalveza.portfolio.server.async;

import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveOnDiskTaskHandler extends TaskHandler
{
	private static final Logger log = LoggerFactory.getLogger(SaveOnDiskTaskHandler.class);
	Task task;

	public SaveOnDiskTaskHandler(JobProcessor processor, Task task)
	{
		super(processor);
		this.task = task;
	}

	@Override
	public boolean willHandleTask(Task task)
	{
		return task.getType() == TaskType.saveOnDisk;
	}

	@Override
	public boolean isAsync()
	{
		return true;
	}

	@Override
	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
	{
		if(StorageUtil.isVaultCatalog(pjob.catalogInfo.catalogGuid))
		{
			doSaveInVault(task, state);
		}
		else
		{
			doSaveOnDisk(task, state);
		}
	}

	private void doSaveInVault(Task task, JobProcessor.JobItemState state) throws DamEspException
	{

		try
		{
			String destination = task.valueForSetting(TaskSetting.destination);

			if("replace".equals(destination))
			{
				saveInVault_ReplaceOriginal(task, state);
			}
			else if(Task.OutputDestination.sameFolder.toString().equals(destination))
			{
				saveInVault_SameFolder(task, state);
			}
		}
		catch (DamEspException e)
		{

			// Add an extended detail if there is one to add.
			JobProcessor.ExtendedDetail detail = JobProcessor.extendedDetailFromFaultCode(e.getFaultCode());
			if(null == detail)
			{
				throw e;
			}
			else
			{
				pjob.addExtendedDetail(detail, state.originalPathInternal);
				pjob.incrementFilesWithErrors();
			}
			
			if(FaultCode.OperationTimedOut.equals(e.getFaultCode()))
			{
				state.setDone();
			}
		}
		catch(Exception e)
		{
			// When some generic exception comes up. Just flag the file.
			pjob.addExtendedDetail(JobProcessor.ExtendedDetail.processingFailedForAsset, state.originalPath);
			pjob.incrementFilesWithErrors();
		}

	}

	synchronized private void saveInVault_ReplaceOriginal(Task task, JobProcessor.JobItemState state) throws Exception
	{
		File source = new File(state.productPath);

        cleanupSidecarForDngConversion(state);
        
        // Get the latest asset content version.
        int contentVersion = ElasticSearchServer.getLatestAssetContentVersion(pjob.catalogInfo.catalogGuid, state.assetId);
        try
        {
            String destinationInternal = computeDestinationPathInInternalFormat(state.filename, state.originalPathInternal);

            JobProcessingUtils.updateAssetById(pjob.catalogInfo.catalogGuid, pjob.username, state.assetId, destinationInternal,
                            source.getPath(), false, true, false, false, false, false);

        }
        catch(Exception e)
        {
            // If we have a retryException then clean up whatever we managed to add.
            if(e.getClass().isAssignableFrom(Cataloger.RetryException.class))
            {
                int lastSavedContentVersion = ElasticSearchServer.getLatestAssetContentVersion(pjob.catalogInfo.catalogGuid, state.assetId);
                if(lastSavedContentVersion > contentVersion)
                {
                    // There is a remotely possible race here. But since we are a synchronized method
                    // we know that another version wasn't added by a concurrent thread in the same process. So
                    // at *most* this command deletes the version we added.
                    VaultFactory.createForCatalog(pjob.catalogInfo.catalogGuid).removeAssetContent(
                                    state.assetId, Integer.toString(lastSavedContentVersion));
                }
            }
            throw e;
        }
	}

	synchronized private void saveInVault_SameFolder(Task task, JobProcessor.JobItemState state) throws Exception
	{
		File source = new File(state.productPath);

		cleanupSidecarForDngConversion(state);

		// catalogAsset handles the case where the item exists. 
		String destinationInternal = computeDestinationPathInInternalFormat(state.filename, state.originalPathInternal);
		catalogAsset(pjob.catalogInfo.catalogGuid, destinationInternal, source, null, null, pjob.username);

	}

	private void doSaveOnDisk(Task task, JobProcessor.JobItemState state) throws Exception
	{

		// Set up a list of file paths to be ignored while these files get written.
		Set<String> ignorelist = new HashSet<String>();
		try
		{
			String destination = task.valueForSetting(TaskSetting.destination);

			if("replace".equals(destination))
			{
				doSaveOnDisk_ReplaceOriginal(task, state, ignorelist);
			}
			else if(Task.OutputDestination.sameFolder.toString().equals(destination))
			{
				doSaveOnDisk_SameFolder(task, state, ignorelist);
			}
		}
		catch(Exception e)
		{
			pjob.addExtendedDetail(JobProcessor.ExtendedDetail.processingFailedForAsset, state.originalPath);
			pjob.incrementFilesWithErrors();
			return;
		}
		finally
		{
			ImplementationUtils.updateIgnoreListWithFiles(ignorelist, false);
		}
	}

	synchronized private void doSaveOnDisk_SameFolder(Task task, JobProcessor.JobItemState state, Set<String> ignorelist) throws Exception
	{
		synchronized (this)
		{
			// pick a name that is not yet used in the destination folder.
			state.filename = JobProcessingUtils.getUnusedName(state.filename, null, state.destinationFolder);

			File sourceFile = new File(state.productPath);
			File destinationFile = new File(state.destinationFolder + File.separator + state.filename);

			// Construct the destination path in internal format.
			PortfolioPath internalDestinationPath = new PortfolioPath(state.destinationFolderInternal);
			internalDestinationPath = internalDestinationPath.append(state.filename);

			// Add the path to the ignore list.
			ignorelist.add(internalDestinationPath.getPath());
			ImplementationUtils.updateIgnoreListWithFiles(ignorelist, true);

			if(state.productPath.equals(state.originalPath))
			{
				copyFile(sourceFile, destinationFile);
			}
			else
			{
				renameFile(sourceFile, destinationFile);
			}
		}

		// Add, if asked.
		if ("true".equals(task.valueForSetting(TaskSetting.addToCatalog)))
		{
			catalogAsset(pjob.catalogInfo.catalogGuid, computeDestinationPathInInternalFormat(state.filename, state.originalPathInternal),
							null, Cataloger.EHandleExistence.alwaysUpdate, false, pjob.username);
		}
	}

	private void doSaveOnDisk_ReplaceOriginal(Task task, JobProcessor.JobItemState state, Set<String> ignorelist) throws Exception
	{
		String destinationPath = state.destinationFolder + File.separator + state.filename;

		if(state.productPath.equals(state.originalPath) && destinationPath.equals(state.originalPath))
		{
			// also - no need to modify the catalog.
			return;
		}

		PortfolioPath internalDestinationPath = new PortfolioPath(state.destinationFolderInternal);

		boolean doRescan = false;
		boolean deleteOriginal = false;
		File original = new File(state.originalPath);

		synchronized (this)
		{

			if(state.productPath.equals(state.originalPath) && !destinationPath.equals(state.originalPath))
			{

				// we have a modified conflict, tack something on the filename to avoid this conflict.
				state.filename = JobProcessingUtils.getUnusedName(state.filename, null, state.destinationFolder);
			}
			else if(!state.productPath.equals(state.originalPath))
			{

				// in this case, we've delivered a new file. What to do?
				if(!original.getName().equals(state.filename))
				{ // The filename was changed....we can't just overwrite it.
					state.filename = JobProcessingUtils.getUnusedName(state.filename, null, state.destinationFolder);
				}

				// the product was delivered, we renamed it with the getUnusedName() method..
				// and have to rescan and delete the original.
				doRescan = true;
				deleteOriginal = true;

			}

			// Finally, we have the correct filename and path for the final asset.
			destinationPath = state.destinationFolder + File.separator + state.filename;

			ignorelist.add(internalDestinationPath.appendSingleComponent(state.filename).getPath());
			ignorelist.add(state.originalPathInternal);
			ImplementationUtils.updateIgnoreListWithFiles(ignorelist, true);
			File source = new File(state.productPath);
			File destination = new File(destinationPath);

			if(deleteOriginal)
			{
				original.delete();
			}

			cleanupSidecarForDngConversion(state);
			
			renameFile(source, destination);
		}

		String destinationInternal = computeDestinationPathInInternalFormat(state.filename, state.originalPathInternal);
		JobProcessingUtils.updateAssetById(pjob.catalogInfo.catalogGuid, pjob.username, state.assetId, destinationInternal,
						destinationPath, false, doRescan, false, false, false, false);
	}

	private void cleanupSidecarForDngConversion(JobProcessor.JobItemState state)
	{
		if(state.wasConverted && FilenameUtils.getExtension(state.filename).equals("dng"))
		{
			// In this case, our input was not also a dng. and we are have converted it.
			// if we have a sidecar for this asset we need to remove it.
			File original = new File(state.originalPath);
			try
			{
				// get a path for the sidecar.
				PortfolioPath sidecarPath = (new PortfolioPath(state.originalPathInternal)).replaceOrAddExtension("xmp");
				AssetQuery aq = new AssetQuery();
				AssetQueryTerm qt = new AssetQueryTerm();
				aq.setQueryTerm(qt);
				qt.setFieldName("Path");
				qt.setOperator(QueryOperator.equalValue);
				qt.setValues(new String[] {sidecarPath.toString()});
				AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
				resultOptions.setPageSize(Integer.MAX_VALUE);
				resultOptions.setStartingIndex(0);

				// remove the sidecar asset from the index.
				ElasticSearchServer.deleteAssetsByQuery(pjob.catalogInfo.catalogGuid, aq);
				// delete the original sidecar.
				new File(replaceExtension(original.getAbsolutePath(), "xmp")).delete();
			}
			catch(Exception e)
			{
				// Log the error and go on.
				log.error("Error deleting sidecar when replacing original for DNG conversion", e);
			}
		}
	}

	private String computeDestinationPathInInternalFormat(String filename, String originalPathInternal)
	{
		PortfolioPath path = new PortfolioPath(originalPathInternal);
		return path.getParent().appendSingleComponent(filename).toString();
	}

	private static void copyFile(File source, File destination) throws IOException
	{
		destination.createNewFile();
		try(InputStream is = new FileInputStream(source);OutputStream os = new FileOutputStream(destination))
		{
			byte buf[] = new byte[1024 * 1024];
			int nread = 0;
			while((nread = is.read(buf)) > 0)
			{
				os.write(buf, 0, nread);
			}
			os.flush();
		}
	}

	private static void renameFile(File source, File destination) throws IOException
	{
		if(!source.renameTo(destination) || !destination.exists())
		{
			log.error("Error renaming file. Source: " + source + " Destination: " + destination);
			throw new IOException("Error renaming file.");
		}
	}

	private String replaceExtension(String path, String newExtension)
	{
		return (new PortfolioPath(path)).replaceOrAddExtension(newExtension).getPath();
	}

	private static String catalogAsset(String catalogGuid, String internalPath, File vaultContent, Cataloger.EHandleExistence whatToDoIfExists,
					Boolean partiallyCatalogUnreadableFiles, String username) throws Exception
	{
		Cataloger cataloger = null;
		try
		{
			cataloger = CatalogerPool.catalogerForCatalog(catalogGuid);
			cataloger.setUsername(username);
			return cataloger.catalogAsset(internalPath, vaultContent, whatToDoIfExists, partiallyCatalogUnreadableFiles);
		}
		finally
		{
			if(cataloger != null)
				CatalogerPool.returnCataloger(cataloger);
		}
	}

}
