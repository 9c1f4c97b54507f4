/*
 * Checks client-supplied job, task, field-list and field-value-change objects before the server
 * acts on them, and builds a query for a single asset. Each check throws when it reaches the first
 * rule that is broken, so a caller gets one message per call. A job is checked by running
 * validateTask on each of its tasks and then applying rules about the destination task and which
 * task types may be combined. validateTask hands rename, convert, contact-sheet and ingest
 * settings to their own helpers. Field-value changes are normalized through the field definition
 * and, for fields limited to predefined values, matched against those values, which are loaded
 * from the database when first needed.
 */
package dalveza.portfolio.server.util;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no fields, so each call works from its arguments alone, plus the
 * database lookup in ensurePopulatedPredefinedValues.
 */
public class DtoUtils {

    /**
     * Builds a query with one term whose operator is assetsById and whose value array holds
     * exactly the given id, e.g. "17" becomes the array {"17"}. A null id is placed in the array
     * as it is.
     */
    public static AssetQuery makeAssetQueryById(String assetId) {
        AssetQuery result = new AssetQuery();
        AssetQueryTerm term = new AssetQueryTerm();
        result.setQueryTerm(term);
        term.setOperator(QueryOperator.assetsById);
        term.setValues(new String[] {assetId});
        return result;
    }

    /**
     * Counts convert and rename tasks while checking each task on its own, so a malformed task is
     * reported before any job-level rule. The job rules then form a single else-if chain, and only
     * the first rule that matches is thrown. For example, a saveOnDisk destination with two
     * convert tasks passes the saveOnDisk rule, because the count of 2 is not 0, and then fails
     * with the one-convert limit.
     */
    public static void validateJob(Job job) throws EspException {
        int nConvertTasks = 0;
        int nRenameTasks = 0;
        for (Task t : job.getTasks()) {
            validateTask(t);
            if (t.getType() == TaskType.convert) {
                nConvertTasks++;
            }
            if (t.getType() == TaskType.rename) {
                nRenameTasks++;
            }
        }
        // The destination task is compared by reference with the last array element, so it must be
        // the same object, not an equal copy. The one exception is addSuggestedKeywords, which may
        // sit anywhere in the list.
        Task destinationTask = job.getDestinationTask();
        if (destinationTask == null) {
            throw new DamEspException(FaultCode.InvalidParameters, "No destination task was specified.");
        } else if (destinationTask.getType() != TaskType.addSuggestedKeywords && destinationTask != job.getTasks()[job.getTasks().length - 1]) {
            throw new DamEspException(FaultCode.InvalidParameters, "Destination task must be last in task list.");
        } else if (destinationTask.getType() == TaskType.updateAssetProperties && job.getTasks().length > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Update asset properties task cannot be combined with other task types.");
        } else if ((destinationTask.getType() == TaskType.moveAssets ||
                 destinationTask.getType() == TaskType.copyAssets ||
                 destinationTask.getType() == TaskType.exportAssets) &&
                 job.getTasks().length > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Copy/Move assets task cannot be combined with other task types.");
        } else if (destinationTask.getType() == TaskType.updatePath && job.getTasks().length > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Update path task cannot be combined with other task types.");
        } else if (destinationTask.getType() == TaskType.exportData && job.getTasks().length > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Export data task cannot be combined with other task types.");
        } else if (destinationTask.getType() == TaskType.saveOnDisk && nConvertTasks + nRenameTasks == 0) {
            throw new DamEspException(FaultCode.InvalidParameters, "Save on disk task must be combined with at least one of convert or rename.");
        } else if (nConvertTasks > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Only one convert task is allowed.");
        } else if (nRenameTasks > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Only one rename task is allowed.");
        } else if (destinationTask.getType() == TaskType.cleanUpVault && job.getTasks().length > 1) {
            throw new DamEspException(FaultCode.InvalidParameters, "Clean up vault task cannot be combined with other task types.");
        }

    }

    /**
     * Adds create/update rules on top of validateTask: the task must be non-null, have a catalog
     * id, and have a name of 1 to 100 characters. For example, a 101-character name is rejected
     * before any setting is looked at.
     */
    public static void validateTaskForCreateOrUpdate(Task task) throws DamEspException {
        if (null == task) {
            throw new DamEspException(FaultCode.InvalidParameters, "Task cannot be null.");
        }
        if (null == task.getCatalogId()) {
            throw new DamEspException(FaultCode.InvalidParameters, "catalog Id cannot be null.");
        }
        if (null == task.getName() || "".equals(task.getName())) {
            throw new DamEspException(FaultCode.InvalidParameters, "Name cannot be null or empty");
        }
        if (task.getName().length() > 100) {
            throw new DamEspException(FaultCode.InvalidParameters, "Name cannot be longer than 100 characters.");
        }
        // validateTask throws a plain EspException. Rewrapping keeps its message but gives callers
        // the InvalidParameters fault code that the other checks here use.
        try {
            validateTask(task);
        } catch (EspException e1) {
            throw new DamEspException(FaultCode.InvalidParameters, e1.getMessage());
        }
        return;
    }

