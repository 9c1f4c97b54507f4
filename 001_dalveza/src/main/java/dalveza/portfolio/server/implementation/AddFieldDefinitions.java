/*
 * Adds new field definitions to a catalog for callers who can administer it. invoke checks the
 * catalog, session and permission, then validates and normalizes every definition. It runs the
 * nested transaction to insert them, pushes the new fields to the catalog's Elasticsearch index as
 * a mapping, and refreshes the cached name maps and the change counter. The transaction rejects
 * any name already used in the catalog or repeated in the batch.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFieldDefinitions
        implements Invocable<List<FieldDefinition>> {
	private static final Logger log = LoggerFactory.getLogger(AddFieldDefinitions.class);

    private String sessionId;
    private String catalogId;
    private FieldDefinition[] fieldDefs;
    /**
     * Boxed, so whatever the caller passed, null included, is handed to setSystemField unchanged
     * for each definition.
     */
    private Boolean isSystem;

    public AddFieldDefinitions(String sessionId, String catalogId,
            FieldDefinition[] fieldDefs, Boolean isSystem) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.fieldDefs = fieldDefs;
        this.isSystem = isSystem;
    }

    @Override
    public List<FieldDefinition> invoke() throws DamEspException {
    	log.debug("AddFieldDefinitions invoked");

        ImplementationUtils.checkValidCatalog(catalogId);
        final SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

        // An empty array is an error rather than a no-op, so no transaction, mapping or cache work
        // runs for it.
        if (fieldDefs == null || fieldDefs.length == 0) {
            throw new DamEspException(FaultCode.InvalidParameters, "field definitions array is null or empty");
        }

        // Type checks, the name check and normalization of predefined and default values run for
        // every definition before the insert transaction starts.
        for (FieldDefinition fd : fieldDefs) {
            ImplementationUtils.checkValidFieldDefinitionType(fd);
            ValidationUtils.checkNullOrEmptyParameter(fd.getSystemName(), "field definition system name");
            fd.normalizeAndValidatePredefinedValues();
            fd.normalizeAndValidateDefaultValues();
        }

		try {
			// The catalog's internal numeric id keys the database rows and the Elasticsearch index
			// name, while the string catalogId keys the caches.
			long internalCatId = Cache.getCachedCatalogInfo(catalogId).internalId;
			// The collation is read before inserting and is passed to the mapping builder for the
			// new fields.
			String collation = new DB().getCollationForCatalog(internalCatId);

			List<FieldDefinition> result = new AddFieldDefinitionsTransaction(internalCatId, fieldDefs, isSystem).execute();

			// Only the definitions just inserted are mapped, and the mapping is sent for the
			// "asset" type of that index.
			JSONObject esMapping = ElasticSearchServer.elasticSearchMappingsForFieldDefinitions(catalogId, result, collation, false);
			ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "asset", esMapping.toString());

			// The name maps and the change counter are updated only after the mapping call
			// returns, so any earlier failure leaves them as they were.
			Cache.updateFieldDefinitionNameMaps(catalogId);
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);

			return result;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
        }
    }

    public static class AddFieldDefinitionsTransaction extends DB.Transaction<List<FieldDefinition>> {

        private long catalog_id;
        private FieldDefinition[] fieldDefs;
        private Boolean isSystem;

        public AddFieldDefinitionsTransaction(long catalog_id, FieldDefinition[] fieldDefs, Boolean isSystem) {
            super(new DB());
            this.catalog_id = catalog_id;
            this.fieldDefs = fieldDefs;
            this.isSystem = isSystem;
        }

        @Override
        public List<FieldDefinition> runDatabaseCommands() throws Exception {
            // fds collects the inserted definitions in input order, each already marked with the
            // system flag.
            List<FieldDefinition> fds = new ArrayList<>();
            try {
                Map<String, Long> fieldDefIds = null;

                try {
                    fieldDefIds = new DB().getFieldDefinitionNameToIdMap(catalog_id);
                } catch(Exception e) {
                    throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
                }

                if (fieldDefIds == null) {
                    throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database");
                }

                // The set starts with the catalog's existing names, so add fails for a clash with
                // a stored field and for a name repeated in the batch. For example, with "Title"
                // stored, a batch of "Rating", "Rating" inserts the first and throws DuplicateFile
                // on the second.
                Set<String> fieldNames = new HashSet<>(fieldDefIds.keySet());

                for (FieldDefinition fd : fieldDefs) {
                    if (fieldNames.add(fd.getSystemName()) == false) {
                        throw new DamEspException(FaultCode.DuplicateFile, "duplicate field definition name: " + fd.getSystemName());
                    }

                    fd.setSystemField(isSystem);

                    db.insertFieldDefinition(catalog_id, fd);
                    fds.add(fd);
                }
            } catch (Exception ex) {
                throw DamEspException.damEspExceptionForException(ex);
            }
            return fds;
        }

    }
}
