/*
 * Validates a request to run a job and then hands it to the asynchronous job manager, returning
 * the string that manager gives back. invoke first checks the job itself, then the catalog,
 * session and asset query. It then loads the user's permission set for the catalog and checks
 * every task against licensed features and permissions. Property-update tasks have their field
 * changes checked against the catalog's field definitions, and smart-keyword tasks need the
 * catalog's smart keywords setting to be enabled. Only when every check passes does
 * runJobUnchecked log usage, send a tracking event and start the job. The catalogId field is
 * shared state: invoke may clear it, and evaluatePermissions and runJobUnchecked read it
 * afterwards.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.scripting.ScriptManager;
import dalveza.portfolio.server.usage.UsageUtils;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance carries a single request. invoke can overwrite catalogId with null, so a second
 * call on the same instance does not see the value passed to the constructor.
 */
public class RunJob implements Invocable<String> {

    /**
     * catalogId becomes null during invoke when the job's destination task is cleanUpVault; every
     * later step then sees no catalog.
     */
    private String sessionId, catalogId;
    private AssetQuery assetQuery;
    private Job job;

    public RunJob(String _sessionId, String _catalogId, AssetQuery _assetQuery, Job _job) {
        sessionId = _sessionId;
        catalogId = _catalogId;
        assetQuery = _assetQuery;
        job = _job;
    }

    /**
     * The order of the steps matters. The job is validated first because getDestinationTaskType
     * expects a valid job. The catalog decision comes before the session check because it may
     * clear catalogId. All tasks are checked before runJobUnchecked, so a job with any failing
     * task never starts.
     */
    public String invoke() throws DamEspException {

        // validate input
        try {
            // A DamEspException passes through with its own fault code. Any other EspException
            // from validation is reported as InvalidParameters with the original message.
            DtoUtils.validateJob(job);
        } catch (DamEspException e) {
            throw e;
        } catch (EspException e) {
            throw new DamEspException(FaultCode.InvalidParameters, e.getMessage());
        }

        // validate catalog id (if specified)
        if (needsValidCatalog(job)) {
            ImplementationUtils.checkValidCatalog(catalogId);
        } else {
            catalogId = null;
        }

        // catalogId may be null here, so for cleanUpVault jobs the session is checked without any
        // catalog.
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

        // validate asset query (if specified)
        if (needsValidAssetQuery(job)) {
            ImplementationUtils.checkValidQuery(catalogId, assetQuery, true);
        }

        // This set of licensed feature names is passed to evaluatePermissions for each task.
        Set<String> serverFeatures = ImplementationUtils.getServerFeatures();

        // get the user's permissions
        Set<UserPermission> enabledPerms = null;
        // The permission set is loaded only when the destination is not fixContentVersions and a
        // catalog id remains. Otherwise enabledPerms stays null when it reaches
        // evaluatePermissions.
        if (getDestinationTaskType(job) != TaskType.fixContentVersions) {
            if (catalogId != null) {
                try {
                    enabledPerms = ImplementationUtils.getPermissionSet(session, catalogId);
                } catch (Exception e) {
                    throw DamEspException.damEspExceptionForException(e);
                }
                // A null permission set is treated as the user having no access to the catalog at
                // all.
                if (null == enabledPerms) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User has insufficient permission for the Job");
                }
            }
        }

        // verify that the user has the necessary permission to run the job
        // and check validity of field value changes
        List<FieldDefinition> fieldDefs = null;

