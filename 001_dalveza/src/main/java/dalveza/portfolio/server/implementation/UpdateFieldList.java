/*
 * Saves changes to an existing field list of a catalog. invoke checks the catalog and the session,
 * and requires the manage-field-lists permission only when the list is public. It then validates
 * the list against the cached catalog info and runs the update in a transaction. The
 * fieldListsModified change-status number is bumped only after that transaction succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class UpdateFieldList
	implements Invocable<Void>
{

	private String sessionId;
	private String catalogId;
	private FieldList fieldList;
	
	public UpdateFieldList(
		String sessionId,
		String catalogId,
		FieldList fieldList)
	{

		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldList = fieldList;
	}
	
	@Override
	public Void invoke()
		throws DamEspException
	{
		
		ImplementationUtils.checkValidCatalog(catalogId);
		
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		// Check permission if public field list
		if (fieldList.getIsPublic())
		{
			ImplementationUtils.checkPermission(session, catalogId, UserPermission.canManageFieldLists);
		}

		Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
		
		DtoUtils.validateFieldListForUpdate(fieldList, catalogInfo);
		
		try
		{
			new UpdateFieldListTransaction(catalogInfo.internalId, fieldList).execute();
		} catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		
		Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldListsModified);
		
		return null;
	}

	public static class UpdateFieldListTransaction
		extends DB.Transaction<Void>
	{
		private long internalCatalogId;
		private FieldList fieldList;
		
		public UpdateFieldListTransaction(long internalCatalogId, FieldList fieldList)
		{
			super(new DB());
			this.internalCatalogId = internalCatalogId;
			this.fieldList = fieldList;
			
		}

		@Override
		public Void runDatabaseCommands()
			throws Exception
		{
			// The name check runs on the transaction's db before the update. A name already held
			// by a list with a different id is rejected, while keeping the list's own current name
			// is allowed. For example, saving list 4 as Basic passes when Basic is list 4 and
			// fails when Basic is list 9.
			if (db.fieldListNameExists(internalCatalogId, fieldList.getName()))
			{
				FieldList fl = db.getFieldListForName(internalCatalogId, fieldList.getName());
				if (null != fl && !fl.getId().equals(fieldList.getId()))
				{
					throw new DamEspException(FaultCode.ItemNotFound,
						"Field list with name: '" + fieldList.getName() + "' already exists.");
				}
			}

			db.updateFieldList(internalCatalogId, fieldList);
			return null;
		}
	}
	
}
