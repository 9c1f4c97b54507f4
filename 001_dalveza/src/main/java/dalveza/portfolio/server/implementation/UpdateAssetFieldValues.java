/*
 * Applies a batch of field-value changes to every asset that a query matches in one catalog.
 * invoke checks the session, the permissions and each change against the catalog's field
 * definitions, collects the matching asset ids from ElasticSearchServer, then calls
 * updateFieldValuesForSingleAsset for each id. That method holds a per-asset operation lock, loads
 * the asset, adds any changes from an optional ChangeBuilder, and sends the asset down the vault
 * path or the filesystem path. Both paths edit the asset in memory through applyChangesInMemory
 * and updateAssetForFieldValuesChange before saving it. The filesystem path may also rename the
 * file on disk and embed metadata into it.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.AssetOperationSerializer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.trigger.event.MetadataUpdatedEvent;
import dalveza.portfolio.server.usage.UsageUtils;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.SystemFields;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command object: the constructor stores the request parameters and invoke runs the whole
 * update, always returning null on success.
 */
public class UpdateAssetFieldValues implements Invocable<Void>
{
    private static final Logger log = LoggerFactory.getLogger(UpdateAssetFieldValues.class);
    
    /**
     * Callback that derives extra changes from the loaded asset. updateFieldValuesForSingleAsset
     * appends its result to the caller's changes; a null builder or a null result adds nothing.
     * invoke always passes null.
     */
    public interface ChangeBuilder
    {
        FieldValuesChange[] buildChanges(Asset asset) throws DamEspException;
    }
    
    private String sessionId;
    private String catalogGuid;
    private AssetQuery query;
    private FieldValuesChange[] changes;
    /**
     * When true, invoke demands an extra permission, and the filesystem path may write metadata
     * into the asset's file.
     */
    private boolean doEmbed;
    /**
     * Passed to ImplementationUtils.checkValidQuery; the five-argument constructor sets it to
     * false.
     */
    private boolean validateQuery;
    public UpdateAssetFieldValues(String sessionId,
                                  String catalogId, AssetQuery query,
                                  FieldValuesChange[] changes,
                                  boolean doEmbed)
    {
        // Delegates with validateQuery set to false.
        this(sessionId, catalogId, query, changes, doEmbed, false);
    }

    public UpdateAssetFieldValues(String sessionId,
                                  String catalogId, AssetQuery query,
                                  FieldValuesChange[] changes,
                                  boolean doEmbed, boolean validateQuery)
    {
        this.sessionId = sessionId;
        this.catalogGuid = catalogId;
        this.query = query;
        this.changes = changes;
        this.doEmbed = doEmbed;
        this.validateQuery = validateQuery;
    }
    