    /**
     * Clears any id the client supplied so that a create never carries one forward, then runs the
     * shared name and field checks.
     */
    public static void validateFieldListForCreate(FieldList fieldList, Cache.CatalogInfo info) throws DamEspException {
        fieldList.setId(null);
        validateFieldListForCreateOrUpdate(fieldList, info);
    }

    /**
     * An update must give an id that is non-empty and parses as a long, e.g. "42" passes and "4x"
     * fails. Only the format is checked here, not whether such a list exists.
     */
    public static void validateFieldListForUpdate(FieldList fieldList, Cache.CatalogInfo info) throws DamEspException {
        ValidationUtils.checkNullOrEmptyParameter(fieldList.getId(), "fieldList.id");
        try {
            Long.parseLong(fieldList.getId());
        } catch (NumberFormatException e) {
            throw new DamEspException(FaultCode.InvalidParameters, "Error parsing provided id: " + fieldList.getId());
        }
        validateFieldListForCreateOrUpdate(fieldList, info);
    }

    private static void checkAndFieldValuesChangeUpdateValuesForFieldDef(FieldValuesChange change, FieldDefinition fieldDef, String[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            String norm = fieldDef.normalizeAndValidateValue(values[i]);
            checkValueForPredefinedValues(fieldDef, norm);
            values[i] = norm;
        }
    }

    /**
     * Checks one change against the target field's definition. For add, replaceAllValues and
     * replace, the new values are also rewritten in place with their normalized form. Every broken
     * rule throws a plain Exception with a short message. Add needs a multivalued field and at
     * least one value. replaceAllValues and replace need at least one value, and at most one for a
     * single-valued field. replace and delete also need a non-null existing-values array, which
     * may be empty. deleteAllValues needs nothing. append needs values and a single-valued string
     * or text-block field.
     */
    public static void validateFieldValuesChange(FieldValuesChange change, FieldDefinition fieldDef) throws Exception {
        FieldValuesChangeAction action = null;
        // Any failure while reading the action, and not only a null result, is reported as an
        // unknown action.
        try {
            action = change.getAction();
        } catch (Exception e) {
            throw new Exception("unknown action");
        }
        if (action == null) {
            throw new Exception("action is null");
        }
        if (action == FieldValuesChangeAction.add) {
            if (!fieldDef.isMultivalued()) {
                throw new Exception("add action on single-valued field");
            }
            String[] newValues = change.getNewValues();
            if (newValues == null || newValues.length == 0) {
                throw new Exception("no values specified for add action");
            }
            checkAndUpdateValuesForFieldDef(fieldDef, newValues);
        } else if (action == FieldValuesChangeAction.replaceAllValues) {
            String[] newValues = change.getNewValues();
            if (newValues == null || newValues.length == 0) {
                throw new Exception("no values specified for replace-all-values action");
            }
            if (!fieldDef.isMultivalued() && newValues.length > 1) {
                throw new Exception("more than one new value specified for single-valued field");
            }
            checkAndUpdateValuesForFieldDef(fieldDef, newValues);
        } else if (action == FieldValuesChangeAction.replace) {
            String[] existingValues = change.getExistingValues();
            if (existingValues == null) {
                throw new Exception("no existing values specified for replace action");
            }
            String[] newValues = change.getNewValues();
            if (newValues == null || newValues.length == 0) {
                throw new Exception("no new values specified for replace action");
            }
            if (!fieldDef.isMultivalued() && newValues.length > 1) {
                throw new Exception("more than one new value specified for single-valued field");
            }
            checkAndUpdateValuesForFieldDef(fieldDef, newValues);
        } else if (action == FieldValuesChangeAction.delete) {
            String[] exsitingValues = change.getExistingValues();
            if (exsitingValues == null) {
                throw new Exception("no existing values specified for delete action");
            }
        } else if (action == FieldValuesChangeAction.deleteAllValues) {
        } else if (action == FieldValuesChangeAction.append) {
            String[] newValues = change.getNewValues();
            if (newValues == null || newValues.length == 0) {
                throw new Exception("no new values specified for append action");
            }
            // only string (0) and text block (5) fields can be appended to
            if (fieldDef.getType() != 0 && fieldDef.getType() != 5) {
                throw new Exception("append action on non-string or non-text-block field");
            } else if (fieldDef.isMultivalued()) {
                throw new Exception("append action on multivalued field");
            }
        }
    }

