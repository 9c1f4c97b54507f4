/*
 * Copies one asset for a copy-assets job item, reusing the copy/move machinery with the move flag
 * cleared. A filesystem source is copied through copyAssetForFilesystem. A vault source going to a
 * vault catalog gets a uniquely named new asset, has its content streamed into the destination
 * vault, and is given a "copied" version record. A vault source going to any other catalog falls
 * back to the filesystem copy. A source that is neither filesystem nor vault is not copied.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;

import java.io.File;
import java.io.FileInputStream;

public class CopyAssetsTaskHandler extends CopyMoveTaskHandler
{

  CopyAssetsTaskHandler(JobProcessor processor, Task task) {
    super(processor, task);
  }

  @Override
  public boolean willHandleTask(Task task)
  {
    return task.getType() == TaskType.copyAssets;
  }



  @Override
  public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
  {
    CopyMoveData cmData = getCopyMoveDataFromState(state);
    // Clearing doMove makes the shared copy/move data describe a copy, so the source is kept.
    cmData.doMove = false;
    copyAsset(cmData);
  }

  public static void copyAsset(CopyMoveData cmData) throws Exception
  {
    if (cmData.sourceCatalogInfo.isFilesystem()) {

      copyAssetForFilesystem(cmData, false);

    } else if (cmData.sourceCatalogInfo.isVault()) {

      copyAssetForVault(cmData);

    }
  }

  private static void copyAssetForVault(CopyMoveData cmData) throws Exception
  {
    if (StorageUtil.isVaultCatalog(cmData.destinationCatalogId)) {

      // Pick a filename that is unique in the destination folder
      String newName = JobProcessingUtils.getUniqueFilename(cmData.destinationCatalogId, cmData.filename, cmData.destFolderInternalPath);

      // The asset record is created first because its id is needed to store the content.
      Asset newAsset = copyAssetInner(cmData, newName);
      String contentVersion = null;
      Vault v = VaultFactory.createForCatalog(cmData.destinationCatalogId);

      File sourceFile = new File(cmData.sourceContentNativePath);
      // try-with-resources closes the source stream, and the file length is passed as the content
      // size.
      try (FileInputStream fis = new FileInputStream(sourceFile)) {

        contentVersion = v.addAssetContent(fis, newAsset.getAssetId(), sourceFile.length());

      }

      // The version string returned by the vault links the new version record to the stored
      // content.
      ImplementationUtils.createAssetVersionIfVaultBasedCatalog(newAsset, AssetVersion.AssetVersionCause.copied, contentVersion, cmData.destinationCatalogId,
                                                                  cmData.username, Cache.getCachedCatalogInfo(cmData.destinationCatalogId).fieldDefinitionMap, null);

    } else {

      copyAssetForFilesystem(cmData, false);

    }
  }

}
