/*
 * Returns a folder tree for a catalog. For a vault catalog it returns the catalog's whole vault
 * folder tree; otherwise it returns the stored tree of one watch folder. A watch folder tree is
 * then processed so that each folder's flags become the OR of its own flags and every
 * descendant's, with its original flags kept as folder flags. Vault trees skip that step.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetFolderTreeForWatchFolder implements Invocable<Folder>
{
  private static final Logger log = LoggerFactory.getLogger(GetFolderTreeForWatchFolder.class);

  public GetFolderTreeForWatchFolder(String sessionId, String catalogId, String watchFolderId)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.watchFolderId = watchFolderId;
  }

  /*
   * Flag data is needed on every folder, so recursively OR the flags of all
   * subfolders into each folder, keeping the folder's own flags as its
   * folder flags.
   */
  private int orFlagsOfSubfolders(Folder folder)
  {
    // Example: a root with flags 1, a child with 2 and a grandchild with 4 end with flags 7, 6 and
    // 4 and folder flags 1, 2 and 4.
    int result = folder.getFlags();

    folder.setFolderFlags(result);

    if (folder.getSubfolders() != null)
    {
      for (Folder sub : folder.getSubfolders())
      {
        result |= orFlagsOfSubfolders(sub);
      }
    }

    folder.setFlags(result);

    return result;
  }

  /**
   * Entry point for the flag pass; it recurses through the whole tree and changes it in place.
   */
  private void fixupFlags(Folder folder)
  {
    folder.setFolderFlags(folder.getFlags());
    folder.setFlags(orFlagsOfSubfolders(folder));
  }

  @Override
  public Folder invoke() throws DamEspException
  {
    log.debug("Asset_Implementation.updateWatchFolder invoked.");
    ValidationUtils.checkNullParameter(catalogId, "catalogId");
    ImplementationUtils.checkSessionId(sessionId, catalogId);

    Folder result = null;

    // The vault branch needs no watch folder id and skips the flag fixup.
    if (Cache.getCachedCatalogInfo(catalogId).isVault())
    {
      result = VaultFolderTree.getTreeForCatalog(catalogId).getFolderTree();
    }
    else
    {
      // For non-vault assets, we grab the stored tree for a watch folder and return it.

      ValidationUtils.checkNullOrEmptyParameter(watchFolderId, "watchFolderId");
      WatchFolderManager.CatalogFolderManager manager = null;

      try
      {
        manager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
      }
      catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }

      // A missing manager and an unknown watch folder both end in ItemNotFound.
      if (null != manager)
      {
        result = manager.getFolderTree(watchFolderId);
      }

      if (result == null)
      {
        throw new DamEspException(FaultCode.ItemNotFound, "no watch folder for id " + watchFolderId);
      }

      fixupFlags(result);
    }

    return result;
  }

  String sessionId;
  String catalogId;
  String watchFolderId;
}
