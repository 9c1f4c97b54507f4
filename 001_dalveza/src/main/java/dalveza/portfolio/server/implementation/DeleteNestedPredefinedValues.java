/*
 * Removes a set of nested predefined values from one field definition. invoke checks the catalog
 * and the session, requires a non-null id list, and checks canAdministerCatalog permission. It
 * then loads the field definition by numeric id and deletes the listed values through a plain DB
 * handle rather than a DB.Transaction. Afterwards it increments the fieldDefsModified counter.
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
import dalveza.portfolio.util.ValidationUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteNestedPredefinedValues implements Invocable<Void>{

	private static final Logger log = LoggerFactory.getLogger(DeleteNestedPredefinedValues.class);
	
	private String sessionId;
	private String catalogId;
	String fieldDefinitionId;
    private List<String> nestedValueIds;
	
	public DeleteNestedPredefinedValues(String theSessionId, String theCatalogId, String theFieldDefinitionId, List<String> theNestedValueIds) 
	{
		sessionId = theSessionId;
		catalogId = theCatalogId;
		fieldDefinitionId = theFieldDefinitionId;
		nestedValueIds = theNestedValueIds;
	}
	
	@Override
	public Void invoke() throws DamEspException 
	{
		log.debug("DeleteNestedPredefinedValues invoked");
    	// Check the catalog id
    	ImplementationUtils.checkValidCatalog(catalogId);
    	
    	// Check the parameters
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		// Only null is rejected here; an empty list still passes through to the delete call.
		ValidationUtils.checkNullParameter(nestedValueIds, "Nested Value List");
    
    	// check permissions
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		FieldDefinition fd = null;
		try
		{
			DB db = new DB();
			// A non-numeric fieldDefinitionId fails here with NumberFormatException, which the
			// catch below rewraps.
			fd = db.getFieldDefinitionById(Long.valueOf(fieldDefinitionId));
			if(fd == null) {
				// Thrown inside the try, so this exception also passes through
				// damEspExceptionForException.
				throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
			}

			db.deleteNestedPredefinedValues(fd, nestedValueIds);
			
			// increment the change status number
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
			return null;
		}
		catch (Exception e) {throw DamEspException.damEspExceptionForException(e);}
	}
}
