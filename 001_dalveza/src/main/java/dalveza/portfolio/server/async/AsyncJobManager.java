package dalveza.portfolio.server.async;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class for all asynchronous jobs.
 *
 */
public class AsyncJobManager {
	private static final Logger log = LoggerFactory.getLogger( AsyncJobManager.class );
	
	private static ExecutorService executor = Executors.newFixedThreadPool( 25);
	private static Map<String, PortfolioJobInfo> jobInfos = new HashMap<String, PortfolioJobInfo>();
	private static Map<String, Set<String>> userJobs = new HashMap<String, Set<String>>();

	private static synchronized void addRunningJob( JobProcessor pjob, String username, Future<JobStatus> future) {
		String jobId = pjob.getJobId();
		jobInfos.put( jobId, new PortfolioJobInfo( pjob, future ));
		Set<String> jobsForUser = userJobs.get( username);
		if( null == jobsForUser) {
			jobsForUser = new HashSet<String>();
			userJobs.put( username, jobsForUser);
		}
		jobsForUser.add( jobId);
	}

	/**
	 * Create & run a job
	 * @param username User submitting the job.
	 * @param catalogId Input catalog for the job
	 * @param query Query containing either full query or array of assets.
	 * @param job Job description
	 * @return job ID
	 */
	public static String runJob( String username, String catalogId, AssetQuery query, Job job) throws DamEspException {
		return runJob( createJobProcessor( username, catalogId, query, job, null), false);
	}

	/** Create a JobProcessor rather than starting the job.
	 */
	public static JobProcessor createJobProcessor( String username, String catalogId, AssetQuery query, Job job, Map<String, String> assetIdToVersion) throws DamEspException {
		JobProcessor result = null;
		try {
			result = JobProcessorFactory.createJobProcessor( username, catalogId, query, job, assetIdToVersion);
		} catch( Exception e) {
			throw new DamEspException( FaultCode.UnexpectedError, e.getMessage());
		}
		return result;
	}

	public static String runJob( JobProcessor pjob, boolean saveAssetData) throws DamEspException {
		pjob.setSaveAssetData( saveAssetData);
		Future<JobStatus> future = executor.submit( pjob);
		addRunningJob( pjob, pjob.username, future);
		return pjob.getJobId();
	}

	/**
	 * Get detailed status for all jobs of a user
	 * @param username User whose job statuses are desired.
	 * @return List of status/detail objects for the user's jobs.
	 */
	public static synchronized JobStatus[] getJobStatusesForUser( String username) {
		List<JobStatus> js = new ArrayList<JobStatus>();
		Set<String> jobsIdsForUser = userJobs.get( username);
		if( null != jobsIdsForUser) {
			for( String jobId : jobsIdsForUser) {
				PortfolioJobInfo pji = jobInfos.get( jobId);
				if( null != pji) {
					js.add( pji.getPortfolioJob().getCurrentStatus());
				}
			}
		}
		return js.toArray( new JobStatus[0]);
	}

	/**
	 * Get detailed status for a list of jobs
	 * @param jobIds List of job IDs for which status is desired.
	 * @return List of status/detail objects corresponding to the jobIds.
	 */
	public static synchronized JobStatus[] getStatusForJobs( String username, String[] jobIds) {
		if( null == jobIds || 0 == jobIds.length) {
			return new JobStatus[0];
		}
		List<JobStatus> js = new ArrayList<JobStatus>();
		Set<String> jobsForUser = userJobs.get( username);
		if(jobsForUser == null) {
			return new JobStatus[0]; 
		}
		for( String jobId : jobIds) {
			PortfolioJobInfo pji = jobInfos.get( jobId);
			if( null != pji && jobsForUser.contains( jobId)) {
				js.add( pji.getPortfolioJob().getCurrentStatus());
			}
		}
		return js.toArray( new JobStatus[0]);
	}

