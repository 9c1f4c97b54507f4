/*
 * Deletes a stored task preset identified by the catalog id and task id carried on a Task. invoke
 * returns early for a null task and requires both ids. It checks that the session holds
 * saveOutputSetting permission on that catalog, then runs the delete inside a DB.Transaction,
 * rewrapping failures as DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

/**
 * Deletes a task preset
 */
public class DeleteTaskPreset implements Invocable<Void>
{
    private String sessionId;
    private Task task;

    /**
     * Construct a new DeleteTaskPreset command
     *
     * @param theSessionId
     * @param theTask
     */
    public DeleteTaskPreset(String theSessionId, Task theTask)
    {
        this.sessionId = theSessionId;
        this.task = theTask;
    }
    
    @Override
    public Void invoke() throws DamEspException
    {
        // A null task counts as nothing to delete and returns before the session is even checked.
        if (task == null)
        {
            return null;
        }
        
        // Check the task preset info
        ValidationUtils.checkNullOrEmptyParameter(task.getCatalogId(), "task.catalog_id");
        ValidationUtils.checkNullOrEmptyParameter(task.getTaskId(), "task.id");

        // Validate the session id & make sure the user has the right permissions
        try
        {
        	// getSession can throw InvalidCredentialsException, which the catch below converts to
        	// the matching DamEspException.
        	ImplementationUtils.checkPermission( SessionFactory.getInstance().getSession(sessionId),
					this.task.getCatalogId(),
					UserPermission.saveOutputSetting);
            
        } catch(InvalidCredentialsException e)
        {
            throw DamEspException.damEspExceptionForEspException(e);
        }

        try
        {
        	new DeleteTaskTransaction(task).execute();            
        }
        catch(Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
        
        return null;
    }
    
    
    /**
     * Transaction that runs the delete keyed by the task's id and catalog id. Its constructor is
     * protected, so it can be built only from this package or from subclasses.
     */
    public static class DeleteTaskTransaction extends DB.Transaction<Void>
    {
    	private Task task;
    	
    	protected DeleteTaskTransaction(Task task)
    	{
    		super(new DB());
    		this.task = task;
    	}
    	
		@Override
		public Void runDatabaseCommands() throws Exception 
		{
			db.deleteTaskPreset(task.getTaskId(), task.getCatalogId());
			return null;
		}
		
    }
}
