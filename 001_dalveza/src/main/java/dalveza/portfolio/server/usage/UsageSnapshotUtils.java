/*
 * Gathers the sections of a usage snapshot as Jettison JSON. The sections cover server, JVM, disk,
 * file-extension, catalog, media-engine, directory-service, user, port, email, backup and
 * server-script data. Most methods build their own result, open their own DB where needed, and
 * catch and log exceptions, so a failing source yields a partial or empty section instead of
 * aborting the snapshot. Per-catalog data flows from getCatalogsInfo through getCatalogDetails
 * into helpers keyed either by the catalog id string or by the internal id held in Cache. Asset
 * counts come from ElasticSearchServer searches that read only the reported total. Values such as
 * engine addresses, directory logins, credentials, hostnames and ingest header text are removed,
 * blanked or reduced to a length before output.
 */
package dalveza.portfolio.server.usage;

import dalveza.esp.license.License;
import dalveza.esp.license.ProductId;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.product.ServerVersionProperties;
import dalveza.esp.system.TomcatConfigurator;
import dalveza.esp.util.MathUtils;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.identity.GetCatalogMemberships;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.SharedMediaEngineUtils;
import dalveza.portfolio.server.scripting.ScriptManager;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryTermToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.DiskPreviewInfoToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.IngestConfigToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.MediaEngineToJSONObject;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.EmailUtils;
import dalveza.portfolio.util.HttpUtils;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang.SystemUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Methods used for gathering up a usage snapshot.
 */
public class UsageSnapshotUtils extends UsageUtils
{
    /* constants for section names */
    public static final String SERVER_PROPERTIES = "SERVER_PROPERTIES";
    /**
     * Each of these constants names a snapshot section; the methods below return the content for
     * one section but do not use these names themselves.
     */
    public static final String JVM_PROPERTIES = "JVM_PROPERTIES";
    public static final String DISK_INFO = "DISK_INFO";
    public static final String TOP_EXTENSIONS = "TOP_EXTENSIONS";
    public static final String CATALOGS = "CATALOGS";
    public static final String MEDIA_ENGINES = "MEDIA_ENGINES";
    public static final String LDAP_CONFIG = "LDAP_CONFIG";
    public static final String USER_INFO = "USER_INFO";
    public static final String PORTS_CONFIG = "PORTS_CONFIG";
    public static final String EMAIL_CONFIG = "EMAIL_CONFIG";
    public static final String BACKUP_CONFIG = "BACKUP_CONFIG";
    public static final String SERVER_SCRIPT_INFO = "SERVER_SCRIPT_INFO";

    /**
     * ENABLED is the key for the single boolean in getEmailConfig and the main flag in
     * getBackupConfig; CUSTOMIZED keys the one boolean returned by getPortsConfig.
     */
    public static final String DISABLED = "disabled";
    public static final String ENABLED = "enabled";
    public static final String CUSTOMIZED = "customized";

    /* convenience value for *some* items that have no value */
    public static final String NO_VALUE = "no value";

    /* JSON Keys for Catalogs */
    public static final String CATALOG_NAME_KEY = "catalogName";
    /**
     * Top-level keys of each per-catalog object built by getCatalogDetails, written next to
     * whatever attribute names the catalog itself reports.
     */
    public static final String CATALOG_ASSET_COUNT_KEY = "catalogAssetCount";
    public static final String CATALOG_STORAGE_TYPE_KEY = "catalogStorageType";
    public static final String CATALOG_OPTIONS_KEY = "catalogOptions";
    /**
     * Keys inside the object stored under CATALOG_OPTIONS_KEY, filled from the catalog's
     * CatalogingOptions by getCatalogOptions.
     */
    public static final String CATALOG_OPTIONS_PARSE_KEYWORDS_KEY = "parseKeywords";
    public static final String CATALOG_OPTIONS_KEYWORDS_FROM_PATH_KEY = "keywordsFromPath";
    public static final String CATALOG_OPTIONS_USE_CONSTRAINED_INGEST_KEY = "useConstrainedIngest";
    public static final String CATALOG_OPTIONS_LOCALE_KEY = "locale";

    /**
     * Keys inside the object stored under CATALOG_SMART_KEYWORDS_SETTINGS_KEY, filled by
     * getSmartKeywordSettings.
     */
    public static final String CATALOG_SMART_KEYWORDS_SETTINGS_KEY = "smartKeywordSettings";
    public static final String CATALOG_SMART_KEYWORDS_ENABLED_KEY = "smartKeywordsEnabled";
    public static final String CATALOG_SMART_KEYWORDS_AT_CATALOGING_ENABLED_KEY = "smartKeywordsAtCatalogingEnabled";
    public static final String CATALOG_SMART_KEYWORDS_ENGINES_KEY = "smartKeywordEngines";
    public static final String CATALOG_SMART_KEYWORDS_LANGUAGES_KEY = "smartKeywordLanguages";

    /**
     * Keys of the exclusions object; the fileTypes array and its title/extensions entries appear
     * only when all file types are not allowed.
     */
    public static final String CATALOG_EXCLUSIONS_KEY = "catalogExclusions";
    public static final String CATALOG_PATH_EXCLUSIONS_KEY = "pathExclusions";
    public static final String CATALOG_FILE_TYPES_ALLOW_ALL_KEY = "allowAllFileTypes";
    public static final String CATALOG_FILE_TYPES_KEY = "fileTypes";
    public static final String CATALOG_FILE_TYPES_TITLE_KEY = "title";
    public static final String CATALOG_FILE_TYPES_EXTENSIONS_KEY = "extensions";

    /**
     * Stored inside the catalog options object rather than at the top level of the catalog entry.
     */
    public static final String DISK_PREVIEW_INFO_KEY = "diskPreviewInfo";

    /**
     * Keys of each gallery entry in the array built by getGalleriesForCatalog; the saved-find key
     * is present only for galleries that have a saved find.
     */
    public static final String GALLERIES_KEY = "galleries";
    public static final String GALLERY_ID_KEY = "galleryId";
    public static final String GALLERY_NAME_KEY = "galleryName";
    public static final String GALLERY_TYPE_KEY = "galleryType";
    public static final String GALLERY_ACCESS_TYPE_KEY = "galleryAccessType";
    public static final String GALLERY_SAVED_FIND_KEY = "gallerySavedFind";
    public static final String GALLERY_OWNER_KEY = "galleryOwner";
    public static final String GALLERY_ASSET_COUNT_KEY = "galleryAssetsCount";