    @Override
    public Void invoke() throws DamEspException
    {
        log.debug("UpdateAssetFieldValues.invoke");
            
        // Usage is logged before any validation, so rejected requests are logged as well.
        UsageUtils.logUpdateAssetFieldValues(catalogGuid, query, changes);
        
        ImplementationUtils.checkValidCatalog(catalogGuid);
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogGuid);
        ValidationUtils.checkNullParameter(query, "query");
        ImplementationUtils.checkValidQuery(catalogGuid, query, validateQuery);
        // A null array fails here, and an empty array fails just below, so each later loop sees at
        // least one change.
        ValidationUtils.checkNullParameter(changes, "changes");
        if (changes.length == 0)
        {
            throw new DamEspException(FaultCode.InvalidParameters, "changes parameter is empty");
        }
        
        ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.modifyAssetProperties);
        
        // Read once up front but enforced only when a Filename change appears in the loop below.
        boolean canMoveAssets = false;
        try
        {
            canMoveAssets = session.hasPermission(catalogGuid, UserPermission.canMoveAssets);
        }
        catch (EspException e)
        {
            // hasPermission reports EspException, which this method must convert into the
            // DamEspException it declares.
            throw DamEspException.damEspExceptionForEspException(e);
        }
        
        // Supplies the internalId used to load field definitions and is passed unchanged to every
        // per-asset update.
        Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogGuid);

        
        // Embedding is allowed with modifyAssetContents, or, when that check fails with
        // InsufficientPrivileges only, with canEmbedMetadata instead. Any other fault from the
        // first check is rethrown as is.
        if (doEmbed)
        {
            try
            {
                ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.modifyAssetContents);
            }
            catch (DamEspException e)
            {
                if (e.getFaultCode() != FaultCode.InsufficientPrivileges)
                    throw e;
                ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.canEmbedMetadata);
            }
        }
                
        DB db = new DB();
        // Keyed by system name; every change is looked up by its getFieldName, and the same map is
        // passed to each per-asset update.
        Map<String, FieldDefinition> fieldDefsBySystemName = db.getFieldDefinitionMap(catalogInfo.internalId);
        // Stays null unless a Filename change exists. If several appear, the last one in the array
        // wins, since the loop overwrites it.
        String newFilename = null;
        for (FieldValuesChange change : changes)
        {
            FieldDefinition fieldDef =  fieldDefsBySystemName.get(change.getFieldName());
            if (fieldDef == null)
                throw new DamEspException(FaultCode.InvalidParameters, "no field definition found for " + change.getFieldName());
            // A field limited to predefined values whose list is null or empty gets its values
            // loaded from the database first, so that validation has a list to check against.
            if (fieldDef.getUsePredefinedOnly() && (fieldDef.getPredefinedValues() == null || fieldDef.getPredefinedValues().isEmpty()))
            {
                // a predefined-values-only field without loaded values needs its values fetched before validation
                try
                {
                    Set<FieldDefinition> fieldDefsToPopulate = new HashSet<FieldDefinition>();
                    fieldDefsToPopulate.add(fieldDef);
                    db.populatePredefinedValues(fieldDefsToPopulate, false);
                }
                catch (Exception e)
                {
                    throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve predefined values from database", e);
                }
            }
            
            try
            {
                // Any validation failure becomes InvalidParameters while keeping the original
                // message and cause.
                DtoUtils.validateFieldValuesChange(change, fieldDef);
            }
            catch (Exception e)
            {
                throw new DamEspException(FaultCode.InvalidParameters, e.getMessage(), e);
            }
            
            // A Filename change means a rename, so it needs canMoveAssets, and only the first new
            // value becomes the target name.
            if ("Filename".equals(change.getFieldName()))
            {
                if (false == canMoveAssets)
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "user not allowed to move assets");
                newFilename = change.getNewValues()[0];
            }
        }

        AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
        resultOptions.setStartingIndex(0);
        
        List<String> assetIds = new ArrayList<String>();
        try
        {
            // A page size of -1 together with an empty field-name list asks for every match with
            // no field data. The reader only collects ids.
            resultOptions.setPageSize(-1);
            resultOptions.setFieldNames(new String[0]);
            AssetIdsQueryReader reader = new AssetIdsQueryReader();
            ElasticSearchServer.processAssets(catalogGuid, query, resultOptions, reader);
            assetIds = reader.ids;
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        // Assets are updated one at a time. An exception on one asset leaves the earlier ones
        // saved and the later ones untouched.
        for (String assetId : assetIds)
        {
            updateFieldValuesForSingleAsset(assetId, catalogInfo, changes, fieldDefsBySystemName, doEmbed, newFilename, session.getUsernameLowerCase(), null);
        }
        
        // This counter is bumped once more here, in addition to the per-asset bumps made inside
        // updateFieldValuesForSingleAsset.
        Cache.incrementChangeStatusNumber(catalogGuid, ChangeStatusType.itemsModified);

         return null;
    }
    
    /**
     * Vault update for one asset. It rejects assets checked out by another user or locked, edits
     * the asset in memory, rejects a rename onto an existing path, then saves and records a
     * version.
     */
    private static void updateFieldValuesForSingleAsset_Vault(
        Cache.CatalogInfo catalogInfo,
        Asset asset,
        List<FieldValuesChange> changesList,
        Map<String, FieldDefinition> fieldDefsBySystemName,
        String newFilename,
        String username
        
    ) throws DamEspException
    {
        boolean isCheckedOutByAnother = false;
        boolean isCheckedOutByThisUser = false;
        try
        {
            // The name is compared with an exact equals against username. invoke passes the
            // lowercase form, so for example "alice" against "bob" counts as checked out by
            // another user.
            String checkedOutByUsername = ElasticSearchServer.getUsernameForCheckedOutBy(catalogInfo.catalogGuid, asset.getAssetId());
            if (checkedOutByUsername != null)
            {
                isCheckedOutByThisUser = username.equals(checkedOutByUsername);
                isCheckedOutByAnother = ! isCheckedOutByThisUser;
            }
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "ElasticSearchServer, unknown error.");
        }
            
        if (isCheckedOutByAnother)
            throw new DamEspException(FaultCode.FileCheckedOut, "Cannot update properties; asset is checked out by another user.");
        
        // The lock is checked only after the checkout check passes, so a locked asset that another
        // user has checked out reports FileCheckedOut.
        boolean isLocked = ImplementationUtils.checkIsLocked(catalogInfo.catalogGuid, asset.getAssetId());
        if (isLocked)
            throw new DamEspException(FaultCode.FileLocked, "Cannot update properties; asset is locked.");
        
        applyChangesInMemory(changesList, asset, fieldDefsBySystemName, newFilename, username);
        if (newFilename != null)
        {
            // ensure no asset exists in database with new path
            PortfolioPath newPath = new PortfolioPath(asset.getSingleValueForName("Path")).getParent();
            newPath = newPath.appendSingleComponent(newFilename);
            Asset match = ElasticSearchServer.getAssetByPath(catalogInfo.catalogGuid, newPath.getPath(), null);
            if (match != null && ! match.getAssetId().equals(asset.getAssetId()))
            {
                throw new DamEspException(FaultCode.DuplicateFile, "can't rename, file already exists: " + newPath.toString());
            }
        }

        // Save the changes to the asset
        try
        {
            // When this user holds the checkout, the index record is not saved, but a version is
            // still created from the edited asset.
            if (! isCheckedOutByThisUser)
                ElasticSearchServer.saveAsset(asset, catalogInfo.catalogGuid, fieldDefsBySystemName, false);
            
            ImplementationUtils.createAssetVersionIfVaultBasedCatalog(
                asset,
                AssetVersion.AssetVersionCause.edited,
                null,
                catalogInfo.catalogGuid,
                username,
                fieldDefsBySystemName,
                null
            );
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
    
    /**
     * Returns true as soon as any change names a field whose definition is embeddable. Names with
     * no definition are skipped instead of failing.
     */
    private static boolean wereEmbeddableFieldsChanged(List<FieldValuesChange> changesList, Map<String, FieldDefinition> fieldDefsBySystemName)
    {
        boolean result = false;
        for (FieldValuesChange change : changesList)
        {
            FieldDefinition fieldDef = fieldDefsBySystemName.get(change.getFieldName());
            if (fieldDef != null && fieldDef.isEmbeddable())
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Filesystem update for one asset. It may rename and embed into the real file, then always
     * saves the asset. A file-access error that does not block a rename is raised only after the
     * save.
     */
    private static void updateFieldValuesForSingleAsset_Filesystem(
        Cache.CatalogInfo catalogInfo,
        Asset asset,
        List<FieldValuesChange> changesList,
        boolean doEmbed,
        Map<String, FieldDefinition> fieldDefsBySystemName,
        String newFilename,
        String username)
        throws DamEspException
    {
        // Captured before the in-memory edit, because applyChangesInMemory rewrites Path on a
        // rename while the file on disk still sits at the old location.
        PortfolioPath oldDbPath = new PortfolioPath(asset.getSingleValueForName("Path"));
        applyChangesInMemory(changesList, asset, fieldDefsBySystemName, newFilename, username);
        // Embedding stays on only if at least one changed field is embeddable, so edits to other
        // fields never touch the file.
        if (doEmbed)
            doEmbed = wereEmbeddableFieldsChanged(changesList, fieldDefsBySystemName);
        PortfolioPath newDbPath = new PortfolioPath(asset.getSingleValueForName("Path"));
        // A PlaceHolder value of "1" skips all file work. A rename then changes only the stored
        // Path fields, which are still saved.
        boolean isPlaceholder = "1".equals(asset.getSingleValueForName("PlaceHolder"));
        
        DamEspException accessToFileException = null;
    
        File file = null;
        // The real file is resolved only when a rename or an embed needs it.
        if ((newFilename != null || doEmbed) && ! isPlaceholder)
        {
            try
            {
                // A resolve failure is swallowed, so file stays null and is reported as
                // FileNotFound just below.
                String tmp = NativeAgent.resolvePath(oldDbPath.toString());
                file = new File(tmp);
            }
            catch (Exception e)
            {
            }
            
            // verify that file exists and is writable
            if (null == file || false == file.exists())
            {
                String missingPath = (null != file) ? file.getAbsolutePath() : oldDbPath.toString();
                accessToFileException = new DamEspException(FaultCode.FileNotFound, "file " + missingPath + " does not exist");
            }
            else if (false == FileUtils.isWritable(file))
            {
                accessToFileException = new DamEspException(FaultCode.InsufficientPrivileges, "cannot write to file " + file.getAbsolutePath());
            }

            // An inaccessible file turns embedding off, but the error is kept and thrown after the
            // asset is saved at the end.
            if (null != accessToFileException)
                doEmbed = false;
            
            if (null != newFilename)
            {
                // file must be writable to be renamed...
                if (null != accessToFileException)
                    throw accessToFileException;
                
                // The target is built from the resolved absolute file path, not from the catalog
                // Path, so the duplicate check and the rename both act on the real directory.
                PortfolioPath newPath =  new PortfolioPath(file.getAbsolutePath()).getParent();
                newPath = newPath.appendSingleComponent(newFilename);
                File newFile = new File(newPath.toString());
                if (newFile.exists())
                {
                    throw new DamEspException(FaultCode.DuplicateFile, "can't rename, file already exists: " + newPath.toString());
                }
                file.renameTo(newFile);
                file = newFile;
            }
        }

        if (doEmbed && ! isPlaceholder)
        {
            if (accessToFileException != null)
                throw accessToFileException;
            // The type is judged from the new path, so a rename that changes the extension decides
            // which file types are embeddable.
            if (isEmbeddableFileType(newDbPath))
            {
                // ignore changes to this file while the metadata is being embedded
                ImplementationUtils.updateIgnoreListForFile(file.getAbsolutePath(), true); 
                try
                {
                    // embed the metadata
                    new MetadataEmbedder().embed(
                        catalogInfo.catalogGuid,
                        newDbPath.toString(), 
                        asset,
                        new DB().getMetadataMappings(catalogInfo.internalId)
                    ); 
                    // Preview files get the embedded file's modification time only when the
                    // catalog has a preview base path, and only for the preview files that exist.
                    if (catalogInfo.basePreviewPath != null)
                    {
                        // Set the thumb/preview file time from the embedded file.
                        File preview = ServerPreviewUtils.getStillPreviewFile(catalogInfo.catalogGuid, asset.getAssetId());
                        if (preview != null)
                            preview.setLastModified(file.lastModified());
                        File moviePreview = ServerPreviewUtils.getVideoPreviewFile(catalogInfo.catalogGuid, asset.getAssetId());
                        if (moviePreview != null)
                            moviePreview.setLastModified(file.lastModified());
                    }
                    // Set the database last modified time from the embedded file.
                    String external = ImplementationUtils.resolvePath(newDbPath.toString());
                    long modified = new File(external).lastModified();
                    asset.setSingleValueForName("Last Modified", DateUtils.dateToString(new Date(modified), true));
                    try
                    {
                        // The watch-folder manager, if the catalog has one, is told about the
                        // modified asset. A failure here is converted and thrown, which skips the
                        // save.
                        WatchFolderManager.CatalogFolderManager manager = WatchFolderManager.instance().folderManagerForCatalog(catalogInfo.catalogGuid);
                        if (manager != null)
                            manager.notifyAssetModified(asset);
                    }
                    catch (Exception e)
                    {
                        throw DamEspException.damEspExceptionForException(e);
                    }
                }               
                catch (Exception e)
                {
                   throw DamEspException.damEspExceptionForException(e);
                }
                finally
                {
                    ImplementationUtils.updateIgnoreListForFile(file.getAbsolutePath(), false);
                }
            }
        }
        
        // Save the changes to the asset
        try
        {
            // The save runs after any rename and embed, so a failure in those steps leaves the
            // index record unchanged.
            ElasticSearchServer.saveAsset(asset, catalogInfo.catalogGuid, fieldDefsBySystemName, false);
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "error updating asset", e);
        }
        

        // Raised here so that the metadata edit is stored even though the file could not be
        // reached.
        if (null != accessToFileException)
            throw accessToFileException;
    }
    
    /**
     * Field names treated as never embeddable when deciding whether a vault asset has metadata
     * changes still to embed. The set also includes every name in
     * SystemFields.nonElasticSearchFields.
     */
    private static final Set<String> NON_EMBEDDABLE_FIELDS;
    
    static
    {
        NON_EMBEDDABLE_FIELDS = new HashSet<>();
        NON_EMBEDDABLE_FIELDS.add("CorruptFile");
        NON_EMBEDDABLE_FIELDS.add("Created");
        NON_EMBEDDABLE_FIELDS.add("Document Text");
        NON_EMBEDDABLE_FIELDS.add("Extension Win");
        NON_EMBEDDABLE_FIELDS.add("File Size");
        NON_EMBEDDABLE_FIELDS.add("Flags");
        NON_EMBEDDABLE_FIELDS.add("Last Modified");
        NON_EMBEDDABLE_FIELDS.add("FullyCataloged");
        NON_EMBEDDABLE_FIELDS.add("PlaceHolder");
        NON_EMBEDDABLE_FIELDS.add("Last Updated");
        NON_EMBEDDABLE_FIELDS.add("Updated By");
        NON_EMBEDDABLE_FIELDS.add("Volume");
        NON_EMBEDDABLE_FIELDS.add("Thumbnail Size");
        NON_EMBEDDABLE_FIELDS.addAll(SystemFields.nonElasticSearchFields);
    }
    
    /**
     * True if any change names a field outside NON_EMBEDDABLE_FIELDS. For example, a "Keywords"
     * change gives true, while changes only to "Flags" and "Volume" give false. Unlike
     * wereEmbeddableFieldsChanged, it checks names only and ignores field definitions.
     */
    private static boolean hasChangesToPotentiallyEmbeddableFields(List<FieldValuesChange> changes)
    {
        boolean result = false;
        for (FieldValuesChange change : changes)
        {
            if (! NON_EMBEDDABLE_FIELDS.contains(change.getFieldName()))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Public per-asset entry point, used by invoke and usable with a ChangeBuilder. Because
     * Long.valueOf parses assetId, a non-numeric id fails before any work starts. The operation
     * started here is always ended in the finally block.
     */
    public static void updateFieldValuesForSingleAsset(
        String assetId,
        Cache.CatalogInfo catalogInfo,
        FieldValuesChange[] changes,
        Map<String, FieldDefinition> fieldDefsBySystemName,
        boolean doEmbed,
        String newFilename,
        String username,
        ChangeBuilder changeBuilder
    ) throws DamEspException
    {
        AssetOperationSerializer aos = AssetOperationSerializer.instanceOf();
        String operationKey = aos.startOperation(catalogInfo.catalogGuid, Long.valueOf(assetId), "updateAssetProperties");
        try
        {
            Asset asset = null;
    
            // The asset is loaded with every field the catalog defines, so any change can read the
            // asset's current values.
            asset = ElasticSearchServer.getAssetById(catalogInfo.catalogGuid, String.valueOf(assetId), fieldDefsBySystemName.keySet(), username);
            
            List<FieldValuesChange> changesList = new ArrayList<FieldValuesChange>();
            // Unlike invoke, this method accepts null changes, so a caller can rely on the
            // ChangeBuilder alone.
            if (changes != null)
                changesList.addAll(Arrays.asList(changes));
            
            if (null != changeBuilder)
            {
                FieldValuesChange[] builtChanges = changeBuilder.buildChanges(asset);
                if (builtChanges != null)
                    changesList.addAll(Arrays.asList(builtChanges));
            }
    
            // With no changes at all, nothing is saved, audited or counted, but the trigger event
            // below is still dispatched.
            if (! changesList.isEmpty())
            {
                try
                {
                    if (catalogInfo.isVault())
                    {
                        updateFieldValuesForSingleAsset_Vault(catalogInfo, asset, changesList, fieldDefsBySystemName, newFilename, username);
                        // After a successful vault save, the asset is flagged as having unembedded
                        // metadata changes, but only if some changed field is outside
                        // NON_EMBEDDABLE_FIELDS.
                        if (hasChangesToPotentiallyEmbeddableFields(changesList))
                        {
                            try
                            {
                                (new DB.SetHasUnembeddedMetadataChangesTransaction(asset.getAssetId(), true)).execute();
                            }
                            catch (Exception e)
                            {
                                throw DamEspException.damEspExceptionForException(e);
                            }
                        }
                    }
                    else
                    {
                        updateFieldValuesForSingleAsset_Filesystem(catalogInfo, asset, changesList, doEmbed, fieldDefsBySystemName, newFilename, username);
                    }
                    // Read after the update, so a rename is audited under the new file name.
                    String filename = asset.getSingleValueForName("Filename");
                    Audit.recordAssetFieldValuesChanged(catalogInfo.catalogGuid, assetId, filename, username);
                }
                finally
                {
                    // Counted even when the update throws, since the asset may already be partly
                    // changed.
                    Cache.incrementChangeStatusNumber(catalogInfo.catalogGuid, ChangeStatusType.itemsModified);
                }
            }      
        }
        finally
        {
            aos.endOperation(operationKey);    
        }
        
        // Generate a trigger event.
        new MetadataUpdatedEvent(catalogInfo.catalogGuid, assetId, Arrays.asList(changes)).dispatch();
    }
    
    /**
     * Applies one change to the in-memory asset according to its action. An action that matches
     * none of these branches leaves the asset unchanged.
     */
    private static void updateAssetForFieldValuesChange(Asset asset, FieldValuesChange change, FieldDefinition fieldDef) throws DamEspException
    {
        if (FieldValuesChangeAction.add.equals(change.getAction()))
        {
            // new values should be added to existing values based on case-insensitive compare
            if (! fieldDef.isMultivalued())
                throw new DamEspException(FaultCode.InvalidOperation, "add action invalid for single valued fields");
            // Only multivalued fields reach this call. addAllValues merges the new values with the
            // existing ones without case-only duplicates.
            addAllValues(change.getNewValues(), fieldDef, asset);
        }
        else if (FieldValuesChangeAction.replaceAllValues.equals(change.getAction()))
        {
            // new values should replace all existing values
            if (null == change.getNewValues() ||
                change.getNewValues().length == 0 || 
                (! fieldDef.isMultivalued() &&  change.getNewValues().length != 1))
                throw new DamEspException(FaultCode.InvalidOperation, "invalid newValues array for " + fieldDef.getSystemName());
            // Values are cleared before adding. Because the check above rejects empty arrays, the
            // field is never left empty by this action.
            asset.removeAllValuesForName(fieldDef.getSystemName());
            addAllValues(change.getNewValues(), fieldDef, asset);
        }
        else if (FieldValuesChangeAction.deleteAllValues.equals(change.getAction()))
        {
            // delete all existing values for field
            asset.removeAllValuesForName(fieldDef.getSystemName());
        }
        else if (FieldValuesChangeAction.delete.equals(change.getAction()))
        {
            // existing values should be removed if match case-insensitive
            Map<String, String> normalizedToValue = getNormalizedValueMapForField(fieldDef, asset);

            boolean changed = false;
            for (String value : change.getExistingValues())
            {
                String normalized = normalizeValueForFieldDefinition(fieldDef, value);
                if (normalizedToValue.remove(normalized) != null)
                    changed = true;
            }
            if (changed) // don't pointlessly rewrite asset with no changes
                asset.setValuesForName(fieldDef.getSystemName(), normalizedToValue.values().toArray(new String[0]));

        }
        else if (FieldValuesChangeAction.replace.equals(change.getAction()))
        {
            // existing values should all be replaced by new values
            if (change.getNewValues() == null ||
                change.getNewValues().length == 0 || 
                (! fieldDef.isMultivalued() &&  change.getNewValues().length != 1))
                throw new DamEspException(FaultCode.InvalidOperation, "invalid new values for replace change action for field " + fieldDef.getSystemName());
            // existing values should be removed if match case-insensitive
             Map<String, String> normalizedToValue = getNormalizedValueMapForField(fieldDef, asset);

            boolean changed = false;
            // Same matching as delete. New values are added only if at least one existing value
            // was removed, so existing ["Red"] with existing ["green"] and new ["Yellow"] leaves
            // the asset unchanged.
            for (String value : change.getExistingValues())
            {
                String normalized = normalizeValueForFieldDefinition(fieldDef, value);
                if (normalizedToValue.remove(normalized) != null)
                    changed = true;
            }
            if (changed)
            {
                asset.setValuesForName(fieldDef.getSystemName(), normalizedToValue.values().toArray(new String[0]));
                addAllValues(change.getNewValues(), fieldDef, asset);
            }
        } 
        else if (FieldValuesChangeAction.append.equals(change.getAction()))
        {
            if (fieldDef.isMultivalued())
                throw new DamEspException(FaultCode.InvalidOperation, "append operation invalid for multivalued field " + fieldDef.getSystemName());
            // Only field types 0 and 5 may be appended to.
            if (fieldDef.getType() != 0 && fieldDef.getType() != 5)
                throw new DamEspException(FaultCode.InvalidOperation, "append operation invalid for non-string field " + fieldDef.getSystemName());
            
            String currentValue = asset.getSingleValueForName(fieldDef.getSystemName());
            if (currentValue == null)
                currentValue = "";
            // Values are joined with one space unless the current text is empty or already ends in
            // a space. For example, "Hello" plus ["World","Again"] gives "Hello World Again".
            for (String newValue : change.getNewValues())
            {
                if (currentValue.length() > 0 && !currentValue.endsWith(" "))
                        currentValue += " ";
                currentValue += newValue;
            }
            // Types other than 5 are cut to maxLength, so with maxLength 8 the result above
            // becomes "Hello Wo".
            if (fieldDef.getType() != 5 && currentValue.length() > fieldDef.getMaxLength())
                currentValue = currentValue.substring(0, fieldDef.getMaxLength());
            asset.setSingleValueForName(fieldDef.getSystemName(), currentValue);
        } 
    }
    
    /**
     * Returns the current values as a set, which drops exact duplicates and loses their order. A
     * field with no values gives an empty set.
     */
    private static Set<String> getValueSetForName(String name, Asset asset)
    {
        String[] existingValuesArray = asset.getMultiValuesForName(name);
        Set<String> existingValues = new HashSet<String>();
        if (existingValuesArray != null)
        {
            for (String value: existingValuesArray)
                existingValues.add(value);
        }

        return existingValues;
    }

    /**
     * Produces the key used to match values. Type 3 keeps the first 16 characters if getShowTime
     * is true and 10 otherwise, and a shorter string makes substring throw. Type 2 round-trips
     * through Double, so "1.50" and "1.5" both become "1.5". Type 1 round-trips through Long, so
     * "007" becomes "7". Unparseable numbers are logged and kept unchanged. Every other type is
     * lowercased.
     */
    private static String normalizeValueForFieldDefinition(FieldDefinition fieldDef, String value)
    {
        String result = value;
        if (fieldDef.getType() == 3)
        {
            int numCharsToMatch = fieldDef.getShowTime() ? 16 : 10;
            result = value.substring(0, numCharsToMatch);
        }
        else if (fieldDef.getType() == 2)
        {
            try
            {
                result = String.valueOf(Double.valueOf(value));
            }
            catch (Exception e)
            {
                log.warn("Invalid decimal value: " + value);
            }
         }
        else if (fieldDef.getType() == 1)
        {
            try
            {
                result = String.valueOf(Long.valueOf(value));
            }
            catch (Exception e)
            {
                log.warn("Invalid integer value: " + value);
            }
         }
        else
        {
            result = value.toLowerCase();
        }
        
        return result;
    }

    /**
     * Maps each normalized value to its original spelling. If two existing values normalize alike,
     * the later one wins, so a delete or replace rewrite keeps only one of them.
     */
    private static Map<String, String> getNormalizedValueMapForField(FieldDefinition fieldDef, Asset asset)
    {
        String[] existingValuesArray = asset.getMultiValuesForName(fieldDef.getSystemName());
        Map<String, String> result = new HashMap<String, String>();
        if (existingValuesArray != null)
        {
            for (String value : existingValuesArray)
                result.put(normalizeValueForFieldDefinition(fieldDef, value), value);
        }

        return result;
    }
    

    /**
     * Rejects null entries. Type 3 must parse with DateUtils.stringToDate2, type 2 as a Double,
     * type 1 as a Long, and type 7 must be exactly "true" or "false", so "TRUE" fails. Other types
     * accept any non-null string.
     */
    public static void validateValues(String[] values, FieldDefinition fieldDef) throws DamEspException
    {
        for (String v : values)
        {
            if (v == null)
                throw new DamEspException(FaultCode.InvalidParameters, "null value for field " + fieldDef.getSystemName());
            boolean isValid = true;
            switch (fieldDef.getType())
            {
            case 3:
                if (null == DateUtils.stringToDate2(v))
                    isValid = false;
                break;
            case 2:
                try
                {
                    Double.valueOf(v);
                }
                catch (Exception e)
                {
                    isValid = false;
                }
                break;
            case 1:
                try
                {
                    Long.valueOf(v);
                }
                catch (Exception e)
                {
                    isValid = false;
                }
                break;
            case 7:
                if (! ("false".equals(v) || "true".equals(v)))
                    isValid = false;
                break;
            }
            if (false == isValid)
                throw new DamEspException(FaultCode.InvalidParameters, "illegal value '" + v + "' for field " + fieldDef.getSystemName());
        }
    }

    /**
     * Validates, then writes the values. A null or empty array returns early without validating.
     */
    private static void addAllValues(String[] values, FieldDefinition fieldDef, Asset asset) throws DamEspException
    {
        if (values == null || values.length == 0)
            return;
        
        validateValues(values, fieldDef);
            
        if (! fieldDef.isMultivalued())
        {
            // A single-valued field keeps only the first value and overwrites whatever was there.
            asset.setValuesForName(fieldDef.getSystemName(), new String[] {values[0]});
        }
        else if (fieldDef.getType() == 4)
        {
            // For multivalued type 4, any existing values are replaced by exactly two entries, and
            // the second repeats the first when only one value is given.
            String[] urlValues=new String[2];
            urlValues[0]= values[0];
            urlValues[1]= values.length > 1 ? values[1] : values[0];
            asset.setValuesForName(fieldDef.getSystemName(), urlValues);
        }
        else
        {
            Set<String> existingValues = getValueSetForName(fieldDef.getSystemName(), asset);
            Set<String> existingValuesToRemove = new HashSet<String>();

            // Case-insensitive merge in which the incoming spelling replaces an existing value
            // that differs only by case. For example, {"Red","blue"} plus ["BLUE","green"] gives
            // {"Red","BLUE","green"}. The result comes from a HashSet, so its order is not
            // preserved.
            for (String value : values)
            {
                String valueLC = value.toLowerCase();
                for (String existingValue : existingValues)
                {
                    if (valueLC.equals(existingValue.toLowerCase()))
                    {
                        if (!value.equals(existingValue))
                            existingValuesToRemove.add(existingValue);
                    }
                }
                existingValues.removeAll(existingValuesToRemove);
                existingValues.add(value);
                
            }
            asset.setValuesForName(fieldDef.getSystemName(), existingValues.toArray(new String[0]));
        }
    }
        
    /**
     * Delegates to MetadataEmbedder.isSupportedFileType with the path as a string.
     */
    private static boolean isEmbeddableFileType(PortfolioPath path)
    {
        return MetadataEmbedder.isSupportedFileType(path.toString());
    }

    /**
     * Mirrors Keywords changes onto SuggestedKeywords. delete and replace become a delete of the
     * same existing values, and deleteAllValues and replaceAllValues clear the field. Other
     * actions and other fields give null.
     */
    private static FieldValuesChange getSuggestedKeywordChanges(FieldValuesChange change)
    {
        if (! "Keywords".equals(change.getFieldName()))
            return null;
        switch (change.getAction())
        {
        case delete:
        case replace:
            return new FieldValuesChange(
                "SuggestedKeywords",
                FieldValuesChangeAction.delete, 
                change.getExistingValues(),
                null);
            
        case deleteAllValues:
        case replaceAllValues:
            return new FieldValuesChange(
                "SuggestedKeywords",
                FieldValuesChangeAction.deleteAllValues, 
                null,
                null);
            
        default:
            return null;
        } 

    }
    
    /**
     * Edits only the in-memory asset. Each change is checked again here because ChangeBuilder
     * results never pass through invoke's checks.
     */
    private static void applyChangesInMemory(
            List<FieldValuesChange> changesList,
            Asset asset,
            Map<String, FieldDefinition> fieldDefsBySystemName,
            String newFilename,
            String username)
            throws DamEspException
    {
        for (FieldValuesChange change : changesList)
        {
            FieldDefinition fieldDef =  fieldDefsBySystemName.get(change.getFieldName());
            if (fieldDef == null)
            {
                throw new DamEspException(FaultCode.InvalidParameters, "Unknown field '" + 
                        change.getFieldName() + "'");
            }
            try
            {
                DtoUtils.validateFieldValuesChange(change, fieldDef);
            }
            catch (Exception e)
            {
                throw new DamEspException(FaultCode.InvalidParameters, "Illegal FieldValuesChange", e);
            }
            
            // Derived from the change before it is applied, and applied right after it, so both
            // fields are edited in the same pass.
            FieldValuesChange suggestedKeywordChanges = getSuggestedKeywordChanges(change);
            updateAssetForFieldValuesChange(asset, change, fieldDef);
            if (suggestedKeywordChanges != null)
            {
                updateAssetForFieldValuesChange(
                    asset, 
                    suggestedKeywordChanges,
                    fieldDefsBySystemName.get(suggestedKeywordChanges.getFieldName()));
            }

        }
        // A rename rewrites Path and the fields derived from it. For example, a Path of
        // /v/photos/a.jpg with newFilename b.png becomes /v/photos/b.png, with Directory Path set
        // to /v/photos ending in a separator and Filename set to b.png.
        if (null != newFilename)
        {
            PortfolioPath dbPath = new PortfolioPath(asset.getSingleValueForName("Path"));
            dbPath = dbPath.getParent().appendSingleComponent(newFilename);
            asset.setSingleValueForName("Path", dbPath.toString());
            asset.setSingleValueForName("Directory Path", dbPath.getParent().pathEndingWithSeparator());
            asset.setSingleValueForName("Filename", dbPath.getName().toString());
            asset.setSingleValueForName("Extension Win", dbPath.getExtension());
        }
        
        // Set on every call, after all changes, so a change aimed at these two fields is
        // overwritten.
        asset.setSingleValueForName("Last Updated", DateUtils.dateToString(new Date(), false));
        asset.setSingleValueForName("Updated By", username);
    }
}
