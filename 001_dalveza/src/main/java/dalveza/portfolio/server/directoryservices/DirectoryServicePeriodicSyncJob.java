package dalveza.portfolio.server.directoryservices;

import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.util.DamEspException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryServicePeriodicSyncJob implements Job
{
	private static final Logger log = LoggerFactory.getLogger(DirectoryServicePeriodicSyncJob.class);

	public static final String JOB_NAME = "Identity Service Update";
	public static final String TRIGGER_NAME = "Identity Service Trigger";

	public static final String ONE_OFF_TRIGGER_NAME = "Identity Service Continuance Trigger";
	public static final String ONE_OFF_GROUP_NAME = "Continuance";
	public static final String ONE_OFF_JOB_NAME = "Continuance Job";


	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		// wait for other critical operations to complete
		CriticalOperationSemaphore.getInstance().enter();

		// assume complete unless the update reports that more work remains
		boolean complete = true;
		boolean success = false;
		try
		{
			try
			{
				// dalveza portfolio database
				DB db;

				// create the db object
				db = new DB();

				// get the directory service
				DirectoryServiceDescription service = db.getDirectoryService();

				if (null != service)
				{
					String jobName = context.getTrigger().getJobName();

					// Run the update for a continuance job or when the directory service is set to auto-update
					if (ONE_OFF_JOB_NAME.equals(jobName) || service.isAutoUpdate())
					{
						// update the catalog memberships from the identity mappings
						UpdateCatalogMembershipsFromIdentityMappings updateCatalogMemberships =
							new UpdateCatalogMembershipsFromIdentityMappings(service);

						complete = updateCatalogMemberships.invoke();
						success = true;
					}
					else
					{
						success = true;

						// no sync ran, so no completion message is logged
						return;
					}
				}
			}
			catch (DamEspException portEx)
			{
				success = false;

				log.error("Error syncing directory service", portEx);
				log.error("Scheduled directory service sync failed; will attempt again after scheduled interval");
			}
			finally
			{
				if (success && !complete)
				{
					// keep kicking off more until one completes successfully
					DirectoryServicesScheduler.getInstance().syncNow();
				}
			}
		}
		finally
		{
			// Allow another critical operation to run.
			CriticalOperationSemaphore.getInstance().leave();
		}

		log.info("Directory service sync is now complete.");
	}
}
