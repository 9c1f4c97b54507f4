/*
 * Deletes every asset matched by a query from one catalog and clears what the catalog keeps about
 * them. A reader collects ids, paths and filenames from Elasticsearch. Vault catalogs then
 * eradicate each unlocked asset from the vault. Filesystem catalogs can also delete the original
 * files. After that, the assets leave the search index, the database, the audit log and the disk
 * previews, and each gallery that held them gets one change event carrying its count of removed
 * assets.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.RemoveAssetsResult;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.trigger.event.GalleryChangedEvent;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.NativeAgent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invocable wrapper that validates the request and reports how many vault assets were left in
 * place because they were locked.
 */
public class RemoveAssetsFromCatalog implements Invocable<RemoveAssetsResult>
{
  private static final Logger log = LoggerFactory.getLogger(RemoveAssetsFromCatalog.class);

  private String sessionId;
  private String catalogGuid;
  private AssetQuery assets;
  private boolean deleteOriginalFromDisk;
  /**
   * On by default; setCheckSession(false) lets a caller that has already authenticated skip the
   * session check in invoke.
   */
  private boolean checkSession = true;
  private boolean validateQuery;

  public RemoveAssetsFromCatalog(String sessionId, String catalogId, AssetQuery assets, boolean deleteOriginalFromDisk)
  {
    this(sessionId, catalogId, assets, deleteOriginalFromDisk, false);
  }

  public RemoveAssetsFromCatalog(String sessionId, String catalogId, AssetQuery assets, boolean deleteOriginalFromDisk, boolean validateQuery)
  {
    this.sessionId = sessionId;
    this.catalogGuid = catalogId;
    this.assets = assets;
    this.deleteOriginalFromDisk = deleteOriginalFromDisk;
    this.validateQuery = validateQuery;
  }

  public void setCheckSession(boolean v) { checkSession = v; }

  /**
   * Checks the catalog first, then the session (unless disabled), then the query, before anything
   * is removed.
   */
  public RemoveAssetsResult invoke() throws DamEspException
  {
    ImplementationUtils.checkValidCatalog(catalogGuid);
    if ( checkSession ) ImplementationUtils.checkSessionId(sessionId, catalogGuid);
    ImplementationUtils.checkValidQuery(catalogGuid, assets, validateQuery);
    String username = SessionFactory.getInstance().getUserNameForSessionId(sessionId);

    List<String> lockedAssets = new ArrayList<>();
    removeAssetsByQuery(catalogGuid, assets, deleteOriginalFromDisk, lockedAssets, username);
    // Bumped after removal so clients watching the change counter see the deletion; if removal
    // throws, the counter is not incremented.
    Cache.incrementChangeStatusNumber(catalogGuid, ChangeStatusType.itemsDeleted);

    RemoveAssetsResult result = new RemoveAssetsResult();
    // Locked ids are collected by the vault path only, so for filesystem catalogs this is always
    // zero.
    result.setNumberOfLockedAssetsNotRemoved(lockedAssets.size());
    return result;
  }

