/*
 * Removes one field list from a catalog and bumps the catalog's change status. invoke checks the
 * catalog, the session and canManageFieldLists permission, then parses the field list id as a
 * long. It resolves the catalog's internal id from the cache and runs the delete transaction. The
 * fieldListsModified counter is incremented only after that transaction succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class DeleteFieldList implements Invocable<Void>	{
	
	private String sessionId;
	private String catalogId;
	private String fieldListId;
	
	public DeleteFieldList(String theSessionId, String theCatalogId, String theFieldListId) {
		sessionId = theSessionId;
		catalogId = theCatalogId;
		fieldListId = theFieldListId;
	}

	@Override
	public Void invoke() throws DamEspException {

		// Check the catalog id
		ImplementationUtils.checkValidCatalog(catalogId);
		
		// Check the parameters
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canManageFieldLists);
		
		ValidationUtils.checkNullOrEmptyParameter(fieldListId, "field list name");
		
		// The id arrives as text, so a non-numeric value such as "abc" becomes InvalidParameters
		// rather than an unexpected error.
		long flId = 0;
		try
		{
			flId = Long.parseLong(fieldListId);
		}
		catch(NumberFormatException e)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "Error parsing provided id: " + fieldListId);
		}
			
		
		try 
		{
			// Get the cached catalog info
			Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
			
			// Do the transaction
			new DeleteFieldListTransaction(catalogInfo.internalId, flId).execute();
		}
		catch (Exception e) {throw DamEspException.damEspExceptionForException(e);}

		// increment the change status number
		Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldListsModified);
		
		return null;
	}
	
	/**
	 * Transaction that runs the delete keyed by internal catalog id and numeric field list id.
	 */
	public static class DeleteFieldListTransaction extends DB.Transaction<Void> {
		
		private long internalCatalogId;
		private long fieldListId;
		
		public DeleteFieldListTransaction(long theCatalogId, long theFieldListId)
		{
			super(new DB());
			internalCatalogId = theCatalogId;
			fieldListId = theFieldListId;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			
			db.deleteFieldList(internalCatalogId, fieldListId);
			
			return null;
		}
	}

}
