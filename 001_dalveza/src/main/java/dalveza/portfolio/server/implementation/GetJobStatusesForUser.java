/*
 * Returns the asynchronous job statuses of the session's user, looked up by lower-cased user name.
 * The session is checked without tying it to a catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetJobStatusesForUser implements Invocable<JobStatus[]>
{
  public GetJobStatusesForUser(String sessionId)
  {
    this.sessionId = sessionId;
  }
  
  @Override
  public JobStatus[] invoke() throws DamEspException
  {
    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
    
    return AsyncJobManager.getJobStatusesForUser(session.getUsernameLowerCase());
  }
  
  private String sessionId;
  private String[] jobIds;
}
