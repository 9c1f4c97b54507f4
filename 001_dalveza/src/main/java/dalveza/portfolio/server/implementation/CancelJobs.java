/*
 * Cancels a list of asynchronous jobs for the session's user, and when deleteJobs is true asks the
 * job manager to delete them as well.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class CancelJobs implements Invocable<Void>
{
    private String sessionId;
    private String[] jobIds;
    private boolean deleteJobs;
    
    public CancelJobs(String sessionId, String[] jobIds, boolean deleteJobs)
    {
        this.sessionId = sessionId;
        this.jobIds = jobIds;
        this.deleteJobs = deleteJobs;
    }
    
    
	@Override
    public Void invoke() throws DamEspException
	{
        ValidationUtils.checkNullParameter(this.jobIds, "jobIds");
		// No catalog id is passed to the session check.
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        
        for (String jobId : this.jobIds)
        {
            // Jobs are cancelled one at a time under the lower-cased username. An exception on one
            // id stops the loop, so later ids stay uncancelled, and an empty array does nothing.
            AsyncJobManager.cancelJob(session.getUsernameLowerCase(), jobId, this.deleteJobs);
        }

        return null;
	}

}