    /**
     * Normalizes each value through the field definition, which throws on a value it cannot
     * accept, then checks the normalized form against the predefined values. A slot is overwritten
     * only after both checks pass. If a later value fails, earlier slots are already normalized
     * and later ones are untouched.
     */
    private static void checkAndUpdateValuesForFieldDef(FieldDefinition fieldDef, String[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            String norm = fieldDef.normalizeAndValidateValue(values[i]);
            checkValueForPredefinedValues(fieldDef, norm);
            values[i] = norm;
        }
    }

    /**
     * Does nothing unless the field is limited to predefined values. Otherwise it makes sure the
     * predefined list is loaded, then scans it: date fields compare through
     * compareDateTimeStrings, and all others compare ignoring case, so "red" matches a predefined
     * "Red". The scan stops at the first match. If nothing matches, the value is rejected and the
     * normalized text appears in the message.
     */
    public static void checkValueForPredefinedValues(FieldDefinition fieldDef, String norm) throws Exception {
        if (fieldDef.getUsePredefinedOnly()) {
            ensurePopulatedPredefinedValues(fieldDef);
            boolean found = false;
            List<String> predefValues = getPredefinedValuesForFieldDef(fieldDef);
            for (String predefVal : predefValues) {
                // type 3 is a date field
                if (fieldDef.getType() == 3) {
                    found = compareDateTimeStrings(norm, predefVal);
                } else {
                    if (norm.equalsIgnoreCase(predefVal)) {
                        found = true;
                    }
                }

                if (found) {
                    break;
                }
            }
            if (!found) {
                throw new Exception("New value '" + norm + "' not in predefined values list");
            }
        }
    }

    /**
     * Requires a non-empty name and a non-null field array, then checks that every field id in the
     * list belongs to the catalog. The catalog's ids are gathered from each definition's getId,
     * not from the map keys. An empty field array passes, and repeated ids are not rejected.
     */
    private static void validateFieldListForCreateOrUpdate(FieldList fieldList, Cache.CatalogInfo info) throws DamEspException {
        ValidationUtils.checkNullOrEmptyParameter(fieldList.getName(), "fieldList.name");
        if (null == fieldList.getFields()) {
            throw new DamEspException(FaultCode.InvalidParameters, "field list must not be null.");
        }
        Map<String, FieldDefinition> fieldDefs = info.fieldDefinitionMap;
        Set<String> ids = new HashSet<String>();
        for (String k : fieldDefs.keySet()) {
            ids.add(fieldDefs.get(k).getId());
        }
        for (String k : fieldList.getFields()) {
            if (!ids.contains(k)) {
                throw new DamEspException(FaultCode.InvalidParameters, "No field in catalog for field id: " + k);
            }
        }
    }

    /**
     * Hierarchical fields contribute every value string from their nested predefined values, so a
     * nested value can satisfy the check. Flat fields use their plain predefined list.
     */
    private static List<String> getPredefinedValuesForFieldDef(FieldDefinition fieldDef) {
        List<String> predefValues;
        if (fieldDef.isHierarchical()) {
            predefValues = fieldDef.getAllValueStringsForNestedPredefinedValues();
        } else {
            predefValues = fieldDef.getPredefinedValues();
        }
        return predefValues;
    }

    /**
     * A value of exactly 10 or 19 characters is treated as a date-only or full date-time text. It
     * matches any predefined value that begins with it, so a 10-character date matches predefined
     * entries on that day at any time. Values of other lengths are parsed on both sides. The
     * result is true only if both parse and give equal Date objects, so a value that fails to
     * parse never matches.
     */
    private static boolean compareDateTimeStrings(String value, String predefValue) {
        boolean result = false;
        // full date-time or date-only strings are matched by prefix; anything else is parsed
        if (value.length() == 19 || value.length() == 10) {
            result = predefValue.startsWith(value);
        } else {
            Date d1 = DateUtils.stringToDate(value);
            Date d2 = DateUtils.stringToDate(predefValue);
            if (d1 != null && d2 != null) {
                result = d1.equals(d2);
            }
        }
        return result;
    }

