/*
 * Moves a nested predefined value of a Keywords field definition under a new parent value, or to
 * the top level, and then bumps the catalog's change status for field definitions. The catalog,
 * session and administer-catalog permission are checked first. The field definition, the value and
 * the whole ancestor chain of the new parent are then checked in the database before the move is
 * written.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves a nested predefined value (with its children) of a Keywords field under another value, or to the top level
 * when no new parent is given.
 */
public class MoveNestedPredefinedValue implements Invocable<Void> {

    private static final Logger log = LoggerFactory.getLogger(MoveNestedPredefinedValue.class);

    private String sessionId;
    private String catalogId;
    String fieldDefinitionId;
    private String nestedValueId;
    private String newParentId;

    public MoveNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId, String newParentId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.fieldDefinitionId = fieldDefinitionId;
        this.nestedValueId = nestedValueId;
        this.newParentId = newParentId;
    }

    @Override
    public Void invoke() throws DamEspException {
        log.debug("MoveNestedPredefinedValue invoked");

        // The catalog is checked before the session, since the session check is made against this
        // catalog id.
        ImplementationUtils.checkValidCatalog(catalogId);
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        ValidationUtils.checkNullOrEmptyParameter(nestedValueId, "nestedValueId");

        try {
            DB db = new DB();
            // A non-numeric id makes Long.valueOf throw, which ends up in the catch below rather
            // than as ItemNotFound.
            FieldDefinition fd = db.getFieldDefinitionById(Long.valueOf(fieldDefinitionId));
            if (fd == null) {
                throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
            }
            if (!fd.getSystemName().equals("Keywords")) {
                throw new DamEspException(FaultCode.NotAllowed, "field definition   is not a Keywords field.");
            }

            long valueId = Long.valueOf(nestedValueId);
            if (null == db.getNestedValue(valueId)) {
                throw new DamEspException(FaultCode.ItemNotFound, "invalid nested value id " + nestedValueId);
            }

            // A null or empty newParentId means the top level, so the ancestor walk below is
            // skipped.
            Long parentIdLong = (null != newParentId && !newParentId.isEmpty()) ? Long.valueOf(newParentId) : null;

            // the new parent must exist and must not be the value itself or one of its descendants
            for (Long ancestorId = parentIdLong; null != ancestorId; ) {
                // ancestorId unboxes here, so ids are compared by value. Example: moving 5 under 9
                // whose parent is 5 walks 9 then 5 and is refused.
                if (ancestorId == valueId) {
                    throw new DamEspException(FaultCode.InvalidParameters, "a nested value cannot be moved under itself.");
                }
                NestedValue ancestor = db.getNestedValue(ancestorId);
                if (null == ancestor) {
                    throw new DamEspException(FaultCode.ItemNotFound, "invalid nested value id " + ancestorId);
                }
                // Climbing to each parent in turn ends the walk at a top-level value.
                ancestorId = (null == ancestor.getParentId()) ? null : Long.valueOf(ancestor.getParentId());
            }

            db.moveNestedPredefinedValue(fd, valueId, parentIdLong);

            // Runs only after the move succeeds, so a failed move leaves the change status as it
            // was.
            Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
            return null;
        } catch (Exception e) {
            // DamEspExceptions thrown inside the try also pass through this conversion.
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
