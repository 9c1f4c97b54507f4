/*
 * Updates existing field definitions of a catalog in one database transaction. invoke checks the
 * catalog, the session and the administer permission, and rejects a null or empty list. It then
 * normalizes and validates each definition, including that system fields keep their name, type and
 * multivalued setting, before any write. The transaction checks each id and name against the
 * database and rewrites the definitions. Afterwards the cached name maps are refreshed and the
 * change-status number is bumped, all inside one try, so any failure is converted by
 * damEspExceptionForException.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFieldDefinitions
	implements Invocable<Void>
{
	
	private static final Logger log = LoggerFactory.getLogger(UpdateFieldDefinitions.class);
	
	private String sessionId;
	private String catalogId;
	private FieldDefinition[] fields;
	
	public UpdateFieldDefinitions(
		String sessionId,
		String catalogId,
		FieldDefinition[] fields)
	{
		
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fields = fields;
	}
	
	@Override
	public Void invoke()
		throws DamEspException
	{
		log.debug("UpdateFieldDefinitions invoked");
		
		// Check catalog id
		ImplementationUtils.checkValidCatalog(catalogId);
		
		// Check session id
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

		// Check permission
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		
		if (fields == null || fields.length == 0)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "null or empty field definition list");
		}

		// Normalize and validate fields
		for (FieldDefinition fd : fields)
		{
			// Every definition must pass all of these checks before the transaction starts, so one
			// bad entry fails the call before anything is written.
			ValidationUtils.checkNullOrEmptyParameter(fd.getSystemName(), "field definition system name");
			
			ImplementationUtils.checkValidFieldDefinitionType(fd);
			
			fd.normalizeAndValidatePredefinedValues();
			fd.normalizeAndValidateDefaultValues();
			
			validateSystemFieldUpdate(fd);
		}
		
		try
		{
			new UpdateFieldDefinitionsTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, fields).execute();
			Cache.updateFieldDefinitionNameMaps(catalogId);
			Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
		} catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		return null;
	}
	
	public static class UpdateFieldDefinitionsTransaction
		extends DB.Transaction<Void>
	{
		private long catalog_id;
		private FieldDefinition[] fields;
		
		public UpdateFieldDefinitionsTransaction(
			long catalog_id,
			FieldDefinition[] fields)
		{
			super(new DB());
			this.catalog_id = catalog_id;
			this.fields = fields;
			
		}

		@Override
		public Void runDatabaseCommands()
			throws Exception
		{
			for (FieldDefinition fd: fields)
			{
				Map<String, Long> fieldDefIds = null;
				try
				{
					// The map is read through a separate new DB, not the transaction's db, once
					// for each definition in the loop.
					fieldDefIds = new DB().getFieldDefinitionNameToIdMap(catalog_id);
				} catch (Exception e)
				{
					throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
				}
				
				if (fieldDefIds == null)
				{
					throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database");
				}
				
				// The names are copied, so adding to the set below leaves the map untouched. A
				// false return from add means the name is already in use.
				Set<String> fieldNames = new HashSet<String>(fieldDefIds.keySet());
				
				long fd_id = 0;
				try
				{
					fd_id = Long.valueOf(fd.getId());
				} catch (NumberFormatException e)
				{
					throw new DamEspException(FaultCode.InvalidParameters,
						"bad field definition id " + fd.getId());
				}
				
				// The id must appear among this catalog's field ids. validateSystemFieldUpdate
				// looked the id up without a catalog, so an id belonging to another catalog's
				// field is first rejected here.
				if (!fieldDefIds.containsValue(fd_id))
				{
					throw new DamEspException(FaultCode.InvalidParameters,
						"non-existent field definition id " + fd.getId());
				}
				
				// For example, with the map {Title=5, Notes=7}, renaming field 7 to Title finds
				// Title held by id 5 and fails. Sending field 5 with the name Title passes.
				if (!fieldNames.add(fd.getSystemName()))
				{
					// Duplicate field def name identified.  If update is being performed on
					// the field already using that name, then we can allow the update.  If
					// the name belongs to another field, then fail the update.
					if (fd_id != fieldDefIds.get(fd.getSystemName())) {

						throw new DamEspException(FaultCode.InvalidParameters,
							"duplicate field definition name " + fd.getSystemName());
					}
				}
				
				// See if list values need to be deleted
				if (!fd.isHierarchical() && fd.getPredefinedValues().size() > 0)
				{
					db.deletePredefinedFieldValues(fd);
				} else if (fd.isHierarchical() && fd.getNestedPredefinedValues().size() > 0)
				{
					db.deleteNestedFieldValues(fd);
				}
				
				// Delete existing default field values before updating the definition
				db.deleteDefaultFieldValues(fd);
				db.updateFieldDefinition(catalog_id, fd);
			}
			return null;
		}
	}

	/**
	 * Parses the id and looks the definition up by id alone. Any parse failure, including a null
	 * id, becomes InvalidParameters, and an id that matches no definition is also refused.
	 * Non-system fields pass without further checks.
	 */
	private void validateSystemFieldUpdate(FieldDefinition fd)
		throws DamEspException
	{
		long fd_id = 0;
		try
		{
			fd_id = Long.valueOf(fd.getId());
		} catch (Exception e)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "bad field definition id: " + fd.getId());
		}
		
		FieldDefinition existingFd = null;
		try
		{
			existingFd = new DB().getFieldDefinitionById(fd_id);
		} catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "error retrieving field def", e);
		}
		
		if (existingFd == null)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "field definition " + fd.getId() + " doesn't exist");
		}
		
		if (existingFd.isSystemField())
		{
			// Names are compared with case-sensitive equals, so even a change in letter case on a
			// system field is refused.
			if (!fd.getSystemName().equals(existingFd.getSystemName()))
			{
				throw new DamEspException(FaultCode.InvalidOperation, "changing the name of a system field not allowed");
			}
			
			if (fd.getType() != existingFd.getType())
			{
				throw new DamEspException(FaultCode.InvalidOperation, "changing the type of a system field not allowed");
			}
			
			if (fd.isMultivalued() != existingFd.isMultivalued())
			{
				throw new DamEspException(FaultCode.InvalidOperation,
					"changing the multivalued setting of a system field not allowed");
			}
		}
	}
}
