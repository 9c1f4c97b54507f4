/*
 * Adds a subfolder path to a catalog's folder structure. invoke checks the catalog id, the session
 * and canModifyFolderStructure, then the path, and delegates to the public static
 * createSubfolder_internal. That method performs none of these checks itself. Vault catalogs add
 * the path to their VaultFolderTree. Other catalogs require a watch folder id and pass the path to
 * the catalog's WatchFolderManager folder manager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSubfolder implements Invocable<Void>
{
  private static final Logger log = LoggerFactory.getLogger(CreateSubfolder.class);

  private String sessionId;
  private String catalogId;
  private String watchfolderId;
  private String relativeFolderPath;

  public CreateSubfolder(String sessionId, String catalogId, String watchFolderId, String relativePath)
  {
    this.sessionId = sessionId;
    this.catalogId = catalogId;
    this.watchfolderId = watchFolderId;
    this.relativeFolderPath = relativePath;
  }

  @Override
  public Void invoke() throws DamEspException
  {
    log.debug("CreateSubfolder.invoke");

    // Only a non-empty catalogId is required here, and the session check that follows is bound to
    // that catalog.
    ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
    ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);

    ValidationUtils.checkNullOrEmptyParameter(relativeFolderPath, "relativeFolderPath");

    createSubfolder_internal(catalogId, relativeFolderPath, watchfolderId);
    return null;
  }

  /**
   * Callers must supply a non-empty relativeFolderPath. watchfolderId matters only for non-vault
   * catalogs and is ignored for vaults.
   */
  public static void createSubfolder_internal(String catalogId, String relativeFolderPath, String watchfolderId) throws DamEspException
  {
    // check if vault-type catalog
    // if so, add the subfolders to the vault folder tree
    Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);

    if (catInfo.isVault())
    {
      VaultFolderTree tree = VaultFolderTree.getTreeForCatalog(catalogId);

      try
      {
        // Any failure from the vault tree is converted through damEspExceptionForException.
        tree.addSubfolders(relativeFolderPath);
      }
      catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }
    }
    else
    {
      // The watch folder id is validated only on this branch, because vault catalogs do not use
      // it.
      ValidationUtils.checkNullOrEmptyParameter(watchfolderId, "watchfolderId");

      WatchFolderManager.CatalogFolderManager folderManager = null;

      try
      {
        // A lookup that throws becomes UnexpectedError with the cause kept. A lookup that returns
        // null becomes ItemNotFound below.
        folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
      }
      catch (Exception e)
      {
        throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
      }

      if (folderManager == null)
      {
        throw new DamEspException(FaultCode.ItemNotFound, "no folder for catalog " + catalogId);
      }

      folderManager.addSubfolder(watchfolderId, relativeFolderPath);
    }
  }
}
