/*
 * Checks in assets that the current user has checked out, after validating the catalog, the
 * session and the modifyAssetContents permission. Each requested asset is fetched from
 * ElasticSearch, and its first checkoutStatus value is compared with the caller's user id. For
 * each match, the new content is written to a temporary file and handed to a pooled cataloger. If
 * there is no new content, the latest vault version is recorded instead. The checkout flag is then
 * cleared, first in the DB and then in ElasticSearch, a version is created, and previews are
 * primed for the successful ids. The caller receives a map whose "failures" entry maps each failed
 * or missing asset id to a Result name.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built for a single call to invoke, because invoke removes entries from idToFileItem as it
 * consumes them.
 */
public class Checkin implements Invocable<Map<String,Object>> {

    private static final Logger log = LoggerFactory.getLogger(Checkin.class);
    private final String sessionId;
    private final String catalogId;
    /**
     * Holds the ids to check in; the single-asset constructor wraps its one id in a one-element
     * array.
     */
    private String[] assetIds;
    /**
     * Set only by the multi-asset constructor; maps an asset id to its uploaded file, and assets
     * without an entry keep their current content.
     */
    private Map<String,FileItem>idToFileItem;
    /**
     * Set only by the single-asset constructor, so at most one asset ever reads from this stream.
     */
    private InputStream contentStream;
    private final String comment;

    /**
     * Outcomes per asset, stored by name() as string values in the result maps.
     */
    private enum Result {
        ASSET_NOT_CHECKED_OUT,
        ASSET_CHECKED_OUT_BY_ANOTHER_USER,
        NOT_FOUND,
        SUCCESS,
        UNEXPECTED_ERROR
    }

    /**
     * Leaves contentStream null, so new content comes only from the matching FileItem.
     */
    public Checkin(String sessionId, String catalogId, String[] assetIds, Map<String,FileItem>idToFileItem, String comment) {
        this.sessionId=sessionId;
        this.catalogId=catalogId;
        this.assetIds=assetIds;
        this.idToFileItem=idToFileItem;
        this.comment = comment;
    }

    /**
     * Leaves idToFileItem null, so the stream is the only source of new content.
     */
    public Checkin(String sessionId, String catalogId, String assetId, InputStream contentStream, String comment) {
        this.sessionId=sessionId;
        this.catalogId=catalogId;
        this.assetIds=new String[]{assetId};
        this.contentStream=contentStream;
        this.comment=comment;
    }

