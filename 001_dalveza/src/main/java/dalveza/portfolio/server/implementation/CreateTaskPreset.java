/*
 * Saves a task as a preset. invoke requires a non-null task and a valid catalog, checks that the
 * session's user has saveOutputSetting on the task's catalog, and validates the task. It then
 * assigns a fresh uppercase UUID as the task id and stores the task through
 * CreateTaskPresetTransaction. The same Task object, now carrying its new id, is returned.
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

import java.util.UUID;

public class CreateTaskPreset implements Invocable<Task>
{
  private String sessionId;
  private Task task;

  public CreateTaskPreset(String sessionId, Task task)
  {
    this.sessionId = sessionId;
    this.task = task;
  }

  @Override
  public Task invoke() throws DamEspException
  {
    ValidationUtils.checkNullParameter(task, "task");
    ImplementationUtils.checkValidCatalog(task.getCatalogId());
    try
    {
      // The session is looked up directly here, and an unknown session id surfaces as
      // InvalidCredentialsException, which is converted.
      ImplementationUtils.checkPermission(SessionFactory.getInstance().getSession(sessionId), task.getCatalogId(), UserPermission.saveOutputSetting);
    }
    catch (InvalidCredentialsException e)
    {
      throw DamEspException.damEspExceptionForEspException(e);
    }
    DtoUtils.validateTaskForCreateOrUpdate(task);
    // Any incoming task id is overwritten, so every call creates a new preset rather than updating
    // an existing one.
    task.setTaskId(UUID.randomUUID().toString().toUpperCase());
    try
    {
      return new CreateTaskPresetTransaction(task).execute();
    }
    catch (Exception e)
    {
      throw DamEspException.damEspExceptionForException(e);
    }
  }

  public static class CreateTaskPresetTransaction extends DB.Transaction<Task>
  {
    private Task task;

    public CreateTaskPresetTransaction(Task task)
    {
      super(new DB());
      this.task = task;
    }

    @Override
    public Task runDatabaseCommands() throws Exception
    {
      // The returned task is the object passed in, not one read back from the DB.
      db.createTaskPreset(task);
      return task;
    }
  }

}
