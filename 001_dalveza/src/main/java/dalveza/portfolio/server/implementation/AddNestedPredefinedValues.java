/*
 * Adds nested predefined values, under an optional parent, to a catalog's Keywords field for
 * callers who can administer the catalog. invoke checks the catalog, session, permission and value
 * list, then loads the field definition by id. It refuses any field whose system name is not
 * Keywords, inserts the values, and bumps the catalog's field-definition change counter.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts a list of predefined values to the specified FieldDef, and a parent.
 */
public class AddNestedPredefinedValues implements Invocable<List<NestedValue>> {
	private static final Logger log = LoggerFactory.getLogger(AddNestedPredefinedValues.class);

    private String sessionId;
    private String catalogId;
    String fieldDefinitionId;
    private List<NestedValue> newValues;
    private String parentId;

    public AddNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, List<NestedValue> newValues, String parentId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.fieldDefinitionId = fieldDefinitionId;
        this.newValues = newValues;
        this.parentId = parentId;
    }

    @Override
    public List<NestedValue> invoke() throws DamEspException {
    	log.debug("AddNestedPredefinedValue invoked");

        ImplementationUtils.checkValidCatalog(catalogId);

        final SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        ValidationUtils.checkNullParameter(newValues, "Nested Value List");

        FieldDefinition fd = null;
        List<NestedValue> results = null;

        try {
            final DB db = new DB();
            // A non-numeric id throws NumberFormatException here, which the catch below turns into
            // a DamEspException like the faults thrown explicitly.
            fd = db.getFieldDefinitionById(Long.valueOf(fieldDefinitionId));

            if(fd == null){
            	throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
            }
            if(!fd.getSystemName().equals("Keywords")){
            	throw new DamEspException(FaultCode.NotAllowed, "field definition   is not a Keywords field.");
			}
            // A null or empty parentId is passed on as null, so "" gives null and "42" gives 42; a
            // non-numeric one fails like a bad field id.
            Long parentIdLong = (null != parentId && !parentId.isEmpty()) ? Long.valueOf(parentId):null;

            results = db.addNestedPredefinedValues(Long.valueOf(fd.getId()), newValues, parentIdLong);

            // The change counter is bumped only after the insert returns, so a failed insert does
            // not signal a field definition change.
            Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        return results;
    }

}