    @Override
    public Map<String, Object> invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        ValidationUtils.checkNullParameter(assetIds, "assetIds");
        // Check that the user has permission to check in to the catalog
        SessionFactory.Session session=null;
        try {
            session = SessionFactory.getInstance().getSession(sessionId);
        } catch (InvalidCredentialsException e){
            throw new DamEspException(FaultCode.InvalidCredentials, e.getMessage(), e);
        }
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetContents);
        // get the field definitions
        DB db = new DB();
        // Field definitions loaded once and reused for versioning and re-indexing every asset in
        // the loop.
        Map<String,FieldDefinition> fieldDefsByName = db.getFieldDefinitionMap(catalogId);
        Map<String,String> allResults = new HashMap<>();
        // Get the current logged in user name and id
        Map<String, String> failures = new HashMap<>();
        String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
        Map <String,Object> user = new DB().getUserForUserName(userName);
        // Used below as a string: an asset passes only if checkoutStatus[0] equals this id, e.g.
        // "42" for id 42.
        Integer userId = (Integer) (user.get("id"));
        // get assetQuery
        AssetQuery assetQuery = new AssetQuery();
        AssetQueryTerm aqt = new AssetQueryTerm();
        aqt.setOperator(QueryOperator.assetsById);
        aqt.setValues(assetIds);
        assetQuery.setQueryTerm(aqt);
        // Only the checkout status and Filename fields are requested, and the results are
        // restricted to the given ids.
        AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, assetQuery, getResultOptions(), userName);
        Vault vault = null;
        try {
            // A single vault serves the whole loop; any creation failure ends the call before any
            // asset is touched.
            vault = VaultFactory.createForCatalog(catalogId);
        } catch (Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError,"Could not connect to vault (problem with Mongodb?)");
        }
        for (Asset asset: assets.getAssets()) {
            // The first value is the id of the user holding the checkout; null means the asset is
            // not checked out.
            String[] values = asset.getMultiValuesForName("com.dalveza.portfolio.checkoutStatus");
            //check that the current user checked this out
            if (null==values) {
                failures.put(asset.getAssetId(), Result.ASSET_NOT_CHECKED_OUT.name());
                allResults.put(asset.getAssetId(), Result.ASSET_NOT_CHECKED_OUT.name());
            }
            else if (values.length < 1)  {
                failures.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                allResults.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
            } else if (!values[0].equals(userId.toString())) {
                failures.put(asset.getAssetId(), Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
                allResults.put(asset.getAssetId(), Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
            } else {
                //update asset content..
                String contentVersion = null;
                FileItem fileItem = null;
                String filename = null;
                if (idToFileItem != null) {
                    // The entry is removed rather than read, so each upload is consumed once.
                    fileItem = idToFileItem.remove(asset.getAssetId());
                }
                try {
                    // With no new content, only the vault's latest version id is recorded, and no
                    // cataloger update happens.
                    if (fileItem == null && contentStream==null) {
                        // if no new file, use the latest content version from the vault
                        contentVersion = vault.getLatestAssetVersion(asset.getAssetId());
                    } else {
                        File workFile=null;
                        if (fileItem != null) {
                            try (InputStream is = fileItem.getInputStream()) {
                                workFile = writeStreamToTemporaryFile(is, asset);
                                // get the filename from the file item
                                filename = fileItem.getName();
                            } finally {
                                // Deletes the upload's backing storage even when writing the work
                                // file throws.
                                fileItem.delete();
                            }
                        } else {
                            // The stream is not closed here and stays the caller's responsibility.
                            workFile = writeStreamToTemporaryFile(contentStream, asset);
                        }

                        try{
                            updateAssetForNewContents(asset.getAssetId(), workFile.getAbsolutePath(), userName, filename);
                        } finally {
                            // Removes the temporary file and its folder whether or not the
                            // cataloger update succeeded.
                            deleteWorkfile(workFile);
                        }
                    }
                } catch (Exception e) {
                    log.error("unable to update asset content for asset id " + asset.getAssetId());
                    failures.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                    allResults.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                    if (contentVersion != null) {
                        try {
                            //revert version...
                           vault.removeAssetContent ( asset.getAssetId(), contentVersion);
                        } catch (Exception cleanupException) {
                            log.error("unable to clean up content for asset id " + asset.getAssetId(), cleanupException);
                        }
                    }
                    // Skips clearing the checkout, so the asset stays checked out to this user and
                    // can be checked in again.
                    continue;
                }
                // clear the checked out property
                Boolean success = false;
                try {
                    // The DB flag is cleared before ElasticSearch; if deleteCheckout throws, the
                    // flag is set back to true and the rethrown exception lands in the outer catch
                    // as UNEXPECTED_ERROR.
                    new DB.SetIsCheckedOutTransaction(asset.getAssetId(), false).execute();
                    try{
                        ElasticSearchServer.deleteCheckout(catalogId, asset.getAssetId());
                    } catch (Exception e) {
                        // reset 'isCheckedOut' because ElasticSearch failed to delete
                        // the record that says that this is checked out
                        new DB.SetIsCheckedOutTransaction(asset.getAssetId(), true).execute();
                        throw e;
                    }
                    success = true;
                    allResults.put(asset.getAssetId(), Result.SUCCESS.name());
                } catch(Exception e) {
                    failures.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                    allResults.put(asset.getAssetId(), Result.UNEXPECTED_ERROR.name());
                }
                // A versioning or re-indexing failure is only logged, and the asset keeps its
                // SUCCESS result.
                if (success) {
                    AssetVersion.AssetVersionCause cause = AssetVersion.AssetVersionCause.checkin;
                    try{
                        // a version is only created for vault-based catalogs
                        Asset versionedAsset = ImplementationUtils.createAssetVersionIfVaultBasedCatalog(
                                asset, cause, contentVersion, catalogId, userName, fieldDefsByName, comment);
                        ElasticSearchServer.saveAsset(versionedAsset, catalogId, fieldDefsByName, true);
                    }catch (Exception e){
                        log.error("Could not create version during asset checkin", e);
                    }
                }
            }
        }
        // prime asset previews after checkin success
        List<String> successfulIds = new ArrayList<>();
        // Collects the ids that ended with SUCCESS, so that previews are primed only for them.
        for (Map.Entry entry: allResults.entrySet()){
            try{
                if (((String)entry.getValue()).equals(Result.SUCCESS.name())){
                    successfulIds.add((String)entry.getKey());
                }
            }catch(Exception e){
                log.error("Couldn't prime preview for asset", e);
            }
        }
        // Runs even when no asset succeeded, passing an empty id array.
        new PrimeAssetPreviews(sessionId, catalogId, successfulIds.toArray(new String[successfulIds.size()])).invoke();
        // Compares the hit count with the number of requested ids. For example, if ids 1, 2 and 3
        // are requested and only 1 and 2 are found, id 3 ends up in failures as NOT_FOUND.
        if (assets.getTotalNumberOfAssets() != assetQuery.getQueryTerm().getValues().length) {
            // there were ids passed in that didn't return results: not found...?
            Set<String> notFoundIds = new HashSet<>(Arrays.asList(assetQuery.getQueryTerm().getValues()));
            // remove ids that already have a result
            notFoundIds.removeAll(allResults.keySet());
            // add remaining ones to failures
            for (String k: notFoundIds) {
                allResults.put(k, Result.NOT_FOUND.name());
                failures.put(k, Result.NOT_FOUND.name());
            }
        }

        // Only failures are returned; an asset with no entry in it was checked in.
        Map<String,Object> r = new HashMap<String,Object>();
        r.put("failures", failures);
        return r;
    }

    /**
     * Write the input stream to a temporary file
     * @param is  input stream containing the new content
     * @param asset  the asset
     * @return   the temporary file
     * @throws Exception  if there is a problem writing stream to file
     */
    static private File writeStreamToTemporaryFile(InputStream is, Asset asset) throws Exception {
        // write contents into a temporary file
        // subfolder is a random UUID
        File folder = new File (GlobalSettingsManager.getWorkFolder(true)+File.separator+ UUID.randomUUID().toString());
        // A random UUID subfolder keeps concurrent check-ins of files with the same name apart.
        folder.mkdir();
        // use the asset's filename for the temporary file
        File result = new File(folder.getAbsolutePath()+File.separator+asset.getSingleValueForName("Filename"));
        try(FileOutputStream out = new FileOutputStream(result)) {
            IOUtils.copy(is, out);
        }
        // the input stream is left open for the caller to close
        return result;
    }

    /**
     * Delete temporary work file together with its parent folder
     * @param workfile  the temporary file to delete
     * @throws Exception  if there is a problem deleting the file
     */
    static private void deleteWorkfile(File workfile) throws Exception {
        // Deletes the whole parent folder, which is the UUID folder created by
        // writeStreamToTemporaryFile.
        File parent = workfile.getParentFile();
        if (parent != null) {
            FileUtils.deleteFolderStructure(parent, true);
        }
    }

    /**
     * Limits the ElasticSearch fetch to the two fields invoke reads: checkout status and Filename.
     */
    private AssetQueryResultOptions getResultOptions() {
        AssetQueryResultOptions o = new AssetQueryResultOptions();
        Set<String> fields = new HashSet<String>();
        fields.add("com.dalveza.portfolio.checkoutStatus");
        fields.add("Filename");
        o.setFieldNames(fields.toArray(new String[fields.size()]));
        return o;
    }

    private void updateAssetForNewContents(String assetId, String path, String userName, String uploadFilename) throws DamEspException{
        // The cataloger is borrowed from a per-catalog pool and given back in the finally block on
        // every path.
        Cataloger cataloger = null;
        try {
            cataloger = CatalogerPool.catalogerForCatalog(catalogId);
            cataloger.setUsername(userName);
            Set<String> fieldNames = new HashSet<>();
            fieldNames.add("Path");
            fieldNames.add("Filename");
            Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, fieldNames, userName);
            String existingPath = asset.getSingleValueForName("Path");
            String existingFilename = asset.getSingleValueForName("Filename");
            // if the uploaded/browser filename matches, but differs from the
            // database filename in case only, use the uploaded filename
            if (uploadFilename != null && uploadFilename.equalsIgnoreCase(existingFilename) && (uploadFilename.compareTo(existingFilename) != 0)) {
                // strip last path segment and replace with chosen filename:
                int pos = existingPath.lastIndexOf(":");
                existingPath = existingPath.substring(0,pos+1)+uploadFilename;
            }

            cataloger.updateAssetById(assetId,existingPath,path,false,true,false,false,false,true);
        } catch (Exception e) {
            // Any failure, including in pool lookup or the asset query, is wrapped as
            // UnexpectedError so that invoke's catch records UNEXPECTED_ERROR.
            throw new DamEspException(FaultCode.UnexpectedError, "unable to update asset" + path, e);
        } finally {
            CatalogerPool.returnCataloger(cataloger);
        }
    }
}
