/*
 * Replaces the predefined values of a field definition with a given list, for a user allowed to
 * administer the catalog. After the session and permission checks, SetPredefinedValuesTransaction
 * deletes the field's existing values and then adds the new ones inside one DB.Transaction.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.List;

/*
 * Implementation of SetPredefinedValues
 */
public class SetPredefinedValues implements Invocable <Void>
{
	private String sessionId;
	private String catalogId;
	private FieldDefinition fieldDefinition;
	private List <String> predefinedValue;

	public SetPredefinedValues (String sessionId, String catalogId, FieldDefinition fieldDefinition, List <String> predefinedValues)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinition = fieldDefinition;
		this.predefinedValue = predefinedValues;
	}
	public Void invoke () throws DamEspException
	{
		// The catalog id is only checked for null here; checkSessionId and checkPermission then
		// rely on it.
		ValidationUtils.checkNullParameter (catalogId, "catalogId");
		
		SessionFactory.Session session = ImplementationUtils.checkSessionId (sessionId, catalogId);
		ImplementationUtils.checkPermission (session, catalogId, UserPermission.canAdministerCatalog);
		
		try
    	{
			// Any failure is wrapped as a DamEspException, including a NullPointerException from a
			// null value list reaching toArray.
			new SetPredefinedValuesTransaction(fieldDefinition, predefinedValue).execute();
    	} catch (Exception e) {
    		throw DamEspException.damEspExceptionForException (e);
    	}
		
		return null;
	}
	
	static class SetPredefinedValuesTransaction extends DB.Transaction <Void>
	{
		private FieldDefinition fieldDefinition;
		private List <String> predefinedValues;
		
		SetPredefinedValuesTransaction (FieldDefinition fieldDefinition, List<String> predefinedValues)
		{
			super(new DB());
			this.fieldDefinition = fieldDefinition;
			this.predefinedValues = predefinedValues;

		}
		
		public Void runDatabaseCommands() throws Exception
		{
			// Deleting first makes the call a full replacement, so an empty list leaves the field
			// with no predefined values.
			db.deletePredefinedFieldValues (fieldDefinition);
			db.addPredefinedValues (fieldDefinition, predefinedValues.toArray(new String[predefinedValues.size()]));
			
			return null;
		}
	}

}
