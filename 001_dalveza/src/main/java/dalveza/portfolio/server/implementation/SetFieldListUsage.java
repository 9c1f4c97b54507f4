/*
 * Saves a user's field list and binds it to one usage context within a catalog. invoke checks the
 * catalog and session and stamps the lowercased user name on both the usage and its list. It
 * validates the list for create or for update, depending on whether the list carries an id, and
 * then runs SetFieldListUsageTransaction. The transaction creates or updates the list, deletes any
 * earlier usage the user has for the same context, and records a new usage that points at the
 * list. Afterwards the catalog's field-list change counter is bumped when the list is public.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.FieldListContextType;
import dalveza.portfolio.server.dto.FieldListUsage;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

/**
 * Implementation for SetFieldListUsage API call
 */
public class SetFieldListUsage implements Invocable <Void>
{
	private String sessionId;
	private String catalogId;
	private FieldListUsage fieldListUsage;

	public SetFieldListUsage (String sessionId, String catalogId, FieldListUsage fieldListUsage)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldListUsage = fieldListUsage;
	}

	/**
	 * Validates the field list, then creates a new SetFieldListUsageTransaction object and executes it
	 *
	 * @return null
	 */
	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog (catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId (sessionId, catalogId);

		boolean canEditPublicFL = false;
		try
		{
			// Any EspException from the permission check is swallowed and the flag stays false, so
			// the user is treated as unable to edit public lists.
			canEditPublicFL = session.hasPermission (catalogId, UserPermission.canManageFieldLists);
		} catch (EspException e) {}

		String userName = session.getUsernameLowerCase();
		fieldListUsage.setUserName (userName);
		FieldList fl = fieldListUsage.getFieldList();
		fl.setUserName (userName);

		Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo (catalogId);

		// An id that is null, empty or the literal text "null" counts as a new list and gets
		// create validation.
		if (fl.getId() == null || fl.getId().isEmpty() || fl.getId().equals ("null"))
		{
			DtoUtils.validateFieldListForCreate (fl, catalogInfo);
		} else {
			DtoUtils.validateFieldListForUpdate (fl, catalogInfo);
		}

		try
		{
			new SetFieldListUsageTransaction (catalogInfo.internalId, fieldListUsage, canEditPublicFL).execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException (e);
		}

		// This runs for every public list, including one whose update the transaction skipped for
		// lack of permission.
		if (fl.getIsPublic())
		{
			Cache.incrementChangeStatusNumber (catalogId, ChangeStatusType.fieldListsModified);
		}

		return null;
	}

	/**
	 * SetFieldListUsageTransaction class wraps all the dirty business in a nice clean package, sort of.
	 */
	public static class SetFieldListUsageTransaction extends DB.Transaction <Void>
	{
		private long internalCatalogId;
		private FieldList fieldList;
		private FieldListUsage fieldListUsage;
		private boolean canEditPublicFL;

		public SetFieldListUsageTransaction (long catalogId, FieldListUsage fieldListUsage, boolean canEditPublicFL)
		{
			super (new DB());
			this.internalCatalogId = catalogId;
			this.fieldListUsage = fieldListUsage;
			fieldList = fieldListUsage.getFieldList();
			this.canEditPublicFL = canEditPublicFL;
		}

		public Void runDatabaseCommands() throws Exception
		{
			// For a private list, any id the client sent is discarded. The id of the user's
			// existing list with the same name is used instead, or null when there is none, which
			// turns the request into a create.
			if (!fieldList.getIsPublic())
			{
				String flid = null;
				FieldList oldFL = db.getFieldListForNameAndUser (internalCatalogId, fieldList.getName(), fieldListUsage.getUserName());
				if (oldFL != null)
				{
					flid = oldFL.getId();
				}

				fieldList.setId (flid);
			}

			Integer newFlid;
			String flid = fieldList.getId();
			if (null != flid && !flid.isEmpty())
			{
				// Update
				newFlid = Integer.parseInt (flid);

				// Without permission, a public list keeps its stored state, but its id is still
				// used for the usage below.
				if (fieldList.getIsPublic() && !canEditPublicFL)
				{
					// Just ignore the Public FL change on update so folks can send back in the one they got.
				} else {
					db.updateFieldList (internalCatalogId, fieldList);
				}
			} else {
				// Create
				if (fieldList.getIsPublic() && !canEditPublicFL)
				{
					throw new DamEspException (FaultCode.InsufficientPrivileges, "Can't create public field lists");
				}
				newFlid = db.createFieldList (internalCatalogId, fieldList);
			}

			String userName = fieldListUsage.getUserName();

			// A user keeps one usage per context. For example, with usages A (id 7) and B (id 9),
			// sending context B deletes usage 9 before the new one is created.
			List <FieldListUsage> uses = db.getAllFieldListUses (internalCatalogId, userName);
			long fluId = findFieldListUsageForContext (uses, fieldListUsage.getUsageContext());
			if (fluId > 0)
			{
				db.deleteFieldListUsage (fluId);
			}
			db.createFieldListUsage (internalCatalogId, fieldListUsage, newFlid);

			return null;
		}

		/**
		 * Returns the parsed id of the first usage whose context equals the given one, or -1 when
		 * the list is null or nothing matches.
		 */
		private static long findFieldListUsageForContext (List <FieldListUsage> uses, FieldListContextType context)
		{
			if (uses != null)
			{
				for (FieldListUsage usage : uses)
				{
					if (usage.getUsageContext().equals (context))
					{
						return Long.parseLong (usage.getId());
					}
				}
			}
			return -1;
		}
	}
}
