/*
 * Deletes every predefined value of the named field definitions in a catalog. invoke checks the
 * catalog, the session and the catalog-administration permission, rejects a null or empty id
 * array, then runs the nested transaction with the catalog's cached internal id. The transaction
 * loads that catalog's field definitions keyed by id and deletes the predefined values of each
 * requested one. The field-definitions change number is bumped only after the transaction returns
 * without an exception.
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveAllPredefinedValues implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(RemoveAllPredefinedValues.class);

	private String sessionId;
	private String catalogId;
	private String[] fieldDefinitionIds;

	public RemoveAllPredefinedValues(String sessionId, String catalogId, String[] fieldDefinitionIds)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinitionIds = fieldDefinitionIds;
	}


	@Override
	public Void invoke() throws DamEspException
	{
		log.debug("RemoveAllPredefinedValues invoked");
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

		ValidationUtils.checkNullParameter(fieldDefinitionIds, "field definition ids");
		if (fieldDefinitionIds.length == 0)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "fieldDefinitionIds is empty");
		}

		try
		{
			(new RemoveAllPredefinedValuesTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, fieldDefinitionIds)).execute();
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}


	public static class RemoveAllPredefinedValuesTransaction extends DB.Transaction<Void>
	{
		/**
		 * This holds the numeric internal catalog id from the cache, not the catalogId string the
		 * caller supplied.
		 */
		private long catalog_id;
		private String[] fieldDefinitionIds;

		public RemoveAllPredefinedValuesTransaction(long catalogId, String[] fieldDefinitionIds)
		{
			super(new DB());
			this.catalog_id = catalogId;
			this.fieldDefinitionIds = fieldDefinitionIds;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			Map<String, FieldDefinition> fieldDefs = null;
			try
			{
				// The id map is read through a new DB instance, while the deletions go through the
				// transaction's db.
				fieldDefs = (new DB()).getFieldDefinitionIdMap(catalog_id);
			}
			catch (Exception e)
			{
				throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
			}

			if (fieldDefs == null)
			{
				throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database");
			}

			List<String> fieldIdList = Arrays.asList(fieldDefinitionIds);
			// Ids are handled in array order. For ids X, Y, Z with Y unknown, X's values are
			// deleted through db before the InvalidParameters exception for Y ends the loop, and Z
			// is never reached. A repeated id deletes the same definition's values again.
			for (String s : fieldIdList)
			{
				if (fieldDefs.containsKey(s))
				{
					db.deletePredefinedFieldValues(fieldDefs.get(s));
				}
				else
				{
					throw new DamEspException(FaultCode.InvalidParameters, "unrecognized field definition id " + s);
				}
			}

			return null;
		}
	}
}