  /**
   * Static so other code can run it without a session; lockedAssets collects ids of vault assets
   * skipped as locked, and username is written to the audit record.
   */
  public static void removeAssetsByQuery(String catalogId, AssetQuery query, boolean deleteFromDisk,
                                         List<String> lockedAssets, String username) throws DamEspException
  {

    List<Long> assetIds = null;
    Set<String> paths = null;
	  Map<String, String> idToFilename = null;

    boolean isVault = Cache.getCachedCatalogInfo(catalogId).isVault();

    try
    {
      AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
      resultOptions.setStartingIndex(-1);
      resultOptions.setPageSize(-1);
      resultOptions.setFieldNames(new String[] {"Path", "Filename"});

      RemoveAssetsQueryReader reader = new RemoveAssetsQueryReader();
      // Streams every matching asset through the reader, which fills its id list, path set and
      // id-to-filename map.
      ElasticSearchServer.processAssets(catalogId, query, resultOptions, reader);

      assetIds = reader.ids;
      paths = reader.paths;
		  idToFilename = reader.idToFilename;

      Map<String,Integer> galleryIdsRequiringChangeEvents = new HashMap<String,Integer>();

      if ( isVault )
      {
        // Passes deleteLocked=false, so locked assets are kept and later removed from assetIds,
        // which keeps them out of the index, database and preview deletions below.
        removeAssetsForVault(catalogId, assetIds, false, lockedAssets, galleryIdsRequiringChangeEvents);
      }
      else
      {
        removeAssetForFilesystem(catalogId, assetIds, paths, deleteFromDisk, galleryIdsRequiringChangeEvents);
      }

      //
      // Remove asset paths from unique path check cache
      //
      if ( null != reader.paths )
      {
        for ( String p : reader.paths )
        {
          // Paths are lowercased here, so the unique-path cache must be keyed by lowercase path
          // for this to clear the right entries.
          Cache.clearPathForUniqueCheck(catalogId, p.toLowerCase() );
        }
      }

      ElasticSearchServer.deleteAssets(catalogId, assetIds);

      // One event per gallery, carrying the number of removed assets it contained.
      for (Map.Entry<String,Integer> entry : galleryIdsRequiringChangeEvents.entrySet())
      {
        // send a notification event that this gallery changed
        new GalleryChangedEvent(catalogId, entry.getKey(), false, query, entry.getValue()).dispatch();
      }
    }
    catch ( Exception e )
    {
      // Any failure up to here aborts before the database rows, audit records and previews are
      // touched.
      throw DamEspException.damEspExceptionForException(e);
    }

    // Runs only after the search index was updated, so a failure above leaves the database rows
    // intact.
    new DB().deleteAssetsById(assetIds);
	  recordAssetDeletions(catalogId, idToFilename, username);

    try
    {
      // Delete the on disk preview files
      Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalogId);
      if ( info != null && info.basePreviewPath != null )
      {
        // Uses assetIds as filtered by the vault step, so previews of locked assets survive.
        for ( Long assetId : assetIds )
          ServerPreviewUtils.deleteDiskPreview(catalogId, String.valueOf(assetId));
      }
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }

