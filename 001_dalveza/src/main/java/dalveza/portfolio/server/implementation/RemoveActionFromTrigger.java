/*
 * Removes an action from a gallery trigger inside a database transaction. invoke checks the
 * session and the required names, then resolves the gallery's catalog so the public-gallery
 * permission can be checked against it. It then stamps the caller's user name on the action and
 * runs the nested transaction, whose only command is the removal.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Action;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class RemoveActionFromTrigger implements Invocable<Void>
{
	private String sessionId;
	private Trigger trigger;
	private Action action;

	public RemoveActionFromTrigger(String sessionId, Trigger trigger, Action action)
	{
		this.sessionId = sessionId;
		this.trigger = trigger;
		this.action = action;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		// The session is checked without a catalog because the catalog is only known after the
		// gallery lookup below.
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);

		ValidationUtils.checkNullParameter(trigger.getName(), "trigger.name");
		ValidationUtils.checkNullParameter(trigger.getGalleryId(), "trigger.galleryId");
		ValidationUtils.checkNullParameter(action.getName(), "action.name");

		String catalogId;
		try
		{
			// galleryId is parsed as a long. A parse or lookup failure becomes UnexpectedError
			// without the original exception attached.
			catalogId = new DB().getCatalogIdForGallery(Long.valueOf(trigger.getGalleryId()));
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "can't get catalog id for gallery");
		}
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canManagePublicGallery);

		// The lowercase session user name overwrites any user name the client put on the action.
		action.setUserName(session.getUsernameLowerCase());

		try
		{
			(new RemoveActionFromTriggerTransaction(trigger, action)).execute();
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}


	public static class RemoveActionFromTriggerTransaction extends DB.Transaction<Void>
	{
		private Trigger trigger;
		private Action action;

		public RemoveActionFromTriggerTransaction(Trigger trigger, Action action)
		{
			super(new DB());
			this.trigger = trigger;
			this.action = action;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			db.removeActionFromTrigger(trigger, action);
			return null;
		}
	}
}
