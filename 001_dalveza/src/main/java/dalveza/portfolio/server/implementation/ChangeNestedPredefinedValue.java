/*
 * Renames one nested predefined value of a catalog's Keywords field definition. After the catalog,
 * session and administer permission checks, it loads the field definition and requires its system
 * name to be exactly "Keywords". It then asks DB to change the nested value's name and increments
 * the catalog's field definition change counter. Any exception along the way, including one from
 * parsing a non-numeric id, is wrapped by DamEspException.damEspExceptionForException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeNestedPredefinedValue implements Invocable<Void> 
{
    
    private static final Logger log = LoggerFactory.getLogger(ChangeNestedPredefinedValue.class);
    
    private String sessionId;
    private String catalogId;
    String fieldDefinitionId;
    private String nestedValueId;
    private String newName;
    
    public ChangeNestedPredefinedValue(
        String sessionId,
        String catalogId,
        String fieldDefinitionId,
        String nestedValueId,
        String newName)
    {
       this.sessionId = sessionId;
       this.catalogId = catalogId;
       this.fieldDefinitionId = fieldDefinitionId;
       this.nestedValueId = nestedValueId;
       this.newName = newName;     
    }

    @Override
    public Void invoke() throws DamEspException
    {
        log.debug("ChangeNestedPredefinedValue invoked");
        ImplementationUtils.checkValidCatalog(catalogId);
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        FieldDefinition fd = null;
        try
        {
            DB db = new DB();
            // Both ids are parsed with Long.valueOf, so a non-numeric field definition id or
            // nested value id throws NumberFormatException, which the catch wraps.
            fd = db.getFieldDefinitionById(Long.valueOf(this.fieldDefinitionId));
            if (fd == null)
            {
                throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
            }
            // The comparison is case-sensitive, so a field whose system name is "keywords" is
            // refused with NotAllowed.
            if (!fd.getSystemName().equals("Keywords"))
            {
                throw new DamEspException(FaultCode.NotAllowed, "field definition   is not a Keywords field.");
            }
            // Unlike the add/remove command, this rename runs directly on a new DB rather than
            // inside a DB.Transaction.
            db.changeNestedPredefinedValue(fd, Long.valueOf(this.nestedValueId), this.newName);
            // The counter is incremented only if the rename did not throw.
            Cache.incrementChangeStatusNumber(this.catalogId, ChangeStatusType.fieldDefsModified);
            
            return null;
        }
        catch (Exception e)
        {
            // wrap any non-Damespexceptions we might get
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