    /**
     * Keys of each watch-folder entry; the whole watchFolders array is written only for catalogs
     * whose cached info is not a vault.
     */
    public static final String WATCHFOLDERS_KEY = "watchFolders";
    public static final String WATCHFOLDER_ID_KEY = "watchFolderId";
    public static final String WATCHFOLDER_PATH_KEY = "watchFolderPath";
    public static final String WATCHFOLDER_SCAN_CONTINIOUSLY_FOR_CHANGES = "scanContinuouslyForChanges";
    public static final String WATCHFOLDER_SYNCHRONIZE_KEY = "synchronize";
    public static final String WATCHFOLDER_SYNC_FREQUENCY_IN_SECONDS_KEY = "syncFrequencyInSeconds";
    public static final String WATCHFOLDER_SYNC_START_TIME_IN_SECONDS_FROM_MIDNIGHT_KEY = "syncStartTimeInSecondsFromMidnight";
    public static final String WATCHFOLDER_REMOVE_MISSING_ITEMS_KEY = "removeMissingItems";
    public static final String WATCHFOLDER_CATALOGING_OPTIONS_ID_KEY = "catalogingOptionsId";
    public static final String WATCHFOLDER_CURRENT_STATUS_KEY = "currentStatus";
    public static final String WATCHFOLDER_ASSET_COUNT_KEY = "watchFolderAssetCount";

    /**
     * The ingest config value is the mapped IngestConfig with its header text replaced by a
     * headerTextLength number.
     */
    public static final String INGEST_CONFIG_KEY = "ingestConfig";

    /**
     * Keys of the per-catalog membership summary from getCatalogUserInfo; usersByRole holds one
     * single-key object per role.
     */
    public static final String CATALOG_USER_INFO_KEY = "catalogUserInfo";
    public static final String CATALOG_USER_INFO_TOTAL_USERS = "totalUsers";
    public static final String CATALOG_USER_INFO_USERS_BY_ROLE = "usersByRole";

    /* json keys for user info */
    public static final String KEY_DIRECTORY_SERVICE_USERS = "directoryServiceUsers";
    /**
     * Counts produced by getUserInfo; the total alongside them is written under the literal key
     * "totalUsers".
     */
    public static final String KEY_API_TOKEN_USERS = "apiTokenUsers";

    /* json keys for server properties */
    public static final String KEY_SERVER_VERSION = "serverVersion";
    /**
     * Keys of the server properties object; the hosting platform key is written only when
     * getHostingPlatform returns non-null.
     */
    public static final String KEY_PRODUCT_CODES = "productCodes";
    public static final String KEY_TOTAL_ASSETS = "totalAssets";
    public static final String KEY_SYSTEM_MEMORY = "totalSystemMemory";
    public static final String KEY_AVAILABLE_PROCESSORS = "availableProcessors";
    public static final String KEY_HOSTING_PLATFORM = "hostingPlatform";

    /**
     * Keys of each entry in the productCodes array; an entry carries either assetCount or
     * seatCount, chosen by product id, and daysRemaining only for demo licenses.
     */
    public static final String KEY_LICENSE_PRODUCT_ID = "productId";
    public static final String KEY_LICENSE_SEAT_COUNT = "seatCount";
    public static final String KEY_LICENSE_ASSET_COUNT = "assetCount";
    public static final String KEY_LICENSE_DATE_ADDED = "dateAdded";
    public static final String KEY_LICENSE_IS_DEMO = "isDemo";
    public static final String KEY_LICENSE_DAYS_REMAINING = "daysRemaining";
    public static final String KEY_LICENSE_SMART_KEYWORDS_REMAINING = "smartKeywordsRemaining";

    /**
     * Keys of the field-definition summary; each type key holds a count of fields whose numeric
     * type code maps to that type in getFieldDefsForCatalog.
     */
    public static final String KEY_FIELD_DEFS = "fieldDefinitions";
    public static final String KEY_FIELD_DEF_HAS_DEFAULT_VALUES = "hasDefaultValues";
    public static final String KEY_FIELD_DEF_HAS_PREDEFINED_VALUES = "hasPredefinedValues";
    public static final String KEY_FIELD_DEF_HAS_PREDEFINED_ONLY = "hasPredefinedValuesOnly";
    public static final String KEY_FIELD_DEF_IS_MULTIVALUED = "isMultiValued";
    public static final String KEY_FIELD_DEF_KEYWORDS = "keywords";
    public static final String KEY_FIELD_DEF_IS_HIERARCHICAL = "isHierarchical";
    public static final String KEY_FIELD_DEF_USING_NESTED_KEYWORDS = "usingNestedKeywords";
    public static final String KEY_FIELD_DEF_STRING_TYPE = "stringType";
    public static final String KEY_FIELD_DEF_NUMBER_TYPE = "numberType";
    public static final String KEY_FIELD_DEF_DECIMAL_TYPE = "decimalType";
    public static final String KEY_FIELD_DEF_DATE_TYPE = "dateType";
    public static final String KEY_FIELD_DEF_BOOL_TYPE = "booleanType";
    public static final String KEY_FIELD_DEF_TEXTBLOCK_TYPE = "textBlockType";
    public static final String KEY_FIELD_DEF_URL_TYPE = "urlType";
    public static final String KEY_FIELD_DEF_PICTURE_TYPE = "pictureType";
    public static final String KEY_FIELD_DEF_UNKNOWN_TYPE = "unknownType";

    /**
     * Keys of each directory service entry; port, updateInterval and autoUpdate are written with
     * literal keys in directoryServiceDescriptionToJSON.
     */
    public static final String KEY_DIR_SVC_TYPE = "type";
    public static final String KEY_DIR_SVC_USE_LDAPS = "useLdaps";
    public static final String KEY_DIR_SVC_MAPPINGS = "mappings";
    public static final String KEY_DIR_SVC_ENTRIES = "entries";

    /* backup settings keys */
    public static final String KEY_BACKUP_NOTIFICATIONS_ENABLED = "backupNotificationsEnabled";
    /**
     * Written by getBackupConfig only when backups are enabled; retainCount is the raw preference
     * string.
     */
    public static final String KEY_BACKUP_RETAIN_COUNT = "retainCount";

    /* server scripts */
    public static final String KEY_SERVER_SCRIPT_ENTRY_POINTS = "entryPoints";
    /**
     * Keys of each server-script entry; entryPoints holds the script's trigger points as a string
     * array.
     */
    public static final String KEY_SERVER_SCRIPT_HAS_DOWNLOAD_RESULT = "hasDownloadResult";
    public static final String KEY_SERVER_SCRIPT_PROCESS_CURRENT_ORGANIZER = "processCurrentOrganizer";
    public static final String KEY_SERVER_SCRIPT_PROCESS_NO_ASSETS = "processNoAssets";

    /**
     * Keys of each disk entry in getDiskInfo; description is written only on non-Windows systems.
     */
    private static final String KEY_PATH = "path";
    private static final String KEY_TOTAL_SPACE = "totalSpace";
    private static final String KEY_USABLE_SPACE = "usableSpace";
    private static final String KEY_DESCRIPTION = "description";


    /**
     * Returns the current JVM system properties as one JSON object, minus a single excluded key.
     */
    public static JSONObject getJvmProperties()
    {
        // Builds the object from every entry of System.getProperties at the moment of the call.
        JSONObject jvmProperties = new JSONObject(System.getProperties());
        // excluded from the snapshot
        jvmProperties.remove("webdav.generation");
        return jvmProperties;
    }

