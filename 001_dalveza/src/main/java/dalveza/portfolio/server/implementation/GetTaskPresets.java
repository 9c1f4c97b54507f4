package dalveza.portfolio.server.implementation;

import dalveza.esp.license.ProductId;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GetTaskPresets implements Invocable<List<Task>>
{
	private String sessionId;
	private String catalogId;
	private String taskType;
	
	public GetTaskPresets(String sessionId, String catalogId, String taskType)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.taskType = taskType;
	}
	
	@Override
	public List<Task> invoke() throws DamEspException
	{
		ImplementationUtils.checkSessionId(sessionId, null /*catalogId*/);
		
		DB db = new DB();
		try
		{
			// Get the list of task presets from the database - all of them or for a specific catalog 
			List<Task> tasks = null;
			if (null != catalogId)
			{
				tasks = db.getTaskPresetsForCatalogByType(catalogId, taskType);
			}
			else
			{
				tasks = db.getTaskPresetsByType(taskType);
			}
			
			// Only return a subset of the tasks in list based on what Media Engine licenses are installed
			Set<String> features = ImplementationUtils.getServerFeatures();
			List<Task> result = new ArrayList<>();
			if (null != tasks)
			{
				for (Task t : tasks)
				{
					if ((features.contains(ProductId.PortfolioMediaEngine.toString())
						|| !t.requiresImagePro())
						&& t.getType().token().equals(taskType) /*Make sure the right type of presets are returned*/)
					{
						result.add(t);
					}
				}
			}

	    return result;
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve task presets from database", e);
		}
	}

}
