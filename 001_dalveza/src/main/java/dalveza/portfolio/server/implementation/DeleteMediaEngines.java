/*
 * Deletes media engines selected by UUID as an administrator action. The class is both the command
 * and its own transaction. invoke checks admin rights, runs execute, which calls
 * runDatabaseCommands, and then invalidates the media engine cache.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class DeleteMediaEngines extends DB.Transaction<Void> implements Invocable<Void> {

	
	
	private String sessionId;
	private List<String> engineUuids;
	
	public DeleteMediaEngines(String sessionId, List<String> engineUuids)
	{
		super(new DB());
		this.sessionId = sessionId;
		this.engineUuids = engineUuids;
	}
	
	
	@Override
	public Void invoke() throws DamEspException 
	{
		ImplementationUtils.checkIfAdmin(sessionId, false);
		
		// A null list returns at once and leaves the cache untouched; an empty list still runs the
		// transaction but matches nothing.
		if (null == engineUuids) return null;
				
		try {execute();} catch (Exception e) {throw DamEspException.damEspExceptionForException(e);}
		
		MediaEngineManager.invalidateMediaEngineCache();
		
		return null;
	}
	
	@Override
	public Void runDatabaseCommands() throws Exception
	{
		List<MediaEngine> mediaEngines = db.getMediaEngines();
			
		for (MediaEngine engine : mediaEngines)
		{
			if (engineUuids.contains(engine.getUuid()))
			{
				// If the selection contains a built-in engine, the loop throws InvalidParameters
				// when it reaches that engine.
				if (MediaEngine.eType.BuiltIn.toString().equals(engine.getType())) throw new DamEspException(FaultCode.InvalidParameters, "can't delete built-in media engine");
				db.deleteMediaEngine(engine);
			}
		}
		
		return null;
	}
}
