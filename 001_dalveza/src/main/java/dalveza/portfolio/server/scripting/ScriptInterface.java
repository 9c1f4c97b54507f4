/*
 * Gives server-side scripts one object through which they read import files, query catalogs,
 * assets and users, send HTTP requests and email, change asset fields, copy or move assets, manage
 * galleries, process media, catalog files and run keyword-suggestion jobs. Script values arrive as
 * generic maps, which JsUtils turns into server DTOs before the call is handed to the
 * implementation, search or database classes. Most methods first fetch the catalog's cached info
 * by catalog id and pass its internal id, name or field definitions along. One instance keeps a
 * data map that scripts can use to carry state from one run to the next.
 */
package dalveza.portfolio.server.scripting;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.CopyAssetsTaskHandler;
import dalveza.portfolio.server.async.CopyMoveTaskHandler;
import dalveza.portfolio.server.async.MoveAssetsTaskHandler;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogStorageType;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SourceImage;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.AddItemsToGallery;
import dalveza.portfolio.server.implementation.CreateGallery;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.server.implementation.DeleteGallery;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.LockUnlockAssets;
import dalveza.portfolio.server.implementation.RemoveItemsFromGallery;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.implementation.UpdateGallery;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.util.EmailUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptInterface {
    /**
     * Receives script messages from log() and the warning catalogFile writes when a file already
     * sits at its own target.
     */
    private static final Logger log = LoggerFactory.getLogger(ScriptInterface.class);

    /**
     * Recorded as the acting user for every field update made through updateAsset.
     */
    private static final String kUsername = "administrator";

    /**
     * Script messages always go to the server log at info level, whatever their content.
     */
    public void log(String message) {
        log.info(message);
    }

    /**
     * The file is looked up under the data directory's custom-scripts/imports folder and read with
     * commons-io's platform default charset.
     */
    public String readImport(String filename) throws Exception {
        Path path = Paths.get(Manifest.getDataDirectory().getAbsolutePath(),
                "custom-scripts", "imports", filename);
        return FileUtils.readFileToString(path.toFile());
    }

    public String getWorkFolderPath() throws Exception {
        return GlobalSettingsManager.getWorkFolder(true);
    }

    /**
     * Each catalog from the database gets a storageType detail taken from the cache, so a script
     * can tell storage kinds apart without another call.
     */
    public List<Catalog> getCatalogs() throws Exception {
        List<Catalog> result = new DB().listCatalogs();
        for (Catalog c : result) {
            CatalogStorageType storageType = Cache.getCachedCatalogInfo(c.getCatalogId()).getStorageType();
            c.setDetail(CatalogDetail.storageType, storageType.toString());
        }
        return result;
    }

    public Asset getAssetById(String catalogId, String assetId) throws Exception {
        // The single "*" entry asks the search server for every field of the asset.
        Set<String> fields = new HashSet<String>();
        fields.add("*");
        return ElasticSearchServer.getAssetById(catalogId, assetId, fields, null);
    }

    /**
     * Both script maps are converted first; "script user" is passed as the name of the caller
     * making the query.
     */
    public AssetQueryResults getAssets(String catalogId, Map<?,?> jsAssetQuery, Map<?,?> jsAssetQueryResultOptions) throws Exception {
        return ElasticSearchServer.getAssets(catalogId,
                JsUtils.assetQueryFromJs(jsAssetQuery),
                JsUtils.assetQueryResultOptionsFromJs(jsAssetQueryResultOptions),
                "script user");
    }

    /**
     * Overload for callers that already hold a built AssetQuery, so only the result options need
     * converting.
     */
    public AssetQueryResults getAssets(String catalogId, AssetQuery assetQuery, Map<?,?> jsAssetQueryResultOptions) throws Exception {
        return ElasticSearchServer.getAssets(catalogId,
                assetQuery,
                JsUtils.assetQueryResultOptionsFromJs(jsAssetQueryResultOptions),
                "script user");
    }

    /**
     * A null mimetype makes any body default to form-urlencoded.
     */
    public String httpRequest(String method, String url, String content) throws Exception {
        return httpRequest(method, url, content, null);
    }

    /**
     * The method name is lowercased, so "POST" and "Get" both work; anything other than post or
     * get throws before an HTTP client is created.
     */
    public String httpRequest(String method, String url, String content, String mimetype) throws Exception {
        if (method == null) {
            throw new Exception("method is null");
        }
        method = method.toLowerCase();
        HttpEntityEnclosingRequestBase request = null;
        HttpUriRequest uriRequest;
        switch (method) {
        case "post":
            uriRequest = new HttpPost(url);
            break;
        case "get":
            // Plain GET cannot carry an entity, so this subclass is used to let a GET send the
            // content as a body.
            uriRequest = new HttpGetWithEntity(url);
            break;
        default:
            throw new Exception("unsupported http method '" + method + "'");
        }
        // The client is closed after the response, because the inner try-with-resources finishes
        // first.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The cast is valid for both cases, since HttpPost and HttpGetWithEntity both extend
            // HttpEntityEnclosingRequestBase; with null content no body is attached.
            if (content != null) {
                // A given mimetype such as "application/json" is parsed by ContentType.create and
                // replaces the form-urlencoded default.
                ContentType contentType = mimetype == null ? ContentType.APPLICATION_FORM_URLENCODED : ContentType.create(mimetype);
                ((HttpEntityEnclosingRequestBase) uriRequest).setEntity(EntityBuilder.create().setText(content).setContentType(contentType).build());
            }
            try (CloseableHttpResponse response = client.execute(uriRequest)) {
                // EntityUtils uses UTF-8 only when the response declares no charset of its own.
                String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
                return responseText;
            }
        }
    }

    // GET request that can carry a body
    private static class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
        /**
         * A malformed url throws URISyntaxException here, while the HttpPost branch reports a bad
         * url through its own constructor.
         */
        public HttpGetWithEntity(String url) throws URISyntaxException {
            setURI(new URI(url));
        }
        /**
         * Reporting "GET" makes the request line say GET even though the class can carry an
         * entity.
         */
        @Override
        public String getMethod() {
            return "GET";
        }
    }

    /**
     * Each map entry becomes one change that replaces all values of that field, e.g. {"Keywords":
     * ["a","b"], "Caption": ""} replaces Keywords with a and b and deletes every Caption value.
     */
    public void updateAsset(String catalogId, String assetId, Map<?,?> propertyValues) throws Exception {
        List<FieldValuesChange> changesList = new ArrayList<>();
        for (Map.Entry<?,?> entry : propertyValues.entrySet()) {
            FieldValuesChange change = new FieldValuesChange();
            change.setFieldName(entry.getKey().toString());
            change.setAction(FieldValuesChangeAction.replaceAllValues);
            // A null list means the value was not an array, so the else branch treats it as a
            // single scalar.
            List<String> valuesList = JsUtils.jsArrayToStringList(entry.getValue());
            if (valuesList != null) {
                // An empty array switches the action to deleting all values instead of replacing
                // them with nothing.
                if (valuesList.isEmpty()) {
                    log.info("value is empty");
                    change.setAction(FieldValuesChangeAction.deleteAllValues);
                } else {
                    change.setNewValues(valuesList.toArray(new String[0]));
                }
            } else {
                String value = entry.getValue().toString();
                // An empty string clears the field the same way an empty array does.
                if (value.isEmpty()) {
                    change.setAction(FieldValuesChangeAction.deleteAllValues);
                } else {
                    change.appendNewValue(value);
                }
            }
            changesList.add(change);
        }
        FieldValuesChange[] changes = changesList.toArray(new FieldValuesChange[changesList.size()]);
        // All changes go to the asset in one call, checked against the catalog's cached field
        // definitions.
        Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
        UpdateAssetFieldValues.updateFieldValuesForSingleAsset(
                assetId, catalogInfo, changes, catalogInfo.fieldDefinitionMap, true, null, kUsername, null);
    }

    public void moveAsset(String catalogId, String assetId, String newPath) throws Exception {
        // The path is checked up front so a bad path fails before any copy/move data is built.
        PortfolioPath path = new PortfolioPath(newPath);
        if (path.getType() == PortfolioPath.PathType.Invalid) {
            throw new Exception("Path '" + newPath + "' is invalid.");
        }
        // Source and destination are the same catalog, so this only relocates the asset inside it;
        // the keys are those copyMoveDataFromJs reads.
        Map<String, String> params = new HashMap<>();
        params.put("operation", "move");
        params.put("sourceCatalogId", catalogId);
        params.put("destinationCatalogId", catalogId);
        params.put("assetId", assetId);
        params.put("destinationPath", newPath);
        copyOrMoveAsset(params);
    }

    public void copyOrMoveAsset(Map<?,?> params) throws Exception {
        // The converted data decides between move and copy through its doMove flag.
        CopyMoveTaskHandler.CopyMoveData cmData = JsUtils.copyMoveDataFromJs(params);
        try {
            if (cmData.doMove) {
                MoveAssetsTaskHandler.moveAsset(cmData);
            } else {
                CopyAssetsTaskHandler.copyAsset(cmData);
            }
        } finally {
            // Cleanup runs in finally, so resources held by the copy/move data are freed whether
            // the operation succeeds or throws.
            cmData.cleanup();
        }
    }

    /**
     * @param catalogId
     * @param path
     *  The relative path at which to create the subfolder.
     *  A leading colon is removed.
     * @param watchFolderId
     *  The autosync watch folder to associate the subfolder with.
     * @throws Exception
     */
    public void createSubfolder(String catalogId, String path, String watchFolderId) throws Exception {
        // Only one colon is removed, so "::a" becomes ":a".
        if (path.startsWith(":")) {
            path = path.substring(1); // rm extra colon
        }
        CreateSubfolder.createSubfolder_internal(catalogId, path, watchFolderId);
    }

    public Map<String,Object> lockUnlockAssets(String catalogId, Map<?,?> assetIds, Object isLock ) throws Exception {
        // isLock may be any object; Boolean.valueOf gives true only for the text "true" in any
        // case, so "yes" or 1 unlock the assets.
        return LockUnlockAssets.lockAssets_internal(
                catalogId, JsUtils.jsArrayToStringArray(assetIds), Boolean.valueOf(isLock.toString()));
    }

    public void sendSimpleEmail(Map<?,?> recipients,
            String subject,
            String message) throws Exception {
        // The mail server settings are read from storage on every call instead of being kept here.
        EmailUtils.sendEmail(
                EmailUtils.getEmailServerConfigurationFromStorage(),
                JsUtils.jsArrayToStringList(recipients),
                subject,
                message);
    }

    public void sendHtmlEmail(Map<?,?> recipients,
            String subject,
            String html,
            Map<?,?> images) throws Exception {
        // Image names and values are turned into strings, the map type sendHtmlEmail takes.
        Map<String, String> tmp = new HashMap<>();
        for (Map.Entry<?,?> entry : images.entrySet()) {
            tmp.put(entry.getKey().toString(), entry.getValue().toString());
        }
        EmailUtils.sendHtmlEmail(
                EmailUtils.getEmailServerConfigurationFromStorage(),
                JsUtils.jsArrayToStringList(recipients),
                subject,
                html,
                tmp);
    }

    public String getCatalogName(String catalogId) throws Exception {
        // The name comes from the cache without a database query.
        return Cache.getCachedCatalogInfo(catalogId).catalogName;
    }

    public String getCatalogId(String catalogName) throws Exception {
        String result = null;
        // An unknown name leaves result null, and the script gets null back instead of an
        // exception.
        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfoByName(catalogName);
        if (catInfo != null) {
            result = catInfo.catalogGuid;
        }
        return result;
    }

    public Gallery getGallery(String catalogId, String galleryId) throws Exception {
        // The gallery is found by its numeric id alone; catalogId is not consulted, and a
        // non-numeric galleryId throws NumberFormatException.
        return new DB().getGalleryById(Long.parseLong(galleryId));
    }

    /**
     * Return all galleries for the catalog.
     * @param catalogId
     * @throws Exception
     */
    public Gallery[] getGalleries(String catalogId) throws Exception {
        // Galleries are listed by the catalog's internal database id, not by its catalog id
        // string.
        List<Gallery> galleries = new DB().listAllGalleries(Cache.getCachedCatalogInfo(catalogId).internalId);
        return galleries.toArray(new Gallery[] {});
    }

    public void deleteGallery(String catalogId, String galleryId) throws Exception {
        DeleteGallery.deleteGallery(catalogId, galleryId);
    }

    public void updateGallery(String catalogId, Gallery gallery) throws Exception {
        // Validation comes first, so a malformed gallery is rejected before anything is written.
        Gallery.validateForUpdate(gallery);
        UpdateGallery.updateGallery(catalogId, gallery);
    }

    public String createGallery(String catalogId, Gallery gallery) throws Exception {
        Gallery.validateForCreate(gallery);

        // The create transaction needs the catalog's internal database id, not its catalog id
        // string.
        final long dbId = Cache.getCachedCatalogInfo(catalogId).internalId;

        // The transaction returns the stored gallery, whose id is returned below.
        gallery = new CreateGallery.CreateGalleryTransaction(dbId, gallery).execute();

        // The galleriesAdded counter is raised only after the transaction returns, so a failed
        // create leaves it unchanged.
        Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.galleriesAdded);

        return gallery.getGalleryId();
    }

    public void addAssetsToGallery(String catalogId, String galleryId, Map<?,?> assetIds) throws Exception {
        // The ids are wrapped in an assetsById query, since the gallery classes take a query
        // instead of an id list.
        new AddItemsToGallery(null, catalogId, galleryId, assetIdListToQuery(assetIds)).addGalleryUnchecked();
    }

    public void removeAssetsFromGallery(String catalogId, String galleryId, Map<?,?> assetIds) throws Exception {
        new RemoveItemsFromGallery(null, catalogId, galleryId, assetIdListToQuery(assetIds)).invoke_unchecked();
    }

    /**
     * Map values become the query's values in iteration order and the keys are ignored, e.g.
     * {"0":"a","1":"b"} gives ["a","b"]; the array is sized to the map, so every slot is filled.
     */
    private AssetQuery assetIdListToQuery(Map<?,?> assetIds) {
        AssetQuery query = new AssetQuery();
        AssetQueryTerm term = new AssetQueryTerm();
        query.setQueryTerm(term);
        term.setOperator(QueryOperator.assetsById);
        String[] values = new String[assetIds.size()];
        int i = 0;
        for (Object o : assetIds.values()) {
            values[i++] = o.toString();
        }
        term.setValues(values);
        return query;
    }

    public FieldDefinition[] getFieldDefinitions(String catalogId, Map<?,?> fieldNames, boolean getPredefinedValues) throws Exception {
        // A null fieldNames map is passed on as a null array instead of being converted.
        String[] fieldNamesArray = fieldNames != null ? JsUtils.jsArrayToStringArray(fieldNames) : null;
        Set<FieldDefinition> fieldDefs = GetFieldDefinitions.invoke_unchecked(catalogId, fieldNamesArray, getPredefinedValues);
        // The array order follows the set's iteration order.
        return fieldDefs.toArray(new FieldDefinition[fieldDefs.size()]);
    }

    /**
     * Convert an internal portfolio path to a filesystem path.
     * This function does not check for the existence of the file or directory.
     * @param internalPath
     * @throws Exception
     */
    public String convertToFilesystemPath(String internalPath) throws Exception {
        PortfolioPath p = new PortfolioPath(internalPath);
        // Only internal network paths are accepted; every other path type throws before any
        // resolution is tried.
        if (p.getType() != PortfolioPath.PathType.Internal_Network) {
            throw new Exception(internalPath + " is not a valid internal path.");
        }
        return NativeAgent.resolvePath(internalPath);
    }

    public MediaProcessingResponse processMedia(String catalogId,
            Asset asset,
            Map<?,?> mediaProcessingRequest) throws Exception {
        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);
        // The path acquired here must be released in the finally below whether processing succeeds
        // or throws, keeping acquire and release paired.
        String media = StorageUtil.acquirePathForAsset(asset, catInfo, true);
        try {
            return MediaProcessor.sendRequest(
                    JsUtils.jsToMediaProcessingRequest(mediaProcessingRequest, media));
        } finally {
            StorageUtil.releasePath(media, catInfo);
        }
    }

    /**
     * Catalog the file at the given absolute path as the asset with the given internal path.
     * For filesystem catalogs the file is first moved to the location the internal path resolves to.
     * @param catalogId
     * @param internalPath
     * @param pathToFile
     * @return always null
     * @throws Exception
     */
    public String catalogFile(String catalogId, String internalPath, String pathToFile) throws Exception {
        // Filesystem catalogs need the file moved to the place the internal path resolves to;
        // other catalogs pass the file itself to the cataloger as vaultContents.
        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);
        String ignoredPath = null; // in case we need to remove
        File vaultContents = null;
        if (catInfo.isFilesystem()) {
            File file = new File(pathToFile);
            PortfolioPath internalPortfolioPath = new PortfolioPath(internalPath);
            // Only the parent folder is resolved and must already exist; the file name is joined
            // on below.
            File resolvedParent = new File(NativeAgent.resolvePath(internalPortfolioPath.getParent().toString()));
            if (!resolvedParent.isDirectory()) {
                throw new Exception("directory " + resolvedParent + " does not exist or is not a directory");
            }
            // build the target path with Paths so the platform separator is used
            File resolved = Paths.get(resolvedParent.getAbsolutePath(),
                            PortfolioPath.relativePathHfsToPosix(internalPortfolioPath.getName())).toFile();
            ignoredPath = resolved.getAbsolutePath();
            // The target goes on the ignore list before the copy and stays there until cataloging
            // ends, so the file appearing there is not picked up on its own.
            ImplementationUtils.updateIgnoreListForFile(resolved.getAbsolutePath(), true);
            try {
                // Copy then delete moves the file; when the file already sits at the target it is
                // left alone, because deleting it would lose the only copy.
                if (!resolved.equals(file)) {
                    FileUtils.copyFile(file, resolved);
                    file.delete();
                } else {
                    log.warn(internalPath + " resolves to " + pathToFile + ". This can cause duplicates if it is in an autosync folder.");
                }
            } catch (Exception e) {
                // A failed copy takes the target off the ignore list before the error is rethrown,
                // since the finally below is never reached.
                ImplementationUtils.updateIgnoreListForFile(ignoredPath, false);
                throw e;
            }
        } else {
            vaultContents = new File(pathToFile);
        }
        // The cataloger is borrowed from the pool and must be handed back in the finally, even
        // when cataloging throws.
        Cataloger cataloger = CatalogerPool.catalogerForCatalog(catalogId);
        try {
            // updateIfModified lets an existing asset at this internal path be updated instead of
            // duplicated; for filesystem catalogs vaultContents is null.
            cataloger.catalogAsset(internalPath, vaultContents, Cataloger.EHandleExistence.updateIfModified, false);
        } finally {
            if (cataloger != null) {
                CatalogerPool.returnCataloger(cataloger);
            }
            // The target leaves the ignore list only after cataloging has finished.
            if (ignoredPath != null) {
                ImplementationUtils.updateIgnoreListForFile(ignoredPath, false);
            }
        }
        return null; // the catalog id of the new asset is not returned
    }

    // TODO: have to think about thread safety here
    // This object can be used for maintaining state
    // across invocations of the script.
    private final Map<String,Object> data = new HashMap<>();

    /**
     * The same map is returned on every call, so entries a script stores stay on this instance for
     * later runs.
     */
    public Map<String,Object> getData() {
        return data;
    }

    public User getUserByShortName(String shortName) throws Exception {
        // Looks the user up by short name with a new DB object on each call.
        return new DB().getUserForName(shortName);
    }

    /**
     * Runs an Add Suggested Keywords job on the assets matched by the query
     * and returns the result of the job run.
     *
     * @param catalogId
     * @param taskSettings
     *  A map of task setting names and values.
     * @param assetQuery
     *  Asset query for limiting the scope of the operation.
     * @throws Exception
     */
    public String suggestSmartKeywords(String catalogId,
            Map<?, ?> taskSettings,
            AssetQuery assetQuery) throws Exception {
        Task task = new Task();
        task.setType(TaskType.addSuggestedKeywords);
        List<Attribute> attributes = new ArrayList<>();
        // Each setting becomes a string attribute, e.g. {"a": 5} gives Attribute("a", "5").
        for (Map.Entry<?, ?> entry : taskSettings.entrySet()) {
            attributes.add(new Attribute(entry.getKey().toString(),
                    entry.getValue().toString()));
        }
        task.setSettings(attributes.toArray(new Attribute[attributes.size()]));
        Job job = new Job();
        // The job has one addSuggestedKeywords task, a description key, a zero time-zone offset
        // and preview images as its source.
        job.setDescription("JOB_TYPE_SUGGEST_KEYWORDS");
        job.setClientTimeZoneOffset(0);
        job.setSourceImage(SourceImage.preview);
        job.setTasks(new Task[] {task});
        // The job runs on the assets the query matches, as "script user", and its result string is
        // returned to the script.
        return new RunJob(null,
                catalogId,
                assetQuery,
                job).runJobUnchecked("script user");
    }

}
