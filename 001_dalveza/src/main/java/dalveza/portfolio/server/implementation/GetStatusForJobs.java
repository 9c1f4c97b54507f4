/*
 * Looks up the status of asynchronous jobs by id for the session's user. The id array is checked
 * for null before the session is checked, and AsyncJobManager then receives the lower-cased user
 * name together with the ids.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class GetStatusForJobs implements Invocable<JobStatus[]>
{
	private String sessionId;
	private String[] jobIds;
	
	public GetStatusForJobs(String sessionId, String[] jobIds)
	{
		this.sessionId = sessionId;
		this.jobIds = jobIds;
	}
	
	@Override
	public JobStatus[] invoke() throws DamEspException
	{
		ValidationUtils.checkNullParameter(jobIds, "jobIds");
		
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null /*catalogId*/);
		return AsyncJobManager.getStatusForJobs(session.getUsernameLowerCase(), jobIds);
	}
}
