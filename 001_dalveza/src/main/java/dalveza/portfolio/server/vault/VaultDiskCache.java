/*
 * Downloads an asset version from its catalog's vault into a fresh, uniquely named folder under
 * the work folder and tracks each resulting file in a static map with a reference count.
 * acquireCachedFile creates the entry with a count of one, and addReference increments it.
 * releaseCachedFile decrements it, drops the entry at zero and deletes the file and its folder.
 * Each map access is synchronized on the map itself.
 */
package dalveza.portfolio.server.vault;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaultDiskCache {

   private static final Logger log = LoggerFactory.getLogger(VaultDiskCache.class);

   private static class CacheEntry {
      public int refCount = 1;
   }

   public static File acquireCachedFile(String catalogId, Asset asset, String versionId) throws Exception {
      // Download the file from vault to local cache file
      String guid = UUID.randomUUID().toString();

      File file = new File(GlobalSettingsManager.getWorkFolder(true) + File.separator + guid);
      if (!file.mkdir())
         throw new Exception("Failed to created temporary work directory" + file.getAbsolutePath());

      String filename = asset.getSingleValueForName("Filename");
      File dir = file;
      file = new File(dir.getAbsolutePath() + File.separator + filename);
      // The canonical parent of the target must be the new folder itself, so a Filename such as
      // "../x" or "sub/x" is rejected and the still-empty folder removed before anything is
      // downloaded.
      if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
         dir.delete();
         throw new Exception("Invalid file name for asset " + asset.getAssetId() + ": " + filename);
      }

      try (OutputStream outputStream = new FileOutputStream(file)) {
         VaultFactory.createForCatalog(catalogId).getAssetContent(asset.getAssetId(), versionId, outputStream);
      }

      // create a cache entry
      synchronized(entries_) {
         // Entries are keyed by File, whose equality compares abstract pathnames, so callers must
         // hand back the same path they received.
         entries_.put(file, new CacheEntry());
      }

      return file;
   }

   public static void releaseCachedFile(File file) {
      boolean isInCache = false;
      synchronized (entries_) {
         CacheEntry entry = entries_.get(file);
         if (entry != null) {
            --entry.refCount;
            if (entry.refCount == 0) {
               entries_.remove(file);
            }
            isInCache = true;
         }
      }
      if (!isInCache) {
         log.warn("releaseCachedFile: Cache entry not found for " + file.getAbsolutePath());
      } else {
         // A file that is already gone counts as deleted; the parent folder is removed only if it
         // is empty, since File.delete fails on a non-empty directory.
         if (file.delete() || (!file.exists())) {
            /* good */
         } else {
            log.error("Unable to delete cached file: " + file.getAbsolutePath());
         }
         File parent = file.getParentFile();
         if (parent != null) {
            parent.delete();
         }
      }
   }

   public static void addReference(File file) {
      boolean isInCache = false;
      synchronized (entries_) {
         CacheEntry entry = entries_.get(file);
         if (entry != null) {
            ++entry.refCount;
            isInCache = true;
         }
      }
      if (!isInCache) {
         log.warn("addReference: Cache entry not found for " + file.getAbsolutePath());
      }
   }

   private static Map<File, CacheEntry> entries_ = new HashMap<File, CacheEntry>();

}