	/**
	 * Get path to archive created by the job.
	 * @param username User requesting archive
	 * @param jobId Job ID of job for which archive is requested.
	 * @return Path to archive, null if any error.
	 */
	public static synchronized String getArchivePath( String username, String jobId) {
		PortfolioJobInfo pji = jobInfos.get( jobId);
		if( pji != null && pji.getPortfolioJob() != null) {
			return pji.getPortfolioJob().getArchivePath();
		} 
		return null;
	}

	public static synchronized boolean doesJobBelongToUser( String jobId, String username) {
		Set<String> jobsForUser = userJobs.get( username);
		return( jobsForUser != null && true == jobsForUser.contains( jobId));
	}

	/**
	 * Get extended details for a job.
	 */
	public static synchronized Attribute[] getErrorDetailsForJob( String username, String jobId) {
		if( null != username && false == doesJobBelongToUser( jobId, username)) {
			return null;
		}
		PortfolioJobInfo pji = jobInfos.get( jobId);
		if( pji != null && pji.getPortfolioJob() != null) {
			return pji.getPortfolioJob().getExtendedDetails();
		} 
		return null;		
	}

	/**
	 * Cancel specified job & optionally delete it
	 * @param username User for whom the job is running (for authentication purposes)
	 * @param jobId Job ID as provided by runJob
	 * @param deleteJob If true, delete the job
	 */
	public static synchronized void cancelJob( String username, String jobId, boolean deleteJob) {
		PortfolioJobInfo pji = jobInfos.get( jobId);
		JobProcessor job = null;
		if( pji != null) {
			job = pji.getPortfolioJob();
		}
		if( job != null) {
			job.cancel();
		}
		if( pji != null) {
			pji.getFuture().cancel( true);
		}
		if( deleteJob) {
			Set<String> jobIds = userJobs.get( username);
			if( jobIds != null) {
				jobIds.remove( jobId);
			}
			jobInfos.remove( jobId);
			if(job != null && !job.cleanupWork()) {
				log.error( "Unable to clean up work for job " + jobId);
			}
		}
	}

	/**
	 * Trivial class to aggregate portfolio job & future.
	 */
	public static class PortfolioJobInfo {
		private JobProcessor portfolioJob;
		private Future<JobStatus> future;

		public PortfolioJobInfo( JobProcessor pjob, Future<JobStatus> future) {
			portfolioJob = pjob;
			this.future = future;
		}

		public JobProcessor getPortfolioJob() {
			return portfolioJob;
		}

		public Future<JobStatus> getFuture() {
			return future;
		}
	}

	public static void shutdown() {
		executor.shutdownNow();
	}

	/**
	 * Removes old jobs that are: 
	 *    1) completed and 
	 *    2) Were completed more than two days ago
	 * */
	public static synchronized void removeOldJobs() {
		long killTime = (new Date()).getTime() - 2 * 24 * 3600 * 1000;
		Map<String, String> jobIdsToDelete = new HashMap<String, String>();
		Set<String> users = userJobs.keySet();
		for(String user: users) {
			Set<String> jobIds = userJobs.get(user);
			if(jobIds == null) {
				continue; 
			}
			for(String jobId: jobIds) {
				PortfolioJobInfo pji = jobInfos.get(jobId);
				if(pji == null) {
					continue; 
				}
				JobProcessor job = pji.getPortfolioJob();
				JobStatus status = (job == null) ? null : job.getCurrentStatus();

				if(status != null && status.getTimeCompleted() != null) {
					Date dateCompleted = ISO8601.stringToDate(status.getTimeCompleted());
					if(dateCompleted.getTime() < killTime) {
						jobIdsToDelete.put(jobId, user);
					}
				}
			}
		}

		Set<String> jobIds = jobIdsToDelete.keySet();
		for(String jobId: jobIds) {
			try {
				cancelJob(jobIdsToDelete.get(jobId), jobId, true);
			} catch(Exception e) {
				log.error("cancelJob failed", e);
			}
		}
	}
	
	public static synchronized String[] getJobIDs(String username) {
		Set<String> jobs = userJobs.get(username);
		if(null == jobs) {
			return new String[0];
		}
		return jobs.toArray(new String[0]);
	}
}