        // Tasks are checked in job order, and the first failing task aborts the whole request with
        // its exception.
        for (Task task : job.getTasks()) {
            evaluatePermissions(task, enabledPerms, serverFeatures, job);

            if (task.getType() == TaskType.updateAssetProperties) {
                FieldValuesChange[] changes = null;

                try {
                    // The task's settings are turned into field value changes. A conversion error
                    // becomes InvalidParameters.
                    changes = ManagerUtils.updateAssetPropertiesTaskToFieldValuesChanges(task);
                } catch (EspException ex) {
                    throw new DamEspException(FaultCode.InvalidParameters, ex.getMessage());
                }

                if (fieldDefs == null) {
                    DB db = new DB();
                    // The catalog's internal id comes from the cache entry for catalogId, and
                    // field definitions are looked up by that id.
                    fieldDefs = db.getFieldDefinitions(Cache.getCachedCatalogInfo(catalogId).internalId);
                }

                // Every change must name a known field and pass DtoUtils validation; see
                // validateFieldValuesChanges.
                validateFieldValuesChanges(fieldDefs, changes);
            } else if (task.getType() == TaskType.addSuggestedKeywords) {
                // This is a per-catalog setting, read with a fresh DB for each
                // addSuggestedKeywords task. evaluatePermissions has already checked the
                // server-wide license for this task.
                try {
                    SmartKeywordsSettings settings = new DB().getSmartKeywordsSettings(Cache.getCachedCatalogInfo(catalogId).internalId);
                    if (!settings.isEnabled()) {
                        throw new DamEspException(FaultCode.NotAllowed, "Smart keywords are not allowed for this catalog");
                    }
                } catch (Exception e) {
                    // The NotAllowed exception thrown just above is also caught here and goes
                    // through damEspExceptionForException, like any database error.
                    throw DamEspException.damEspExceptionForException(e);
                }
            }
        }