    /**
     * Makes sure that predefined values are populated for the given field def, loading them from the database only if necessary
     * @param fieldDef - field def to populate predefined values for
     * @throws Exception - if the values cannot be retrieved
     */
    public static void ensurePopulatedPredefinedValues(FieldDefinition fieldDef) throws Exception {
        // Values count as present when the field has none to load, or when the flat or the nested
        // list already holds at least one entry. Only otherwise is the database queried, so
        // repeated calls for an already loaded field cost nothing.
        boolean areValuesPopulated = !fieldDef.getHasPredefinedValues() ||
                (fieldDef.getPredefinedValues() != null && !fieldDef.getPredefinedValues().isEmpty()) ||
                (fieldDef.getNestedPredefinedValues() != null && !fieldDef.getNestedPredefinedValues().isEmpty());
        if (!areValuesPopulated) {
            try {
                // The loader takes a set of definitions, so this one is wrapped in a one-element
                // set and filled in place.
                Set<FieldDefinition> fieldDefsToPopulate = new HashSet<FieldDefinition>();
                fieldDefsToPopulate.add(fieldDef);
                new DB().populatePredefinedValues(fieldDefsToPopulate, false);
            } catch (Exception e) {
                // Any loader failure becomes an UnexpectedError that keeps the original as its
                // cause. This keeps it distinct from the InvalidParameters faults used for bad
                // input.
                throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve predefined values from database", e);
            }
        }
    }