    // When files stay on disk in a filesystem catalog, their paths are queued with the
    // watch-folder manager, which is told they are deleted items.
    if ( !deleteFromDisk && !isVault )
    {
      try
      {
        WatchFolderManager.CatalogFolderManager manager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
        if ( manager != null )
          manager.queueDeletedItemPaths(paths);
      }
      catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }
    }
  }
  
  private static void recordAssetDeletions(String catalogId, Map<String, String> idToFilename, String username) {
	  Audit.recordAssetsDeleted(catalogId, idToFilename, username);
  }

  /**
   * For each asset, locked ones are skipped unless deleteLocked is set; the others have their
   * galleries counted and their interim version, checkout and versions removed from the index
   * before the vault eradicates them.
   */
  private static void removeAssetsForVault(String catalogId, List<Long> assetIds,
                                           boolean deleteLocked, List<String> lockedAssets,
                                           Map<String,Integer> galleryIdsRequiringChangeEvents) throws Exception
  {
    Vault vault = VaultFactory.createForCatalog(catalogId);
    // With a null list a local one is used, so locked ids are still dropped from assetIds even
    // though the caller cannot see them.
    if ( lockedAssets == null ) lockedAssets = new ArrayList<String>();
    for ( Long assetId : assetIds )
    {
      String assetIdStr = String.valueOf(assetId);

      if ( !deleteLocked )
      {
        // Boolean.TRUE.equals treats a null lock state as unlocked.
        if ( Boolean.TRUE.equals(new DB().getIsLocked(assetId)) )
        {
          lockedAssets.add(assetIdStr);
          continue;
        }
      }

      List<String> l = ElasticSearchServer.getContainingGalleriesForAssetNoError(catalogId, assetId);
      updateGalleryAssetCount(l, galleryIdsRequiringChangeEvents);

      ElasticSearchServer.deleteInterimVersion(catalogId, assetIdStr);
      ElasticSearchServer.deleteCheckout(catalogId, assetIdStr);
      ElasticSearchServer.deleteVersions(catalogId, assetIdStr);
      vault.eradicateAssetById(assetIdStr);
    }
    // Refreshed once after the loop rather than per asset.
    ElasticSearchServer.refreshIndexForCatalog(catalogId);

    // Removes by Long value, not by index; List.remove(int) would delete the wrong element.
    for ( String assetId : lockedAssets ) assetIds.remove(Long.valueOf(assetId));
  }

  /**
   * Adds one to each gallery's count; asset 5 in galleries g1 and g2 plus asset 7 in g1 give
   * {g1=2, g2=1}.
   */
  private static void updateGalleryAssetCount(List<String> galleryIds, Map<String,Integer> galleryCounts)
  {
    for ( String galleryId : galleryIds )
    {
      Integer count = galleryCounts.get(galleryId);
      count = (count == null ? 1 : count + 1);
      galleryCounts.put(galleryId, count);
    }
  }

  private static void removeAssetForFilesystem(String catalogId, List<Long> assetIds, Set<String> paths, boolean deleteFromDisk,
                                               Map<String,Integer> galleryIdsRequiringChangeEvents) throws Exception
  {
    try
    {
      // Gallery lookup errors only get logged, so a failed count never blocks the deletion.
      for ( Long l :  assetIds) {
        updateGalleryAssetCount(ElasticSearchServer.getContainingGalleriesForAssetNoError(catalogId, l), galleryIdsRequiringChangeEvents);
      }
    }
    catch (Exception e)
    {
      log.error("Error retrieving galleries for asset: ", e);
    }

    try
    {
      // Paths go on the ignore list before any file is touched, and the finally block takes them
      // off again even if a deletion throws.
      ImplementationUtils.updateIgnoreListWithFiles(paths, true);

      for (String path : paths)
      {
        try
        {
          if ( deleteFromDisk )
          {
            String nativePath = NativeAgent.resolvePath(path);
            // An unresolvable path skips both the disk delete and the watch-folder notification
            // for that path.
            if ( null == nativePath || nativePath.isEmpty() ) continue;
            try
            {
              Files.delete(Paths.get(nativePath));
            }
            catch (IOException e)
            {
              // A file that cannot be deleted is only logged; the asset is still removed from the
              // catalog.
              log.warn("Unable to delete from disk file " + path + " : " + e);
            }
          }
          WatchFolderManager.CatalogFolderManager manager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
          if ( manager != null ) manager.notifyAssetDeleted(path);
        }
        catch (Exception e)
        {
          throw DamEspException.damEspExceptionForException(e);
        }
      }
    }
    finally
    {
      ImplementationUtils.updateIgnoreListWithFiles(paths, false);
    }
  }

  /**
   * Collects query results field by field: paths into a set, so duplicates collapse, and ids in
   * result order.
   */
  private static class RemoveAssetsQueryReader extends AssetFieldsReader
  {
    public Set<String> paths = new HashSet<>();
    public List<Long> ids = new ArrayList<>();
	public Map<String, String> idToFilename = new HashMap<>();

	private String currentId = null;
	private String currentFilename = null;

    /**
     * Returns true for every field, so all of them are read.
     */
    protected boolean getFieldValues(String key, Object value)
    {
      if ( "Path".equals(key) ) paths.add((String)value);
      else if ( "_id".equals(key) )
      {
		  // The id arrives as an arbitrary object and is parsed from its string form; a
		  // non-numeric id throws NumberFormatException, which the caller wraps.
		  ids.add(Long.valueOf(value.toString()));
		  currentId = value.toString();
	  }
	  else if ("Filename".equals(key)) {
		currentFilename = value.toString();
	  }

      return true;
    }

	/**
	 * store the paired value of id to filename
	 */
	@Override
	protected void endFieldValues() {
		super.endFieldValues();
		// A pair is stored only when both fields were seen for this hit; resetting both afterwards
		// keeps one hit's id from being paired with the next hit's filename.
		if (currentFilename != null && currentId != null) 
			this.idToFilename.put(currentId, currentFilename);
		currentId = null;
		currentFilename = null;
	}
	
}
}
