/*
 * Caches per-catalog data read from the database: internal id, name, storage type, versioning
 * flag, disk preview settings, field definitions and change-status counters. It keeps them in two
 * static maps, keyed by guid and by internal id, that point at the same CatalogInfo objects.
 * Entries are loaded on first lookup by ensureCatalogInfo and later changed in place by the update
 * and increment methods. Every method that reads or writes those maps is static synchronized, so
 * they share the class lock. Separately, a Guava cache marks catalog paths for five seconds, and a
 * thread started by initialize cleans up its expired entries until deactivate.
 */
package dalveza.portfolio.server.manager;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogStorageType;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.CharacterEncodingUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cache
{
    private static final Logger log = LoggerFactory.getLogger(Cache.class);

    /**
     * Created when the class loads, but it runs only after initialize.
     */
    private static final CacheMaintenanceThread managerThread = new CacheMaintenanceThread();

    /**
     * Both maps hold the same CatalogInfo object for a catalog. ensureCatalogInfo and
     * onDeleteCatalog keep them in step.
     */
    private static Map<String, CatalogInfo> catalogGuidMapInfo = new HashMap<>();
    private static Map<Long, CatalogInfo> internalIdMapInfo = new HashMap<>(); // for faster lookups

    /**
     * How long, in seconds, a path mark lives after its last write.
     */
    private static final int FILENAME_CACHE_EXPIRATIONS_IN_SECS = 5;

    // ASSET CREATE CACHE - short-lived record of paths being created per catalog
    private static final LoadingCache<String,Boolean> uniqueFileNamesByCatalogId = CacheBuilder.newBuilder()
            .expireAfterWrite(FILENAME_CACHE_EXPIRATIONS_IN_SECS, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<String,Boolean>() {
                        // Any key that was never put, or has expired, reads as FALSE, which means
                        // unique.
                        public Boolean load(String catalogId) {
                            return Boolean.FALSE;
                        }
                    });

    /**
     * Returns true unless the path was marked TRUE within the last five seconds. Any exception
     * from get makes the path count as not unique. For example, after addPathForUniqueCheck("c1",
     * "/x"), this returns false for about five seconds.
     */
    public static boolean isPathUnique(String catalogId, String path) {
        try {
            return !uniqueFileNamesByCatalogId.get(catalogId + path);
        } catch (Exception ex) {
            return false;
        }
    }

    public static void addPathForUniqueCheck(String catalogId, String path) {
        uniqueFileNamesByCatalogId.put(catalogId + path, Boolean.TRUE);
    }

    /**
     * Writes FALSE instead of removing the entry, so the path reads as unique at once and the
     * five-second timer restarts.
     */
    public static void clearPathForUniqueCheck(String catalogId, String path) {
        uniqueFileNamesByCatalogId.put(catalogId + path, Boolean.FALSE);
    }
    // END ASSET CREATE CACHE

    public static class CatalogInfo
    {
        /**
         * The catalog's database id; it is the key in internalIdMapInfo and the argument to every
         * per-catalog database read.
         */
        public long internalId;

        public String catalogGuid;

        public String catalogName;

        /**
         * Overwritten from the database when the entry is loaded.
         */
        public boolean isVersioningEnabled = true;

        public DiskPreviewInfo dpi;

        // null when disk previews are disabled or the path can't be resolved
        public String basePreviewPath;

        // field name maps between internal and system names
        public Map<String, String> internalToSystemName;
        public Map<String, String> systemToInternalName;

        // field definitions indexed by system name
        public Map<String, FieldDefinition> fieldDefinitionMap = new HashMap<>();

        /**
         * Set only by readCatalogInfoFromDatabase and clone, so an entry loaded from the database
         * always has a value.
         */
        private CatalogStorageType storageType;
        /**
         * One counter per ChangeStatusType. Each starts at 0 on load and is raised by
         * incrementChangeStatusNumber.
         */
        private Map<ChangeStatusType, Long> changeStatusNumbers;

        public CatalogInfo() {
            changeStatusNumbers = new HashMap<>();
        }

        /**
         * The counters and fieldDefinitionMap are copied into new HashMaps, so changes to a
         * clone's maps do not reach the cache. dpi and both name maps are shared references;
         * updateFieldDefinitionNameMaps replaces those maps, so an older clone keeps the previous
         * ones.
         */
        public CatalogInfo clone()
        {
            CatalogInfo result = new CatalogInfo();

            result.internalId = internalId;
            result.catalogGuid = catalogGuid;
            result.catalogName = catalogName;
            result.storageType = storageType;
            result.isVersioningEnabled = isVersioningEnabled;
            result.dpi = dpi;
            result.basePreviewPath = basePreviewPath;
            result.changeStatusNumbers = new HashMap<>(changeStatusNumbers);
            result.fieldDefinitionMap = new HashMap<>(fieldDefinitionMap);
            result.internalToSystemName = internalToSystemName;
            result.systemToInternalName = systemToInternalName;
            return result;
        }

        /**
         * Puts 0 for every ChangeStatusType, so later increments always find a value to unbox.
         */
        public synchronized void initializeChangeStatusNumbers()
        {
            for (ChangeStatusType t : ChangeStatusType.values()) {
                changeStatusNumbers.put(t, (long) 0);
            }
        }

        /**
         * Returns the live map of this object, not a copy.
         */
        public synchronized Map<ChangeStatusType, Long> getChangeStatusNumbers() {
            return changeStatusNumbers;
        }

        /**
         * Vault and S3 both count as vault storage.
         */
        public boolean isVault() {
            switch (storageType) {
                case Vault:
                case S3: return true;
                case Filesystem: return false;
            }
            return false;
        }

        public boolean isFilesystem() {
            return storageType == CatalogStorageType.Filesystem;
        }

        public CatalogStorageType getStorageType() { return storageType; }
    }

    /**
     * Keys fieldDefinitionMap by system name and then builds both name maps from the same list. If
     * two definitions share a name, the later one wins.
     */
    private static void initializeFieldDefinitionNameMaps(CatalogInfo info, DB db)
        throws Exception
    {
        List<FieldDefinition> fieldDefs = db.getFieldDefinitions(info.internalId);
        for (FieldDefinition fd : fieldDefs) {
            info.fieldDefinitionMap.put(fd.getSystemName(), fd);
        }

        info.internalToSystemName = updateInternaltoSystemNameMap(fieldDefs);
        info.systemToInternalName = updateSystemtoInternalNameMap(fieldDefs);
    }

    private static Map<String, String> updateInternaltoSystemNameMap(List<FieldDefinition> fieldDefs)
    {
        Map<String, String> newMap = new HashMap<>();
        for (FieldDefinition fd : fieldDefs) {
            newMap.put(fd.getInternalName(), fd.getSystemName());
        }
        return newMap;
    }

    private static Map<String, String> updateSystemtoInternalNameMap(List<FieldDefinition> fieldDefs)
    {
        Map<String, String> newMap = new HashMap<>();
        for (FieldDefinition fd : fieldDefs) {
            newMap.put(fd.getSystemName(), fd.getInternalName());
        }
        return newMap;
    }

    /**
     * A missing storage type defaults to Filesystem. A name that is not a CatalogStorageType
     * constant makes valueOf throw, and the error is wrapped in a DamEspException.
     */
    private static CatalogStorageType getCatalogStorageType(DB db, long internalId)
            throws DamEspException
    {
        try {
            String sStorageType = db.getCatalogStorageType(internalId);
            return ((sStorageType == null) ? CatalogStorageType.Filesystem : CatalogStorageType.valueOf(sStorageType));
        } catch (Exception ex) {
            throw DamEspException.damEspExceptionForException(ex);
        }
    }

    private static Boolean getIsVersioningEnabled(DB db, long internalId)
            throws DamEspException
    {
        try {
            return db.getIsVersioningEnabled(internalId);
        } catch (Exception ex) {
            throw DamEspException.damEspExceptionForException(ex);
        }
    }

    /**
     * The internal id is read first because the storage, versioning, preview and field reads are
     * keyed on it. The name is normalized with the same function that getCachedCatalogInfoByName
     * uses before comparing names. Counters are zeroed last.
     */
    private static CatalogInfo readCatalogInfoFromDatabase(String catalogGuid, DB db)
        throws DamEspException
    {
        CatalogInfo result = new CatalogInfo();

        result.internalId = db.getInternalCatalogIdFromGuid(catalogGuid);
        result.catalogGuid = catalogGuid;
        result.catalogName = CharacterEncodingUtils.normalizeForPersistence(db.getCatalogNameFromGuid(catalogGuid));
        result.storageType = getCatalogStorageType(db, result.internalId);
        result.isVersioningEnabled = getIsVersioningEnabled(db, result.internalId);
        updateDiskPreviewInfoInner(result);

        try {
            initializeFieldDefinitionNameMaps(result, db);
        } catch (Exception ex) {
            throw DamEspException.damEspExceptionForException(ex);
        }

        result.initializeChangeStatusNumbers();

        return result;
    }

    /**
     * The only place that fills the maps. If loading throws, nothing is cached and the next call
     * tries again.
     */
    private static synchronized CatalogInfo ensureCatalogInfo(String catalogGuid)
        throws DamEspException
    {
        CatalogInfo result = catalogGuidMapInfo.get(catalogGuid);

        if (result == null) {
            DB db = new DB();

            result = readCatalogInfoFromDatabase(catalogGuid, db);
            catalogGuidMapInfo.put(catalogGuid, result);
            internalIdMapInfo.put(result.internalId, result);
        }

        return result;
    }

    public static synchronized CatalogInfo getCachedCatalogInfo(String catalogGuid)
        throws DamEspException
    {
        CatalogInfo result = ensureCatalogInfo(catalogGuid);

        // Callers get a clone, so changing its counters or field definitions leaves the cached
        // entry unchanged.
        if (result != null) result = result.clone();

        return result;
    }

    public static synchronized CatalogInfo getCachedCatalogInfoByInternalId(long internalId)
        throws DamEspException
    {
        CatalogInfo result = internalIdMapInfo.get(internalId);

        if (result == null) {
            // not cached yet; resolve the guid from the database

            String catalogGuid = (new DB()).getCatalogGuidFromInternalId(internalId);
            // A database miss in getCatalogGuidFromInternalId leads into ensureCatalogInfo with
            // whatever guid came back. The freshly loaded entry is cloned.
            result = ensureCatalogInfo(catalogGuid);

            if (result != null) result = result.clone();
        }

        return result;
    }

    public static synchronized CatalogInfo getCachedCatalogInfoByName(String catalogName)
        throws Exception
    {
        CatalogInfo result = null;
        catalogName = CharacterEncodingUtils.normalizeForPersistence(catalogName);

        // Scans the cached entries in order and compares names without regard to case. The first
        // match wins.
        for (String guid : catalogGuidMapInfo.keySet())
        {
            CatalogInfo info = catalogGuidMapInfo.get(guid);

            if (catalogName.equalsIgnoreCase(info.catalogName))
            {
                result = info;
                break;
            }
        }

        if (result == null)
        {
            // not cached yet; resolve the guid from the database

            String catalogGuid = (new DB()).getCatalogGuidFromName(catalogName);

            // A load failure is logged and not thrown, so the method returns null.
            try
            {
                result = ensureCatalogInfo(catalogGuid);
            }
            catch (Exception ex)
            {
                String msg = "unable to read catalog info from database for catalog '" +
                              catalogName + "', guid=" + catalogGuid;
                ImplementationUtils.printExceptionAppropriately(log, ex, msg);
            }
        }

        return result;
    }

    /**
     * Removes the entry from both maps. An unknown guid does nothing, and a later lookup reloads
     * the catalog from the database.
     */
    public static synchronized void onDeleteCatalog(String catalogGuid)
    {
        CatalogInfo catInfo = catalogGuidMapInfo.remove(catalogGuid);

        if (catInfo != null) {
            internalIdMapInfo.remove(catInfo.internalId);
        }
    }

    public static synchronized void updateCatalogName(String catalogGuid,
                                                      String newName)
        throws DamEspException
    {
        // Loads the catalog if it is not cached, then sets the name on the shared entry, so later
        // clones carry the new name.
        CatalogInfo info = ensureCatalogInfo(catalogGuid);

        if (info != null) {
            info.catalogName = newName;
        }
    }

    /**
     * basePreviewPath stays null when there is no preview info, when disk previews are disabled,
     * or when resolving the path fails; that failure is logged, not thrown.
     */
    private static void updateDiskPreviewInfoInner(CatalogInfo info)
        throws DamEspException
    {
        info.dpi = (new DB()).getDiskPreviewInfo(info.internalId);

        info.basePreviewPath = null;
        if ((info.dpi != null) &&
            (info.dpi.isDiskPreviewsEnabled()))
        {
            try {
                info.basePreviewPath = NativeAgent.resolvePath(info.dpi.getDiskPreviewPath());
            }
            catch (Exception ex) {
                log.error("Unable to resolve disk preview path", ex);
            }
        }
    }

    public static synchronized void updateDiskPreviewInfo(String catalogGuid)
        throws DamEspException
    {
        CatalogInfo info = ensureCatalogInfo(catalogGuid);

        if (info != null)
        {
            updateDiskPreviewInfoInner(info);
            // The diskPreviewInfoModified counter is raised only after the preview info has been
            // reloaded.
            incrementChangeStatusNumber(info.catalogGuid, ChangeStatusType.diskPreviewInfoModified);
        }
    }

    public static synchronized void updateFieldDefinitionNameMaps(String catalogGuid)
        throws DamEspException
    {
        CatalogInfo info = ensureCatalogInfo(catalogGuid);
        List<FieldDefinition> fieldDefs = null;

        if (info != null)
        {
            // reload field definitions from the database
            fieldDefs = (new DB()).getFieldDefinitions(info.internalId);
            // The name maps are replaced with new objects, while definitions are put into the
            // existing fieldDefinitionMap by system name.
            info.internalToSystemName = updateInternaltoSystemNameMap(fieldDefs);
            info.systemToInternalName = updateSystemtoInternalNameMap(fieldDefs);

            for (FieldDefinition fd : fieldDefs) {
                info.fieldDefinitionMap.put(fd.getSystemName(), fd);
            }
        }
    }

    private static void incrementChangeStatusNumberForCatalogInfo(CatalogInfo info, ChangeStatusType t)
    {
        // Unboxes the current count and stores it plus one, for example 3 becomes 4. This depends
        // on initializeChangeStatusNumbers having set every type.
        info.changeStatusNumbers.put(t, info.changeStatusNumbers.get(t) + 1);
    }

    public static synchronized void incrementChangeStatusNumber(String catalogGuid, ChangeStatusType t)
        throws DamEspException
    {
        // ALL_CATALOGS raises the counter only for catalogs already cached and loads none. Any
        // other guid is loaded first if needed.
        if (ALL_CATALOGS.equals(catalogGuid)) {
            // applies to every cached catalog
            for (CatalogInfo info : catalogGuidMapInfo.values()) {
                incrementChangeStatusNumberForCatalogInfo(info, t);
            }
        } else {
            CatalogInfo info = ensureCatalogInfo(catalogGuid);
            incrementChangeStatusNumberForCatalogInfo(info, t);
        }
    }

    /**
     * A guid value that incrementChangeStatusNumber treats as every cached catalog.
     */
    public static final String ALL_CATALOGS = "ALL_CATALOGS";

    /**
     * The field name is looked up among the system-name keys; null is returned when no definition
     * matches.
     */
    public static synchronized FieldDefinition getCachedFieldDefinitionByName(String catalogGuid,
                                                                              String fieldName)
        throws DamEspException
    {
        CatalogInfo info = ensureCatalogInfo(catalogGuid);
        FieldDefinition result = info.fieldDefinitionMap.get(fieldName);
        return result;
    }

    public static void initialize()
        throws Exception
    {
        // Thread.start throws IllegalThreadStateException if it is called a second time.
        managerThread.start();
    }

    public static void deactivate()
    {
        // The flag is cleared first and the thread then interrupted, so its sleep ends and the
        // loop sees active false after one last cleanup.
        managerThread.active = false;
        managerThread.interrupt();
    }

    private static class CacheMaintenanceThread extends Thread
    {
        /**
         * In milliseconds.
         */
        private static final int FLUSH_INTERVAL = 5000;  // every 5 seconds, clean up expired cache entries

        public boolean active = true;

        public CacheMaintenanceThread()
        {
            super("CacheMaintenanceThread");
        }

        public void run()
        {
            while (active)
            {
                try {
                    Thread.sleep(FLUSH_INTERVAL);
                } catch (InterruptedException ex) {
                }

                try {
                    // Guava otherwise evicts expired entries only during other operations on the
                    // cache, so this call clears them even when no paths are being checked.
                    uniqueFileNamesByCatalogId.cleanUp();
                } catch (Exception ex) {
                    log.error(this.getName(), ex);
                }
            }
        }
    }
}
