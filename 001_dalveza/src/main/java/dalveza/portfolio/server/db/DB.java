/*
 * Provides the server's relational data access. Each instance wraps a JDBI Handle, and its methods
 * fetch SQL text by NamedQuery through simpleQuery, bind named parameters and map the rows into
 * DTOs. This covers catalogs and their settings, field definitions with flat, default and nested
 * values, metadata definitions and mappings, asset field values and flags, galleries, publishing
 * sites, triggers, users, roles, field lists and directory-service mappings. One static DBI, built
 * from the service locator's data source, opens at most one Handle per thread and keeps it in a
 * ThreadLocal, so every DB created on a thread shares that connection and its transaction state. A
 * thread's use must end with clearHandle, which rolls back a transaction still flagged as open,
 * closes the handle and forgets it. Multi-step writes are grouped by subclassing the nested
 * Transaction and calling execute, which runs runDatabaseCommands inside Handle.inTransaction.
 */
package dalveza.portfolio.server.db;

import static dalveza.portfolio.server.db.Queries.simpleQuery;

import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.util.StringKobbler;
import dalveza.portfolio.server.db.mapper.ActionMapper;
import dalveza.portfolio.server.db.mapper.CatalogMapper;
import dalveza.portfolio.server.db.mapper.CatalogPermissionsFolder;
import dalveza.portfolio.server.db.mapper.DirectoryServiceDescriptionMapper;
import dalveza.portfolio.server.db.mapper.FieldDefinitionMapper;
import dalveza.portfolio.server.db.mapper.FieldListFolder;
import dalveza.portfolio.server.db.mapper.FieldListUsageFolder;
import dalveza.portfolio.server.db.mapper.GalleryMapper;
import dalveza.portfolio.server.db.mapper.IdentityMappingEntryMapper;
import dalveza.portfolio.server.db.mapper.IdentityMappingMapper;
import dalveza.portfolio.server.db.mapper.MediaEngineMapper;
import dalveza.portfolio.server.db.mapper.MetadataDefinitionMapper;
import dalveza.portfolio.server.db.mapper.MetadataMappingMapper;
import dalveza.portfolio.server.db.mapper.NamespaceDefinitionMapper;
import dalveza.portfolio.server.db.mapper.NestedValueMapper;
import dalveza.portfolio.server.db.mapper.NetPublishSiteMapper;
import dalveza.portfolio.server.db.mapper.RoleFolder;
import dalveza.portfolio.server.db.mapper.TaskPresetMapper;
import dalveza.portfolio.server.db.mapper.TriggerMapper;
import dalveza.portfolio.server.db.mapper.UserCatalogInfoMapper;
import dalveza.portfolio.server.db.mapper.UserCatalogInternalInfoMapper;
import dalveza.portfolio.server.db.mapper.UserGroupMembershipMapper;
import dalveza.portfolio.server.db.mapper.UserJSONMapper;
import dalveza.portfolio.server.db.mapper.UserMapper;
import dalveza.portfolio.server.db.mapper.WatchFolderMapper;
import dalveza.portfolio.server.directoryservices.CatalogState;
import dalveza.portfolio.server.directoryservices.UserGroupMembership;
import dalveza.portfolio.server.dto.Action;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.AuthenticationIdentity;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IdentityMappingEntry;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserCatalogInternalInfo;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.SmartKeywordsSettingsJsonMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.StringMapToJSONObject;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.CharacterEncodingUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.DtoFactory;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.ProcessInChunks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.GeneratedKeys;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.TransactionCallback;
import org.skife.jdbi.v2.TransactionIsolationLevel;
import org.skife.jdbi.v2.TransactionStatus;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.exceptions.UnableToExecuteStatementException;
import org.skife.jdbi.v2.util.BooleanMapper;
import org.skife.jdbi.v2.util.IntegerColumnMapper;
import org.skife.jdbi.v2.util.LongColumnMapper;
import org.skife.jdbi.v2.util.StringColumnMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

/**
 * Instances are cheap views onto the calling thread's shared Handle; the class itself holds the
 * only DBI and the per-thread bookkeeping, so creating many DB objects on one thread never opens
 * more than one connection.
 */
public class DB {

    private static final Logger log = LoggerFactory.getLogger(DB.class);


    /**
     * Upper bound on how many ids go into one SQL IN list; DeleteIds passes it to ProcessInChunks
     * so deletes of large id lists are split into statements of at most this many ids.
     */
    public static final int kMaxInExpressionSize = 200;

    /**
     * Set once by the static initializer below; if building the DBI or installing the SQL log
     * throws, the error is only logged and this stays null.
     */
    protected static DBI dbi = null;
    /**
     * Captured from the thread's shared Handle at construction and never replaced, so every method
     * of this instance works on that one connection.
     */
    private Handle handle = null;

    /**
     * Per-thread marker that a transaction is open on the thread's handle; it starts false for
     * each thread, and commit, rollback and clearHandle reset it.
     */
    private final static ThreadLocal<Boolean> transactionInProgress = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Reads the calling thread's flag only; other threads' transactions are invisible here.
     */
    protected static boolean getTransactionInProgress() {
        return transactionInProgress.get();
    }

    /**
     * Protected so subclasses in the package can mark a transaction as open; clearHandle relies on
     * this flag to decide whether to roll back before closing.
     */
    protected static void setTransactionInProgress(boolean v) {
        transactionInProgress.set(v);
    }

    /**
     * Holds the one open Handle of each thread, or null before the first DB is built on that
     * thread and after clearHandle.
     */
    private final static ThreadLocal<Handle> threadHandle = new ThreadLocal<Handle>() {
        @Override
        protected Handle initialValue() {
            return null;
        }
    };

    /**
     * Hash codes of every handle opened by getOrCreateHandle and not yet closed by clearHandle;
     * only used to report a count, and shared across threads, hence the synchronized accessors.
     */
    private static Set<Integer> openHandles = new HashSet<>();

    /**
     * Synchronized because handles are opened from many threads while the set is a plain HashSet.
     */
    private static synchronized void addToOpenHandles(Integer hashCode) {
        openHandles.add(hashCode);
    }
    /**
     * Called from clearHandle just before the handle is closed, keeping the count in step with
     * open connections.
     */
    private static synchronized void removeFromOpenHandles(Integer hashCode) {
        openHandles.remove(hashCode);
    }
    /**
     * Number of handles opened and not yet cleared across all threads; a steadily rising value
     * means some thread never called clearHandle.
     */
    public static synchronized int getNumberOfOpenHandles() {
        return openHandles.size();
    }

    /**
     * Returns the thread's existing Handle or opens a new one from the shared DBI, registers its
     * hash code and stores it for later calls on the same thread; no locking is needed because
     * each thread only touches its own ThreadLocal slot.
     */
    protected static Handle getOrCreateHandle() {
        Handle result = threadHandle.get();
        if (result == null) {
            result = dbi.open();
            addToOpenHandles(result.hashCode());
            threadHandle.set(result);
        }
        return result;
    }


    /**
     * closes connection
     */
    public static void clearHandle() {
        // Only the calling thread's handle is affected; handles of other threads stay open.
        final Handle result = threadHandle.get();
        if (result != null) {
            // A transaction still flagged as open is rolled back rather than left to the
            // connection's close, so no partial work is committed when a thread ends
            // mid-transaction.
            if (getTransactionInProgress()) {
                result.rollback();
                log.error("DB.clearHandle called with database transaction still in progress - transaction has been rolled back.");
            }
            removeFromOpenHandles(result.hashCode());
            result.close();
            // Clearing the slot makes the next getOrCreateHandle on this thread open a fresh
            // connection instead of reusing the closed one.
            threadHandle.set(null);
        }
        // clear the flag in any case
        setTransactionInProgress(false);
    }

    static {
        // Runs once when the class loads; every handle of every thread comes from this DBI, and
        // the SQLLog attached here sees all statements.
        try {
            dbi = new DBI(ServiceLocator.getDataSource());
            dbi.setSQLLog(new SQLLog());
        }catch (final Exception e){
            log.error("unable to instantiate or set logging for DBI instance",e);
        }
    }

    /**
     * Shares the thread's handle, opening it on first use; because the field keeps that reference,
     * a DB must not be used after clearHandle has run on its thread, as its handle is then closed.
     */
    public DB(){
        handle = getOrCreateHandle();
    }

    /**
     * Exposes the shared handle so Transaction can run inTransaction on it and callers can issue
     * statements not wrapped here.
     */
    public Handle getHandle(){
        return handle;
    }

    /**
     * intentionally does nothing; the thread's handle is closed by clearHandle
     */
    public void close() {
    }

    /**
     * Commits whatever is pending on the shared handle, which includes work done through any other
     * DB instance on the same thread, then clears the thread's transaction flag.
     */
    public void commit() {
        if (null != handle) {
            handle.commit();
            setTransactionInProgress(false);
        }
    }

    /**
     * Like commit, this undoes pending work from every DB on the thread, since they all share the
     * handle.
     */
    public void rollback() {
        if (null != handle) {
            handle.rollback();
            setTransactionInProgress(false);
        }
    }

    /**
     * With no handle it reports INVALID_LEVEL instead of throwing; Transaction.execute compares
     * against this value to decide whether to switch levels.
     */
    public TransactionIsolationLevel getTransactionIsolationLevel() {
        if (null != handle) {
            return handle.getTransactionIsolationLevel();
        }
        else {
            return TransactionIsolationLevel.INVALID_LEVEL;
        }
    }

