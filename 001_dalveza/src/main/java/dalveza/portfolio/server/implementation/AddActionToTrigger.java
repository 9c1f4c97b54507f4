/*
 * Adds an action to an existing trigger once the caller's session is valid and they may manage
 * public galleries in the catalog that owns the trigger's gallery. invoke validates the names,
 * resolves the gallery and then its catalog, and checks the permission. It then stamps the action
 * with the session's lowercase user name and only after that runs the nested transaction, whose
 * one job is the database insert.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Action;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.Trigger;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class AddActionToTrigger implements Invocable<Void> {

    private String sessionId;
    private Trigger trigger;
    private Action action;

    public AddActionToTrigger(String sessionId, Trigger trigger, Action action) {
        this.sessionId = sessionId;
        this.trigger = trigger;
        this.action = action;
    }

    @Override
    public Void invoke() throws DamEspException {

        final SessionFactory.Session sessionObj = ImplementationUtils.checkSessionId(sessionId, null);

        ValidationUtils.checkNullParameter(trigger.getName(), "trigger.name");
        ValidationUtils.checkNullParameter(action.getName(), "action.name");

        // fetch the associated gallery to verify that you have permissions to edit its contents
        long lGalleryId;
        // Parsing first turns a non-numeric gallery id such as "abc" into an InvalidParameters
        // fault, instead of a raw NumberFormatException from the lookup below.
        try {
            lGalleryId = Long.valueOf(trigger.getGalleryId());
        } catch (Exception e) {
            throw new DamEspException(FaultCode.InvalidParameters, "invalid gallery id");
        }

        final Gallery g = new DB().getGalleryById(Long.valueOf(trigger.getGalleryId()));
        // Smart galleries are rejected along with missing ones, so actions can only be attached to
        // triggers on non-smart galleries.
        if (null == g || GalleryType.smart == g.getType()) {
            throw new DamEspException(FaultCode.InvalidParameters, "Gallery does not exist or is a smart gallery.");
        }

        String catalogId;
        try {
            catalogId = new DB().getCatalogIdForGallery(lGalleryId);
        } catch (Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError, "can't get catalog id for gallery");
        }

        // The permission is checked against the catalog looked up from the gallery, because no
        // catalog id is part of this request.
        ImplementationUtils.checkPermission(sessionObj, catalogId, UserPermission.canManagePublicGallery);

        // set action's username to the session name
        action.setUserName(sessionObj.getUsernameLowerCase());
        try {
            // Every failure from the insert, checked or not, is mapped to a DamEspException, so
            // callers see a single exception type.
            new AddActionToTriggerTransaction(trigger, action).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }

    public static class AddActionToTriggerTransaction extends DB.Transaction<Void> {

        private Trigger trigger;
        private Action action;

        public AddActionToTriggerTransaction(Trigger trigger, Action action) {
            super(new DB());
            this.trigger = trigger;
            this.action = action;
        }

        @Override
        public Void runDatabaseCommands() throws Exception {
            // db is the DB created in the constructor and handed to DB.Transaction; the trigger
            // and action arrive already validated and stamped by invoke.
            db.addActionToTrigger(trigger, action);
            return null;
        }

    }

}