    /**
     * Produces one details object per catalog listed by the DB, in list order; if the listing
     * itself throws, the error is logged and an empty array is returned.
     */
    public static JSONArray getCatalogsInfo() {
        JSONArray results = new JSONArray();

        try {
            DB db = new DB();
            List<Catalog> catalogs = db.listCatalogs();

            for (Catalog c : catalogs) {
                // getCatalogDetails catches its own failures, so a bad catalog still adds a
                // (possibly partial) object and the loop goes on to the next catalog.
                results.put(getCatalogDetails(c));
            }
        } catch (Exception e) {
            log.error("unable to retrieve portfolio catalogs info.", e);
        }
        return results;
    }

    /**
     * Returns everything we want to report on a catalog.
     *
     * @param catalog
     * @return
     */
    private static JSONObject getCatalogDetails(Catalog catalog) {
        JSONObject catalogDetails = new JSONObject();
        try {

            // The string catalog id is used for asset counts, watch folders, ingest config and
            // user info; the cached internalId is used for the DB-backed helpers.
            String catalogId = catalog.getCatalogId();
            catalogDetails.put("catalogId", catalogId);
            catalogDetails.put(CATALOG_NAME_KEY, catalog.getName());

            // The cached CatalogInfo supplies storage type, internal id, catalog GUID and the
            // vault flag used below; a failed lookup ends this entry via the catch.
            Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
            catalogDetails.put(CATALOG_STORAGE_TYPE_KEY, catalogInfo.getStorageType());

            // Attributes are written under their own names after catalogId, name and storage type,
            // so a same-named attribute overwrites those, while the keys written later overwrite
            // any same-named attribute.
            Attribute[] attributes = catalog.getDetails();
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    catalogDetails.put(attribute.getName(), attribute.getValue());
                }
            }