    /**
     * Each row becomes a Catalog through CatalogMapper; an empty table gives an empty list.
     */
    public List<Catalog> listCatalogs() throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_CATALOGS)).map(new CatalogMapper()).list();
    }
    
    /**
     * Binds only the guid to the CREATE_CATALOG statement, whereas createCatalog binds a
     * normalized name too and returns the generated id.
     */
    public void createInternalCatalog(final Catalog c) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_CATALOG)).bind("guid", c.getCatalogId()).execute();
    }

    /**
     * Same mapping as listCatalogs, restricted by the query to catalogs tied to the given user
     * name.
     */
    public List<Catalog> listCatalogsForCatalogAdmin(final String userName) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_CATALOGS_FOR_CATALOG_ADMIN)).bind("userName",userName).map(new CatalogMapper()).list();
    }

    /**
     * LongColumnMapper.WRAPPER makes first() return null when no row matches, which is turned into
     * an ItemNotFound fault instead of a null unboxing.
     */
    public long getInternalCatalogIdFromGuid(final String guid) throws DamEspException {
        final Long result = handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_ID_BY_GUID)).bind("guid", guid).map(LongColumnMapper.WRAPPER).first();
        if (null == result) {
            throw new DamEspException(FaultCode.ItemNotFound, "catalog " + guid + " not found");
        }
        else {
            return result;
        }
    }

    /**
     * Same lookup pattern as getInternalCatalogIdFromGuid but through a separate query returning
     * the DAM-side id, used by the view-settings methods below.
     */
    public long getDamCatalogIdFromGuid(final String guid) throws DamEspException {
        final Long result = handle.createQuery(simpleQuery(NamedQuery.GET_DAM_CATALOG_ID_BY_GUID)).bind("guid", guid).map(LongColumnMapper.WRAPPER).first();
        if (null == result) {
            throw new DamEspException(FaultCode.ItemNotFound, "catalog " + guid + " not found");
        }
        else {
            return result;
        }
    }

    /**
     * Returns null when no catalog has that guid; no fault is raised, unlike the id lookups above.
     */
    public String getCatalogNameFromGuid(final String guid) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_NAME_BY_GUID)).bind("guid", guid).map(StringColumnMapper.INSTANCE).first();
    }

    public String getCatalogGuidFromName(final String name) throws Exception {
        // The direct lookup compares the stored name with the argument exactly as given.
        String result = handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_GUID_BY_NAME)).bind("name", name).map(StringColumnMapper.INSTANCE).first();

        /*
         * if we got nothing, fall back on a brute force search
         * comparing the normalized name of every catalog
         */
        if (null == result) {
            // Fallback: walks every catalog and compares the argument with each stored name after
            // normalizeForPersistence, so the caller must pass an already normalized name; the
            // first match wins and null means no catalog matched either way.
            List<Catalog> catalogs = listCatalogs();
            for (Catalog c : catalogs) {
                if (name.equals(CharacterEncodingUtils.normalizeForPersistence(c.getName()))) {
                    result = c.getCatalogId();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Reverse of getInternalCatalogIdFromGuid; null when no catalog has that internal id.
     */
    public String getCatalogGuidFromInternalId(final long internalId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_GUID_BY_ID)).bind("id", internalId).map(StringColumnMapper.INSTANCE).first();
    }

    /**
     * Inserts the definition row, copies the generated id into fd, derives and stores the internal
     * name, then writes its predefined values, either as a nested tree or a flat list, and its
     * default values; fd is mutated and returned.
     */
    public FieldDefinition insertFieldDefinition(long catalogId, FieldDefinition fd) throws Exception {
        // Boolean flags are bound as 1 or 0 except has_predefined_values and is_hierarchical,
        // which are passed to the driver as they come from the DTO.
        GeneratedKeys<Map<String, Object>> keys = handle.createStatement(simpleQuery(NamedQuery.CREATE_FIELD_DEFINITION))
                .bind("catalog_id",catalogId)
                .bind("system_name",fd.getSystemName())
                .bind("type",fd.getType())                              //data type id
                .bind("multi_valued",(fd.isMultivalued() ? 1 : 0))      //multi valued
                .bind("max_text_length",fd.getMaxLength())              //max length - for text fields only
                .bind("is_system",(fd.isSystemField() ? 1 : 0))         //is system
                .bind("decimal_digits",fd.getPrecision())               //decimal digits - for decimal fields only
                .bind("display_time",(fd.getShowTime() ? 1 : 0))        //display time - for date fields only
                .bind("has_predefined_values",fd.getHasPredefinedValues()) //has predefined values
                .bind("predefined_values_only",(fd.getUsePredefinedOnly() ? 1 : 0)) //Use only predefined values
                .bind("is_hierarchical", fd.isHierarchical())
                .executeAndReturnGeneratedKeys();

        // The generated key map is read by its "id" column; the id is stored as a string on the
        // DTO and parsed back to a long below.
        fd.setId(keys.first().get("id").toString());

        // System fields keep their system name as internal name; other fields get one from
        // ElasticSearch.setElasticsearchFieldName, which runs only after fd already carries its
        // new id.
        if (fd.isSystemField()) {
            //set internal name to systemName
            fd.setInternalName(fd.getSystemName());
        } else {
           ElasticSearch.setElasticsearchFieldName(fd);
        }

        long fd_id = Long.valueOf(fd.getId());
        // A second statement is needed because the internal name is only known after the insert
        // has produced the id.
        handle.createStatement(simpleQuery(NamedQuery.SET_FIELD_DEFINITION_INTERNAL_NAME))
                .bind("fd_id",fd_id)
                .bind("internal_name",fd.getInternalName())
                .execute();

        if (fd.isHierarchical()) {
            // A null parent id puts these values at the top of the tree; addNestedPredefinedValues
            // recurses into children with each new row's id.
            addNestedPredefinedValues(fd_id,fd.getNestedPredefinedValues(),null);
        }else {
            // Flat values are converted to an array; addPredefinedValues returns at once for an
            // empty array.
            addPredefinedValues(fd, fd.getPredefinedValues().toArray(new String[fd.getPredefinedValues().size()]));
        }
        // Defaults are written for both hierarchical and flat fields; an empty default list
        // inserts nothing.
        addDefaultFieldValues(fd, fd.getDefaultValues().toArray(new String[fd.getDefaultValues().size()]));

        return fd;
    }

    /**
     * Scoped by catalog id as well as field id, so a field id from another catalog is not matched.
     */
    public void removeFieldDefinition(long catalogId, long customFieldIdToRemove) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.REMOVE_FIELD_DEFINITION))
                .bind("catalog_id",catalogId)
                .bind("field_id",customFieldIdToRemove)
                .execute();
    }

    /**
     * Rewrites the definition row except is_system and the internal name, then adds any predefined
     * and default values carried by fd; existing value rows are not deleted here, so replacing
     * values requires a call such as deletePredefinedFieldValues or deleteDefaultFieldValues
     * first.
     */
    public void updateFieldDefinition(long catalogId,FieldDefinition fd) throws Exception {
        long fd_id = Long.valueOf(fd.getId());
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_FIELD_DEFINITION))
                .bind("catalog_id",catalogId)
                .bind("system_name",fd.getSystemName())
                .bind("type",fd.getType())                                      //data type id
                .bind("multi_valued",(fd.isMultivalued() ? 1 : 0))              //multi valued
                .bind("max_text_length",fd.getMaxLength())                      //max length - for text fields only
                .bind("decimal_digits",fd.getPrecision())                       //decimal digits - for decimal fields only
                .bind("display_time",(fd.getShowTime() ? 1 : 0))                //display time - for date fields only
                .bind("has_predefined_values", fd.getHasPredefinedValues())     //has predefined values
                .bind("predefined_values_only", (fd.getUsePredefinedOnly() ? 1 : 0)) //Use only predefined values
                .bind("is_hierarchical", fd.isHierarchical())
                .bind("id",fd_id)
                .execute();

        // handle predefined values

        // not hierarchical, add flat predefined values
        if (!fd.isHierarchical() && !fd.getPredefinedValues().isEmpty()) {
            // addPredefinedValues continues the order numbering after the highest existing one, so
            // added values sort after those already stored.
            addPredefinedValues(fd, fd.getPredefinedValues().toArray(new String[fd.getPredefinedValues().size()]));
        }
        // hierarchical, we must make new predefined values
        else if ( fd.isHierarchical() && !fd.getNestedPredefinedValues().isEmpty() ) {
            // Nested values are only inserted; each node goes through the duplicate check, so
            // re-sending a value already under the same parent raises DuplicateItem.
            addNestedPredefinedValues(fd_id,fd.getNestedPredefinedValues(), null); // parent ID will be null here because we are at the top already
        }

        // handle default values

        if (fd.getDefaultValues().size() > 0) {
            // Added on top of existing defaults; duplicates are only filtered within this call's
            // array, not against rows already stored.
            addDefaultFieldValues(fd, fd.getDefaultValues().toArray(new String[fd.getDefaultValues().size()]));
        }
    }

    /**
     * Each row becomes a FieldDefinition through FieldDefinitionMapper; predefined and default
     * values are not filled here, populatePredefinedValues does that.
     */
    public List<FieldDefinition> getFieldDefinitions(long catalogId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_FIELD_DEFINITIONS))
                .bind("id",catalogId)
                .map(new FieldDefinitionMapper())
                .list();
    }

    /**
     * Picks the column matching the field's data type code and renders it as text. Codes 0, 4, 8
     * and 9 read string_value, 1 integer_value, 2 decimal_value, 3 date_value formatted by
     * DateUtils, 5 long_string_value and 7 boolean_value; code 6 and any other code give null. For
     * example a type-1 row with integer_value 42 returns "42".
     */
    protected String valueRowToString(Map<String,Object> row, FieldDefinition fd) {
        String result = null;
        switch (fd.getType()) {
            case 0:
            case 4:
            case 8:
            case 9:
                result = row.get("string_value").toString();
                break;
            case 1:
                result = row.get("integer_value").toString();
                break;
            case 2:
                result = row.get("decimal_value").toString();
                break;
            case 3:
                result = DateUtils.dateToString((Date) row.get("date_value"), true);
                break;
            case 5:
                result = row.get("long_string_value").toString();
                break;
            case 7:
                result = row.get("boolean_value").toString();
                break;
        }
        return result;
    }

    public void populatePredefinedValues( Set<FieldDefinition> defs, boolean useDefaultValues ) throws Exception {
        // Convenience overload that reads the values as stored rather than lowercased.
        populatePredefinedValues(defs,useDefaultValues,false);
    }

    /**
     * Fills either the predefined or the default values of each given definition, as selected by
     * useDefaultValues, in place; when lowerCase is set, the _LC query variants are used. Nested
     * trees are loaded too, but only when predefined values are requested.
     */
    public void populatePredefinedValues( Set<FieldDefinition> defs, boolean useDefaultValues,boolean lowerCase) throws Exception {

        // Null or empty input is a no-op, so no query is built with an empty id array.
        if ( null == defs || defs.isEmpty()) {
            return;
        }

        // Keyed by numeric id so rows, which carry the id as a number, can be matched to their
        // definition.
        Map<Long,FieldDefinition> idToDef = new HashMap<Long,FieldDefinition>();

        List<Long> nestedFields = new ArrayList<>();

        for (FieldDefinition def : defs) {

            //collect hierarchical (nested) FieldDefinitions ONLY WHEN useDefaultValues is false
            if ( !useDefaultValues && def.isHierarchical() ) {
                nestedFields.add(Long.valueOf(def.getId()));
            }

            // Every definition, hierarchical or not, goes into this map and so into the flat query
            // below.
            idToDef.put(Long.valueOf(def.getId()), def);
        }

        // get flat (non nested) predefined values for non hierarchical fields
        if ( 0 < idToDef.size() ) {
            // Four query variants: predefined or default values, each with a lowercased or
            // as-stored form.
            NamedQuery namedQuery = lowerCase ? NamedQuery.GET_FIELD_DEFINITION_VALUES_LC_FOR_FIELD_DEFINITION_IDS :
                    NamedQuery.GET_FIELD_DEFINITION_VALUES_FOR_FIELD_DEFINITION_IDS;
            if ( useDefaultValues )  {
                namedQuery = lowerCase ? NamedQuery.GET_DEFAULT_FIELD_VALUES_LC_FOR_FIELD_DEFINITION_IDS :
                        NamedQuery.GET_DEFAULT_FIELD_VALUES_FOR_FIELD_DEFINITION_IDS;
            }

            List<Map<String,Object>> rows =handle.createQuery(simpleQuery(namedQuery))
                    .bind("fdIds", handle.getConnection().createArrayOf("integer",idToDef.keySet().toArray(new Long[0])))
                    .list();
            // Remembers the id of the previous row so the map lookup is repeated only when the id
            // changes; rows grouped by id need one lookup per group, but correctness does not
            // depend on the grouping.
            long lastId = -1;
            Map<String, List<String>> values = new HashMap<String, List<String>>();

            FieldDefinition currentFieldDef = null;
            for (Map<String, Object> row : rows) {
                // A row without field_definition_id gets 0 and is skipped unless a definition with
                // id 0 was passed in.
                long defId = 0;
                Object o = row.get("field_definition_id");
                if (null != o) {
                    defId = Long.valueOf(o.toString());
                }
                if (defId != lastId) {
                    currentFieldDef = idToDef.get(defId);
                    lastId = defId;
                }
                if (currentFieldDef == null) {
                    continue;
                }
                // valueRowToString returns null for types without a column mapping, such as 6;
                // such rows add nothing to the list.
                String value = valueRowToString(row, currentFieldDef);
                if (value != null) {
                    // Values are collected under the definition's string id, which is why the next
                    // loop parses the key back to a long to find the definition.
                    List<String> fieldDefValues = values.get(currentFieldDef.getId());
                    if (fieldDefValues == null) {
                        fieldDefValues = new ArrayList<>();
                        values.put(currentFieldDef.getId(), fieldDefValues);
                    }
                    fieldDefValues.add(value);
                }
            }

            // Only definitions that got at least one value are updated; a definition with no rows
            // keeps whatever list it already had.
            for (Map.Entry<String, List<String>> entry: values.entrySet()) {
                FieldDefinition fd = idToDef.get(Long.valueOf(entry.getKey()));

                if ( null == fd ) {
                    continue;
                }

                List<String> fieldDefValues = values.get(entry.getKey());

                if ( useDefaultValues ) {
                    // The list replaces the definition's defaults entirely; duplicates in the
                    // table are kept in row order.
                    fd.setDefaultValues(fieldDefValues);
                }
                else {
                    fd.setPredefinedValues(fieldDefValues);
                }
            }
        }

        // now do the work on the nested values and categories
        if(!nestedFields.isEmpty()){
            // Loads each hierarchical definition's value tree with one query per definition.
            populateHierarchicalFields(nestedFields, idToDef, lowerCase);
        }
    }

    /**
     * For each hierarchical definition, loads all its nested values and links them into a tree,
     * then sets the top-level nodes as the definition's nested predefined values. Definitions
     * missing from idToDef are skipped.
     */
    private void populateHierarchicalFields(List<Long> nestedFieldDefIds, Map<Long,FieldDefinition> idToDef, boolean lowerCase) throws Exception {
        for (Long fd_id : nestedFieldDefIds) {

            FieldDefinition fd = idToDef.get(fd_id);
            if (null == fd) {
                continue;
            }

            // These will be ultimate nested values list built
            List<NestedValue> finalNVlist = new ArrayList<NestedValue>();

            // These will ONLY be used temporarily to organize the hierarchy map
            // We will basically be "looking up" a nValue to improve performance
            Map<String,NestedValue> idToNestedValue = new HashMap();

            // Every nested value of the field comes back in one list, top-level ones with a null
            // parent id and the others pointing to their parent.
            List<NestedValue> nValueList = handle.createQuery(simpleQuery(lowerCase ? NamedQuery.GET_NESTED_VALUES_LC: NamedQuery.GET_NESTED_VALUES))
                    .bind("fd_id",fd_id).map(new NestedValueMapper()).list();

            // map out the nValue ids for reference lookups
            for (NestedValue nValue : nValueList){
                // Index by id first so that any child can find its parent in the second pass
                // regardless of which one appears first in the result.
                idToNestedValue.put(nValue.getId(), nValue);
            }

            // build value hierarchy
            // Note: this should work regardless of the order the values are in the DB result set because
            // a value NestedValue element with a parent_id will see the necessary position of it's parent here in the hierarchy map
            for (NestedValue nValue : nValueList){
                // Example: rows A (no parent), B (parent A), C (parent B) give a list holding only
                // A, with B under A's children and C under B's; a child's position among siblings
                // follows the query's row order.
                if (nValue.getParentId() == null) {
                    // top levels are added to the list
                    finalNVlist.add(nValue);
                }
                else {
                    // children are added to parent
                    idToNestedValue.get(nValue.getParentId()).getChildren().add(nValue);
                }
            }
            // include this field definition's nested values
            fd.setNestedPredefinedValues(finalNVlist);
        }
    }

    /**
     * Binds the parameters shared by the insert and update statements. A parent id is bound only
     * when it parses to a value above zero; null, "0" or a negative id becomes an SQL NULL of type
     * INTEGER. The three enum properties are converted to their stored integer codes.
     */
    private Update bindMetadataDefinition(Update u,MetadataDefinition m) throws Exception {
        u = u.bind("display_name", m.getDisplayName())
                .bind("label", m.getTag())
                .bind("is_editable", m.getIsEditable());
        if ((null != m.getParentId()) && (0L < Long.valueOf(m.getParentId())) ){
            u = u.bind("parent_id", Long.valueOf(m.getParentId()));
        }
        else {
            u = u.bindNull("parent_id", Types.INTEGER);
        }
        u = u.bind("metadata_type", dbMetadataValueFromMetadataType(m.getMetadataType()))
                .bind("data_type", dbDataValueFromDataType(m.getDataType()))
                .bind("multivalue_type", dbValueFromMultiValueType(m.getMultiValueType()));
        return u;
    }

    /**
     * After the insert the generated id is written back into m so the translations can refer to
     * it.
     */
    public void insertMetadataDefinition(MetadataDefinition m) throws Exception {
        GeneratedKeys<Map<String,Object>> keys = bindMetadataDefinition(handle.createStatement(simpleQuery(NamedQuery.INSERT_METADATA_DEFINITION)),m)
                .executeAndReturnGeneratedKeys();
        m.setId(keys.first().get("id").toString());
        insertMetadataDefinitionNames(m);
    }

    /**
     * Replaces all stored translations of the definition with m's display names, keyed by
     * language; a null or empty array leaves the existing translations untouched instead of
     * deleting them.
     */
    private void insertMetadataDefinitionNames(MetadataDefinition m) throws Exception {
        Attribute[] translations = m.getDisplayNames();
        if (null != translations && 0 < translations.length) {
            long metadataDefinitionId = Long.valueOf(m.getId());
            // Old rows are removed first so a language dropped from the array does not linger.
            deleteMetadataDefinitionNames(metadataDefinitionId);
            for (Attribute trans : translations) {
                handle.createStatement(simpleQuery(NamedQuery.INSERT_METADATA_DEFINITION_TRANSLATION))
                        .bind("metadata_definition_id", metadataDefinitionId)
                        .bind("language", trans.getName())
                        .bind("value", trans.getValue())
                        .execute();
            }
        }
    }

    private void deleteMetadataDefinitionNames(long metadataDefinitionId) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_METADATA_DEFINITION_TRANSLATIONS)).bind("metadata_definition_id",metadataDefinitionId)
                .execute();
    }

    /**
     * Rewrites the definition row only; translations are not touched here, unlike
     * insertMetadataDefinition.
     */
    public void updateMetadataDefinition(MetadataDefinition m) throws Exception {
        bindMetadataDefinition(handle.createStatement(simpleQuery(NamedQuery.UPDATE_METADATA_DEFINITION)),m)
                .bind("id",Long.valueOf(m.getId()))
                .execute();
    }

    /**
     * Both a missing row (null) and a non-positive id count as not existing.
     */
    public boolean doesMetadataDefinitionExist(long metadataDefinitionId) throws Exception {
        Long id = handle.createQuery(simpleQuery(NamedQuery.DOES_METADATA_DEFINITION_EXIST)).bind("id",metadataDefinitionId).map(LongColumnMapper.WRAPPER).first();
        return (null != id) && (0 < id);
    }

    /**
     * Also scoped by catalog, so a field definition id belonging to another catalog reports false.
     */
    public boolean doesFieldDefinitionExist(long catalogId, long fieldDefinitionId) throws Exception {
        Long id = handle.createQuery(simpleQuery(NamedQuery.DOES_FIELD_DEFINITION_EXIST))
                .bind("catalog_id",catalogId)
                .bind("id",fieldDefinitionId)
                .map(LongColumnMapper.WRAPPER).first();
        return (null != id) && (0 < id);
    }

    /**
     * Builds a parenthesized, comma-separated SQL list from ids after parsing each one as a long,
     * so only numeric text reaches the SQL. For ["3","17"] it returns "(3,17)"; an empty array
     * gives "()". A non-numeric entry raises InvalidParameters naming the bad value.
     */
    private String buildInPredicateForIntegerIds(String[] ids) throws DamEspException {
        StringBuilder sb = new StringBuilder("(");
        boolean isFirst = true;
        for (String id : ids) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
            try {
                sb.append(Long.valueOf(id));
            } catch (NumberFormatException e) {
                throw new DamEspException(FaultCode.InvalidParameters, "bad id value: " + id, e);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public void deleteMetadataDefinitions(String[] definitionIds) throws Exception {

        // Returning early avoids building the statement with an empty list.
        if ( null == definitionIds || definitionIds.length == 0) {
            return;
        }

        String sql = simpleQuery(NamedQuery.DELETE_METADATA_DEFINITIONS);
        // MessageFormat substitutes the parenthesized id list for the named query's first
        // placeholder, since a list of variable length is not bound as a parameter here.
        sql = MessageFormat.format(sql, buildInPredicateForIntegerIds(definitionIds));
        handle.createStatement(sql).execute();
    }

    /**
     * Maps the DTO metadata type to its stored integer code: XMP 2, EXIF 3, IPTC 4, MSOffice 5,
     * Movie 6, GEO 7, General 8. A null type defaults to the XMP code 2; any constant without a
     * case raises InvalidParameters.
     */
    protected int dbMetadataValueFromMetadataType(MetadataType t) throws DamEspException {
        int type = 2; // default to XMP
        if (null != t) {
            switch (t) {
                case XMP:
                    type = 2;
                    break;
                case EXIF:
                    type = 3;
                    break;
                case IPTC:
                    type = 4;
                    break;
                case Movie:
                    type = 6;
                    break;
                case MSOffice:
                    type = 5;
                    break;
                case GEO:
                    type = 7;
                    break;
                case General:
                    type = 8;
                    break;
                default:
                    throw new DamEspException(FaultCode.InvalidParameters,"nonexistent metadata type");
            }
        }
        return type;
    }

    /**
     * Maps the DTO data type to its stored code: String 0, Number 1, Decimal 2, DateTime 3, URL 4,
     * TextBlock 5, Blob 6, Boolean 7, and 100 and 101 for Structure and LangAlt. These are the
     * same codes valueRowToString and datatypeToColumn switch on. Null gives 0; an unlisted
     * constant raises InvalidParameters.
     */
    protected int dbDataValueFromDataType(DataType t) throws DamEspException {
        int type = 0;
        if ( null != t ) {
            switch (t) {
                case Structure:
                    type = 100;
                    break;
                case LangAlt:
                    type = 101;
                    break;
                case String:
                    type = 0;
                    break;
                case Number:
                    type = 1;
                    break;
                case Decimal:
                    type = 2;
                    break;
                case DateTime:
                    type = 3;
                    break;
                case URL:
                    type = 4;
                    break;
                case Boolean:
                    type = 7;
                    break;
                case TextBlock:
                    type = 5;
                    break;
                case Blob:
                    type = 6;
                    break;
                default:
                    throw new DamEspException(FaultCode.InvalidParameters,"nonexistent data type");
            }
        }
        return type;
    }

    /**
     * Convert from DTO MultiValueType to db enum value
     */
    static protected int dbValueFromMultiValueType(MultiValueType t) {
        // Null and any constant without a case stay 0, the NotMultiValued code; unlike the two
        // converters above, this one never throws.
        int result = 0;
        if ( null != t ) {
            switch ( t ) {
                case NotMultiValued:
                    result = 0;
                    break;
                case Ordered:
                    result = 1;
                    break;
                case Unordered:
                    result = 2;
                    break;
            }
        }
        return result;
    }

    /**
     * Maps each metadata definition's label to its id; when two rows share a label, the later
     * row's id wins.
     */
    public Map<String,Long> getMetadataDefinitionNameToIdMap() throws Exception {

        List<Map<String,Object>> metadataDefRows = handle.createQuery(simpleQuery(NamedQuery.GET_METADATA_DEFINITIONS)).list();

        Map<String,Long> metadataDefIds = new HashMap<>();
        for (Map<String,Object> row : metadataDefRows) {
            metadataDefIds.put(row.get("label").toString(),Long.valueOf(row.get("id").toString()));
        }

        return metadataDefIds;
    }

    /**
     * Same shape as the metadata map, keyed by field name within one catalog; a repeated name
     * keeps the last id.
     */
    public Map<String,Long> getFieldDefinitionNameToIdMap(long catalogId) throws Exception {

        List<Map<String,Object>> fieldDefRows =  handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_DEFINITIONS_FOR_CATALOG))
                .bind("catalog_id",catalogId)
                .list();

        Map<String,Long> fieldDefIds = new HashMap<>();
        for (Map<String,Object> row : fieldDefRows) {
            fieldDefIds.put(row.get("name").toString(),Long.valueOf(row.get("id").toString()));
        }

        return fieldDefIds;
    }

    /**
     * extract is stored as 0 and embed as 1; other constants raise InvalidParameters, and a null
     * type throws NullPointerException from the switch on it.
     */
    public static int dbTypeFromMetadataMappingType(MetadataMappingType t) throws DamEspException {
        int dbType = 0;
        switch (t) {
            case extract:
                dbType = 0;
                break;
            case embed:
                dbType = 1;
                break;
            default:
                throw new DamEspException(FaultCode.InvalidParameters,"unknown metadata mapping type");
        }
        return dbType;
    }

    /**
     * Statement variant: binds the four columns that identify a mapping, parsing both definition
     * ids from their string form, so non-numeric ids throw NumberFormatException.
     */
    private Update bindMetadataMapping(Update update, long catalogId,MetadataMapping m) throws Exception {
        update
                .bind("catalog_id",catalogId)
                .bind("field_definition_id",Long.valueOf(m.getFieldDefinitionId()))
                .bind("metadata_definition_id",Long.valueOf(m.getMetadataDefinitionId()))
                .bind("type",dbTypeFromMetadataMappingType(m.getType()));
        return update;
    }

    /**
     * Query variant of the same binding, needed because JDBI's Query and Update do not share the
     * bind chain type used here.
     */
    private Query<?> bindMetadataMapping(Query<?> query, long catalogId,MetadataMapping m) throws Exception {
        query
                .bind("catalog_id",catalogId)
                .bind("field_definition_id",Long.valueOf(m.getFieldDefinitionId()))
                .bind("metadata_definition_id",Long.valueOf(m.getMetadataDefinitionId()))
                .bind("type",dbTypeFromMetadataMappingType(m.getType()));
        return query;
    }

    /**
     * Each row becomes a MetadataMapping through MetadataMappingMapper.
     */
    public List<MetadataMapping> getMetadataMappings(long catalogId) throws Exception {
       return  handle.createQuery(simpleQuery(NamedQuery.GET_METADATA_MAPPINGS))
                .bind("catalog_id",catalogId)
               .map(new MetadataMappingMapper())
               .list();
    }

    public boolean doesMetadataMappingExist(long catalogId, MetadataMapping m) throws Exception {
        // Looks the mapping up by catalog, both definition ids and type; a positive id means it
        // exists.
        Long n = bindMetadataMapping(handle.createQuery(simpleQuery(NamedQuery.GET_METADATA_MAPPING_ID)),catalogId,m).map(LongColumnMapper.WRAPPER).first();
        return (n > 0);
    }

    /**
     * The mapping key is bound by the shared helper; priority is the one extra column.
     */
    public void insertMetadataMapping(long catalogId, MetadataMapping m) throws Exception {
        bindMetadataMapping(handle.createStatement(simpleQuery(NamedQuery.INSERT_METADATA_MAPPING)),catalogId,m)
                .bind("priority",m.getPriority())
                .execute();
    }

    /**
     * Same binding as the insert, so the four key columns select the row and only the priority
     * changes.
     */
    public void updateMetadataMapping(long catalogId, MetadataMapping m) throws Exception {
        bindMetadataMapping(handle.createStatement(simpleQuery(NamedQuery.UPDATE_METADATA_MAPPING)),catalogId,m)
                .bind("priority",m.getPriority())
                .execute();
    }

    /**
     * Removes the mapping matching all four key columns.
     */
    public void deleteMetadataMapping(long catalogId, MetadataMapping m) throws Exception {
        bindMetadataMapping(handle.createStatement(simpleQuery(NamedQuery.DELETE_METADATA_MAPPING)),catalogId,m).execute();
    }

    /**
     * Closes off one attribute being built by getDefaultFieldValues. Null attribute is ignored,
     * which covers the first row when nothing has been started yet.
     */
    private void finalizeAttributeFromRowList(MultiValuedAttribute attribute, List<String> values, List<MultiValuedAttribute> accumulator) {
        if (null != attribute) {
            if (null != values) {
                attribute.setValues(values.toArray(new String[values.size()]));
            }
            accumulator.add(attribute);
        }
    }

    public List<MultiValuedAttribute> getDefaultFieldValues(long catalogId) throws Exception {
       // Overload that reads defaults as stored rather than lowercased.
       return getDefaultFieldValues(catalogId,Boolean.valueOf(false));
    }

    /**
     * Turns the default-value rows of a catalog into one MultiValuedAttribute per field, named by
     * the field's name and holding its values in row order. A new attribute starts each time
     * field_definition_id changes, so rows of one field must come back next to each other;
     * otherwise the field shows up as several attributes. Example: rows (5,a),(5,b),(9,c) give two
     * attributes, [a,b] and [c].
     */
    public List<MultiValuedAttribute> getDefaultFieldValues(long catalogId, Boolean lowerCase) throws Exception {
        List<MultiValuedAttribute> result = new ArrayList<>();

        NamedQuery namedQuery = lowerCase ? NamedQuery.GET_DEFAULT_FIELD_VALUES_LC : NamedQuery.GET_DEFAULT_FIELD_VALUES;

        List<Map<String,Object>> rows =handle.createQuery(simpleQuery(namedQuery))
                .bind("catalog_id",catalogId)
                .list();
        long field_def_id = -1;
        MultiValuedAttribute attribute = null;
        List<String> values = null;
        FieldDefinition fieldDefinition = null;
        for (Map<String,Object> row : rows) {
            // The column is cast to Integer, so it must come back as an integer type.
            long fd_id = ((Integer) row.get("field_definition_id")).intValue();
            if (fd_id != field_def_id) {
                field_def_id = fd_id;
                // A throwaway definition carrying only the data type lets valueRowToString choose
                // the value column.
                fieldDefinition = new FieldDefinition();
                fieldDefinition.setType((Integer) row.get("data_type"));
                // Stores the attribute built for the previous field before starting a new one.
                finalizeAttributeFromRowList(attribute,values,result);
                attribute = new MultiValuedAttribute();
                values = new ArrayList<String>();
                attribute.setName((String)row.get("name").toString());
            }
            // Types with no value column add null entries here rather than being skipped.
            values.add(valueRowToString(row,fieldDefinition));
        }
        // The last field's attribute has no following row to trigger it, so it is stored after the
        // loop.
        finalizeAttributeFromRowList(attribute,values,result);

        return result;
    }

    /**
     * Types 6, 8 and 9 skip the case-insensitive duplicate filter used by the add and delete
     * loops; every other type keeps only the first of values equal after lowercasing, so
     * ["Red","red"] yields just "Red".
     */
    private static boolean shouldCheckForDuplicateValues(FieldDefinition fd) {
        int type = fd.getType();
        return (6 != type && 8 != type && 9 != type);
    }

    /**
     * Highest order number among the field's predefined values; an empty result or a NULL maximum
     * gives 0, so the first new value gets 1.
     */
    private int getHighestPredefinedListOrderValue(long fieldDefinitionId) throws Exception {
        Query<Integer> map = handle.createQuery(simpleQuery(NamedQuery.GET_HIGHEST_PREDEFINED_LIST_ORDER_VALUE))
                .bind("id",fieldDefinitionId).map(IntegerColumnMapper.WRAPPER);
        int result = 0;
        ResultIterator<Integer> iter = map.iterator();
        if(iter.hasNext()){
            Object o = iter.next();
            if(o!=null){
                result = (Integer)o;
            }
        }
        return result;
    }

    /**
     * Inserts flat predefined values with increasing order numbers after the highest one already
     * stored. Each value is parsed for the field's type, so a bad number or date throws and stops
     * the loop with earlier values already inserted.
     */
    public void addPredefinedValues(FieldDefinition fd, String[] values) throws Exception {
        if (values.length == 0) {
            return;
        }

        Set<String> valueSet = new HashSet<String>();
        // Example: highest stored order 3 and values [a, A, b] on a string field give a at 4 and b
        // at 5; A is skipped by the duplicate check, which also skips the increment.
        int index = getHighestPredefinedListOrderValue(Integer.valueOf(fd.getId()))+1;
        for (String value : values) {
            if (shouldCheckForDuplicateValues(fd) && !valueSet.add(value.toLowerCase())) {
                continue;
            }
            // Type 6 and types without a case insert nothing but still consume an order number, as
            // do empty strings, which the string helper ignores.
            switch (fd.getType()) {
                case 0:
                case 4:
                    addPredefinedValueStringValue(fd, value,index);
                    break;
                case 1:
                    addPredefinedValueNumberValue(fd, Long.parseLong(value),index);
                    break;
                case 2:
                    addPredefinedValueDecimalValue(fd, Double.parseDouble(value),index);
                    break;
                case 3:
                    addPredefinedValueDateTimeValue(fd, DateUtils.stringToDate2(value),index);
                    break;
                case 6:
                    break;
                case 5:
                    addPredefinedValueLongStringValue(fd, value,index);
                    break;
                case 7:
                    addPredefinedValueBooleanValue(fd, Boolean.parseBoolean(value),index);
            }
            index++;
        }
    }

    /**
     * Same type dispatch and duplicate filtering as addPredefinedValues but without order numbers;
     * an empty array simply inserts nothing.
     */
    public void addDefaultFieldValues(FieldDefinition fd, String[] values) throws Exception {
        Set<String> valueSet = new HashSet<String>();
        for (String value : values) {
            if (shouldCheckForDuplicateValues(fd) && !valueSet.add(value.toLowerCase())) {
                continue;
            }
            switch (fd.getType()) {
                case 0:
                case 4:
                    addDefaultFieldValueStringValue(fd, value);
                    break;
                case 1:
                    addDefaultFieldValueNumberValue(fd,Long.parseLong(value));
                    break;
                case 2:
                    addDefaultFieldValueDecimalValue(fd, Double.parseDouble(value));
                    break;
                case 3:
                    addDefaultFieldValueDateTimeValue(fd, DateUtils.stringToDate2(value));
                    break;
                case 6:
                    break;
                case 5:
                    addDefaultFieldValueLongStringValue(fd, value);
                    break;
                case 7:
                    addDefaultFieldValueBooleanValue(fd, Boolean.parseBoolean(value));
            }
        }
    }

    /**
     * Inserts a tree of nested values depth-first and fills each node's id, and its parent id when
     * below the top, into the DTOs, returning the same list. A duplicate at any node raises
     * DuplicateItem and stops the walk; nodes already inserted stay unless the enclosing
     * transaction rolls back.
     */
    public List<NestedValue> addNestedPredefinedValues(long fd_id, List<NestedValue> nValueList, Long parentId) throws Exception{

        for (NestedValue nValue : nValueList){
            nValue.setId(addNestedPredefinedValue(fd_id, nValue, parentId));
            // Parent ids of zero or less are treated as top level, matching how
            // addNestedPredefinedValue binds the parent.
            if((null!= parentId) && (0L < parentId)){
                nValue.setParentId(parentId.toString());
            }
            if (0 < nValue.getChildren().size()){
                // Children are inserted only after their parent so they can carry its new id.
                addNestedPredefinedValues(fd_id,nValue.getChildren(),Long.valueOf(nValue.getId()));
            }
        }
        return nValueList;
    }

    /**
     * Inserts one nested value under parentId, or at top level when parentId is null or not
     * positive, after checking that no value with the same text already sits in that place;
     * returns the generated id as a string.
     */
    public String addNestedPredefinedValue(long fd_id, NestedValue nValue, Long parentId) throws Exception {
        checkNestedValueDuplicates(fd_id, parentId, nValue.getValue());

        // insert the value
        Update u = handle.createStatement(simpleQuery(NamedQuery.ADD_NEW_NESTED_VALUE))
                .bind("fd_id", fd_id)
                .bind("value_with_case", nValue.getValue())
                .bind("order", 1);

        if ((null != parentId) && (0L < parentId)) {
            u.bind("parent_id", parentId);
        }
        else {
            u.bindNull("parent_id", Types.INTEGER);
        }

        GeneratedKeys<Map<String,Object>> keys = u.executeAndReturnGeneratedKeys();
        return keys.first().get("id").toString();
    }

    /**
     * Change a nested value to newValue.
     */
    public void changeNestedPredefinedValue(FieldDefinition fd,long nestedValueId,String newValue) throws Exception {
        // The value's current parent decides where duplicates are looked for, so the stored row is
        // read first.
        long fd_id = Long.valueOf(fd.getId());
        NestedValue nValue = getNestedValue(nestedValueId);
        Long parentId = (null == nValue.getParentId()) ? null : Long.valueOf(nValue.getParentId());

        // The check reads the stored rows including this value's own row, so a newValue equal to
        // the current text also counts as a duplicate.
        checkNestedValueDuplicates(fd_id,parentId,newValue);

        // update value with case
        handle.createStatement(simpleQuery(NamedQuery.CHANGE_NESTED_VALUE))
                .bind("fd_id",fd_id)
                .bind("nested_value_id",nestedValueId)
                .bind("value_with_case",newValue)
                .execute();
    }

    /**
     * Each entry must be a numeric id string; deletes run one statement per id and are scoped to
     * the field.
     */
    public void deleteNestedPredefinedValues(FieldDefinition fd, List<String> nestedValuesList) throws Exception{
       long fd_id = Long.valueOf(fd.getId());
        for (String nestedValue : nestedValuesList) {
            handle.createStatement(simpleQuery(NamedQuery.DELETE_NESTED_VALUE))
                    .bind("fd_id", fd_id)
                    .bind("id", Long.valueOf(nestedValue)).execute();
        }
    }

    /**
     * Moves a nested value under newParentId after checking that the target location has no value
     * with the same text; a null newParentId is bound as is and is checked against the top-level
     * values.
     */
    public void moveNestedPredefinedValue(FieldDefinition fd, long nestedValueId, Long newParentId) throws Exception {

        NestedValue nestedValue = getNestedValue(nestedValueId);
        String nValue = nestedValue.getValue();

        long fd_id = Long.valueOf(fd.getId());

        checkNestedValueDuplicates(fd_id,newParentId,nValue);

        handle.createStatement(simpleQuery(NamedQuery.MOVE_NESTED_VALUE))
                .bind("fd_id", fd_id)
                .bind("parent_id", newParentId)
                .bind("nested_value_id", nestedValueId).execute();
    }

    /**
     * This will check among the descendents of this parentId (or the top level if parentId is null) for a matching value.
     */
    private void checkNestedValueDuplicates(long fd_id, Long nestedValueId, String nValue) throws Exception {

        List<Map<String,Object>> rows;

        if ((null != nestedValueId) && (0L < nestedValueId)) {
            rows = handle.createQuery(simpleQuery(NamedQuery.GET_NESTED_VALUE_DESCENDENTS))
                    .bind("nested_value_id",nestedValueId)
                    .list();
        }
        else {
            // must check among the top level values only
            rows = handle.createQuery(simpleQuery(NamedQuery.GET_TOP_LEVEL_NESTED_VALUES))
                    .bind("fd_id",fd_id)
                    .list();
        }

        for (Map<String, Object> row : rows) {
            if (row.get("value_with_case").toString().equals(nValue)) {
                throw new DamEspException(FaultCode.DuplicateItem, "Value " + nValue + " already exists in that location.");
            }
        }
    }

   /**
    * Returns null when no nested value has that id.
    */
   public NestedValue getNestedValue(long nestedValueId)throws Exception{

       return handle.createQuery(simpleQuery(NamedQuery.GET_NESTED_VALUE))
               .bind("nested_value_id",nestedValueId).map(new NestedValueMapper()).first();
   }

    /**
     * Removes specific predefined values one by one, parsing each for the field's type; the same
     * duplicate filter as the add methods means a value given twice, in any case, is only deleted
     * once.
     */
    public void deletePredefinedValues(FieldDefinition fd, String[] values) throws Exception {
        Set<String> valueSet = new HashSet<String>();
        for (String value : values) {
            if (shouldCheckForDuplicateValues(fd) && !valueSet.add(value.toLowerCase())) {
                continue;
            }
            switch (fd.getType()) {
                case 0:
                case 4:
                    deletePredefinedStringValue(fd, value);
                    break;
                case 1:
                    deletePredefinedNumberValue(fd,Long.parseLong(value));
                    break;
                case 2:
                    deletePredefinedDecimalValue(fd, Double.parseDouble(value));
                    break;
                case 3:
                    deletePredefinedDateTimeValue(fd, DateUtils.stringToDate2(value));
                    break;
                case 6:
                    break;
                case 5:
                    deletePredefinedLongStringValue(fd, value);
                    break;
                case 7:
                    deletePredefinedBooleanValue(fd,Boolean.parseBoolean(value));
            }
        }
    }

    /**
     * Deletes the field's predefined value equal to this boolean.
     */
    public void deletePredefinedBooleanValue(FieldDefinition fd, boolean value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_BOOLEAN_FIELD_DEFINITION_VALUE))
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * The date was parsed by DateUtils.stringToDate2, so it must match the stored value exactly to
     * be removed.
     */
    public void deletePredefinedDateTimeValue(FieldDefinition fd, Date value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_DATE_FIELD_DEFINITION_VALUE))
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * Matches the decimal value as parsed by Double.parseDouble.
     */
    public void deletePredefinedDecimalValue(FieldDefinition fd, double value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_DECIMAL_FIELD_DEFINITION_VALUE))
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * Long-string counterpart of deletePredefinedStringValue, used for type 5.
     */
    public void deletePredefinedLongStringValue(FieldDefinition fd, String value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_LONG_FIELD_DEFINITION_VALUE))
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * Matches the value parsed by Long.parseLong.
     */
    public void deletePredefinedNumberValue(FieldDefinition fd, long value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_INTEGER_FIELD_DEFINITION_VALUE))
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * Used for types 0 and 4; the comparison itself is done by the named query.
     */
    public void deletePredefinedStringValue(FieldDefinition fd, String value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_STRING_FIELD_DEFINITION_VALUE))
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * Removes every default value of the field, whatever its type.
     */
    public void deleteDefaultFieldValues(FieldDefinition fd) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_DEFAULT_FIELD_VALUES))
                .bind("fd_id",Long.valueOf(fd.getId()))
                .execute();
    }

    /**
     * Removes every flat predefined value of the field.
     */
    public void deletePredefinedFieldValues(FieldDefinition fd) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_PREDEFINED_FIELD_VALUES))
                .bind("fd_id",Long.valueOf(fd.getId()))
                .execute();
    }

    /**
     * Removes every nested value of the field.
     */
    public void deleteNestedFieldValues(FieldDefinition fd) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_NESTED_FIELD_VALUES))
                .bind("fd_id",Long.valueOf(fd.getId()))
                .execute();
    }

    /**
     * Stores one key/value setting for a catalog as a delete followed by an insert, so there is
     * never more than one row per key; between the two statements the key is absent, so callers
     * that need both steps to hold together run this inside a Transaction.
     */
    private void writeCatalogSettings(long catalogId,String settingsKey,String value) throws Exception {

        //do an upsert
        handle.createStatement(simpleQuery(NamedQuery.DELETE_CATALOG_SETTINGS))
                .bind("id",catalogId)
                .bind("key",settingsKey)
                .execute();
        handle.createStatement(simpleQuery(NamedQuery.CREATE_CATALOG_SETTINGS))
                .bind("id",catalogId)
                .bind("key",settingsKey)
                .bind("value",value)
                .execute();
    }

    /**
     * Returns the stored text for the key, or null when the catalog has no such setting.
     */
    protected String getCatalogSettings(long catalogId, String settingsKey) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_SETTINGS))
                .bind("id",catalogId)
                .bind("key",settingsKey)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Unlike catalog settings, server properties use a single add-or-update statement.
     */
    public void setServerProperty(String propertyId,String value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.ADD_OR_UPDATE_SERVER_PROPERTY))
                .bind("id",propertyId)
                .bind("value",value)
                .execute();
    }
    /**
     * Returns null when the property has never been set.
     */
    public String getServerProperty(String propertyId) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_SERVER_PROPERTY))
                .bind("id",propertyId)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Catalog setting keys are plain strings shared by each getter and its setter; changing a key
     * in one place only would leave stored data unreadable.
     */
    public String getVaultTree(long catalogId) throws DamEspException {
        return getCatalogSettings(catalogId,"vault tree");
    }

    public void saveVaultTree(long catalogId,String jsonTreeDoc) throws Exception {
        writeCatalogSettings(catalogId,"vault tree",jsonTreeDoc);
    }

    /**
     * A catalog without a "preview" setting gets a freshly constructed DiskPreviewInfo rather than
     * null.
     */
    public DiskPreviewInfo getDiskPreviewInfo(long catalogId) throws DamEspException {
        DiskPreviewInfo result = new DiskPreviewInfo();

        // get "preview" record from catalog_setting which contains XML
        String xml = getCatalogSettings(catalogId,"preview");
        if ( null != xml){
            result = DtoFactory.diskPreviewInfoFromXml(getCatalogSettings(catalogId, "preview"));
        }

        return result;
    }

    /**
     * The XML produced by CatalogSettingsUtils is what getDiskPreviewInfo later parses with
     * DtoFactory.
     */
    public void saveDiskPreviewInfo(long catalogId, DiskPreviewInfo dpi) throws Exception{

        // create catalog_setting db row with "preview" to store preview xml blob
        writeCatalogSettings(catalogId, "preview", CatalogSettingsUtils.diskPreviewXml(dpi));
    }

    /**
     * Exclusion data is split over two settings, path exclusions as XML and allowed file types as
     * JSON, and combined by DtoFactory.
     */
    public ExclusionInfo getExclusionInfo(long catalogId) throws Exception {
        return DtoFactory.exclusionInfoFromCatalogSettingData(getCatalogSettings(catalogId, "path exclusions"), getCatalogSettings(catalogId, "allowed file types"));
    }

    public void setExclusionInfo(long catalogId,ExclusionInfo exclusionInfo) throws Exception {
        // Writes both settings that getExclusionInfo reads.
        writeCatalogSettings(catalogId,"path exclusions", CatalogSettingsUtils.pathExclusionXml(exclusionInfo));
        saveFileTypes(catalogId, exclusionInfo);
    }

    public void savePathExclusions(long catalogId,List<java.lang.Object> pathExclusionPlistData) throws Exception {
        // Writes the same "path exclusions" key as setExclusionInfo, from plist-style data instead
        // of an ExclusionInfo.
        writeCatalogSettings(catalogId, "path exclusions", CatalogSettingsUtils.pathExclusionSettingsXmlFromPlistData(pathExclusionPlistData));
    }

    /**
     * Only the allowed file types part of the ExclusionInfo is written.
     */
    public void saveFileTypes(long catalogId,ExclusionInfo exclusionInfo) throws Exception {
        writeCatalogSettings(catalogId, "allowed file types", CatalogSettingsUtils.allowedFileTypesJson(exclusionInfo));
    }

    public CatalogingOptions getCatalogingOptions(long catalogId) throws Exception {
        // The stored XML is parsed by DtoFactory; what happens when the setting is missing is
        // decided there.
        return DtoFactory.catalogingOptionsFromXml(getCatalogSettings(catalogId,"cataloging options"));
    }

    public void saveCatalogingOptions(long internalCatId,CatalogingOptions options) throws Exception {
        // The internal catalog id is passed to the XML builder as well as used as the row key.
        writeCatalogSettings(internalCatId,"cataloging options", CatalogSettingsUtils.catalogingOptionsXml(internalCatId, options));
    }

    public void saveCollation(long catalogId,Collation collation) throws Exception {
        // Stored as the enum's toString text; getCollationForCatalog returns that text, not a
        // Collation.
        writeCatalogSettings(catalogId,"collation", collation.toString());
    }


    /**
     * @param catalogId required
     * @return the stored collation setting, or null
     * @throws Exception if db problem
     */
    public String getCollationForCatalog(long catalogId)throws Exception{
        return getCatalogSettings(catalogId,"collation");
    }

    /**
     * @param catalogId internal catalog id. required
     * @return the stored storage type, or null if this is not set for the catalog
     * @throws Exception if db problem
     */
    public String getCatalogStorageType(long catalogId)throws Exception{
        return getCatalogSettings(catalogId,"storage type");
    }

    /**
     *
     * @param catalogId internal catalog id. required
     * @return true if the catalog is enabled for DAM versioning, false if not or if this is not set for the catalog.
     * @throws Exception
     */
    public Boolean getIsVersioningEnabled(long catalogId)throws Exception{
        // Boolean.parseBoolean yields false for a missing setting and for any text other than
        // "true" in any case.
        return Boolean.parseBoolean(getCatalogSettings(catalogId,"is versioning enabled"));
    }

    /**
     *
     * @param catalogId internal catalog id. required
     * @param storageType the storage type to store
     * @throws Exception if db problem
     */
    public void saveCatalogStorageType(long catalogId,String storageType)throws Exception{
        writeCatalogSettings(catalogId,"storage type", storageType);
    }

    public void saveIsVersioningEnabled(long catalogId,Boolean isVersioningEnabled) throws Exception{
        // Stored as "true" or "false", the form getIsVersioningEnabled parses.
        writeCatalogSettings(catalogId,"is versioning enabled", isVersioningEnabled.toString());
    }

    public String getElasticSearchSchemaVersion(long catalogId) throws Exception {
        return getCatalogSettings(catalogId, "elasticsearch schema version");
    }

    /**
     * Read back unchanged by getElasticSearchSchemaVersion.
     */
    public void saveElasticSearchSchemaVersion(long catalogId, String value) throws Exception {
        writeCatalogSettings(catalogId,"elasticsearch schema version", value);
    }

    /**
     * The JSON text is stored as given; getCatalogInfo returns it unparsed.
     */
    public void saveCatalogInfo(long catalogId, String json) throws Exception {
        writeCatalogSettings(catalogId,"catalog info", json);
    }

    public String getCatalogInfo(long catalogId) throws Exception {
        return getCatalogSettings(catalogId, "catalog info");
    }

    public void saveSmartKeywordsSettings(long catalogId, SmartKeywordsSettings settings) throws Exception {
        // Serialized through SmartKeywordsSettingsJsonMapper so getSmartKeywordsSettings can map
        // the same JSON back.
        writeCatalogSettings(catalogId,"smart keywords settings", new SmartKeywordsSettingsJsonMapper.ToJson().map(settings).toString());
    }

    public SmartKeywordsSettings getSmartKeywordsSettings(long catalogId) throws Exception {
        String json = getCatalogSettings(catalogId, "smart keywords settings");
        // A catalog with no stored settings gets a default SmartKeywordsSettings instead of null.
        if (null != json) {
            return new SmartKeywordsSettingsJsonMapper.FromJson().map(new JSONObject(json));
        }
        else {
            return new SmartKeywordsSettings();
        }
    }

    /**
     * Rebuilds the catalog's IngestConfig from its stored XML: header text, then one IngestField
     * per field element that names an existing field definition, optionally with predefined and
     * default values loaded. Returns null both when nothing is stored and when anything in reading
     * or parsing throws, since every exception is logged and swallowed below.
     */
    public IngestConfig getIngestConfig(long catalogId,boolean getPredefinedValues) throws Exception{

        String xml = null;

        IngestConfig result = null;

        try {
            xml = getCatalogSettings(catalogId, "ingest config");

            if (null != xml) {

                XmlElement root = Xmlwise.createXml(xml);

                // get header
                final String headerText = DtoFactory.getElementValue(root, CatalogSettingsUtils.IngestSettingsXml.headerText);

                IngestConfig ingestConfig = new IngestConfig();
                List<IngestField> configFields = new ArrayList<IngestField>();

                // A missing header element becomes an empty header rather than null.
                if (null != headerText) {
                    ingestConfig.setHeaderText(headerText);
                }
                else {
                    ingestConfig.setHeaderText("");
                }

                // get fields
                XmlElement fieldsElement = root.getUnique(CatalogSettingsUtils.IngestSettingsXml.fields.toString());

                List<XmlElement> fields = fieldsElement.get(CatalogSettingsUtils.IngestSettingsXml.field.toString());
                for (XmlElement el : fields) {
                    long fieldDefId = Long.valueOf(el.getAttribute(CatalogSettingsUtils.IngestSettingsXml.id.toString()));
                    // Boolean.valueOf gives false for a missing required attribute.
                    boolean required = Boolean.valueOf(el.getAttribute(CatalogSettingsUtils.IngestSettingsXml.required.toString()));
                    FieldDefinition fd = getFieldDefinitionById(fieldDefId);
                    // Field ids that no longer resolve to a definition are dropped silently from
                    // the config.
                    if (null != fd) {

                        if (getPredefinedValues) {
                            // Two passes fill predefined values and then defaults on the same
                            // definition, because populatePredefinedValues fills only one kind per
                            // call.
                            Set<FieldDefinition> field = new HashSet<FieldDefinition>(Arrays.asList(fd));
                            populatePredefinedValues(field,false);
                            populatePredefinedValues(field,true);
                        }

                        configFields.add(new IngestField(fd, required));
                    }
                }

                ingestConfig.setFields(configFields);
                result = ingestConfig;
            }

        }catch(final Exception e){
            log.error("couldn't parse ingest config xml [" + xml + "]", e);
        }

        return result;
    }

    /**
     * A null config removes the stored setting instead of writing one; a failure to delete is
     * logged and not rethrown.
     */
    public void setIngestConfig(long catalogId,IngestConfig ingestConfig) throws Exception {
        if ( null == ingestConfig ) {
            log.debug("setIngestConfig invoked with a null value for ingestConfig");
            try {
                handle
                        .createStatement(simpleQuery(NamedQuery.DELETE_CATALOG_SETTINGS))
                        .bind("id", catalogId)
                        .bind("key", "ingest config")
                        .execute();
            }
            catch (Exception e) {
                log.error("Unable to delete ingest config");
            }
        }
        else {
            writeCatalogSettings(catalogId,"ingest config", CatalogSettingsUtils.ingestConfigXml(ingestConfig));
        }
    }

    /**
     * Inserts a watch folder and writes the generated id back into it. A null cataloging options
     * id is stored as 0 with cataloging_options_enabled false; for example "12" is stored as 12
     * with the flag true. access_protocol is always -1 here.
     */
    public WatchFolder addWatchFolder(long catalogId, WatchFolder folder) throws Exception {
        long catalogingOptions = (null == folder.getCatalogingOptionsId()) ? 0L : Long.valueOf(folder.getCatalogingOptionsId());
        GeneratedKeys<Map<String,Object>> keys = handle.createStatement(simpleQuery(NamedQuery.CREATE_WATCH_FOLDER))
                .bind("catalog_id",catalogId)
                .bind("path", folder.getPath())
                .bind("sync_frequency",folder.legacySyncFrequencyInSeconds())
                .bind("scan_frequency",folder.legacyScanFrequency())
                .bind("start_time",folder.getSyncStartTimeInSecondsFromMidnight())
                .bind("remove_missing",(folder.getRemoveMissingItems() ? 1 : 0))
                .bind("cataloging_options", catalogingOptions)
                .bind("cataloging_options_enabled", (catalogingOptions != 0L))
                .bind("access_protocol", -1)
                .executeAndReturnGeneratedKeys();
        folder.setWatchFolderId(keys.first().get("id").toString());
        return folder;
    }

    /**
     * Scoped by catalog, so an id from another catalog deletes nothing.
     */
    public void deleteWatchFolder(long catalogId, long watchFolderId) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_WATCH_FOLDER))
                .bind("catalog_id",catalogId)
                .bind("id",watchFolderId)
                .execute();
    }

    /**
     * Inner class bound to the enclosing DB, so the delete runs on that instance's shared handle
     * inside one transaction.
     */
    public class DeleteWatchFolderTransaction extends DB.Transaction<Void> {

        private long catalogId;
        private long watchFolderId;

        public DeleteWatchFolderTransaction(long catalogId,long watchFolderId){
            super(DB.this);
            this.catalogId = catalogId;
            this.watchFolderId = watchFolderId;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            db.deleteWatchFolder(catalogId,watchFolderId);
            return null;
        }
    }

    /**
     * Inner class like DeleteWatchFolderTransaction; it uses the enclosing instance's handle
     * directly, which is the same handle db holds.
     */
    public class UpdateWatchFolderTransaction extends DB.Transaction<Void>{
        private long catalogId;
        private WatchFolder folder;

        public UpdateWatchFolderTransaction(long catalogId, WatchFolder folder){
            super(DB.this);
            this.catalogId = catalogId;
            this.folder = folder;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            // Same null-to-0 rule for cataloging options as addWatchFolder, and the enabled flag
            // is derived from it in the same way.
            long catalogingOptions = (null == folder.getCatalogingOptionsId()) ? 0L : Long.valueOf(folder.getCatalogingOptionsId());
            handle.createStatement(simpleQuery(NamedQuery.UPDATE_WATCH_FOLDER))
                    .bind("id",Long.valueOf(folder.getWatchFolderId()))
                    .bind("catalog_id",catalogId)
                    .bind("path", folder.getPath())
                    .bind("sync_frequency",folder.legacySyncFrequencyInSeconds())
                    .bind("scan_frequency",folder.legacyScanFrequency())
                    .bind("start_time",folder.getSyncStartTimeInSecondsFromMidnight())
                    .bind("remove_missing",(folder.getRemoveMissingItems() ? 1 : 0))
                    .bind("cataloging_options",catalogingOptions)
                    .bind("cataloging_options_enabled", (catalogingOptions != 0L)) //could alternatively check for null == cataloging options id
                    .bind("access_protocol",-1)
                    .execute();
            return null;
        }
    }

    /**
     * Each row becomes a WatchFolder through WatchFolderMapper.
     */
    public List<WatchFolder> listWatchFolders(long catalogId) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_WATCH_FOLDERS))
                .bind("catalog_id",catalogId)
                .map(new WatchFolderMapper())
                .list();
    }

    /**
     * Returns null when no user holds that token.
     */
    public String getUsernameForToken(final String token) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_USERNAME_FOR_TOKEN))
                .bind("token",token)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

	/**
	 * Returns the bytes of each listed asset's "Thumbnail" blob keyed by asset id; assets without
	 * such a blob are absent from the map, and if an asset has several rows the last one wins.
	 */
	public Map<String, byte[]> getThumbnails(final long catalogId, final Set<String> assetIds) throws DamEspException {
		String sql = simpleQuery(NamedQuery.GET_THUMBNAILS_FOR_IDS);
		// Asset ids are validated as numbers and inlined through the query's placeholder, as in
		// deleteMetadataDefinitions.
		sql = MessageFormat.format(sql, buildInPredicateForIntegerIds(assetIds.toArray(new String[assetIds.size()])));
        List<Map<String,Object>> data = handle.createQuery(sql)
            .bind("catalog_id", catalogId)
            .bind("thumbnail_name", "Thumbnail")
            .list();

        Map<String, byte[]> result = new HashMap<>();

        for(Map<String,Object> m : data){
            String assetId = m.get("asset_id").toString();
            byte[] thumb = (byte[])m.get("blob_value");
            result.put(assetId,thumb);
        }
        return result;
    }

    /**
     * Static, so it builds its own DB; on the calling thread that DB shares the existing handle,
     * so the write joins that thread's connection.
     */
    public  static class SetIsCheckedOutTransaction extends Transaction<Void> {
        private String assetId;
        private Boolean value;

        public SetIsCheckedOutTransaction(String assetId, Boolean value) {
            super(new DB());
            this.assetId = assetId;
            this.value = value;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            db.setIsCheckedOut(Long.valueOf(assetId),value);
            return null;
        }
    }

    /**
     * Returns null when no asset row matches.
     */
    public Boolean getIsCheckedOut(final long assetId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_IS_CHECKED_OUT))
                .bind("asset_id",assetId)
                .map(BooleanMapper.FIRST)
                .first();
    }

    /**
     * Sets the checked-out flag; SetIsLockedTransaction reads this flag before changing a lock.
     */
    public void setIsCheckedOut(final long assetId,final Boolean value) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.SET_IS_CHECKED_OUT))
                .bind("asset_id",assetId)
                .bind("value",value)
                .execute();
    }

    /**
     * Returns null when no asset row matches.
     */
    public Boolean getIsLocked(final long assetId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_IS_LOCKED))
                .bind("asset_id",assetId)
                .map(BooleanMapper.FIRST)
                .first();

    }

    /**
     * Keyed by asset id string; ids with no row are absent from the map.
     */
    public Map<String, Boolean> getUnembeddedMetadataStatuses(final String[] assetIds) throws DamEspException {
        String sql = simpleQuery(NamedQuery.GET_UNEMBEDDED_METADATA_STATUSES);
        sql = MessageFormat.format(sql, buildInPredicateForIntegerIds(assetIds));
        List<Map<String, Object>> data = handle.createQuery(sql).list();

        Map<String,Boolean> result = new HashMap<>();
        for(Map<String,Object> m : data){
            String assetId = m.get("id").toString();
            Boolean isLocked = (Boolean)m.get("has_unembedded_metadata_changes");
            result.put(assetId,isLocked);
        }
        return result;
    }

    /**
     * Same inlined IN list as getUnembeddedMetadataStatuses, returning is_locked per asset id.
     */
    public Map<String, Boolean> getLockStatuses(final String[] assetIds) throws DamEspException {
        String sql = simpleQuery(NamedQuery.GET_LOCK_STATUSES);
        sql = MessageFormat.format(sql, buildInPredicateForIntegerIds(assetIds));
        List<Map<String,Object>> data = handle.createQuery(sql).list();


        Map<String,Boolean> result = new HashMap<>();

        for(Map<String,Object> m : data){
            String assetId = m.get("id").toString();
            Boolean isLocked = (Boolean)m.get("is_locked");
            result.put(assetId,isLocked);
        }
        return result;
    }

    public void setIsLocked(final long assetId,final Boolean value) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.SET_IS_LOCKED))
                .bind("asset_id",assetId)
                .bind("value",value)
                .execute();
    }

    /**
     * Refuses to change the lock while the asset is checked out; the read and the write happen in
     * the same transaction.
     */
    public static class SetIsLockedTransaction extends Transaction<Void>{
        private long assetId;
        private Boolean value;

        public SetIsLockedTransaction(long assetId, Boolean value){
            super(new DB());
            this.assetId = assetId;
            this.value = value;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            // Raises FileCheckedOut before any write, so a checked-out asset's lock flag is never
            // changed here.
            if(db.getIsCheckedOut(assetId)) throw new DamEspException(FaultCode.FileCheckedOut, "Asset is checked out and cannot be locked or unlocked.");
            db.setIsLocked(assetId,value);
            return null;
        }
    }

    public void setHasUnembeddedMetadataChanges(long assetId, boolean value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.SET_HAS_UNEMBEDDED_METADATA_CHANGES))
                .bind("asset_id",assetId)
                .bind("value",value)
                .execute();
    }

    /**
     * Stores the asset id as text and parses it only when the transaction runs, so a non-numeric
     * id fails inside execute.
     */
    public static class SetHasUnembeddedMetadataChangesTransaction extends Transaction<Void> {
        private String assetId;
        private Boolean value;

        public SetHasUnembeddedMetadataChangesTransaction(String assetId, boolean value){
            super(new DB());
            this.assetId = assetId;
            this.value = value;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            db.setHasUnembeddedMetadataChanges(Long.valueOf(assetId), value);
            return null;
        }
    }

    /**
     * Deletes the assets whose ids are in a comma-separated list built by DeleteIds; the list is
     * put into the SQL text rather than bound, so it must contain only numbers.
     */
    private class DeleteAssetsWithListOfIdsTransaction extends Transaction<Void>{
        private String list;
        public DeleteAssetsWithListOfIdsTransaction(String list){
            super(DB.this);
            this.list = list;
        }
        @Override
        public Void runDatabaseCommands() throws Exception {
            handle.createStatement("DELETE FROM asset WHERE id IN (" + list + ")").execute();
            return null;
        }
    }

    /**
     * Collects ids into a comma-separated list and deletes them per chunk, with
     * kMaxInExpressionSize as the chunk size handed to ProcessInChunks.
     */
    private static class DeleteIds extends ProcessInChunks<Long> {
        StringBuilder list = new StringBuilder();
        DB db;
        public DeleteIds(DB db){
            super(kMaxInExpressionSize);
            this.db = db;
        }
        @Override
        public void handleItem(Long id) throws DamEspException {
            // A comma goes before every id except the first of a chunk, so the list reads like
            // "4,9,12".
            if(list.length() != 0){
                list.append(',');
            }
            list.append(id);
        }

        public void processChunk() throws DamEspException {
            // An empty chunk issues no statement; each non-empty chunk runs as its own
            // Transaction, and any failure is wrapped as a DamEspException.
            if(list.length()!=0){
                try{
                    db.new DeleteAssetsWithListOfIdsTransaction(list.toString()).execute();
                }catch(Exception e){
                    throw DamEspException.damEspExceptionForException(e);
                }
            }
            // The builder is reset after each chunk so ids are not deleted twice.
            list.setLength(0);
        }
    }

    /**
     * Deletes the assets chunk by chunk through DeleteIds; chunks already executed are not undone
     * when a later chunk fails.
     */
    public void deleteAssetsById(List<Long> ids) throws DamEspException {
        new DeleteIds(this).process(ids.iterator());
    }

    /**
     * LongColumnMapper.PRIMITIVE maps to a primitive long; the result is unboxed into this
     * method's long return.
     */
    private long getFieldDefinitionIdByName(long catalogId, String fieldDefinitionName)throws Exception{
        return handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_DEFINITION_ID_BY_NAME))
                .bind("catalog_id", catalogId)
                .bind("field_definition_name", fieldDefinitionName)
                .map(LongColumnMapper.PRIMITIVE)
                .first();
    }

    /**
     * Returns null when no definition has that id.
     */
    public FieldDefinition getFieldDefinitionById(long id)throws Exception{
        return handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_DEFINITION_BY_ID))
                .bind("id",id)
                .map(new FieldDefinitionMapper())
                .first();
    }

    /**
     * Deletes every asset in the catalog whose "Path" field value starts with path followed by a
     * colon. The path is escaped with '!' so %, _, [ and ! in it match literally, then ":%" is
     * appended; for example "a_b" becomes "a!_b:%".
     */
    public void deleteAssetsByPath(long catalogId, String path)throws Exception{
        long field_definition_id = getFieldDefinitionIdByName(catalogId,"Path");
        final char kLikeEscapeCharacter = '!';
        path = escapeForLikeOperator(path,kLikeEscapeCharacter) + ":%";
        handle.createStatement(simpleQuery(NamedQuery.DELETE_ASSETS_BY_PATH))
                .bind("catalog_id",catalogId)
                .bind("field_definition_id",field_definition_id)
                .bind("path",path)
                .execute();
    }

    /**
     * Resolves the catalog guid to its internal id through the cache, then builds the same map as
     * the overload below.
     */
    public Map<String, FieldDefinition> getFieldDefinitionMap(String catalogId) throws DamEspException {
        return getFieldDefinitionMap(Cache.getCachedCatalogInfo(catalogId).internalId);
    }

    /**
     * Keyed by system name; if two definitions share one, the later one in the result wins.
     */
    public Map<String, FieldDefinition> getFieldDefinitionMap(long catalogId) throws DamEspException {
        Map<String, FieldDefinition> result = new HashMap<String, FieldDefinition>();
        List<FieldDefinition> defs = getFieldDefinitions(catalogId);
        for (FieldDefinition fd : defs) {
            result.put(fd.getSystemName(),fd);
        }
        return result;
    }

    /**
     * Keyed by the definition id in string form.
     */
    public Map<String, FieldDefinition> getFieldDefinitionIdMap(long catalogId) throws DamEspException {
        Map<String, FieldDefinition> result = new HashMap<String, FieldDefinition>();
        List<FieldDefinition> defs = getFieldDefinitions(catalogId);
        for (FieldDefinition fd : defs) {
            result.put(fd.getId(),fd);
        }
        return result;
    }

    /**
     * Null and empty strings store nothing for string-typed fields; the other typed helpers have
     * no such guard.
     */
    private void addFieldValueStringValue(long asset_id, FieldDefinition fd, String value) throws Exception {
        if ( null == value || value.isEmpty() ) {
            return;
        }

        handle.createStatement(simpleQuery(NamedQuery.INSERT_STRING_FIELD_VALUE))
                .bind("assetId",asset_id)
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    /**
     * Same empty-value rule as addFieldValueStringValue, for default values.
     */
    private void addDefaultFieldValueStringValue(FieldDefinition fd, String value) throws Exception {
        if ( null == value || value.isEmpty() ) {
            return;
        }

        handle.createStatement(simpleQuery(NamedQuery.INSERT_STRING_DEFAULT_FIELD_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .execute();
    }

    /**
     * Returns before inserting on empty text, yet addPredefinedValues still advances its order
     * counter for such a value.
     */
    private void addPredefinedValueStringValue(FieldDefinition fd, String value,int index ) throws Exception {
        if ( null == value || value.isEmpty() ) {
            return;
        }

        handle.createStatement(simpleQuery(NamedQuery.INSERT_STRING_FIELD_DEFINITION_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .bind("order",index)
                .execute();
    }

    /**
     * Long-string values (type 5) are stored even when empty.
     */
    private void addFieldValueLongStringValue(long asset_id, FieldDefinition fd, String value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_LONG_STRING_FIELD_VALUE))
                .bind("assetId",asset_id)
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    private void addDefaultFieldValueLongStringValue(FieldDefinition fd, String value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_LONG_STRING_DEFAULT_FIELD_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .execute();
    }

    private void addPredefinedValueLongStringValue(FieldDefinition fd, String value, int index) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_LONG_STRING_FIELD_DEFINITION_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .bind("order",index)
                .execute();
    }

    private void addFieldValueNumberValue(long assetId, FieldDefinition fd, long value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_INTEGER_FIELD_VALUE))
                .bind("assetId",assetId)
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    private void addDefaultFieldValueNumberValue(FieldDefinition fd, long value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_INTEGER_DEFAULT_FIELD_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .execute();
    }

    private void addPredefinedValueNumberValue(FieldDefinition fd, long value,int index) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_INTEGER_FIELD_DEFINITION_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .bind("order",index)
                .execute();
    }

    private void addFieldValueBooleanValue(long assetId, FieldDefinition fd, boolean value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_BOOLEAN_FIELD_VALUE))
                .bind("assetId",assetId)
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    private void addDefaultFieldValueBooleanValue(FieldDefinition fd, boolean value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_BOOLEAN_DEFAULT_FIELD_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .execute();
    }

    private void addPredefinedValueBooleanValue(FieldDefinition fd, boolean value,int index) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_BOOLEAN_FIELD_DEFINITION_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .bind("order",index)
                .execute();
    }

    private void addFieldValueDecimalValue(long assetId, FieldDefinition fd, double value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_DECIMAL_FIELD_VALUE))
                .bind("assetId",assetId)
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    private void addDefaultFieldValueDecimalValue(FieldDefinition fd, double value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_DECIMAL_DEFAULT_FIELD_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .execute();
    }

    private void addPredefinedValueDecimalValue(FieldDefinition fd, double value,int index) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_DECIMAL_FIELD_DEFINITION_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .bind("order",index)
                .execute();
    }

    private void addFieldValueDateTimeValue(long assetId, FieldDefinition fd, Date value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_DATE_FIELD_VALUE))
                .bind("assetId",assetId)
                .bind("fdId",Long.valueOf(fd.getId()))
                .bind("value",value)
                .execute();
    }

    private void addDefaultFieldValueDateTimeValue(FieldDefinition fd, Date value) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_DATE_DEFAULT_FIELD_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .execute();
    }

    private void addPredefinedValueDateTimeValue(FieldDefinition fd, Date value,int index) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.INSERT_DATE_FIELD_DEFINITION_VALUE))
                .bind("fdId", Long.valueOf(fd.getId()))
                .bind("value", value)
                .bind("order",index)
                .execute();
    }

    /**
     * Binary values take two statements: the first creates the field value row and returns its id,
     * the second stores the bytes in a blob row keyed by that id.
     */
    private void addFieldValueBinaryValue(long assetId, FieldDefinition fd, byte[] value) throws Exception {
        GeneratedKeys<Map<String,Object>> keys = handle.createStatement(simpleQuery(NamedQuery.INSERT_BLOB_FIELD_VALUE))
                .bind("assetId",assetId)
                .bind("fdId",Long.valueOf(fd.getId()))
                .executeAndReturnGeneratedKeys();
        long fieldValueId = Long.valueOf(keys.first().get("id").toString());
        handle.createStatement(simpleQuery(NamedQuery.INSERT_BLOB_FIELD_VALUE_BLOB))
                .bind("fvId",fieldValueId)
                .bind("value",value)
                .execute();
    }

    /**
     * Writes an asset's values for one field, parsing each for the field's type and skipping
     * case-insensitive duplicates where shouldCheckForDuplicateValues allows. Unlike the
     * predefined and default variants, type 6 is stored here, after Base64 decoding of the text.
     */
    private void addFieldValues(long asset_id, FieldDefinition fd, String[] values) throws Exception {

        Set<String> valueSet = new HashSet<String>();

        for (String value : values) {
            if (shouldCheckForDuplicateValues(fd) && !valueSet.add(value.toLowerCase())) {
               continue;
            }
            switch (fd.getType()) {
                case 0:
                case 4:
                    addFieldValueStringValue(asset_id, fd, value);
                    break;
                case 1:
                    addFieldValueNumberValue(asset_id,fd,Long.parseLong(value));
                    break;
                case 2:
                    addFieldValueDecimalValue(asset_id, fd, Double.parseDouble(value));
                    break;
                case 3:
                    addFieldValueDateTimeValue(asset_id, fd, DateUtils.stringToDate2(value));
                    break;
                case 6:
                    addFieldValueBinaryValue(asset_id, fd, Base64.decodeBase64(value));
                    break;
                case 5:
                    addFieldValueLongStringValue(asset_id, fd, value);
                    break;
                case 7:
                    addFieldValueBooleanValue(asset_id,fd,Boolean.parseBoolean(value));
            }
        }
    }

    /**
     * Runs updateAsset inside one transaction so the deletes and inserts for all attributes commit
     * together.
     */
    public static class UpdateAssetTransaction extends Transaction<Void> {

        private String catalogGuid;

        private Asset asset;

        public UpdateAssetTransaction(String catalogGuid, Asset asset) {
            super(new DB());
            this.catalogGuid = catalogGuid;
            this.asset = asset;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            // The catalog guid is resolved to its internal id through the cache before any write.
            db.updateAsset(Cache.getCachedCatalogInfo(catalogGuid).internalId,asset);
            return null;
        }
    }

    /**
     * Replaces the stored values of each attribute the asset carries, matching attributes to field
     * definitions by system name. Attributes with no matching definition are ignored, and fields
     * not named by any attribute keep their current values; an attribute with an empty value array
     * clears that field.
     */
    private void updateAsset(long catalogId, Asset asset) throws Exception {
        Map<String, FieldDefinition> defs = getFieldDefinitionMap(catalogId);

        long asset_id = Long.valueOf(asset.getAssetId());

        MultiValuedAttribute[] attributes = asset.getAttributes();
        for (MultiValuedAttribute a : attributes) {
            FieldDefinition fd = defs.get(a.getName());

            if (null != fd) {
                //delete any existing values for the asset
                handle.createStatement(simpleQuery(NamedQuery.DELETE_FIELD_VALUES))
                        .bind("asset_id",asset_id)
                        .bind("field_definition_id",Long.valueOf(fd.getId()))
                        .execute();
                addFieldValues(asset_id, fd, a.getValues());
            }
        }
    }

    /**
     * Inserts an empty asset row for the catalog and returns its generated id as a string; field
     * values are written separately.
     */
    public String getNewAssetId(long catalogId) throws Exception {
        GeneratedKeys<Map<String,Object>> keys = handle.createStatement(simpleQuery(NamedQuery.ADD_ASSET))
                .bind("catalog_id",catalogId)
                .executeAndReturnGeneratedKeys();
        return keys.first().get("id").toString();
    }

    /**
     * Name of the value column that holds a given data type code; for the string codes 0, 4, 8 and
     * 9 forDisplay picks the case-preserving column, so (0, true) gives "string_value_with_case"
     * and (0, false) "string_value". Unknown codes return null.
     */
    public static String datatypeToColumn(int type,boolean forDisplay) {
        switch (type) {
            case 0:
            case 4:
            case 8:
            case 9:
                return forDisplay ? "string_value_with_case" : "string_value";
            case 1:
                return "integer_value";
            case 2:
                return "decimal_value";
            case 3:
                return "date_value";
            case 6:
                return "blob_value";
            case 5:
                return "long_string_value";
            case 7:
                return "boolean_value";
            default:
                break;
        }

        return null;
    }

    /**
     * Prefixes %, _, [ and the escape character itself with escapeChar so a LIKE pattern matches
     * them literally; with '!' the input "50%!" becomes "50!%!!".
     */
    private static String escapeForLikeOperator( String s, char escapeChar)
    {
        StringBuilder sb = new StringBuilder();

        for( int i = 0; i < s.length(); i++)
        {
            char c = s.charAt( i);
            if( c == '%' || c == '_' || c == '[' || c == escapeChar)  {
                sb.append( escapeChar);
            }
            sb.append( c);
        }
        return sb.toString();
    }

    /**
     * Galleries of the catalog as filtered by the query for this user name.
     */
    public List<Gallery> listGalleries(long catalogId, String userName) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_GALLERIES_FOR_CATALOG))
                .bind("catalog_id",catalogId)
                .bind("user_name",userName)
                .map(new GalleryMapper())
                .list();
    }

    /**
     * Every gallery of the catalog, without a user filter.
     */
    public List<Gallery> listAllGalleries(long catalogId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_ALL_GALLERIES_FOR_CATALOG))
                .bind("catalog_id",catalogId)
                .map(new GalleryMapper())
                .list();
    }

    /**
     * Returns null when no gallery has that id.
     */
    public Gallery getGalleryById(long galleryId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_GALLERY_BY_ID))
                .bind("id",galleryId)
                .map(new GalleryMapper())
                .first();
    }

    /**
     * Inserts the gallery with its saved find serialized to XML and writes the generated id back.
     * Reading the id is wrapped so a failure there is only logged, and the gallery is returned
     * without an id.
     */
    public Gallery createGallery(long catalogId, Gallery gallery) throws Exception {

        GeneratedKeys<Map<String,Object>> keys = handle.createStatement(simpleQuery(NamedQuery.CREATE_GALLERY))
                .bind("catalog_id",catalogId)
                .bind("name",gallery.getName())
                .bind("type",gallery.getType().toString())
                .bind("owner",gallery.getOwner())
                .bind("access_type",gallery.getAccessType().toString())
                .bind("saved_find",getSavedFindString(gallery.getSavedFind()))
                .executeAndReturnGeneratedKeys();
        try {
            gallery.setGalleryId(keys.first().get("id").toString());
        } catch (Exception e) {
            log.error("Could not create gallery " + gallery.getName() + "owned by " + gallery.getOwner(),e);
        }
        return gallery;
    }

    /**
     * Scoped by catalog id as well as gallery id.
     */
    public void deleteGallery(long catalogId, long galleryId) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_GALLERY))
                .bind("id", galleryId)
                .bind("catalogId", catalogId)
                .execute();
    }

    /**
     * Rewrites every column, including the saved find, from the given gallery; a null saved find
     * stores null.
     */
    public void updateGallery(long catalogId, Gallery gallery) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_GALLERY))
                .bind("id", Long.valueOf(gallery.getGalleryId()))
                .bind("catalog_id", catalogId)
                .bind("name", gallery.getName())
                .bind("type", gallery.getType().toString())
                .bind("owner", gallery.getOwner())
                .bind("access_type", gallery.getAccessType().toString())
                .bind("saved_find", getSavedFindString(gallery.getSavedFind()))
                .execute();
    }

    /**
     * Serializes the saved query with Simple XML's Persister; null stays null, and serialization
     * errors are rethrown unchecked.
     */
    private String getSavedFindString(AssetQueryTerm savedFind) {
        if(null == savedFind) {
            return null;
        }
        try {
            StringWriter sw = new StringWriter();
            Serializer serializer = new Persister();
            serializer.write(savedFind,sw);
            return sw.getBuffer().toString();
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Each row becomes a MetadataDefinition through MetadataDefinitionMapper.
     */
    public List<MetadataDefinition> getMetadataDefinitions() throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_METADATA_DEFINITIONS)).map(new MetadataDefinitionMapper()).list();
    }

    /**
     * Groups translations as definition id to language to text; a repeated language for one
     * definition keeps the last row's text.
     */
    public Map<String,Map<String,String>> getMetadataDefinitionTranslationsMap() throws Exception {
        Map<String,Map<String,String>> result = new HashMap<>();

        List<Map<String,Object>> rows = handle.createQuery(simpleQuery(NamedQuery.GET_METADATA_DEFINITION_TRANSLATIONS)).list();
        for (Map<String,Object> row : rows) {
            String id = row.get("metadata_definition_id").toString();
            Map<String,String> names = result.get(id);
            if ( names == null ) {
                names = new HashMap<String, String>();
                result.put(id, names);
            }
            names.put(row.get("language").toString(),row.get("value").toString());
        }

        return result;
    }

    /**
     * Adapts a DB.Transaction to JDBI's TransactionCallback; the Handle and status JDBI passes in
     * are not used because runDatabaseCommands works through the Transaction's own db, whose
     * handle is the one inTransaction runs on.
     */
    public static class DBTransactionCallback<T> implements TransactionCallback<T> {

        private DB.Transaction<T> transaction;

        public DBTransactionCallback(DB.Transaction<T> t) {
            transaction = t;
        }

        public T inTransaction(Handle conn, TransactionStatus status) throws Exception {
            return transaction.runDatabaseCommands();
        }
    }

    /**
     * Base for multi-step database work: a subclass puts its statements in runDatabaseCommands and
     * the caller calls execute, which runs them in one transaction on db's handle. JDBI's
     * inTransaction commits when the commands return and rolls back when they throw.
     */
    public static abstract class Transaction<T> {

        protected DB db;
        /**
         * Null means run at the handle's current isolation level; a subclass may set it to ask for
         * a specific one.
         */
        protected TransactionIsolationLevel isolationLevel = null;

        protected Transaction(DB db) {
            this.db = db;
        }

        public abstract T runDatabaseCommands() throws Exception;

        public T execute() throws Exception {
            // A requested level that differs from the handle's current one triggers a rollback
            // first, which discards any uncommitted work on the thread's shared handle; errors
            // from that rollback are ignored.
            if ((null != this.isolationLevel)
                    && !this.isolationLevel.equals(db.getHandle().getTransactionIsolationLevel()))
            {
                // rollback if needed
                try {
                    db.rollback();
                }catch(Exception e){}
                return db.getHandle().inTransaction(this.isolationLevel, new DB.DBTransactionCallback<T>(this));
            }
            else {
                return db.getHandle().inTransaction(new DB.DBTransactionCallback<T>(this));
            }
        }
    }

    /**
     * Returns the generated id of the new namespace row as a string.
     */
    public String addCustomXmpNamespaceDefinition(NamespaceDefinition ns) throws DamEspException {
        GeneratedKeys<Map<String, Object>> keys = handle.createStatement(simpleQuery(NamedQuery.ADD_CUSTOM_XMP_NAMESPACE_DEF))
                .bind("namespace", ns.getNamespace())
                .bind("preferred_abbreviation", ns.getPreferredAbbreviation())
                .executeAndReturnGeneratedKeys();
        return keys.first().get("id").toString();
    }

    /**
     * Each row becomes a NamespaceDefinition through NamespaceDefinitionMapper.
     */
    public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions() throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CUSTOM_XMP_NAMESPACE_DEFS)).map(new NamespaceDefinitionMapper()).list();
    }

    public void removeCustomXmpNamespaceDefinition(long id) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.REMOVE_CUSTOM_XMP_NAMESPACE_DEF))
                .bind("id",id)
                .execute();
    }

    /**
     * Inserts a publishing site and returns its generated id as a string. A null asset query or
     * URL name is bound as a typed VARCHAR null; otherwise the query is stored as JSON from
     * AssetQueryToJSONObject. Site properties are stored as JSON, with "watermark" passed to
     * StringMapToJSONObject as an object key.
     */
    public String createSite(long catalog_id, NetPublishSite site) throws DamEspException {
        Update update = handle.createStatement(simpleQuery(NamedQuery.CREATE_SITE))
                .bind("catalog_id", catalog_id)
                .bind("site_name", site.getSiteName())
                .bind("enabled", site.getEnabled());
        if (site.getAssetQuery() != null) {
            String json = new AssetQueryToJSONObject().map(site.getAssetQuery()).toString();
            update.bind("asset_query", json);
        } else {
            update.bindNull("asset_query", Types.VARCHAR);
        }

        update.bind("site_session", site.getSiteSession());

        if (site.getUrlName() != null) {
            update.bind("site_url", site.getUrlName());
        } else {
            update.bindNull("site_url", Types.VARCHAR);
        }

        Set<String> objectKeys = new HashSet<String>();
        objectKeys.add("watermark");
        update.bind("properties", new StringMapToJSONObject(objectKeys,null).map(site.getSiteProperties()).toString());

        GeneratedKeys<Map<String,Object>> keys = update.executeAndReturnGeneratedKeys();
        return keys.first().get("id").toString();
    }

    /**
     * Removes the site row by id.
     */
    public void deleteSite(long siteId) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_SITE)).bind("id",siteId).execute();
    }

    public List<NetPublishSite> listSites() throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_SITES))
                .map(new NetPublishSiteMapper())
                .list();
    }

    /**
     * Ids only, without mapping whole sites.
     */
    public List<Long> listSiteIds() throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_SITE_IDS))
                .map(LongColumnMapper.WRAPPER)
                .list();
    }

    /**
     * Builds a JSONArray of the site's users, each mapped by UserJSONMapper with its flag set to
     * true.
     */
    public JSONArray listUsersForSite(long site_id) throws DamEspException {
        JSONArray result = new JSONArray();
        List<JSONObject> list = handle.createQuery(simpleQuery(NamedQuery.LIST_USERS_FOR_SITE))
                .bind("site_id",site_id)
                .map(new UserJSONMapper(true))
                .list();
        for (JSONObject o : list) {
            result.put(o);
        }
        return result;
    }

    /**
     * fieldsToRetrieve tells UserMapper which user data to fill.
     */
    public List<User> listUsers(User.UserData[] fieldsToRetrieve) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_USERS))
                .map(new UserMapper(fieldsToRetrieve))
                .list();
    }

    /**
     * Returns the list of users as a JSONArray
     */
    @Deprecated
    public JSONArray listUsers() throws DamEspException {
        // Same query as the typed listUsers, mapped with UserJSONMapper's flag set to false.
        JSONArray result = new JSONArray();
        List<JSONObject> list = handle.createQuery(simpleQuery(NamedQuery.LIST_USERS)).map(new UserJSONMapper(false)).list();
        for (JSONObject o : list) {
            result.put(o);
        }
        return result;
    }

    /**
     * Any returned row means the user, given by guid, is allowed on the site.
     */
    private boolean isUserNetpublishSiteAuthorizedById(String userGuid, long site_id) throws DamEspException {
        List<Map<String, Object>> rows = handle.createQuery(simpleQuery(NamedQuery.IS_USER_NETPUBLISH_SITE_AUTHORIZED_BY_ID))
                .bind("site_id", site_id)
                .bind("userGuid", userGuid)
                .list();
        return (null != rows) && (0 < rows.size());
    }

    /**
     * Grants or revokes a user's access to a site. Granting first checks the existing grant so a
     * second call inserts nothing; revoking runs the delete whether or not a grant exists.
     */
    public void enableSiteAccess(long site_id, String userGuid, boolean enable) throws Exception {
        if (enable) {
            try {
                if (!isUserNetpublishSiteAuthorizedById(userGuid, site_id)) {
                    handle.createStatement(simpleQuery(NamedQuery.ENABLE_SITE_ACCESS))
                            .bind("userGuid", userGuid)
                            .bind("site_id", site_id)
                            .execute();
                }
            } catch (UnableToExecuteStatementException e) {
                // An insert failing because user_id came out null is reported as an unknown user;
                // the match is on the database error text, so a different message wording is
                // rethrown unchanged.
                if (null != e.getMessage() && e.getMessage().contains("null value in column \"user_id\"")) {
                    // user is probably not found due to invalid userName
                    throw new DamEspException(FaultCode.InvalidParameters, "user id " + userGuid + " not found");
                } else {
                    throw e;
                }
            }
        } else {
            handle.createStatement(simpleQuery(NamedQuery.DISABLE_SITE_ACCESS))
                    .bind("userGuid", userGuid)
                    .bind("site_id", site_id)
                    .execute();
        }
    }

    public NetPublishSite getSite(long siteId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_SITE)).bind("id",siteId).map(new NetPublishSiteMapper()).first();
    }

    /**
     * Rewrites the site row from the DTO; a non-numeric site id raises InvalidParameters, and an
     * unknown catalog guid raises ItemNotFound from getInternalCatalogIdFromGuid before anything
     * is written. site_session is not bound, so this statement leaves it as it is.
     */
    public void updateSite(NetPublishSite site) throws DamEspException {
        long internalSiteId;
        try {
            internalSiteId = Long.valueOf(site.getSiteId());
        }catch(Exception e){
            throw new DamEspException(FaultCode.InvalidParameters,"bad site id" , e);
        }
        long internalCatalogId = getInternalCatalogIdFromGuid(site.getCatalogId());

        Update update = handle.createStatement(simpleQuery(NamedQuery.UPDATE_SITE))
                .bind("catalog_id",internalCatalogId)
                .bind("id",internalSiteId)
                .bind("site_name",site.getSiteName())
                .bind("enabled", site.getEnabled());

        if (site.getAssetQuery() != null) {
            String json = new AssetQueryToJSONObject().map(site.getAssetQuery()).toString();
            update.bind("asset_query", json);
        } else {
            update.bindNull("asset_query", Types.VARCHAR);
        }

        if (site.getUrlName() != null) {
            update.bind("site_url", site.getUrlName());
        } else {
            update.bindNull("site_url", Types.VARCHAR);
        }

        // Properties are serialized with the no-argument StringMapToJSONObject, unlike createSite,
        // which passes the "watermark" key set.
        update.bind("properties", new StringMapToJSONObject().map(site.getSiteProperties()).toString());
        update.execute();
    }

    /**
     * Same row-exists test as the id-based check above, but keyed by user name.
     */
    public boolean isUserNetpublishSiteAuthorized(String userName, long siteId) throws DamEspException {
        List<Map<String, Object>> rows = handle.createQuery(simpleQuery(NamedQuery.IS_USER_NETPUBLISH_SITE_AUTHORIZED))
                .bind("siteId", siteId)
                .bind("userName", userName)
                .list();
        return (null != rows) && (0 < rows.size());
    }

    /**
     * returns user record from the db as a map
     */
    @Deprecated
    public Map<String, Object> getUserForUserName(String userName) throws DamEspException {
        // Returns the raw column map of the first matching row, or null.
        return handle.createQuery(simpleQuery(NamedQuery.GET_USER_FOR_USER_NAME)).bind("userName",userName).first();
    }

    /**
     * Writes every asset id, one per line, to the file, replacing its contents; all ids are loaded
     * into memory before writing, and the writer is closed even when printing fails.
     */
    public void writeAssetIdsToFile(File file)throws Exception{
        List<Long> ids = handle.createQuery(simpleQuery(NamedQuery.GET_ALL_ASSET_IDS)).map(LongColumnMapper.WRAPPER).list();
        try(PrintWriter writer = new PrintWriter(new FileOutputStream(file))){
            for(Long id:ids){
                writer.println(id);
            }
        }
    }

    /**
     * The media engine's uuid is the key used by the delete and update statements below.
     */
    public void createMediaEngine(MediaEngine mediaEngine)throws Exception{
        handle.createStatement(simpleQuery(NamedQuery.CREATE_MEDIA_ENGINE))
                .bind("guid",mediaEngine.getUuid())
                .bind("address",mediaEngine.getAddress())
                .bind("port",mediaEngine.getPort())
                .bind("enabled",mediaEngine.getEnabled())
                .bind("filter", mediaEngine.getFilter())
                .bind("type",mediaEngine.getType())
                .execute();
    }

    public void deleteMediaEngine(MediaEngine mediaEngine)throws Exception{
        handle.createStatement(simpleQuery(NamedQuery.DELETE_MEDIA_ENGINE))
                .bind("guid",mediaEngine.getUuid())
                .execute();
    }

    public List<MediaEngine> getMediaEngines() throws Exception{
        return handle.createQuery(simpleQuery(NamedQuery.LIST_MEDIA_ENGINES))
                .map(new MediaEngineMapper())
                .list();
    }

    /**
     * Updates address, port, enabled and filter by uuid; the type set at creation is not changed.
     */
    public void updateMediaEngine(MediaEngine mediaEngine) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_MEDIA_ENGINE))
                .bind("guid",mediaEngine.getUuid())
                .bind("address", mediaEngine.getAddress())
                .bind("port", mediaEngine.getPort())
                .bind("enabled", mediaEngine.getEnabled())
                .bind("filter", mediaEngine.getFilter())
                .execute();
    }

    /**
     * Links an action to a trigger, creating either one first when no matching row exists; linking
     * a pair that is already linked raises AlreadyExists. Only GalleryChanged triggers and
     * SendEmail actions are handled, since the lookups throw for any other name.
     */
    public void addActionToTrigger(Trigger trigger, Action action) throws Exception {
        // Check if the trigger requested by the caller already exists in the triggers table
        Trigger triggerFromDB = getTrigger(trigger);
        if (triggerFromDB == null) {
            // Create the trigger in the db since it doesn't exist yet.
            triggerFromDB = createTrigger(trigger);
        }

        // Reference the trigger's id from the DB
        Long triggerIdFromDB = triggerFromDB.getId();

        // Check if the action requested by the caller already exists in the actions table
        Action actionFromDB = getAction(action);
        if (actionFromDB == null) {
            // Create the action in the db since it doesn't exist yet.
            actionFromDB = createAction(action);
        }

        // Reference the action's id from the DB
        Long actionIdFromDB = actionFromDB.getId();

        // Check if a trigger action pair exists
        boolean triggerActionPairExists = triggerActionPairExists(triggerIdFromDB, actionIdFromDB);

        if (!triggerActionPairExists) {
            // Create a trigger action pair. Associate the trigger with the action
            handle.createStatement(simpleQuery(NamedQuery.ADD_ACTION_TO_TRIGGER))
                    .bind("triggerId", triggerIdFromDB)
                    .bind("actionId", actionIdFromDB)
                    .execute();
        }
        else {
            throw new DamEspException(FaultCode.AlreadyExists, "Action is already associated with trigger.");
        }
    }

    /**
     * Inserts a trigger row from the template's name and gallery id and returns a Trigger holding
     * only the generated id, read as an Integer from the key map.
     */
    private Trigger createTrigger(Trigger triggerTemplate) throws Exception {
        Update u = handle.createStatement(simpleQuery(NamedQuery.CREATE_TRIGGER))
                .bind("name", triggerTemplate.getName().name())      //name
                .bind("galleryId", Long.valueOf(triggerTemplate.getGalleryId()));

        GeneratedKeys<Map<String, Object>> keys = u.executeAndReturnGeneratedKeys();

        Integer idInteger = (Integer) keys.first().get("id");
        Long id = idInteger.longValue();
        Trigger ret = new Trigger();
        ret.setId(id);
        return ret;
    }

    /**
     * Same pattern as createTrigger for actions, keyed by action name and user name.
     */
    private Action createAction(Action actionTemplate) throws Exception {
        Update u = handle.createStatement(simpleQuery(NamedQuery.CREATE_ACTION))
                .bind("name", actionTemplate.getName().name())
                .bind("userName", actionTemplate.getUserName());

        GeneratedKeys<Map<String, Object>> keys = u.executeAndReturnGeneratedKeys();

        Integer idInteger = (Integer) keys.first().get("id");
        Long id = idInteger.longValue();
        Action ret = new Action();
        ret.setId(id);
        return ret;
    }

    /**
     * Any row for the pair means they are already linked.
     */
    private boolean triggerActionPairExists(Long triggerId, Long actionId) throws Exception {
        List<Map<String,Object>> results = handle.createQuery(simpleQuery(NamedQuery.GET_TRIGGER_ACTION))
                .bind("triggerId", triggerId)
                .bind("actionId",actionId)
                .list();

        return (results != null) && results.size() > 0;
    }

    /**
     * Finds an existing trigger by name and gallery id, returning the first match or null; names
     * other than GalleryChanged raise a RuntimeException.
     */
    private Trigger getTrigger(Trigger triggerTemplate) throws Exception {
        Trigger result = null;

        switch (triggerTemplate.getName()) {
            case GalleryChanged:
                List<Trigger> results = handle.createQuery(simpleQuery(NamedQuery.GET_TRIGGER))
                        .bind("name", triggerTemplate.getName().name())
                        .bind("galleryId", Long.valueOf(triggerTemplate.getGalleryId()))
                        .map(new TriggerMapper())
                        .list();

                if (results != null && results.size() > 0) {
                    result = results.get(0);
                }

                break;
            default:
                throw new RuntimeException("No handler for type: " + triggerTemplate.getName());
        }

        return result;
    }

    /**
     * Finds an existing action by name and user name, returning the first match or null; names
     * other than SendEmail raise a RuntimeException.
     */
    private Action getAction(Action actionTemplate) throws Exception {
        Action result = null;

        switch (actionTemplate.getName()) {
            case SendEmail:
                List<Action> results = handle.createQuery(simpleQuery(NamedQuery.GET_ACTION))
                        .bind("name", actionTemplate.getName().name())
                        .bind("userName", actionTemplate.getUserName())
                        .map(new ActionMapper())
                        .list();
                if (results != null && results.size() > 0) {
                    result = results.get(0);
                }
                break;
            default:
                throw new RuntimeException("No handler for type: " + actionTemplate.getName());
        }

        return result;
    }

    /**
     * Unlinks an action from a trigger; both must already exist or ItemNotFound is raised. The
     * trigger and action rows themselves are kept, and removing a pair that is not linked deletes
     * nothing without error.
     */
    public void removeActionFromTrigger(Trigger trigger, Action action) throws Exception {
        // Check if the trigger requested by the caller already exists in the triggers table
        Trigger triggerFromDB = getTrigger(trigger);
        if (triggerFromDB == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "Trigger not found");
        }

        // Reference the trigger's id from the DB
        Long triggerIdFromDB = triggerFromDB.getId();

        // Check if the action requested by the caller already exists in the actions table
        Action actionFromDB = getAction(action);
        if (actionFromDB == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "Action not found");
        }

        // Reference the action's id from the DB
        Long actionIdFromDB = actionFromDB.getId();

        handle.createStatement(simpleQuery(NamedQuery.REMOVE_ACTION_FROM_TRIGGER))
                .bind("trigger_id", triggerIdFromDB)
                .bind("action_id", actionIdFromDB)
                .execute();
    }

    /**
     * Returns a JSON object with the trigger name and the ids of galleries the user has this
     * trigger on; names other than GalleryChanged raise a RuntimeException.
     */
    public JSONObject getActionsForTrigger(String userName, Trigger.Name trigger) throws Exception {
        JSONObject result = new JSONObject();

        switch(trigger) {
            case GalleryChanged:
                List<String> galleryIds = handle.createQuery(simpleQuery(NamedQuery.GET_GALLERY_IDS_FOR_GALLERY_CHANGED_TRIGGER_USER_ID))
                        .bind("userName", userName)
                        .map(StringColumnMapper.INSTANCE)
                        .list();
                result.put("name", Trigger.Name.GalleryChanged);
                result.put("galleryIds", galleryIds);
                break;
            default:
                throw new RuntimeException("No handler for type: " + trigger.name());
        }

        return result;
    }

    /**
     * Addresses of everyone attached to the gallery's GalleryChanged trigger, as selected by the
     * query.
     */
    public List<String> getEmailAddressesForGalleryChangedTrigger(long galleryId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_EMAILS_FOR_GALLERY_CHANGED_TRIGGER))
                .bind("galleryId", galleryId)
                .map(StringColumnMapper.INSTANCE)
                .list();
    }

    /**
     * Returns null when the gallery is unknown.
     */
    public String getCatalogIdForGallery(long galleryId) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_ID_FOR_GALLERY_ID))
                .bind("galleryId", galleryId)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Returns null when the user has no stored preferences, which is how callers can choose
     * between the create and update methods below.
     */
    public String getUserPreferences(String userName) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_USER_PREFERENCES))
                .bind("userName", userName)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Insert only; whether a row already exists is for the caller to check, for example with
     * getUserPreferences.
     */
    public void createUserPreferences(String userName, String settings) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_USER_PREFERENCES))
                .bind("userName",userName)
                .bind("settings", settings)
                .execute();
    }

    public void updateUserPreferences(String userName, String settings) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_USER_PREFERENCES))
                .bind("userName",userName)
                .bind("settings", settings)
                .execute();
    }

    /**
     * Keyed by the DAM catalog id from getDamCatalogIdFromGuid; null when no defaults are stored.
     */
    public String getDefaultViewSettings(long damCatalogId) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_DEFAULT_VIEW_SETTINGS))
                .bind("catalogId", damCatalogId)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Returns null when the user has no view settings for that catalog.
     */
    public String getUserViewSettings(String userName, long damCatalogId) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_USER_VIEW_SETTINGS))
                .bind("userName", userName)
                .bind("catalogId", damCatalogId)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Insert only; updateDefaultViewSettings changes an existing row.
     */
    public void createDefaultViewSettings(long damCatalogId, String settings) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_DEFAULT_VIEW_SETTINGS))
                .bind("catalogId", damCatalogId)
                .bind("settings", settings)
                .execute();
    }

    public void updateDefaultViewSettings(long damCatalogId, String settings) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_DEFAULT_VIEW_SETTINGS))
                .bind("catalogId", damCatalogId)
                .bind("settings", settings)
                .execute();
    }

    /**
     * Insert only; updateUserViewSettings changes an existing row.
     */
    public void createUserViewSettings(String userName, long damCatalogId, String settings) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_USER_VIEW_SETTINGS))
                .bind("userName",userName)
                .bind("catalogId",damCatalogId)
                .bind("settings",settings)
                .execute();
    }

    public void updateUserViewSettings(String userName, long damCatalogId, String settings) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_USER_VIEW_SETTINGS))
                .bind("userName", userName)
                .bind("catalogId", damCatalogId)
                .bind("settings", settings)
                .execute();
    }

    /* Color Themes */

    public void createOrUpdateColorTheme(String name, String colors) throws Exception {
        // One statement creates the theme or replaces its colors.
        handle.createStatement(simpleQuery(NamedQuery.CREATE_OR_UPDATE_COLOR_THEME))
                .bind("name", name)
                .bind("colors", colors)
                .execute();
    }

    public String getColorTheme(String name) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_COLOR_THEME))
                .bind("name", name)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Returns every theme as {name, colors}; the colors column is parsed as a JSON object, so
     * stored text that is not a JSON object makes this throw.
     */
    public JSONArray listColorThemes() throws Exception {
        JSONArray colorThemes = new JSONArray();
        List<Map<String, Object>> results = handle.createQuery(simpleQuery(NamedQuery.LIST_COLOR_THEMES)).list();
        if (results != null) {
            for (Map<String, Object> r : results) {
                JSONObject theme = new JSONObject();
                theme.put("name", r.get("name"));
                theme.put("colors", new JSONObject((String) r.get("colors")));
                colorThemes.put(theme);
            }
        }
        return colorThemes;
    }

    public void deleteColorTheme(String name) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_COLOR_THEME))
                .bind("name", name)
                .execute();
    }

    /**
     * Stores the task's settings as JSON together with its guid, name, type and catalog guid.
     */
    public void createTaskPreset(Task task) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_TASK_PRESET))
                .bind("guid", task.getTaskId())
                .bind("name", task.getName())
                .bind("type", task.getType().toString())
                .bind("value", task.settingsAsJSON())
                .bind("catalog_guid", task.getCatalogId())
                .execute();
    }

    /**
     * Presets of one type across all catalogs.
     */
    public List<Task> getTaskPresetsByType(String taskType) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_TASK_PRESETS_BY_TYPE))
                .bind("type", taskType)
                .map(new TaskPresetMapper())
                .list();
    }

    /**
     * Presets of one type limited to one catalog guid.
     */
    public List<Task> getTaskPresetsForCatalogByType(String catalogId, String taskType) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_TASK_PRESETS_FOR_CATALOG_BY_TYPE))
                .bind("type", taskType)
                .bind("catalog_guid", catalogId)
                .map(new TaskPresetMapper())
                .list();
    }

    /**
     * Both guids must match for the preset to be deleted.
     */
    public void deleteTaskPreset(String taskGuid,String catalogGuid) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_TASK_PRESET))
                .bind("guid", taskGuid)
                .bind("catalog_guid", catalogGuid)
                .execute();
    }

    public void updateTaskPreset(Task task) throws Exception {
        // Updates name, type and settings by guid; the catalog guid is not changed.
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_TASK_PRESET))
                .bind("guid", task.getTaskId())
                .bind("name", task.getName())
                .bind("type", task.getType().token())
                .bind("value", task.settingsAsJSON())
                .execute();
    }

    /**
     * createRole should be called when creating a new role
     *
     * @param role Role to create
     */
    public void createRole(final Role role) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_ROLE))
                .bind("name", role.getName())
                .bind("guid", role.getUuid())
                .execute();
    }

    /**
     * deleteRole removes the named role
     *
     * @param roleName String name of the role to be removed
     */
    public void deleteRole(final String roleName) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_ROLE))
                .bind("name", roleName)
                .execute();
    }

    /**
     * utility function to move catalog memberships from one role to another prior to
     * deleting a role.
     *
     * @param oldRoleName String old role name corresponding to the one being deleted
     * @param newRoleName String new role name to assign instead
     */
    public void demoteRoleInstancesCatalogMembership(final String oldRoleName, final String newRoleName) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.DEMOTE_ROLE_INSTANCES_CAT_MEMBERSHIP))
                .bind("oldRoleName", oldRoleName)
                .bind("newRoleName", newRoleName)
                .execute();
    }

    /**
     * utility function to move role instances in the identity service mappings to another role prior to
     * deleting a role.
     *
     * @param oldRoleName String old role name corresponding to the one being deleted
     * @param newRoleName String new role name to assign instead
     */
    public void demoteRoleInstancesIdSvcMapping(final String oldRoleName, final String newRoleName) throws Exception {

        handle.createStatement(simpleQuery(NamedQuery.DEMOTE_ROLE_INSTANCES_ID_SVC_MAPPING))
                .bind("oldRoleName", oldRoleName)
                .bind("newRoleName", newRoleName)
                .execute();
    }

    /**
     * listRoles returns the list of roles stored in the back end db
     *
     * @return list of Role
     */
    public List<Role> listRoles() throws Exception{
        // RoleFolder merges the rows into one Role per String key, so a role spread over several
        // rows appears once; the list follows HashMap order, not query order.
        List<Role> result = new ArrayList<Role>();

        result.addAll(handle.createQuery(simpleQuery(NamedQuery.LIST_ROLES))
                .fold(new HashMap<String,Role>(),new RoleFolder())
                .values());

        return result;
    }

    /**
     * addRolePermission will add the permission permName, if not already present, to role roleName
     *
     * @param roleName role to add permission to
     * @param permission permission to be added
     */
    public void addRolePermission(final String roleName, final String permission) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.ADD_ROLE_PERMISSION))
                .bind("roleName", roleName)
                .bind("permName", permission)
                .execute();
    }

    /**
     * removeRolePermission will remove the permission permName from role roleName
     *
     * @param roleName role to remove permission from
     * @param permission permission to be removed
     */
    public void removeRolePermission(final String roleName, final String permission) throws Exception {
        handle.createStatement(simpleQuery(NamedQuery.REMOVE_ROLE_PERMISSION))
                .bind("roleName", roleName)
                .bind("permName", permission)
                .execute();
    }
    /**
     * getRoleForName will return role matching the provided name
     *
     * @param roleName name of the role to look up
     */
    public Role getRoleForName(final String roleName) throws Exception {

        Role r;

        // Folded the same way as listRoles; the first value of the fold is returned, or null when
        // no role matched.
        Collection<Role> result = handle.createQuery(simpleQuery(NamedQuery.GET_ROLE_FOR_NAME))
                .bind("roleName",roleName)
                .fold(new HashMap<String,Role>(),new RoleFolder())
                .values();

        if ( null != result && !result.isEmpty() )  {
            r = result.toArray(new Role[0])[0];
        }
        else {
            r = null;
        }

        return r;
    }


    /**
     * Inserts a field list, then one row per field in the given order with valueOrder 0, 1, 2 and
     * so on, and returns the generated id. Field ids are parsed as longs, so a non-numeric one
     * throws after the list row is already inserted. For example fields ["7","3"] give (7,0) and
     * (3,1).
     */
    public int createFieldList(long catalog_id, FieldList fieldList) throws DamEspException {
        GeneratedKeys<Map<String,Object>> keys = handle.createStatement(simpleQuery(NamedQuery.CREATE_FIELD_LIST))
                .bind("catalogId", catalog_id)
                .bind("isPublic", fieldList.getIsPublic())
                .bind("fieldListName", fieldList.getName())
                .bind("userName", fieldList.getUserName())
                .executeAndReturnGeneratedKeys();

        Integer idInt = (Integer) keys.first().get("id");
        String id = idInt.toString();

        long order = 0;

        for (String fieldDefId : fieldList.getFields()) {
            handle.createStatement(simpleQuery(NamedQuery.CREATE_FIELD_LIST_FIELD))
                    .bind("catalogId", catalog_id)
                    .bind("fieldListId", Long.parseLong(id))
                    .bind("fdId", new Long(fieldDefId))
                    .bind("valueOrder", order++)
                    .execute();
        }

        return idInt.intValue();
    }

    /**
     * Scoped by catalog id as well as list id.
     */
    public void deleteFieldList(long catalog_id, long fieldListId) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_FIELD_LIST))
                .bind("catalogId", catalog_id)
                .bind("fieldListId", fieldListId)
                .execute();
    }

    public List<FieldList> getAllFieldListsForCatalog(long catalog_id) throws DamEspException {
        // FieldListFolder merges the rows into one FieldList per String key; the result follows
        // HashMap order.
        return new ArrayList<FieldList>(handle
                .createQuery(simpleQuery(NamedQuery.GET_FIELD_LISTS))
                .bind("catalogId", catalog_id)
                .fold(new HashMap<String, FieldList>(), new FieldListFolder())
                .values());
    }

    /**
     * Same fold as getAllFieldListsForCatalog, with the query also filtering by user name.
     */
    public List<FieldList> getFieldListsForUserInCatalog(long catalog_id, String userName) throws DamEspException {
        return new ArrayList<FieldList>(handle
                .createQuery(simpleQuery(NamedQuery.GET_FIELD_LISTS_FOR_USER))
                .bind("catalogId", catalog_id)
                .bind("userName", userName)
                .fold(new HashMap<String, FieldList>(), new FieldListFolder())
                .values());
    }

    /**
     * FieldListUsageFolder merges rows into one FieldListUsage per key.
     */
    public List<FieldListUsage> getAllFieldListUses(long catalog_id, String userName) throws DamEspException {
        return new ArrayList<FieldListUsage>(handle
                .createQuery(simpleQuery(NamedQuery.GET_FIELD_LIST_USES))
                .bind("catalogId", catalog_id)
                .bind("userName", userName)
                .fold(new HashMap<String, FieldListUsage>(), new FieldListUsageFolder())
                .values());
    }

    /**
     * The list id is passed separately because the usage DTO does not supply it here.
     */
    public void createFieldListUsage(long catalog_id, FieldListUsage fieldListUsage, long fieldListId) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_FIELD_LIST_USAGE))
                .bind("catalogId", catalog_id)
                .bind("userName", fieldListUsage.getUserName())
                .bind("fieldListId", fieldListId)
                .bind("context", fieldListUsage.getUsageContext())
                .execute();
    }

    public void deleteFieldListUsage(long fieldListUsageId) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_FIELD_LIST_USAGE))
                .bind("id", fieldListUsageId)
                .execute();
    }

    /**
     * The id is parsed for the query and then used unchanged as the map key, so it must be given
     * in the same form as the keys FieldListFolder builds; null when not found.
     */
    public FieldList getFieldListForId(long catalog_id, String fieldListId) throws DamEspException {
        Map<String, FieldList> flMap = handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_LIST_FOR_ID))
                .bind("catalogId", catalog_id)
                .bind("fieldListId", Long.parseLong(fieldListId))
                .fold(new HashMap<String, FieldList>(), new FieldListFolder());
        return flMap.get(fieldListId);
    }

    /**
     * Returns the first folded list, or null; if several lists share the name, which one comes
     * back depends on HashMap order.
     */
    public FieldList getFieldListForName(long catalog_id, String fieldListName) throws DamEspException {
        Map<String, FieldList> flMap = handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_LIST_FOR_NAME))
                .bind("catalogId", catalog_id)
                .bind("fieldListName", fieldListName)
                .fold(new HashMap<String, FieldList>(), new FieldListFolder());
        for (FieldList fl : flMap.values()) {
            return fl;
        }
        return null;
    }

    /**
     * Like getFieldListForName but also filtered by user name.
     */
    public FieldList getFieldListForNameAndUser(long catalog_id, String fieldListName, String userName) throws DamEspException {
        Map<String, FieldList> flMap = handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_LIST_FOR_NAME_AND_USER))
                .bind("catalogId", catalog_id)
                .bind("fieldListName", fieldListName)
                .bind("userName", userName)
                .fold(new HashMap<String, FieldList>(), new FieldListFolder());
        for (FieldList fl : flMap.values()) {
            return fl;
        }
        return null;
    }

    /**
     * Renames the list, deletes all of its field rows and inserts the new fields with order
     * numbers restarting at 0. Visibility and owner are not changed, and the steps only hold
     * together when the caller runs this inside a Transaction.
     */
    public void updateFieldList(long catalog_id, FieldList fieldList) throws DamEspException {
        Long fieldListId = Long.parseLong(fieldList.getId());

        handle.createStatement(simpleQuery(NamedQuery.UPDATE_FIELD_LIST_NAME))
                .bind("fieldListId", fieldListId)
                .bind("fieldListName", fieldList.getName())
                .execute();

        // Now kill the old field list contents
        handle.createStatement(simpleQuery(NamedQuery.DELETE_FIELD_LIST_FIELDS))
                .bind("catalogId", catalog_id)
                .bind("fieldListId", fieldListId)
                .execute();

        long order = 0;
        // And add the new stuff
        for (String fieldDefId : fieldList.getFields()) {
            handle.createStatement(simpleQuery(NamedQuery.CREATE_FIELD_LIST_FIELD))
                    .bind("catalogId", catalog_id)
                    .bind("fieldListId", fieldListId)
                    .bind("fdId", new Long(fieldDefId))
                    .bind("valueOrder", order++)
                    .execute();
        }
    }

    /**
     * PRIMITIVE mapping of the count; any count above zero means the name is taken in that
     * catalog.
     */
    public boolean fieldListNameExists(long catalog_id, String fieldListName) throws DamEspException {
        long num = handle.createQuery(simpleQuery(NamedQuery.GET_FIELD_LIST_COUNT))
                .bind("catalogId", catalog_id)
                .bind("fieldListName", fieldListName)
                .map(LongColumnMapper.PRIMITIVE)
                .first();
        return (num > 0);
    }

    /**
     * Returns null when no user has that name; UserMapper fills every field listed in
     * User.ALL_FIELDS.
     */
    public User getUserForName(String userName) throws DamEspException {
        User result = handle.createQuery(simpleQuery(NamedQuery.GET_USER_FOR_USER_NAME)).bind("userName", userName).map(new UserMapper(User.ALL_FIELDS)).first();
        return result;
    }

    /**
     * Creates the user row only; the login identity is added separately with addAuthIdent.
     */
    public void createUser(User user) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.CREATE_USER))
                .bind("guid", user.getUuid())
                .bind("shortname", user.getName())
                .bind("fullname", user.getLongName())
                .bind("email", user.getEmail())
                .bind("notes", user.getNotes())
                .bind("created_by", user.getCreatedBy())
                .bind("modified_by", user.getModifiedBy())
                .bind("api_token", user.getToken())
                .bind("from_directory_services", user.isFromLDAP())
                .bind("source_dn", user.getLdapSourceDN())
                .bind("directoryServiceGuid", user.getIdentSvcUuid())
                .execute();
    }

    public void addAuthIdent(AuthenticationIdentity authIdent) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.ADD_AUTHENTICATION_IDENTITY))
                .bind("identity", authIdent.getIdentity())
                .bind("credential", authIdent.getCredential())
                .execute();
    }

    /**
     * Deletes the user, if found by name, and then the login identity for that name, which is
     * removed even when no user row exists.
     */
    public void deleteUser(String userName) throws DamEspException {
        Long user_id = handle.createQuery(simpleQuery(NamedQuery.GET_USER_ID_FOR_USER_NAME)).bind("userName", userName).map(LongColumnMapper.WRAPPER).first();
        if (null != user_id) {
            deleteUserById(user_id);
        }
        deleteAuthIdent(userName);
    }

    /**
     * Non-public field lists are deleted before the user row that they belong to.
     */
    private void deleteUserById(long user_id) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_NON_PUBLIC_FIELD_LISTS_FOR_USER)).bind("userId", user_id).execute();
        handle.createStatement(simpleQuery(NamedQuery.DELETE_USER_FOR_ID)).bind("userId", user_id).execute();
    }

    /**
     * Unlike deleteUser, this leaves the user's login identity in place.
     */
    public void deleteUserByGuid(String userGuid) throws  DamEspException {
        Long user_id = handle.createQuery(simpleQuery(NamedQuery.GET_USER_ID_FOR_USER_GUID)).bind("userGuid", userGuid).map(LongColumnMapper.WRAPPER).first();
        if (null != user_id) {
            deleteUserById(user_id);
        }
    }

    private void deleteAuthIdent(String userName) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_AUTHENTICATION_IDENTITY_FOR_NAME)).bind("userName", userName).execute();
    }

    /**
     * Memberships are addressed by catalog, role and user guids; a null list does nothing.
     */
    public void addOrUpdateCatalogMembershipsInternal(List<UserCatalogInternalInfo> memberships) throws DamEspException {
        if (null != memberships) {
            for (UserCatalogInternalInfo i : memberships) {
                handle.createStatement(simpleQuery(NamedQuery.ADD_OR_UPDATE_CATALOG_MEMBERSHIP_INTERNAL))
                        .bind("catalogGuid",i.getCatalogUuid())
                        .bind("roleGuid", i.getRoleUuid())
                        .bind("userGuid",i.getUserUuid())
                        .execute();
            }
        }
    }

    /**
     * Addressed by catalog, role and account names rather than guids.
     */
    public void addOrUpdateCatalogMembership(UserCatalogInfo membership) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.ADD_OR_UPDATE_CATALOG_MEMBERSHIP))
                .bind("catalogName", membership.getCatalogName())
                .bind("roleName", membership.getRoleName())
                .bind("userName", membership.getAccountName())
                .execute();
    }

    /**
     * Null list does nothing; each membership is written with its own statement.
     */
    public void addOrUpdateCatalogMemberships(List<UserCatalogInfo> memberships) throws DamEspException {
        if (null != memberships) {
            for (UserCatalogInfo i : memberships) {
                addOrUpdateCatalogMembership(i);
            }
        }
    }

    /**
     * The name is normalized before it is stored, the form getCatalogGuidFromName's fallback
     * compares against; returns the generated internal id.
     */
    public long createCatalog(Catalog catalog) throws DamEspException {
        GeneratedKeys<Map<String,Object>> keys = handle.createStatement(simpleQuery(NamedQuery.CREATE_CATALOG))
                .bind("guid", catalog.getCatalogId())
                .bind("name", CharacterEncodingUtils.normalizeForPersistence(catalog.getName()))
                .executeAndReturnGeneratedKeys();
        return Long.valueOf(keys.first().get("id").toString());
    }

    /**
     * Renames the catalog, binding the name as given, and returns the updated row, or null if the
     * id does not exist.
     */
    public Catalog updateCatalogName(long catalogId, String newCatalogName) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.UPDATE_CATALOG_NAME))
                .bind("id", catalogId)
                .bind("name", newCatalogName)
                .execute();
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_BY_ID)).bind("id", catalogId).map(new CatalogMapper()).first();
    }

    /**
     * Names of the catalog's members as returned by the query.
     */
    public List<String> listCatalogMemberNames(long catalogId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_CATALOG_MEMBER_NAMES)).bind("catalogId",catalogId).map(StringColumnMapper.INSTANCE).list();
    }

    public List<Catalog> listCatalogsForUser(String userName) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_CATALOGS_FOR_USER)).bind("userName",userName).map(new CatalogMapper()).list();
    }

    /**
     * Directory-service mappings for the catalog are deleted before the catalog row itself.
     */
    public void deleteCatalogById(long catalogId) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_DIRECTORY_SERVICE_MAPPINGS_FOR_CATALOG)).bind("catalogId",catalogId).execute();
        handle.createStatement(simpleQuery(NamedQuery.DELETE_CATALOG_BY_ID)).bind("id", catalogId).execute();
    }

    /**
     * Raises AlreadyExists when the name is taken and returns normally otherwise.
     */
    public void checkUserName(String userName) throws DamEspException {
        User u = getUserForName(userName);
        if (null != u) {
            throw new DamEspException(FaultCode.AlreadyExists, "userName already exists");
        }
    }

    /**
     * Returns null when no user has that guid.
     */
    public User getUserForUuid(String guid) throws DamEspException {
        return  handle.createQuery(simpleQuery(NamedQuery.GET_USER_FOR_GUID)).bind("guid",guid).map(new UserMapper(User.ALL_FIELDS)).first();
    }

    /**
     * One update statement per user, stopping at the first failure.
     */
    public void updateUsers(List<User> usersToUpdate) throws DamEspException {
        for (User u : usersToUpdate) {
            updateUser(u);
        }
    }

    /**
     * Updates profile and directory-service fields by guid; the API token and created_by are not
     * changed here.
     */
    public void updateUser(User userToUpdate) throws DamEspException {
            handle.createStatement(simpleQuery(NamedQuery.UPDATE_USER))
                    .bind("guid", userToUpdate.getUuid())
                    .bind("shortname", userToUpdate.getName())
                    .bind("fullname", userToUpdate.getLongName())
                    .bind("email", userToUpdate.getEmail())
                    .bind("modified_by", userToUpdate.getModifiedBy())
                    .bind("notes", userToUpdate.getNotes())
                    .bind("source_dn", userToUpdate.getLdapSourceDN())
                    .bind("from_directory_services", userToUpdate.isFromLDAP())
                    .bind("directoryServiceGuid", userToUpdate.getIdentSvcUuid())
                    .execute();
    }

    /**
     * Each key is the identity's current name. When the new identity equals it, ignoring case, the
     * add-or-update password query is used; otherwise the update query renames the identity and
     * sets the password. For example key "user1" with identity "User1" goes to the first query,
     * while identity "user2" goes to the second.
     */
    public void updateAuthIdents(Map<String,AuthenticationIdentity> authIdents) throws DamEspException {
        for (String principal :authIdents.keySet()) {
            final AuthenticationIdentity id = authIdents.get(principal);
            final NamedQuery query = principal.equalsIgnoreCase(id.getIdentity()) ? NamedQuery.ADD_OR_UPDATE_AUTHENTICATION_IDENTITY_PASSWORD : NamedQuery.UPDATE_AUTHENTICATION_IDENTITY;
            handle.createStatement(simpleQuery(query))
                    .bind("currentUserName", principal)
                    .bind("newUserName", id.getIdentity())
                    .bind("password",id.getCredential())
                    .execute();
        }
    }

    public List<User> getUsersForGuids(Collection<String> userGuids) throws Exception {
        // Guids are passed as one SQL varchar array; getConnection().createArrayOf can throw
        // SQLException, which propagates.
        return handle.createQuery(simpleQuery(NamedQuery.GET_USERS_FOR_GUIDS))
                .bind("userGuids",handle.getConnection().createArrayOf("varchar",userGuids.toArray(new String[0])))
                .map(new UserMapper(User.ALL_FIELDS))
                .list();
    }

    /**
     * True when the query returns any row for the identity and credential; the comparison itself
     * is done by the query.
     */
    public boolean checkLogin(String userName, String password) throws DamEspException {

        List<Map<String, Object>> l= handle.createQuery(simpleQuery(NamedQuery.CHECK_LOGIN))
                .bind("identity", userName)
                .bind("credential", password)
                .list();

        if (null != l && 0 != l.size()) {
            return true;
        }

        return false;
    }

    /**
     * Names are passed as one SQL varchar array.
     */
    public List<Catalog> getCatalogsForNames(Set<String> names) throws Exception {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOGS_FOR_NAMES))
                .bind("names", handle.getConnection().createArrayOf("varchar", names.toArray(new String[0])))
                .map(new CatalogMapper())
                .list();
    }

    public List<Role> getRolesForNames(Set<String> names) throws Exception {
        // Folded by RoleFolder so each role appears once however many rows it spans.
        java.util.Collection<Role> result = handle.createQuery(simpleQuery(NamedQuery.GET_ROLES_FOR_NAMES))
                .bind("names", handle.getConnection().createArrayOf("varchar", names.toArray(new String[0])))
                .fold(new HashMap<String, Role>(), new RoleFolder())
                .values();
        return new ArrayList<Role>(result);
    }

    public List<User> getUsersForNames(Set<String> names) throws DamEspException {
        java.util.List<User> results = null;
        try{
            results = handle.createQuery(simpleQuery(NamedQuery.GET_USERS_FOR_NAMES))
                    .bind("names", handle.getConnection().createArrayOf("varchar", names.toArray(new String[0])))
                    .map(new UserMapper(User.ALL_FIELDS))
                    .list();
        } catch(SQLException e) {
            throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
        }
        return results;
    }

    /**
     * Each row becomes a UserCatalogInfo through UserCatalogInfoMapper.
     */
    public List<UserCatalogInfo> getCatalogMemberships(long catalogId) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_MEMBERSHIPS))
                .bind("catalogId",catalogId)
                .map(new UserCatalogInfoMapper())
                .list();
    }

    public void removeUsersFromCatalog(long catalog_id,Set<String> userGuids) throws DamEspException {
        // Each entry is passed on as a user guid.
        for (String userName : userGuids) {
            removeUserFromCatalog(catalog_id,userName);
        }
    }

    /**
     * Removes the membership and, only when a membership row was actually deleted, the user's
     * non-public field lists and field list usages in that catalog.
     */
    public void removeUserFromCatalog(long catalog_id, String userGuid) throws DamEspException {
        int rowsAffected = handle.createStatement(simpleQuery(NamedQuery.REMOVE_CATALOG_MEMBERSHIP))
                .bind("catalogId", catalog_id)
                .bind("userGuid", userGuid)
                .execute();
        if (rowsAffected > 0) {
            handle.createStatement(simpleQuery(NamedQuery.DELETE_NON_PUBLIC_FIELD_LISTS_FOR_USER_GUID_AND_CATALOG))
                    .bind("catalogId", catalog_id)
                    .bind("userGuid", userGuid)
                    .execute();
            handle.createStatement(simpleQuery(NamedQuery.DELETE_FIELD_LIST_USAGE_FOR_USER_GUID_AND_CATALOG))
                    .bind("catalogId", catalog_id)
                    .bind("userGuid", userGuid)
                    .execute();
        }
    }

    /**
     * Stores the directory service by uuid with one add-or-update statement; the login DN and
     * credential go through kobbler.kobble before storage. A GeneralSecurityException from that
     * step becomes UnexpectedError; a non-numeric port throws NumberFormatException. Returns the
     * same DTO.
     */
    public DirectoryServiceDescription addOrUpdateDirectoryService(DirectoryServiceDescription directoryServiceDescription) throws DamEspException {
        StringKobbler kobbler = new StringKobbler();

        try {
            handle.createStatement(simpleQuery(NamedQuery.ADD_OR_UPDATE_DIRECTORY_SERVICE))
                    .bind("uuid", directoryServiceDescription.getUuid())
                    .bind("hostName", directoryServiceDescription.getHostname())
                    .bind("port", Integer.parseInt(directoryServiceDescription.getPort()))
                    .bind("serviceType", directoryServiceDescription.getServiceType())
                    .bind("autoUpdate", directoryServiceDescription.isAutoUpdate())
                    .bind("updateInterval", directoryServiceDescription.getUpdateInterval())
                    .bind("deleteMissingOnUpdate",directoryServiceDescription.isDeleteMissingUsersOnUpdate())
                    .bind("cacheCredentials",directoryServiceDescription.isCacheCredentials())
                    .bind("loginDn", kobbler.kobble(directoryServiceDescription.getLoginDN()))
                    .bind("credential", kobbler.kobble(directoryServiceDescription.getCredential()))
                    .bind("defaultSearchBase", directoryServiceDescription.getDefaultSearchBase())
                    .bind("lastQuery", directoryServiceDescription.getLastQuery())
                    .bind("useLdaps", directoryServiceDescription.getUseLdaps())
                    .execute();
            return directoryServiceDescription;
        } catch (GeneralSecurityException e) {
            log.error("Error persisting directory service: ",e);
            throw new DamEspException(FaultCode.UnexpectedError,e.getMessage());
        }
    }

    /**
     * Removes the directory service row by guid.
     */
    public void deleteDirectoryService(String guid) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_DIRECTORY_SERVICE_BY_GUID))
                .bind("uuid", guid)
                .execute();
    }

    public List<DirectoryServiceDescription> listDirectoryServices() throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_DIRECTORY_SERVICES)).map(new DirectoryServiceDescriptionMapper()).list();
    }

    /**
     * Returns the first directory service of the list query, or null when there is none.
     */
    public DirectoryServiceDescription getDirectoryService() throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.LIST_DIRECTORY_SERVICES)).map(new DirectoryServiceDescriptionMapper()).first();
    }

    /**
     * Returns null when no service has that uuid.
     */
    public DirectoryServiceDescription getDirectoryServiceForUuid(String uuid) throws DamEspException {
        return (DirectoryServiceDescription) handle.createQuery(simpleQuery(NamedQuery.GET_DIRECTORY_SERVICE_BY_UUID))
                .bind("uuid", uuid)
                .map(new DirectoryServiceDescriptionMapper())
                .first();
    }

    public void deleteIdentityMapping(String mappingUuid) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_IDENTITY_MAPPING))
                .bind("uuid",mappingUuid)
                .execute();
    }

    /**
     * One delete per uuid.
     */
    public void deleteIdentityMappings(List<String> mappingUuids) throws DamEspException {
        for (String s : mappingUuids) {
            deleteIdentityMapping(s);
        }
    }

    /**
     * Converts the service's users in one statement; modifyingUsername is recorded as the one
     * making the change.
     */
    public void convertDirectoryServiceUsersToNative(String directoryServiceUuid, String modifyingUsername) throws DamEspException {
        handle
                .createStatement(simpleQuery(NamedQuery.CONVERT_DIRECTORY_SERVICE_USERS_TO_NATIVE))
                .bind("directoryServiceUuid", directoryServiceUuid)
                .bind("userName", modifyingUsername)
                .execute();
    }

    /**
     * Same as above for the users the query treats as orphaned.
     */
    public void convertOrphanedDirectoryServiceUsersToNative(String directoryServiceUuid, String modifyingUsername) throws DamEspException {
        handle
                .createStatement(simpleQuery(NamedQuery.CONVERT_ORPHANED_DIRECTORY_SERVICE_USERS_TO_NATIVE))
                .bind("directoryServiceUuid", directoryServiceUuid)
                .bind("userName", modifyingUsername)
                .execute();
    }

    /**
     * Converts a single named user.
     */
    public void convertDirectoryServiceUserToNative(String directoryServiceUuid, String userName, String modifyingUsername) throws DamEspException {
        handle
                .createStatement(simpleQuery(NamedQuery.CONVERT_DIRECTORY_SERVICE_USER_TO_NATIVE))
                .bind("directoryServiceUuid", directoryServiceUuid)
                .bind("userName", userName)
                .bind("modifyingUserName", modifyingUsername)
                .execute();
    }

    /**
     * Links a native user to a directory service with the given source DN.
     */
    public void convertNativeUserToDirectoryServicesUser(String directoryServiceUuid, String userName, String sourceDn, String modifyingUsername) throws DamEspException {
        handle
                .createStatement(simpleQuery(NamedQuery.CONVERT_NATIVE_USER_TO_DIRECTORY_SERVICE_USER))
                .bind("userName", userName)
                .bind("directoryServiceUuid", directoryServiceUuid)
                .bind("modifyingUserName", modifyingUsername)
                .bind("sourceDn", sourceDn)
                .execute();
    }

    /**
     * Inserts each mapping, and then its entries, tied to the mapping's generated id; a mapping
     * with null entries gets none. A null list does nothing.
     */
    public void createIdentityMappings(List<IdentityMapping> mappings) throws DamEspException {
        if (null != mappings) {
            for (IdentityMapping m : mappings) {
                GeneratedKeys<Map<String, Object>> keys = handle.createStatement(simpleQuery(NamedQuery.CREATE_IDENTITY_MAPPING))
                        .bind("uuid", m.getUuid())
                        .bind("catalogGuid", m.getTargetGroupGuid())
                        .bind("directoryServiceGuid", m.getIdentityServiceUuid())
                        .executeAndReturnGeneratedKeys();
                if (null != m.getEntries()) {
                    long mappingId = Long.parseLong(keys.first().get("id").toString());
                    for (IdentityMappingEntry entry : m.getEntries()) {
                        handle.createStatement(simpleQuery(NamedQuery.CREATE_IDENTITY_MAPPING_ENTRY))
                                .bind("sourceDn",entry.getSourceDN())
                                .bind("mappingOrder",entry.getMappingOrder())
                                .bind("roleGuid", entry.getRoleOverrideGuid())
                                .bind("sourceType", entry.getSourceType())
                                .bind("mappingId", mappingId)
                                .execute();
                    }
                }
            }
        }
    }

    /**
     * Returns null when no catalog has that guid.
     */
    public Catalog getCatalogForGuid(String guid) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_BY_GUID)).bind("guid", guid).map(new CatalogMapper()).first();
    }

    /**
     * Loads the service's mappings, then runs one more query per mapping to append its entries to
     * the mapping's entry list.
     */
    public List<IdentityMapping> getIdentityMappingsForService(String directoryServiceUuid) throws DamEspException {
        List<IdentityMapping> result = handle
                .createQuery(simpleQuery(NamedQuery.GET_IDENTITY_MAPPINGS_FOR_DIRECTORY_SERVICE))
                .bind("guid", directoryServiceUuid)
                .map(new IdentityMappingMapper())
                .list();

        for (IdentityMapping m : result) {
            m.getEntries().addAll(
                    handle.createQuery(simpleQuery(NamedQuery.GET_ENTRIES_FOR_DIRECTORY_SERVICE_MAPPING))
                            .bind("mapping_guid", m.getUuid())
                            .map(new IdentityMappingEntryMapper())
                            .list());
        }

        return result;
    }

    /**
     * Same two-step loading as getIdentityMappingsForService, selecting the mappings by a varchar
     * array of uuids.
     */
    public List<IdentityMapping> getIdentityMappingsForUuids(List<String> mappingGuids) throws DamEspException, SQLException {
        List<IdentityMapping> result = handle
                .createQuery(simpleQuery(NamedQuery.GET_IDENTITY_MAPPINGS_FOR_GUIDS))
                .bind("mappingGuids", handle.getConnection().createArrayOf("varchar",mappingGuids.toArray(new String[0])))
                .map(new IdentityMappingMapper())
                .list();

        for (IdentityMapping m : result) {
            m.getEntries().addAll(
                    handle.createQuery(simpleQuery(NamedQuery.GET_ENTRIES_FOR_DIRECTORY_SERVICE_MAPPING))
                            .bind("mapping_guid", m.getUuid())
                            .map(new IdentityMappingEntryMapper())
                            .list());
        }

        return result;
    }

    public List<User> getUsersForDirectoryService(String directoryServiceGuid) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_USERS_FOR_DIRECTORY_SERVICE_GUID))
                .bind("directoryServiceGuid", directoryServiceGuid)
                .map(new UserMapper(User.ALL_FIELDS))
                .list();
    }

    public List<String> getCatalogMemberGuidsForCatalogGuid(String catalogGuid) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_MEMBER_GUIDS_FOR_CATALOG_GUID))
                .bind("catalogGuid", catalogGuid)
                .map(StringColumnMapper.INSTANCE)
                .list();
    }

    /**
     * Single-uuid form of getIdentityMappingsForUuids; null when no mapping matches.
     */
    public IdentityMapping getIdentityMappingForGuid(String mappingGuid) throws DamEspException, SQLException {
        List<String> l = new ArrayList<String>();
        l.add(mappingGuid);
        List<IdentityMapping> m = getIdentityMappingsForUuids(l);

        if (null != m && 0 != m.size()) {
            return m.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Together with createEntriesForIdentityMapping this replaces a mapping's entries: delete
     * first, then insert.
     */
    public void deleteEntriesForIdentityMapping(String mappingGuid) throws DamEspException {
        handle.createStatement(simpleQuery(NamedQuery.DELETE_ENTRIES_FOR_IDENTITY_MAPPING))
                .bind("mappingGuid",mappingGuid)
                .execute();
    }

    /**
     * Entries are attached by mapping guid and inserted one statement each.
     */
    public void createEntriesForIdentityMapping(String mappingGuid, List<IdentityMappingEntry> entries) throws DamEspException {
        for (IdentityMappingEntry e : entries) {
            handle.createStatement(simpleQuery(NamedQuery.CREATE_ENTRY_FOR_MAPPING_GUID))
                    .bind("mappingGuid", mappingGuid)
                    .bind("sourceDn", e.getSourceDN())
                    .bind("sourceType", e.getSourceType())
                    .bind("roleGuid", e.getRoleOverrideGuid())
                    .bind("mappingOrder", e.getMappingOrder())
                    .execute();
        }
    }

    /**
     * Guids of every catalog the user belongs to.
     */
    public List<String> getCatalogsForMember(String userGuid) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_GUIDS_FOR_MEMBER))
                .bind("userGuid", userGuid)
                .map(StringColumnMapper.INSTANCE)
                .list();
    }

    /**
     * Collected into a set, so duplicate names in the result collapse.
     */
    public Set<String> getAllUserNames() throws DamEspException {
        List<String> result = handle.createQuery(simpleQuery(NamedQuery.GET_ALL_USER_NAMES))
                .map(StringColumnMapper.INSTANCE)
                .list();
        return new HashSet<String>(result);
    }

    /**
     * CatalogPermissionsFolder merges the rows into one CatalogPermissions per key.
     */
    public List<CatalogPermissions> getUserCatalogPermissions(String userGuid) throws DamEspException {

        return new ArrayList<CatalogPermissions>(handle.createQuery(simpleQuery(NamedQuery.GET_USER_CATALOG_PERMISSIONS))
                .bind("userGuid", userGuid)
                .fold(new HashMap<String, CatalogPermissions>(), new CatalogPermissionsFolder())
                .values());
    }

    /**
     * Builds a CatalogState for every catalog returned by listCatalogs, with the set of its member
     * guids, running one member query per catalog.
     */
    public List<CatalogState> queryForCatalogsByGuidsReturningNameAndUsers(Set<String> catalogGuids) throws DamEspException {
        List<CatalogState> result = new ArrayList<CatalogState>();
        List<Catalog> catalogs = listCatalogs();
        if (null != catalogs) {
            for (Catalog c : catalogs) {
                result.add(new CatalogState(c,new HashSet<>(getCatalogMemberGuidsForCatalogGuid(c.getCatalogId()))));
            }
        }
        return result;
    }

    /**
     * Returns null when the user has no native password hash.
     */
    public String getPasswordHashForNativeUser(String userName) throws Exception {
       return handle.createQuery(simpleQuery(NamedQuery.GET_PASSWORD_HASH_FOR_NATIVE_USER))
                .bind("userName", userName)
                .map(StringColumnMapper.INSTANCE)
                .first();
    }

    /**
     * Each row becomes a UserCatalogInternalInfo through UserCatalogInternalInfoMapper.
     */
    public List<UserCatalogInternalInfo> getCatalogMembershipsForUser(String userGuid) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_CATALOG_MEMBERSHIPS_FOR_USER))
                .bind("userGuid", userGuid)
                .map(new UserCatalogInternalInfoMapper())
                .list();
    }

    /**
     * Collected into a set, so duplicates collapse.
     */
    public Set<String> getAllCatalogGuids() throws DamEspException {
        List<String> l = handle.createQuery(simpleQuery(NamedQuery.GET_ALL_CATALOGS_GUIDS))
                .map(StringColumnMapper.INSTANCE)
                .list();
        return new HashSet<String>(l);
    }

    /**
     * Resolves the account, catalog and role names of the membership into a UserGroupMembership;
     * null when nothing matches.
     */
    public UserGroupMembership getUserCatalogMemebershipsForUserCatalogInfo(UserCatalogInfo i) throws DamEspException {
        return handle.createQuery(simpleQuery(NamedQuery.GET_USER_GROUP_MEMBERSHIP_GUIDS_FOR_NAMES))
                .bind("userName", i.getAccountName())
                .bind("catalogName", i.getCatalogName())
                .bind("roleName",i.getRoleName())
                .map(new UserGroupMembershipMapper())
                .first();
    }
}