        // The job runs under the session's lower-cased user name.
        return runJobUnchecked(session.getUsernameLowerCase());
    }

    /**
     * Does no validation of its own, so callers must have done the checks in invoke first. Usage
     * is logged and the tracking event is sent before the job is started, so both happen even if
     * AsyncJobManager.runJob then throws.
     */
    public String runJobUnchecked(String username) throws DamEspException {
        // track usage
        UsageUtils.logJob(catalogId, assetQuery, job);
        // RTI call
        RTI_Utils.sendTrackEventForJob(job);
        return AsyncJobManager.runJob(username, catalogId, assetQuery, job);
    }

    /**
     * Every destination type except cleanUpVault needs a valid catalog.
     */
    private boolean needsValidCatalog(Job job) {
        TaskType destinationTaskType = getDestinationTaskType(job);
        switch (destinationTaskType) {
            case cleanUpVault:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns false for the four destination types that do not work from an asset query, and true
     * for all others.
     */
    private boolean needsValidAssetQuery(Job job) {
        TaskType destinationTaskType = getDestinationTaskType(job);
        switch (destinationTaskType) {
            case ingestAssets:
            case importData:
            case fixContentVersions:
            case cleanUpVault:
                return false;
            default:
                return true;
        }
    }

    // Assumes valid job.
    private static TaskType getDestinationTaskType(Job job) {

        // Stays null when the job has no destination task.
        TaskType result = null;

        Task dt = job.getDestinationTask();
        if (dt != null) {
            result = dt.getType();
        }

        return result;
    }

    // Throws DamEspException if the job uses a feature which it is not licensed for or the user lacks permission
    private void evaluatePermissions(Task task, Set<UserPermission> enabledPerms, Set<String> features, Job job) throws DamEspException {

        // Builds a name-to-value map of the task's settings. If a name appears more than once, the
        // last value wins.
        Map<String, String> settings = new HashMap<>();

        for (Attribute a : task.getSettings()) {
            settings.put(a.getName(), a.getValue());
        }

        // Check feature enablement.
        if (!features.contains(DamConstants.FEATURE_MEDIA_ENGINE) && task.requiresImagePro()) {
            throw new DamEspException(FaultCode.NotSerialized, "Portfolio is not serialized for External Media Engine.");
        }

        if (!features.contains("PortfolioSmartKeywords") && task.requiresSmartKeywords()) {
            throw new DamEspException(FaultCode.NotSerialized, "Portfolio is not serialized for Smart Keywords.");
        }

        // For all userPermissions cases, make sure the user has that permission on the job.catalogId.
        switch (task.getType()) {
            // Server-wide tasks check for a server administrator on a session validated without
            // any catalog, and do not consult enabledPerms.
            case cleanUpVault: {
                SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
                if (!ImplementationUtils.isServerAdministrator(session)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "Only server administrator may execute a cleanupVault task.");
                }
            }
            break;
            case fixContentVersions: {
                SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
                if (!ImplementationUtils.isServerAdministrator(session)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "Only server administrator may execute a fixContentVersions task.");
                }
            }
            break;
            // A convert task needs useCustomPresets.
            case convert:
                if (!enabledPerms.contains(UserPermission.useCustomPresets)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use custom presets.");
                }
                break;
            // The destination setting decides what is needed. "replace" needs modifyAssetContents
            // and sameFolder needs addAsset. Any other value, or a missing setting, needs no extra
            // permission here.
            case saveOnDisk: {
                String destination = settings.get(TaskSetting.destination.name());
                if ("replace".equals(destination) && !enabledPerms.contains(UserPermission.modifyAssetContents)) {
                    // User wants to store over top of the original and does not have permission to do so.
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
                }
                if (Task.OutputDestination.sameFolder.toString().equals(destination)) {
                    if (!enabledPerms.contains(UserPermission.addAsset)) {
                        // User wants to save alongside the original, but does not have permission to add asset.
                        throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use add assets.");
                    }
                }
            }
            break;
            // A user without accessOriginals may download only if the job also contains a convert
            // task and the user has useCustomPresets. For example, a download plus convert job
            // with useCustomPresets passes, while a download task alone fails with "access
            // originals".
            case download:
                if (!enabledPerms.contains(UserPermission.accessOriginals)) {
                    // If the user lacks the permission to access originals, they MUST have a conversion applied.
                    boolean found = false;
                    // The whole job is searched, not only the tasks before this one, and the
                    // search stops at the first convert task found.
                    for (Task t : job.getTasks()) {
                        if (t.getType() == TaskType.convert) {
                            found = true;
                            if (!enabledPerms.contains(UserPermission.useCustomPresets)) {
                                throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use custom presets.");
                            }
                            break;
                        }
                    }
                    if (!found) {
                        throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to access originals.");
                    }
                }
                break;
            // Regenerating thumbnails needs modifyAssetProperties, the same permission as updating
            // properties.
            case regenerateThumbnail:
                if (!enabledPerms.contains(UserPermission.modifyAssetProperties)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
                }
                break;
            // Needs modifyAssetProperties before the destination setting is looked at.
            case updateAssetProperties:
                if (!enabledPerms.contains(UserPermission.modifyAssetProperties)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
                }
                if ("true".equals(settings.get(TaskSetting.destination))) {
                    if (!enabledPerms.contains(UserPermission.modifyAssetContents)) {
                        throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use modify asset contents.");
                    }
                }
                break;
            case contactSheet:
                if (!enabledPerms.contains(UserPermission.createContactSheet)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to create contact sheets.");
                }
                break;
            // Permission is checked on the destination catalog, using a session validated for that
            // catalog rather than the job's. A null permission set there counts as lacking
            // addAsset.
            case copyAssets: {
                String destCatalogId = task.valueForSetting(TaskSetting.destinationCatalog);
                SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, destCatalogId);
                Set<UserPermission> destEnabledPerms = null;
                try {
                    destEnabledPerms = ImplementationUtils.getPermissionSet(session, destCatalogId);
                } catch (EspException e) {
                    throw DamEspException.damEspExceptionForEspException(e);
                }
                if (null == destEnabledPerms || !destEnabledPerms.contains(UserPermission.addAsset)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to add assets");
                }
            }
            break;
            // The permission needed depends on whether the source and destination catalogs are the
            // same. Within one catalog, only canMoveAssets is needed there. Across catalogs, the
            // user needs deleteAssetFromCatalog on the source and addAsset on the destination.
            case moveAssets: {
                String srcCatId = catalogId;
                String destCatId = task.valueForSetting(TaskSetting.destinationCatalog);
                SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, destCatId);
                Set<UserPermission> destPerms = null;
                Set<UserPermission> sourcePerms = null;
                try {
                    destPerms = ImplementationUtils.getPermissionSet(session, destCatId);
                    // Source permissions are fetched only for a cross-catalog move, since a move
                    // within one catalog uses the destination set alone.
                    if (!srcCatId.equals(destCatId)) {
                        sourcePerms = ImplementationUtils.getPermissionSet(session, srcCatId);
                    }
                } catch (EspException e) {
                    throw DamEspException.damEspExceptionForEspException(e);
                }
                if (srcCatId.equals(destCatId)) {
                    // Just a move within the catalog. Just check move permission.
                    if (null == destPerms || !destPerms.contains(UserPermission.canMoveAssets)) {
                        throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission move assets for specified catalog.");
                    }
                } else {
                    // Moving between catalogs. Check individual permissions.
                    if (!sourcePerms.contains(UserPermission.deleteAssetFromCatalog)) {
                        throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to delete assets from source catalog for move operation.");
                    }
                    if (!destPerms.contains(UserPermission.addAsset)) {
                        throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to add assets to target catalog for move operation.");
                    }
                }
            }
            break;
            // Uses the task's own catalog id, not the job's, and needs canAdministerCatalog there.
            case exportAssets: {
                String srcCatId = task.getCatalogId();
                SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, srcCatId);
                Set<UserPermission> sourcePerms;
                try {
                    sourcePerms = ImplementationUtils.getPermissionSet(session, srcCatId);
                } catch (EspException e) {
                    throw DamEspException.damEspExceptionForEspException(e);
                }
                if (!sourcePerms.contains(UserPermission.canAdministerCatalog)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to export assets");
                }
                break;
            }

            // Updating a path needs modifyAssetProperties.
            case updatePath:
                if (!enabledPerms.contains(UserPermission.modifyAssetProperties)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use update path.");
                }
                break;
            // Exporting data is gated by canImportMetadata.
            case exportData:
                if (!enabledPerms.contains(UserPermission.canImportMetadata)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use export data.");
                }
                break;
            // Locking and unlocking both need canAdministerCatalog.
            case lock:
            case unlock:
                if (!enabledPerms.contains(UserPermission.canAdministerCatalog)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to lock or unlock items.");
                }
                break;
            // The license is checked here with a more detailed message, and then the user's
            // canSmartKeyword permission.
            case addSuggestedKeywords:
                if (!features.contains("PortfolioSmartKeywords")) {
                    throw new DamEspException(FaultCode.NotSerialized, "Smart Keywords feature is not serialized, serial number has expired, or license count exceeded");
                }
                if (!enabledPerms.contains(UserPermission.canSmartKeyword)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "User does not have permission to use smart keyword feature.");
                }
                break;
            // ScriptManager decides from the script name and the user's permissions. Any failure,
            // including an unknown script, gives the same InsufficientPrivileges fault.
            case runScript:
                if (!ScriptManager.canBeRunAsJob(task.valueForSetting(TaskSetting.scriptName), enabledPerms)) {
                    throw new DamEspException(FaultCode.InsufficientPrivileges, "Script does not exist, is of wrong type or user does not have permission to run it.");
                }
                break;
        }
    }

    /**
     * Linear scan by system name. Returns the first match, or null when no definition has that
     * name.
     */
    private FieldDefinition getFieldDef(Collection<FieldDefinition> fieldDefs, String name) {
        FieldDefinition result = null;

        for (FieldDefinition fd : fieldDefs) {
            if (name.equals(fd.getSystemName())) {
                result = fd;
                break;
            }
        }

        return result;
    }

    /**
     * Checks each change in array order and stops at the first failure. An empty array passes.
     * Validation errors from DtoUtils keep their message but are reported as InvalidParameters.
     */
    public void validateFieldValuesChanges(Collection<FieldDefinition> fieldDefs, FieldValuesChange[] changes) throws DamEspException {
        // Make sure each field values change in the list has a corresponding catalog or category field.
        for (FieldValuesChange change : changes) {
            FieldDefinition fieldDef = getFieldDef(fieldDefs, change.getFieldName());
            if (null == fieldDef) {
                throw new DamEspException(FaultCode.InvalidParameters, "could not find field matching name \"" + change.getFieldName() + "\"");
            }
            try {
                DtoUtils.validateFieldValuesChange(change, fieldDef);
            } catch (Exception e) {
                throw new DamEspException(FaultCode.InvalidParameters, e.getMessage());
            }
        }
    }

}
