/*
 * Validates a task preset and stores it through a database transaction. invoke checks that the
 * task is present and that its catalog is valid, and requires the saveOutputSetting permission for
 * that catalog. It then validates the task with DtoUtils and runs UpdateTaskPresetTransaction,
 * returning what that transaction returns.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

/**
 * Update the task preset for a given task.
 */
public class UpdateTaskPreset implements Invocable<Task>
{
    private String sessionId;
    private Task  task;

    public UpdateTaskPreset(String sessionId, Task task)
    {
        this.sessionId = sessionId;
        this.task = task;
    }

    
    @Override
    public Task invoke() throws DamEspException
    {
        // The null check comes first because the catalog check below dereferences task.
        ValidationUtils.checkNullParameter(task, "task");
        ImplementationUtils.checkValidCatalog( task.getCatalogId() );
        try
        {
            // An InvalidCredentialsException raised while fetching the session or checking the
            // permission is converted below with damEspExceptionForEspException.
            ImplementationUtils.checkPermission(
                    SessionFactory.getInstance().getSession(sessionId),
                    task.getCatalogId(),
                    UserPermission.saveOutputSetting);
        }
        catch( InvalidCredentialsException ice )
        {
            throw DamEspException.damEspExceptionForEspException(ice);
        }
        
        // Validate the task
        DtoUtils.validateTaskForCreateOrUpdate(task);

        try {
            // Run commands in the transaction
            return new UpdateTaskPresetTransaction(task).execute();
        }
        catch (Exception e) {
            // Any failure from the transaction is converted with damEspExceptionForException, so
            // callers see only DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    public static class UpdateTaskPresetTransaction extends DB.Transaction<Task>
    {
        private Task task;

        public UpdateTaskPresetTransaction(Task task) { 
            super(new DB());
            this.task = task;
        }

        @Override
        public Task runDatabaseCommands() throws Exception
        {
            // Update the task preset template
            db.updateTaskPreset(task);
            // Returns the same Task object it was given, not one read back from the database.
            return task;
        }

    }
}