            // Counts the catalog's assets through the search server using the string catalog id.
            catalogDetails.put(CATALOG_ASSET_COUNT_KEY, ElasticSearchServer.countAssets(catalogId));
            catalogDetails.put(CATALOG_OPTIONS_KEY, getCatalogOptions(catalogInfo.internalId));
            catalogDetails.put(CATALOG_EXCLUSIONS_KEY, getCatalogExclusions(catalogInfo.internalId));
            catalogDetails.put(CATALOG_SMART_KEYWORDS_SETTINGS_KEY, getSmartKeywordSettings(catalogInfo.internalId));
            // getGalleriesForCatalog and getFieldDefsForCatalog throw instead of catching, so a
            // failure there skips every key after it for this catalog and the partial object is
            // returned.
            catalogDetails.put(GALLERIES_KEY, getGalleriesForCatalog(catalogInfo.internalId, catalogInfo.catalogGuid));
            // Vault catalogs get no watchFolders key at all, not an empty array.
            if (!catalogInfo.isVault()) {
                catalogDetails.put(WATCHFOLDERS_KEY, getWatchFolders(catalogId));
            }
            catalogDetails.put(KEY_FIELD_DEFS, getFieldDefsForCatalog(catalogInfo.internalId));
            catalogDetails.put(INGEST_CONFIG_KEY, getIngestConfig(catalogId));
            catalogDetails.put(CATALOG_USER_INFO_KEY, getCatalogUserInfo(catalogId));
        } catch (Exception e) {
            // Reached when any step throws; the keys written before the failure stay in the
            // returned object.
            log.error("unable to retrieve portfolio catalog details", e);
        }
        return catalogDetails;
    }

    /**
     * Get the catalog's cataloging options and disk preview info.
     *
     * @param catalogId
     * @return
     */
    private static JSONObject getCatalogOptions(long catalogId) {
        // Receives the internal numeric catalog id, not the string id; the option values are
        // copied as the CatalogingOptions getters return them.
        JSONObject catOptions = new JSONObject();

        try {
            DB db = new DB();
            CatalogingOptions catalogingOptions = db.getCatalogingOptions(catalogId);
            catOptions.put(CATALOG_OPTIONS_PARSE_KEYWORDS_KEY, catalogingOptions.getParseKeywords());
            catOptions.put(CATALOG_OPTIONS_KEYWORDS_FROM_PATH_KEY, catalogingOptions.getKeywordsFromPathStyle());
            catOptions.put(CATALOG_OPTIONS_USE_CONSTRAINED_INGEST_KEY, catalogingOptions.getUseConstrainedIngest());
            catOptions.put(CATALOG_OPTIONS_LOCALE_KEY, catalogingOptions.getLocale());

            // Disk preview info comes from the cache by internal id rather than from the DB, then
            // is mapped to JSON by DiskPreviewInfoToJSONObject.
            DiskPreviewInfo dpi = Cache.getCachedCatalogInfoByInternalId(catalogId).dpi;
            catOptions.put(DISK_PREVIEW_INFO_KEY, new DiskPreviewInfoToJSONObject().map(dpi));
        } catch (Exception e) {
            // A failure here returns whatever options were already written, possibly none.
            log.error("unable to retrieve portfolio catalog options.", e);
        }
        return catOptions;
    }

    /**
     * Get the catalog path exclusions and file type settings.
     *
     * @param catalogId
     * @return
     */
    private static JSONObject getCatalogExclusions(long catalogId) {
        // Reads exclusions for an internal catalog id; path exclusions become strings and file
        // types are listed only when not all types are allowed.
        JSONObject exclusionDetails = new JSONObject();
        try {
            DB db = new DB();
            ExclusionInfo exclusionInfo = db.getExclusionInfo(catalogId);

            JSONArray exclusionsArray = new JSONArray();

            Attribute[] pathExclusions = exclusionInfo.getPathExclusions();
            if (pathExclusions != null) {
                for (Attribute attribute : pathExclusions) {
                    // Each path exclusion is flattened to name and value joined by one space, for
                    // example name "A" and value "B" give "A B".
                    exclusionsArray.put(attribute.getName() + " " + attribute.getValue());
                }
            }
            exclusionDetails.put(CATALOG_PATH_EXCLUSIONS_KEY, exclusionsArray);

            // file types
            boolean allowAllFileTypes = exclusionInfo.getAllowAllFileTypes();
            exclusionDetails.put(CATALOG_FILE_TYPES_ALLOW_ALL_KEY, allowAllFileTypes);
            // When all file types are allowed the fileTypes key is omitted entirely, so readers
            // must check allowAllFileTypes first.
            if (!allowAllFileTypes) {
                JSONArray fileTypesArray = new JSONArray();

                FileType[] fileTypes = exclusionInfo.getFileTypes();
                if (fileTypes != null) {
                    for (FileType ft : fileTypes) {
                        JSONObject fileType = new JSONObject();
                        // Each file type becomes an object with its title and an array of its
                        // extensions in their original order.
                        JSONArray extensions = new JSONArray(Arrays.asList(ft.getExtensions()));
                        fileType.put(CATALOG_FILE_TYPES_TITLE_KEY, ft.getTitle());
                        fileType.put(CATALOG_FILE_TYPES_EXTENSIONS_KEY, extensions);
                        fileTypesArray.put(fileType);
                    }
                }
                exclusionDetails.put(CATALOG_FILE_TYPES_KEY, fileTypesArray);
            }

        } catch (Exception e) {
            log.error("unable to retrieve portfolio catalog exclusions.", e);
        }
        return exclusionDetails;
    }

    /**
     * Get the smart keyword settings for a catalog.
     *
     * @param catNum internal catalog number (from DB)
     * @return
     */
    public static JSONObject getSmartKeywordSettings(long catNum) {
        // Reads smart keyword settings by internal catalog number; on failure an empty or partial
        // object is returned and the error logged.
        JSONObject settings = new JSONObject();
        try {
            DB db = new DB();
            SmartKeywordsSettings fromDB = db.getSmartKeywordsSettings(catNum);
            settings.put(CATALOG_SMART_KEYWORDS_ENABLED_KEY, fromDB.isEnabled());
            settings.put(CATALOG_SMART_KEYWORDS_AT_CATALOGING_ENABLED_KEY, fromDB.isSmartKeywordOnCataloging());
            // Engines and languages are stored as returned by SmartKeywordsSettings, without
            // further conversion.
            settings.put(CATALOG_SMART_KEYWORDS_ENGINES_KEY, fromDB.getEngines());
            settings.put(CATALOG_SMART_KEYWORDS_LANGUAGES_KEY, fromDB.getLanguages());
        } catch (Exception e) {
            log.error("unable to retrieve catalog smart keyword settings.", e);
        }
        return settings;
    }

    /**
     * Get galleries for catalog:
     * SMART/NORMAL gallery
     * Gallery Name
     * Gallery ID
     * Gallery Owner
     * Saved find
     * number of assets in gallery
     *
     * @param catNum
     * @param catalogGuid
     * @return
     * @throws DamEspException
     * @throws JSONException
     */
    public static JSONArray getGalleriesForCatalog(long catNum, String catalogGuid) throws DamEspException, JSONException {
        // Lists all galleries of the catalog by internal number and reports each one's name, id,
        // type, access type, owner, optional saved find and asset count; DB and JSON errors
        // propagate to the caller.
        DB db = new DB();
        List<Gallery> galleries = db.listAllGalleries(catNum);
        JSONArray galleriesAsJson = new JSONArray();
        for (Gallery gallery : galleries) {
            JSONObject galleryAsJson = new JSONObject();
            galleryAsJson.put(GALLERY_NAME_KEY, gallery.getName());
            galleryAsJson.put(GALLERY_ID_KEY, gallery.getGalleryId());
            galleryAsJson.put(GALLERY_TYPE_KEY, gallery.getType());
            galleryAsJson.put(GALLERY_ACCESS_TYPE_KEY, gallery.getAccessType());
            galleryAsJson.put(GALLERY_OWNER_KEY, gallery.getOwner());

            // Only galleries with a saved find get the gallerySavedFind key, mapped through
            // AssetQueryTermToJSONObject.
            AssetQueryTerm aqt  = gallery.getSavedFind();
            if (aqt != null) {
                AssetQueryTermToJSONObject mapper = new AssetQueryTermToJSONObject();
                JSONObject obj = mapper.map(aqt);
                galleryAsJson.put(GALLERY_SAVED_FIND_KEY, obj);
            }

            // The count uses the catalog GUID, not the internal number, because it goes through
            // the search server; a search failure reports 0.
            int numAssets = getAssetCountForGallery(catalogGuid, gallery.getGalleryId());
            galleryAsJson.put(GALLERY_ASSET_COUNT_KEY, numAssets);

            galleriesAsJson.put(galleryAsJson);
        }
        return galleriesAsJson;
    }

    /**
     * Returns number of fields of each type (number, date, etc.), the number that have
     * default values, the number that have predefined values, the number restricted to predefined values.
     *
     * @param catNum
     * @return
     * @throws DamEspException
     * @throws JSONException
     */
    public static JSONObject getFieldDefsForCatalog(long catNum) throws DamEspException, JSONException {
        /* variables for fieldDefInfo */
        Integer string = 0, num = 0, decimal = 0, date = 0, url = 0, textBlock = 0, bool = 0, picture = 0, unknown = 0, hasDefaultValues = 0, hasPredefinedValues = 0, hasPredefinedValuesOnly = 0, isMultiValued = 0, keywords = 0, isHierarchical = 0;
        boolean keywordsAreNested = false;
        JSONObject fieldDefInfo = new JSONObject();

        // retrieve all field definitions including predefined values

        DB db = new DB();
        // Called outside the try, so a failure to list field definitions propagates to the caller
        // instead of yielding zero counts.
        List<FieldDefinition> fieldDefs = db.getFieldDefinitions(catNum);
        try {
            // The set holds the same FieldDefinition objects as fieldDefs, so whatever the two
            // populate calls set on them is visible to the counting loop; their failure is logged
            // and counting continues with the values already present.
            Set<FieldDefinition> fieldDefSet = new HashSet<>(fieldDefs);
            db.populatePredefinedValues(fieldDefSet, true);
            db.populatePredefinedValues(fieldDefSet, false);
        } catch (Exception e) {
            log.error("unable to retrieve predefined values from database", e);
        }

        for (FieldDefinition fieldDef : fieldDefs) {
            // Type codes 0 to 7 map to string, number, decimal, date, url, text block, picture and
            // boolean; any other code counts as unknown. For example codes 0, 0, 3 and 9 give
            // string 2, date 1, unknown 1.
            switch (fieldDef.getType()) {
                case 0:
                    string += 1;
                    break;
                case 1:
                    num += 1;
                    break;
                case 2:
                    decimal += 1;
                    break;
                case 3:
                    date += 1;
                    break;
                case 4:
                    url += 1;
                    break;
                case 5:
                    textBlock += 1;
                    break;
                case 6:
                    picture += 1;
                    break;
                case 7:
                    bool += 1;
                    break;
                default:
                    unknown += 1;
                    break;
            }

            // Predefined-only and hierarchical counts include only fields that have predefined
            // values; a hierarchical field without predefined values is not counted.
            if (fieldDef.getHasPredefinedValues()) {
                hasPredefinedValues += 1;
                if (fieldDef.getUsePredefinedOnly()) {
                    hasPredefinedValuesOnly += 1;
                }
                // Only a field whose system name is exactly "Keywords" feeds the keyword figures;
                // the nested flag is set if any top-level predefined value has children, and the
                // scan stops at the first such branch.
                if (fieldDef.getSystemName().equals("Keywords")) {
                    List<NestedValue> keywordList = fieldDef.getNestedPredefinedValues();
                    for (NestedValue branch : keywordList) {
                        if (branch.getChildren().size() > 0) {
                            keywordsAreNested = true;
                            break;
                        }
                    }

                    List<String> keywordFlatList = fieldDef.getAllValueStringsForNestedPredefinedValues();
                    // Assigned, not summed: keywords holds the size of the flattened value list of
                    // the last matching field.
                    keywords = keywordFlatList.size();
                }

                if (fieldDef.isHierarchical()) {
                    isHierarchical += 1;
                }
            }

            // Multi-valued and default-value counts cover every field, whether or not it has
            // predefined values.
            if (fieldDef.isMultivalued()) {
                isMultiValued += 1;
            }

            if (!fieldDef.getDefaultValues().isEmpty()) {
                hasDefaultValues += 1;
            }
        }

        // Keys are written in a fixed order that differs from the type-code order (boolean is code
        // 7 and picture is code 6).
        fieldDefInfo.put(KEY_FIELD_DEF_STRING_TYPE, string);
        fieldDefInfo.put(KEY_FIELD_DEF_NUMBER_TYPE, num);
        fieldDefInfo.put(KEY_FIELD_DEF_DECIMAL_TYPE, decimal);
        fieldDefInfo.put(KEY_FIELD_DEF_DATE_TYPE, date);
        fieldDefInfo.put(KEY_FIELD_DEF_TEXTBLOCK_TYPE, textBlock);
        fieldDefInfo.put(KEY_FIELD_DEF_URL_TYPE, url);
        fieldDefInfo.put(KEY_FIELD_DEF_BOOL_TYPE, bool);
        fieldDefInfo.put(KEY_FIELD_DEF_PICTURE_TYPE, picture);
        fieldDefInfo.put(KEY_FIELD_DEF_UNKNOWN_TYPE, unknown);
        fieldDefInfo.put(KEY_FIELD_DEF_HAS_DEFAULT_VALUES, hasDefaultValues);
        fieldDefInfo.put(KEY_FIELD_DEF_HAS_PREDEFINED_VALUES, hasPredefinedValues);
        fieldDefInfo.put(KEY_FIELD_DEF_HAS_PREDEFINED_ONLY, hasPredefinedValuesOnly);
        fieldDefInfo.put(KEY_FIELD_DEF_IS_HIERARCHICAL, isHierarchical);
        fieldDefInfo.put(KEY_FIELD_DEF_IS_MULTIVALUED, isMultiValued);
        fieldDefInfo.put(KEY_FIELD_DEF_KEYWORDS, keywords);
        fieldDefInfo.put(KEY_FIELD_DEF_USING_NESTED_KEYWORDS, keywordsAreNested);

        return fieldDefInfo;

    }

    /**
     * Get number of assets associated with a gallery.
     *
     * @param catalogGuid
     * @param galleryId
     * @return
     */
    private static int getAssetCountForGallery(String catalogGuid, String galleryId) {

        // Filters by gallery id and asks for a single result per page, since only the total asset
        // count from the results is used.
        AssetQuery query = new AssetQuery();
        query.setGalleryId(galleryId);

        AssetQueryResultOptions options = new AssetQueryResultOptions();
        options.setPageSize(1);

        // Stays 0 when the search throws a DamEspException, so 0 means either an empty gallery or
        // a failed lookup; other exception types propagate.
        int numAssets = 0;

        try {
            AssetQueryResults results = ElasticSearchServer.getAssets(catalogGuid, query, options, null);
            numAssets = results.getTotalNumberOfAssets();
        } catch (DamEspException e) {
            log.error("Unable to retrieve asset count for gallery.", e);
        }
        return numAssets;
    }

    /**
     * Get all the details around a watchFolder
     *
     * @return
     */
    private static JSONArray getWatchFolders(String catalogId) {
        // Collects the settings, status and asset count of each watch folder in the catalog; an
        // unknown catalog with no folder manager yields an empty array.
        JSONArray watchFoldersInfo = new JSONArray();

        try {
            WatchFolderManager.CatalogFolderManager catManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);

            // folderManagerForCatalog may return null, which is treated as having no watch
            // folders.
            if (catManager!= null) {
                List<WatchFolder> watchFolders = catManager.getFolders();
                for (WatchFolder watchFolder : watchFolders) {
                    JSONObject watchFolderDetail = new JSONObject();
                    watchFolderDetail.put(WATCHFOLDER_ID_KEY, watchFolder.getWatchFolderId());
                    watchFolderDetail.put(WATCHFOLDER_PATH_KEY, watchFolder.getPath());
                    watchFolderDetail.put(WATCHFOLDER_SCAN_CONTINIOUSLY_FOR_CHANGES, watchFolder.getScanContinuouslyForChanges());
                    watchFolderDetail.put(WATCHFOLDER_SYNCHRONIZE_KEY, watchFolder.getSynchronize());
                    watchFolderDetail.put(WATCHFOLDER_SYNC_FREQUENCY_IN_SECONDS_KEY, watchFolder.getSyncFrequencyInSeconds());
                    watchFolderDetail.put(WATCHFOLDER_SYNC_START_TIME_IN_SECONDS_FROM_MIDNIGHT_KEY, watchFolder.getSyncStartTimeInSecondsFromMidnight());
                    watchFolderDetail.put(WATCHFOLDER_REMOVE_MISSING_ITEMS_KEY, watchFolder.getRemoveMissingItems());
                    watchFolderDetail.put(WATCHFOLDER_CATALOGING_OPTIONS_ID_KEY, watchFolder.getCatalogingOptionsId());
                    watchFolderDetail.put(WATCHFOLDER_CURRENT_STATUS_KEY, watchFolder.getCurrentStatus());
                    // Counts assets by path prefix, passing the same string catalog id used to
                    // find the folder manager.
                    int numAssets = getAssetCountForFolder(catalogId, watchFolder.getPath());
                    watchFolderDetail.put(WATCHFOLDER_ASSET_COUNT_KEY, numAssets);
                    watchFoldersInfo.put(watchFolderDetail);
                }
            }
        } catch (Exception e) {
            log.error("unable to retrieve portfolio watch folders info.", e);
        }
        return watchFoldersInfo;
    }

    /**
     * Get number of assets associated with a watchfolder
     *
     * @param catalogGuid
     * @param path
     * @return
     */
    private static int getAssetCountForFolder(String catalogGuid, String path) {

        // Counts assets whose "Directory Path" starts with the folder path, so assets in its
        // subfolders are counted too; only the total is read, hence page size 1.
        AssetQuery query = new AssetQuery();

        AssetQueryTerm aqt  = new AssetQueryTerm();
        aqt.setFieldName("Directory Path");
        aqt.setOperator(QueryOperator.startsWithValue);
        aqt.setValues(new String[]{path});
        query.setQueryTerm(aqt);

        AssetQueryResultOptions options = new AssetQueryResultOptions();
        options.setPageSize(1);

        // Stays 0 when the search throws a DamEspException, the same convention as
        // getAssetCountForGallery.
        int numAssets = 0;

        try {
            AssetQueryResults results = ElasticSearchServer.getAssets(catalogGuid, query, options, null);
            numAssets = results.getTotalNumberOfAssets();
        } catch (DamEspException e) {
            log.error("Unable to retrieve asset count for folder.", e);
        }
        return numAssets;
    }

    /**
     * Returns the mapped ingest config for a catalog given by its string id, or null when the DB
     * has none or any step fails.
     */
    private static JSONObject getIngestConfig(String catalogGuid) {
        JSONObject result = null;
        try {
            DB db = new DB();
            // The string id is resolved to the internal id through the cache before the DB lookup.
            IngestConfig ic = db.getIngestConfig(Cache.getCachedCatalogInfo(catalogGuid).internalId, false);
            if (ic != null) {
                result = new IngestConfigToJSONObject().map(ic);
                // Header text is dropped and only its length kept, for example a 42-character
                // header becomes headerTextLength 42.
                String headerText = result.optString("headerText");
                if (headerText != null) {
                    result.remove("headerText");
                    result.put("headerTextLength", headerText.length());
                }
            }
        } catch (Exception e) {
            // Logs only the catalog id, not the exception, and returns null.
            log.error("Unable to retrieve ingest config for catalog " + catalogGuid);
        }
        return result;
    }
    /**
     * Serializes a directory service's type, port, update interval, LDAPS flag and auto-update
     * flag, plus its identity mappings reduced to a target label and the source types of their
     * entries.
     */
    private static JSONObject directoryServiceDescriptionToJSON(DirectoryServiceDescription directoryService,
                                                                IdentityMapping[] mappings) throws Exception {
        JSONObject result = new JSONObject();

        result.put(KEY_DIR_SVC_TYPE, directoryService.getServiceType());
        result.put("port", directoryService.getPort());
        result.put("updateInterval", directoryService.getUpdateInterval());
        result.put(KEY_DIR_SVC_USE_LDAPS, directoryService.getUseLdaps());
        result.put("autoUpdate", directoryService.isAutoUpdate());

        // The mappings key is written only when a mappings array is passed; an empty array still
        // yields an empty mappings list.
        if (mappings != null) {
            JSONArray jsonMappings = new JSONArray();
            result.put(KEY_DIR_SVC_MAPPINGS, jsonMappings);
            for (IdentityMapping mapping : mappings) {
                JSONObject jsonMapping = new JSONObject();
                // Each child object or array is added to its parent before it is filled; the
                // parent holds the same object, so the later puts appear in the output.
                jsonMappings.put(jsonMapping);
                String target = "catalog";
                // Two specific target group GUIDs are reported as "all catalogs" and "none"; every
                // other target group is reported as "catalog".
                switch (mapping.getTargetGroupGuid()) {
                    case "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0":
                        target = "all catalogs";
                        break;
                    case "8B63F84B-5139-4a33-841B-5CAA6052743E":
                        target = "none";
                        break;
                    default:
                        break;
                }
                jsonMapping.put("target", target);
                JSONArray jsonMappingEntries = new JSONArray();
                jsonMapping.put(KEY_DIR_SVC_ENTRIES, jsonMappingEntries);

                List<IdentityMappingEntry> entries = mapping.getEntriesAsList();
                if (entries != null) {
                    for (IdentityMappingEntry entry : entries) {
                        JSONObject jsonEntry = new JSONObject();
                        jsonMappingEntries.put(jsonEntry);
                        // Only the source type of each mapping entry is reported.
                        jsonEntry.put("sourceType", entry.getSourceType());
                    }
                }
            }
        }

        return result;
    }
    /**
     * Returns every media engine as mapped by MediaEngineToJSONObject with its "address" key
     * removed; a failure partway returns the engines already added.
     */
    public static JSONArray getMediaEngines() {
        JSONArray result = new JSONArray();
        try {
            DB db = new DB();
            List<MediaEngine> engines = db.getMediaEngines();
            for (MediaEngine engine : engines) {
                JSONObject jsonEngine = new MediaEngineToJSONObject().map(engine);
                jsonEngine.remove("address");
                result.put(jsonEngine);
            }
        } catch (Exception e)
        {
            log.error("unable to retrieve media engine information", e);
        }
        return result;
    }
    /**
     * Returns one JSON object per directory service, with login DN, credential, hostname and
     * default search base blanked before serialization.
     */
    public static JSONArray getLdapConfig() {
        JSONArray result = new JSONArray();

        try {
            DB db = new DB();
            List<DirectoryServiceDescription> services = db.listDirectoryServices();

            // blank out everything directory specific
            if (null != services) {
                for (DirectoryServiceDescription description : services) {
                    // Blanking happens on the listed description objects before
                    // directoryServiceDescriptionToJSON reads them, so those values never reach
                    // the output.
                    description.setLoginDN("");
                    description.setCredential("");
                    description.setHostname("");
                    description.setDefaultSearchBase("");
                }
            }

            for (DirectoryServiceDescription directoryService : services) {
                // Mappings are fetched per service by its UUID and converted to an array for the
                // serializer.
                List<IdentityMapping> mappings = db.getIdentityMappingsForService(directoryService.getUuid());
                result.put(directoryServiceDescriptionToJSON(directoryService, mappings.toArray(new IdentityMapping[0])));
            }
        } catch (Exception e) {
            log.error("unable to retrieve LDAP information", e);
        }


        return result;
    }

    /**
     * Collects version, license entries, total asset count, system memory, processor count and
     * hosting platform; a failure stops at that step and keeps the keys already written.
     */
    public static JSONObject getServerProperties() {
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_SERVER_VERSION, getServerVersion());
            result.put(KEY_PRODUCT_CODES, getProductCodes());
            // Passes null instead of a catalog id to countAssets.
            result.put(KEY_TOTAL_ASSETS, ElasticSearchServer.countAssets(null));
            // Total system memory is converted by MathUtils.asGigaBytes before being stored.
            result.put(KEY_SYSTEM_MEMORY, MathUtils.asGigaBytes(SharedMediaEngineUtils.getTotalSystemMemory()));
            result.put(KEY_AVAILABLE_PROCESSORS, Runtime.getRuntime().availableProcessors());
            String hostingPlatform = getHostingPlatform();
            if (hostingPlatform != null) {
                result.put(KEY_HOSTING_PLATFORM, getHostingPlatform());
            }
        } catch (Exception e) {
            log.error("Error retrieving server properties", e);
        }
        return result;
    }

    /**
     * Probes the AWS metadata endpoint first and the Azure one second, returning the first match
     * or "Unknown"; each probe is bounded by the short request timeouts.
     */
    private static String getHostingPlatform() {
        if (getIsAWS()) {
            return "AWS";
        }
        if (getIsAzure()) {
            return "Azure";
        }

        return "Unknown";
    }

    /**
     * Sets both connect and socket timeouts to 1000 ms so an unreachable metadata endpoint delays
     * the snapshot only briefly.
     */
    private static HttpGet makeGetRequestWithShortTimeout(String url) {
        HttpGet request = new HttpGet(url);
        request.setConfig(RequestConfig.custom().setConnectTimeout(1000).setSocketTimeout(1000).build());
        return request;
    }

    /**
     * Returns false on operating systems other than Windows and Linux without any network call.
     */
    private static boolean getIsAzure() {
        // Only works on Windows and Linux right now
        if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX) return false;
        HttpUtils.TextResponseHandler handler = new HttpUtils.TextResponseHandler();
        try {
            // The base URL comes from the "cloud.metadata.url" preference with a fallback default,
            // and the Azure instance metadata path with its api-version query is appended.
            HttpGet request = makeGetRequestWithShortTimeout(
                    new PreferencesManager().getDefaultPreference("cloud.metadata.url", "http://localhost:8092") + "/metadata/instance?api-version=2017-04-02");
            HttpUtils.executeRequest(request, handler);
        }
        catch (Exception e) {
            // assume not Azure.
        }
        // True only when the handler recorded HTTP 200; exceptions from building or executing the
        // request are swallowed.
        return handler.httpStatus == 200;
    }

    /**
     * Same pattern as getIsAzure, with the AWS instance identity document path and a plain
     * ResponseHandler.
     */
    private static boolean getIsAWS() {
        // Only works on Windows and Linux right now
        if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX) return false;

        HttpUtils.ResponseHandler handler = new HttpUtils.ResponseHandler();
        try {
            HttpGet request = makeGetRequestWithShortTimeout(
                    new PreferencesManager().getDefaultPreference("cloud.metadata.url", "http://localhost:8092") + "/latest/dynamic/instance-identity/document");
            HttpUtils.executeRequest(request, handler);
        }
        catch (Exception e) {
            // assume not AWS.
        }
        // True only for an HTTP 200 response; any other status or a swallowed exception gives
        // false.
        return handler.httpStatus == 200;
    }

    /**
     * Returns "Unknown version" only when reading the properties throws; if the property is simply
     * missing the result is an empty string.
     */
    public static String getServerVersion() {
        String result;
        result = "Unknown version";

        try {
            /* what is the server product version? */
            Properties versionProperties = ServerVersionProperties.getServerProperties();
            result = versionProperties.getProperty("version.product.esp", "");
        } catch (Exception e) {
            log.error("Error getting portfolio version", e);
        }
        return result;

    }

    /* what customer products does the server have? */
    private static JSONArray getProductCodes() {
        // Builds one entry per installed license with product id, date added and demo flag; a
        // failure partway returns the entries already added.
        JSONArray result = new JSONArray();

        try {
            Collection<License> licenses = LicenseManagerImpl.getInstance().getLicenses();
            for (License license : licenses) {

                JSONObject lic = new JSONObject();
                lic.put(KEY_LICENSE_PRODUCT_ID, license.getProductId());
                lic.put(KEY_LICENSE_DATE_ADDED, license.getDateAdded());
                lic.put(KEY_LICENSE_IS_DEMO, license.isDemoMode());
                if (license.isDemoMode()) {
                    lic.put(KEY_LICENSE_DAYS_REMAINING, license.getDaysRemaining());
                }

                // Asset-cap licenses report assetCount, which is seats times the cap per seat: the
                // demo cap for demo licenses, else the quantum. For example 3 seats give 3 times
                // the chosen cap. Every other license reports seatCount instead.
                if (license.getProductId().equals(ProductId.PortfolioAssetCap)) {
                    Integer cap = license.isDemoMode() ?
                            LicenseUtils.ASSET_CAP_FOR_DEMO_LICENSE : LicenseUtils.ASSET_CAP_QUANTUM;
                    lic.put(KEY_LICENSE_ASSET_COUNT, license.getNumSeats() * cap);
                } else {
                    lic.put(KEY_LICENSE_SEAT_COUNT, license.getNumSeats());
                }
                result.put(lic);
            }
        } catch (Exception e) {
            log.error("Error getting product codes", e);
        }
        return result;
    }

    /* information about the disk that the server is running on */
    public static JSONArray getDiskInfo() {
        // Lists volumes and reports each one's shortened path, total and usable space in gigabytes
        // and, off Windows, a type description; volumes whose file store cannot be read are
        // skipped.
        JSONArray result = new JSONArray();
        try {
            FileSystemView fsv = FileSystemView.getFileSystemView();
            File[] volumes = new File[0];
            // On Windows the filesystem roots are used; elsewhere the directories under /Volumes
            // are used with "/" added in front.
            if (OSUtils.isWin()) {
                volumes = File.listRoots();
            } else {
                volumes =
                        (new File("/Volumes")).listFiles(
                                new FileFilter() {
                                    @Override
                                    public boolean accept(File f) {
                                        return f.isDirectory();
                                    }
                                }
                        );
                // no /Volumes directory (e.g. on Linux)
                if (volumes == null) {
                    volumes = new File[0];
                }

                // Shifts the listed volumes one slot right and puts "/" at index 0, for example A
                // and B under /Volumes give "/", "/Volumes/A", "/Volumes/B".
                File[] tmp = volumes;
                volumes = new File[volumes.length + 1];
                System.arraycopy(tmp, 0, volumes, 1, tmp.length);
                volumes[0] = new File("/");
            }

            // Paths longer than this limit are cut to their first characters, for example
            // "/Volumes/ExternalDisk" (21 characters) becomes "/Volumes/Extern" with the limit of
            // 15.
            int kMaxPathDisplayChars =
                    OSUtils.isWin() ? 5 : 15;       // Different for Windows vs. OS X and Linux

            for (File root : volumes) {
                String path = root.toString();
                if (path.length() > kMaxPathDisplayChars) {
                    // Only display the first few characters
                    path = path.substring(0, kMaxPathDisplayChars);
                }

                FileStore store = null;
                try {
                    // A FileSystemException skips this volume via continue, so it gets no entry;
                    // other exceptions end the whole loop through the outer catch.
                    store = Files.getFileStore(root.toPath());
                } catch (FileSystemException ioe) {
                    // Empty optical drive or something similar.
                    log.debug("Error retrieving volume information for path: " + path +
                            ". This usually means the volume represents a removeable media drive that does not have any media inserted.");
                    continue;
                }

                JSONObject diskInfo = new JSONObject();
                // The entry is added before it is filled; the array holds the same object, so the
                // puts below show up in the result.
                result.put(diskInfo);

                diskInfo.put(KEY_PATH, path);
                diskInfo.put(KEY_TOTAL_SPACE, MathUtils.asGigaBytes(store.getTotalSpace()));
                diskInfo.put(KEY_USABLE_SPACE, MathUtils.asGigaBytes(store.getUsableSpace()));

                // The description from FileSystemView is added only on non-Windows systems.
                if (!OSUtils.isWin()) {
                    diskInfo.put(KEY_DESCRIPTION, fsv.getSystemTypeDescription(root));
                }
            }
        } catch (Exception e) {
            log.error("Error getting disk information", e);
        }
        return result;
    }

    /**
     * Get the most common file types.
     *
     * @return
     */
    public static JSONArray getTopExtensions() {
        // Re-parses the search server's top-extension data from its string form into a new
        // JSONArray; on any failure an empty array is returned.
        JSONArray result = new JSONArray();
        try {
            result = new JSONArray(ElasticSearchServer.getTopExtensions().toString());

        } catch (Exception e) {
            log.error("unable to retrieve top extension data", e);
        }
        return result;
    }

    /**
     * Counts all users, the users flagged as coming from LDAP and the API-token users; a user can
     * fall in both groups, so the two counts may add up to more than the total.
     */
    public static JSONObject getUserInfo() {
        JSONObject result = new JSONObject();
        try {
            // Requests only the token, is-token and from-LDAP user data, which is all the counting
            // below reads.
            User.UserData[] meta = new User.UserData[]{
                    User.UserData.Token,
                    User.UserData.IsToken,
                    User.UserData.FromLdap};

            DB db = new DB();
            List<User> users = db.listUsers(meta);
            int nDirectoryServiceUsers = 0;
            int nTokenUsers = 0;
            for (User user : users) {
                if (user.isFromLDAP()) {
                    nDirectoryServiceUsers += 1;
                }
                if (user.isIsToken()) {
                    nTokenUsers += 1;
                }
            }

            result.put("totalUsers", users.size());
            result.put(KEY_DIRECTORY_SERVICE_USERS, nDirectoryServiceUsers);
            result.put(KEY_API_TOKEN_USERS, nTokenUsers);
        } catch (Exception e) {
            log.error("unable to retrieve user information for usage snapshot", e);
        }
        return result;
    }

    /**
     * Check to see if we have gone away from the default ports.
     *
     * @return
     */
    public static JSONObject getPortsConfig() {
        // Reports only whether any of the four admin/main HTTP and HTTPS ports differs from its
        // fixed expected number, not the port values themselves.
        JSONObject result = new JSONObject();
        try {
            int adminHttpPort = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.admin);
            int adminSslPort = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.admin);
            int mainHttpPort = TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main);
            int mainSslPort = TomcatConfigurator.getHttpsPort(TomcatConfigurator.Instance.main);

            boolean customAdminHttpPort = 8091 != adminHttpPort;
            boolean customAdminSslPort = 9453 != adminSslPort;
            boolean customMainHttpPort = 8090 != mainHttpPort;
            boolean customMainSslPort = 9443 != mainSslPort;

            // One differing port is enough to set customized to true.
            boolean anyCustom = customAdminHttpPort || customAdminSslPort || customMainHttpPort || customMainSslPort;

            result.put(CUSTOMIZED, anyCustom);
        } catch (Exception e) {
            log.error("unable to retrieve ports information for usage snapshot", e);
        }
        return result;
    }

    /**
     * Is email configured and enabled?
     *
     * @return
     */
    public static JSONObject getEmailConfig() {
        // Reports enabled as true only when a stored email server configuration exists and is
        // enabled; a missing configuration gives false.
        JSONObject result = new JSONObject();

        boolean emailEnabled = false;
        try {
            EmailServerConfiguration config = EmailUtils.getEmailServerConfigurationFromStorage();
            if (config != null && config.isEnabled()) {
                emailEnabled = true;
            }
            result.put(ENABLED, emailEnabled);
        } catch (Exception e) {
            log.error("unable to retrieve email config for usage snapshot", e);
        }
        return result;
    }

    public static JSONObject getBackupConfig() {
        JSONObject result = new JSONObject();
        // The preferences are read outside the try, so a failure reading them propagates to the
        // caller.
        PreferencesManager prefs = new PreferencesManager();
        // Boolean.parseBoolean gives false for a missing value or anything other than "true" in
        // any letter case.
        boolean backupEnabled = Boolean.parseBoolean(
                prefs.getDefaultPreference("portfolio.backup.enabled"));

        boolean notificationsEnabled =
                Boolean.parseBoolean(prefs.getDefaultPreference("portfolio.backup.notifications.email"));
        // The retain count is kept as the raw preference string, with NO_VALUE as the default when
        // the preference is not set.
        String retainCount = prefs.getDefaultPreference("portfolio.backup.max.backups", NO_VALUE);

        try {
            result.put(ENABLED, backupEnabled);
            // Notification and retain settings are reported only when backups are enabled.
            if (backupEnabled) {
                // only include these properties if backups are enabled
                result.put(KEY_BACKUP_NOTIFICATIONS_ENABLED, notificationsEnabled);
                result.put(KEY_BACKUP_RETAIN_COUNT, retainCount);
            }
        } catch (JSONException e) {
            log.error("unable to report backup config for usage snapshot", e);
        }
        return result;
    }

    /**
     * Copies the strings into a JSONArray in the collection's iteration order.
     */
    private static JSONArray stringCollectionToJson(Collection<String> c) {
        JSONArray result = new JSONArray();
        c.forEach(s -> result.put(s));
        return result;
    }

    /**
     * Custom server-side scripts installed
     *
     * @return
     */
    public static JSONArray getServerScriptInfo() {
        // Builds one entry per installed server script with its trigger points and three flags;
        // there is no outer try, so a failure from getScriptEntries propagates.
        JSONArray result = new JSONArray();
        Set<ScriptManager.ScriptEntry> entries = ScriptManager.getScriptEntries();
        entries.forEach(entry -> {
            JSONObject o = new JSONObject();
            try {
                o.put(KEY_SERVER_SCRIPT_ENTRY_POINTS, stringCollectionToJson(entry.triggerPoints));
                o.put(KEY_SERVER_SCRIPT_HAS_DOWNLOAD_RESULT, entry.hasDownloadResult);
                o.put(KEY_SERVER_SCRIPT_PROCESS_CURRENT_ORGANIZER, entry.processCurrentOrganizer);
                o.put(KEY_SERVER_SCRIPT_PROCESS_NO_ASSETS, entry.processNoAssets);
                // Added last in the try, so an entry that fails to serialize is logged and left
                // out entirely instead of appearing half filled.
                result.put(o);
            } catch (Exception e) {
                log.error("error serializing script info");
            }
        });

        return result;
    }

    /**
     * Counts the members of one catalog overall and per role. Role names come from listRoles and
     * memberships come from a lookup by catalog name, de-duplicated through a HashSet.
     */
    public static JSONObject getCatalogUserInfo(String catalogId) {
        JSONObject result = new JSONObject();
        try {
            DB db = new DB();
            List<Role> roles = db.listRoles();
            List<String> roleNames = new ArrayList<>();
            for (Role role : roles) {
                roleNames.add(role.getName());
            }

            // Memberships are looked up by catalog name, so the string id is first resolved to the
            // name through the cache.
            String catalogName = Cache.getCachedCatalogInfo(catalogId).catalogName;
            Set<UserCatalogInfo> userCatalogInfos =
                    new HashSet<>(GetCatalogMemberships.getMembershipsNoAuth(Arrays.asList(catalogName)));

            int totalUsers = 0;
            Map<String, Integer> roleCounts = new HashMap<>();

            // Counts members per role name; for example two members with role Reader give
            // totalUsers 2 and Reader mapped to 1 then 2.
            for (UserCatalogInfo info : userCatalogInfos) {
                totalUsers += 1;
                Integer count = roleCounts.get(info.getRoleName());
                int newCount = count == null ? 1 : count + 1;
                roleCounts.put(info.getRoleName(), newCount);
            }

            result.put(CATALOG_USER_INFO_TOTAL_USERS, totalUsers);

            JSONArray usersByRole = new JSONArray();
            result.put(CATALOG_USER_INFO_USERS_BY_ROLE, usersByRole);

            // one entry per role; roles without members report 0
            for (String roleName : roleNames) {
                Integer count = roleCounts.get(roleName);
                if (count == null) {
                    count = 0;
                } else {
                    // Matched roles are removed from roleCounts; counts for role names that
                    // listRoles does not return stay in the map and are not reported.
                    roleCounts.remove(roleName);
                }

                JSONObject roleCount = new JSONObject();
                roleCount.put(roleName, count);
                usersByRole.put(roleCount);
            }
        } catch (Exception e) {
            log.error("unable to retrieve user catalog information for usage snapshot", e);
        }
        return result;
    }
}