    /**
     * Checks one task on its own: a type is required, every setting must be one the type accepts,
     * and then the rules for that type run. It throws a plain EspException;
     * validateTaskForCreateOrUpdate rewraps it, and validateJob calls this for each task in a job.
     */
    public static void validateTask(Task t) throws EspException {
        if (null == t.getType()) {
            throw new EspException("Task type cannot be empty or null.");
        }

        // Each setting name is turned into a TaskSetting constant by its exact name and then
        // checked against the settings the task's type accepts.
        for (Attribute a : t.getSettings()) {
            if (!t.getType().isValidSettings(TaskSetting.valueOf(a.getName()))) {
                throw new EspException("the setting " + a.getName() + " is not a valid setting for tasks of type " +
                        t.getType().name());
            }
        }

        switch(t.getType()) {
            case updateAssetProperties: {
                // The task's settings are turned into field value changes. A task whose settings
                // yield none is rejected because it would change nothing.
                FieldValuesChange[] changes = ManagerUtils.updateAssetPropertiesTaskToFieldValuesChanges(t);
                if (changes.length == 0) {
                    throw new EspException("update-asset-properties task with no changes");
                }
                return;
            }
            // Move and copy require a destination catalog. If preserveFolderStructure is exactly
            // "true", the source folder must parse as an internal-network or managed-storage path.
            // There is no break, so these cases then also run the exportAssets check for a
            // non-blank destination.
            case moveAssets:
            case copyAssets:
                {
                    String value = t.getSettingsByName().get(TaskSetting.destinationCatalog);
                    if (null == value || value.isEmpty()) {
                        throw new EspException("move/copy assets tasks must contain a " + TaskSetting.destinationCatalog);
                    }
                    boolean preserveFolderStructure = Boolean.TRUE.toString().equals(t.getSettingsByName().get(TaskSetting.preserveFolderStructure));
                    if (preserveFolderStructure) {
                        PortfolioPath sourceFolder = new PortfolioPath(t.getSettingsByName().get(TaskSetting.sourceFolder));
                        if (sourceFolder.getType() != PortfolioPath.PathType.Internal_Network && sourceFolder.getType() != PortfolioPath.PathType.Managed_Storage) {
                            throw new EspException(TaskSetting.preserveFolderStructure + " is true, but there is no " + TaskSetting.sourceFolder + " or it is invalid");
                        }
                    }
                    // fall through to next case
                }
            case exportAssets: {
                // Reached by exportAssets directly and by move and copy through fall-through. A
                // destination made only of spaces counts as missing.
                String value = t.getSettingsByName().get(TaskSetting.destination);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("move/copy/export assets tasks must contain a destination.");
                }
                break;
            }

            case saveOnDisk: {
                String value = t.getSettingsByName().get(TaskSetting.addToCatalog);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("save-on-disk tasks must contain a add-to-catalog setting.");
                }
                // add-to-catalog accepts "false" in any letter case, or "true" exactly. The
                // destination must equal the name of the replace or sameFolder output destination.
                if (!value.equalsIgnoreCase(Boolean.FALSE.toString()) && !value.equals(Boolean.TRUE.toString())) {
                    throw new EspException("Invalid value for add-to-catalog setting.");
                }
                value = t.getSettingsByName().get(TaskSetting.destination);
                if (null == value || "".equals(value.trim())) {
                    throw new EspException("save-on-disk tasks must contain a destination setting.");
                }
                if (false == value.equals(Task.OutputDestination.replace.toString()) && false == value.equals(Task.OutputDestination.sameFolder.toString())) {
                    throw new EspException("Invalid value for destination setting.");
                }
                break;
            }
            case rename: {
                validateRenameTask(t);
                break;
            }
            case convert: {
                validateConvertTask(t);
                break;
            }
            case contactSheet: {
                validateContactSheetTask(t);
                break;
            }
            // For updatePath, only the presence of both roots is checked, not their content.
            case updatePath: {
                String oldRoot = t.getSettingsByName().get(TaskSetting.oldRoot);
                String newRoot = t.getSettingsByName().get(TaskSetting.newRoot);
                if (null == oldRoot) {
                    throw new EspException(TaskSetting.oldRoot.name() + " setting cannot be empty or null.");
                }
                if (null == newRoot) {
                    throw new EspException(TaskSetting.newRoot.name() + " setting cannot be empty or null.");
                }
                break;
            }
        case download: {
                // forCheckout is optional, but when given it must be exactly "true" or "false".
                String forCheckout = t.getSettingsByName().get(TaskSetting.forCheckout);
                if (forCheckout != null && !Boolean.TRUE.toString().equals(forCheckout) && !Boolean.FALSE.toString().equals(forCheckout))
                    throw new EspException("Bad value for " + TaskSetting.forCheckout.name() + ": " + forCheckout);
                break;
            }
        case ingestAssets:
            validateIngestAssetsTask(t);
            break;
        case runScript: {
                // runScript needs a scriptName setting; its value is not checked further.
                if (null == t.getSettingsByName().get(TaskSetting.scriptName)) {
                    throw new EspException(TaskSetting.scriptName.name() + " setting cannot be null.");
                }
                break;
        }
        // These types, and any type not listed, have no rules beyond the accepted-settings check
        // above.
        case cleanUpVault:
        case addSuggestedKeywords:
        case exportData:
        default: {
                // nothing further to validate for these tasks.
                break;
        }
        }
    }


    /**
     * Reads every convert setting first, then checks them in groups. Only the output format is
     * always required; most other settings are checked only when present or when another setting
     * calls for them.
     */
    private static void validateConvertTask(Task t) throws EspException {

        String outputFileFormat = t.getSettingsByName().get(TaskSetting.outputFileFormat);
        String colorMode = t.getSettingsByName().get(TaskSetting.colorMode);
        String resolution = t.getSettingsByName().get(TaskSetting.resolution);
        String resolutionUnits = t.getSettingsByName().get(TaskSetting.resolutionUnits);
        String sResizeType = t.getSettingsByName().get(TaskSetting.resizeType);
        String resizeHeight = t.getSettingsByName().get(TaskSetting.resizeHeight);
        String resizeWidth = t.getSettingsByName().get(TaskSetting.resizeWidth);
        String resizePercent = t.getSettingsByName().get(TaskSetting.resizePercent);
        String resizeUnits = t.getSettingsByName().get(TaskSetting.resizeUnits);
        String cropOriginX = t.getSettingsByName().get(TaskSetting.cropOriginX);
        String cropOriginY = t.getSettingsByName().get(TaskSetting.cropOriginY);
        String cropWidth = t.getSettingsByName().get(TaskSetting.cropWidth);
        String cropHeight = t.getSettingsByName().get(TaskSetting.cropHeight);
        String compressionQuality = t.getSettingsByName().get(TaskSetting.compressionQuality);
        String compressionType = t.getSettingsByName().get(TaskSetting.compressionType);
        String endian = t.getSettingsByName().get(TaskSetting.endian);
        String dngJpegPreview = t.getSettingsByName().get(TaskSetting.dngJpegPreview);
        String dngCameraRawVersion = t.getSettingsByName().get(TaskSetting.dngCameraRawVersion);
        String dngEmbedRawFile = t.getSettingsByName().get(TaskSetting.dngEmbedRawFile);
        String watermarkType = t.getSettingsByName().get(TaskSetting.watermarkType);
        String watermark = t.getSettingsByName().get(TaskSetting.watermark);
        String watermarkPosition = t.getSettingsByName().get(TaskSetting.watermarkPosition);
        String watermarkFont = t.getSettingsByName().get(TaskSetting.watermarkFont);
        String watermarkFontSize = t.getSettingsByName().get(TaskSetting.watermarkFontSize);

        if (null == outputFileFormat) {
            throw new EspException("output-file-format setting cannot be empty or null.");
        }

        // A video output format needs no color mode. Any other format requires one, and it must be
        // the exact name of a Task.ColorMode constant.
        if (!MediaTypes.isVideoExtension(outputFileFormat)) {
            if (null == colorMode) {
                throw new EspException("color-mode setting cannot be empty or null.");
            }
            try {
                Task.ColorMode.valueOf(colorMode);
            } catch (Exception e) {
                throw new EspException("color-mode setting is invalid.");
            }
        }

        // resolution is optional, but if it is specified it must be numeric.
        // Its units are specified with the corresponding units property.
        if (null != resolution) {
            // throw exception, if no resolution units setting
            if (resolutionUnits == null) {
                throw new EspException(TaskSetting.resolutionUnits.name() + " must be specified if resolution is specified");
            }
            // The units must equal inches or centimeters exactly. The resolution itself may be any
            // text Double.parseDouble accepts, e.g. "300" or "72.5".
            if (!Task.Unit.inches.toString().equals(resolutionUnits) && ! Task.Unit.centimeters.toString().equals(resolutionUnits)) {
                throw new EspException("Invalid value for " + TaskSetting.resolutionUnits.name());
            }
            try {
                Double.parseDouble(resolution);
            } catch (NumberFormatException e) {
                throw new EspException("resolution setting is invalid.");
            }
        }

        // Resize units are checked only when a resize type is given, and then only if present.
        // fitWithin and expandCrop require them further down.
        if (sResizeType != null) {
            if (resizeUnits != null) {
                try {
                    Task.Unit.valueOf(resizeUnits);
                } catch (Exception e) {
                    throw new EspException(TaskSetting.resizeUnits.name() + " is invalid");
                }
            }
        }

        // The resize type is matched by toString, not by constant name, so the accepted text is
        // whatever each ResizeType prints.
        Task.ResizeType resizeType = null;
        if (sResizeType != null) {
            for (Task.ResizeType rt : Task.ResizeType.values()) {
                if (rt.toString().equals(sResizeType)) {
                    resizeType = rt;
                }
            }
            if (resizeType == null) {
                throw new EspException(TaskSetting.resizeType.name() + " is invalid");
            }
        }

        // For percent resizing, the percent must parse and be above zero. "50" passes, while "0",
        // "-5" or a missing value are rejected; a missing value fails because parseFloat of null
        // throws.
        if (Task.ResizeType.percent.equals(resizeType)) {
            try {
                float p = Float.parseFloat(resizePercent);
                if (p <= 0) {
                    throw new EspException(TaskSetting.resizePercent.name() + " is out of range.");
                }
            } catch (Exception e) {
                throw new EspException(TaskSetting.resizePercent.name() + " is invalid.");
            }
        } else if (Task.ResizeType.fitWithin.equals(resizeType) || Task.ResizeType.expandCrop.equals(resizeType)) {
            // throw exception, if no resize units setting
            if (resizeUnits == null) {
                throw new EspException(TaskSetting.resizeUnits.name() + " may not be null for "
                        + TaskSetting.resizeType.name() + " " + Task.ResizeType.fitWithin.toString()
                        + " or " + Task.ResizeType.expandCrop.toString());
            }
            // Resize height and width must be specified
            if (resizeHeight == null || resizeWidth == null) {
                throw new EspException(TaskSetting.resizeHeight.name() + " and " +  TaskSetting.resizeWidth.name() + " must be specified if "
                    + TaskSetting.resizeType.name() + " is " + Task.ResizeType.fitWithin.toString() );
            }
            // For fitWithin and expandCrop, width and height must both parse and be positive, e.g.
            // 800 by 600 passes and 800 by 0 fails.
            try {
                float w = Float.parseFloat(resizeWidth);
                float h = Float.parseFloat(resizeHeight);
                if (w <= 0 || h <= 0) {
                    throw new EspException(TaskSetting.resizeWidth.name() + " or " + TaskSetting.resizeHeight.name() + " is out of range.");
                }
            } catch (Exception e) {
                throw new EspException(TaskSetting.resizeWidth.name() + " or " + TaskSetting.resizeHeight.name() + " is invalid.");
            }
        }

        // crop: if any crop value is given, all of them must be valid numbers
        if (cropOriginX != null || cropOriginY != null || cropWidth != null || cropHeight != null) {
            // Once any crop value is given, all four must parse, so supplying only cropWidth
            // fails. Origins may be zero but sizes must be above zero; e.g. origin 0,0 with size
            // 10 by 10 passes.
            float x,y,w,h;
            try {
                x = Float.parseFloat(cropOriginX);
                y = Float.parseFloat(cropOriginY);
                w = Float.parseFloat(cropWidth);
                h = Float.parseFloat(cropHeight);
            } catch (Exception e) {
                throw new EspException("One or more of " + TaskSetting.cropOriginX.name() + ", " + TaskSetting.cropOriginY.name() + ", "
                    + TaskSetting.cropWidth.name() + ", " + TaskSetting.cropHeight.name() + " is invalid.");
            }
            if (x < 0 || y < 0 ) {
                throw new EspException(TaskSetting.cropOriginX.name() + " or " + TaskSetting.cropOriginY.name() + " is out of range.");
            }
            if (w <= 0 || h <= 0) {
                throw new EspException(TaskSetting.cropWidth.name() + " or " + TaskSetting.cropHeight.name() + " is out of range.");
            }
        }

        // compression setting
        if (compressionType != null) {
            try {
                Task.CompressionType.valueOf(compressionType);
            } catch (Exception e) {
                throw new EspException(TaskSetting.compressionType.name() + " is invalid.");
            }
        }

        // For dng output, all three dng settings are required. valueOf on a missing value throws
        // and is caught, so a missing setting is reported as invalid. dngEmbedRawFile must be
        // exactly "true" or "false".
        if (outputFileFormat.equals("dng")) {
            try {
                Task.DngJpegPreviewType.valueOf(dngJpegPreview);
            } catch (Exception e) {
                throw new EspException(TaskSetting.dngJpegPreview.name() + " is invalid.");
            }
            try {
                Task.DngCameraRawVersion.valueOf(dngCameraRawVersion);
            } catch (Exception e) {
                throw new EspException(TaskSetting.dngCameraRawVersion.name() + " is invalid.");
            }
            if (!"true".equals(dngEmbedRawFile) && !"false".equals(dngEmbedRawFile)) {
                throw new EspException("dngEmbedRawFile is invalid.");
            }
        }

        // Watermark settings are checked only when a watermark is given. Its type is then
        // required, while the font size, which must be above zero, and the position are optional.
        if ( null != watermark) {
            if (watermarkType == null) {
                throw new EspException(TaskSetting.watermarkType.name() + " is invalid");
            }
            try {
                Task.WatermarkType.valueOf(watermarkType);
            } catch (Exception e) {
                throw new EspException(TaskSetting.watermarkType.name() + " is invalid.");
            }
            if (null != watermarkFontSize) {
                try {
                    float p = Float.parseFloat(watermarkFontSize);
                    if (p <= 0) {
                        throw new EspException(TaskSetting.watermarkFontSize.name() + " is out of range.");
                    }
                } catch (Exception e) {
                    throw new EspException(TaskSetting.watermarkFontSize.name() + " is invalid.");
                }
            }
            if (watermarkPosition != null) {
                try {
                    Task.WatermarkPosition.valueOf(watermarkPosition);
                } catch (Exception e) {
                    throw new EspException(TaskSetting.watermarkPosition.name() + " is invalid.");
                }
            }
        }
    }

    /**
     * Page size must be given as positive numbers, and the grid as positive whole numbers. Header
     * and footer are optional but, when present, may not be blank after trimming.
     */
    private static void validateContactSheetTask(Task t) throws EspException {
        String pageHeight = t.getSettingsByName().get(TaskSetting.pageHeight);
        String pageWidth = t.getSettingsByName().get(TaskSetting.pageWidth);
        String gridRows = t.getSettingsByName().get(TaskSetting.gridRows);
        String gridColumns = t.getSettingsByName().get(TaskSetting.gridColumns);
        String header = t.getSettingsByName().get(TaskSetting.header);
        String footer = t.getSettingsByName().get(TaskSetting.footer);
        // Not validating dropdown list values: pageHeightUnits, pageWidthUnits, headerCopyright,
        // headerPage, footerFilename, footerFormat

        if (null == pageHeight) {
            throw new EspException(TaskSetting.pageHeight.name() + " setting cannot be empty or null.");
        }
        if (null == pageWidth) {
            throw new EspException(TaskSetting.pageWidth.name() + " setting cannot be empty or null.");
        }

        // make sure page height and width are numeric and greater than zero
        try {
            // Decimal sizes such as 8.5 are accepted for the page, unlike the grid counts below.
            float h = Float.parseFloat(pageHeight);
            float w = Float.parseFloat(pageWidth);
            if (h <= 0 || w <= 0) {
                throw new EspException(TaskSetting.pageHeight.name() + " or " +
                        TaskSetting.pageWidth.name() + " is out of range.");
            }
        } catch (Exception e) {
            throw new EspException(TaskSetting.pageHeight.name() + " or " +
                    TaskSetting.pageWidth.name() + " is invalid.");
        }

        // make sure grid rows and columns are integers and greater than zero
        if (null == gridRows) {
            throw new EspException(TaskSetting.gridRows.name() + " setting cannot be empty or null.");
        }
        if (null == gridColumns) {
            throw new EspException(TaskSetting.gridColumns.name() + " setting cannot be empty or null.");
        }
        try {
            // Integer.parseInt rejects decimals and values beyond int range, so "2.5" fails as
            // does "0".
            int rows = Integer.parseInt(gridRows);
            int columns = Integer.parseInt(gridColumns);
            if (rows <= 0 || columns <= 0) {
                throw new EspException(TaskSetting.gridRows.name() + " or " +
                    TaskSetting.gridColumns.name() + " is out of range.");
            }
        } catch (Exception e) {
            throw new EspException(TaskSetting.gridRows.name() + " or " +
                TaskSetting.gridColumns.name() + " must have an integer value.");
        }
        if (null != header) {
            if ("".equals(header.trim())) {
                throw new EspException(TaskSetting.header.name() + " cannot be empty.");
            }
        }

        if (null != footer) {
            if ("".equals(footer.trim())) {
                throw new EspException(TaskSetting.footer.name() + " cannot be empty.");
            }
        }
    }

    /**
     * Looks at three numbered rename slots. Each slot is a type setting with a matching value
     * setting, taken from Task.renameSettingTypes and Task.renameSettingValues. A slot with no
     * type is skipped. A numberFrom slot needs an integer value, a text slot needs any non-null
     * value, a filename slot needs nothing, and any other type is rejected. At least one slot must
     * be used; e.g. only slot 2 set to filename passes.
     */
    private static void validateRenameTask(Task t) throws EspException {
        String[] renameTypes = new String[3];
        String[] renameValues = new String[3];

        boolean hasAtLeastOnePart = false;

        for (int i = 0; i < 3; i++) {
            String renameType = t.getSettingsByName().get(Task.renameSettingTypes[i]);
            String renameValue = t.getSettingsByName().get(Task.renameSettingValues[i]);
            renameTypes[i] = renameType;
            renameValues[i] = renameValue;
            if (renameType != null) {
                if (Task.RenameType.numberFrom.toString().equals(renameType)) {
                    try {
                        Integer.parseInt(renameValue);
                    } catch (Exception e) {
                        throw new EspException("numberFrom rename type must have corresponding integer value.");
                    }
                } else if ("text".equals(renameType)) {
                    if (renameValue == null) {
                        throw new EspException("text rename type must have corresponding value.");
                    }
                } else if ("filename".equals(renameType)) {
                    // nothing more to validate.
                } else {
                    throw new EspException("invalid rename type: " + renameType);
                }
                // Reached only for an accepted type, since an invalid one has already thrown.
                hasAtLeastOnePart = true;
            }
        }

        if (!hasAtLeastOnePart) {
            throw new EspException("rename task must have at least one part.");
        }
    }

    private static void validateIngestAssetsTask(Task t) throws EspException {
        // preserveIngestPath is optional but must be exactly "true" or "false" when present.
        String sPreserve = t.getSettingsByName().get(TaskSetting.preserveIngestPath);
        if (sPreserve != null) {
            if (!sPreserve.equals(Boolean.FALSE.toString()) && !sPreserve.equals(Boolean.TRUE.toString())) {
                throw new EspException("Invalid value for preserveIngestPath: " + sPreserve);
            }
        }
        String ingestPath = t.getSettingsByName().get(TaskSetting.ingestPath);
        // ingestPath is accepted for any path type except Invalid.
        if (new PortfolioPath(ingestPath).getType() == PortfolioPath.PathType.Invalid) {
            throw new EspException("Invalid value for ingestPath: " + ingestPath);
        }

        String destinationPath = t.getSettingsByName().get(TaskSetting.destinationPath);
        // The optional destinationPath must resolve to managed storage; the message describes the
        // colon form such paths take.
        if (destinationPath != null) {
            if (new PortfolioPath(destinationPath).getType() != PortfolioPath.PathType.Managed_Storage) {
                throw new EspException("Invalid value for destinationPath. Path must start with a single colon and may not contain consecutive colons.");
            }
        }
    }

}
