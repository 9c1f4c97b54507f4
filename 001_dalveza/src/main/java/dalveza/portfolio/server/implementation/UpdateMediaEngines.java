/*
 * Updates stored media engines for an administrator and then invalidates the media engine cache.
 * invoke performs the admin check, does nothing for a null or empty list, and otherwise calls
 * execute() on the DB.Transaction base, whose runDatabaseCommands hook holds the database work.
 * That hook indexes the engines returned by ListMediaEngines by their address identifier. It then
 * checks each submitted engine against that index and writes it with db.updateMediaEngine.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateMediaEngines extends DB.Transaction<Void> implements Invocable<Void> {

    /**
     * Session whose admin status is checked, and which is also passed on to ListMediaEngines when
     * the existing engines are read.
     */
    private String sessionId;

    private List<MediaEngine> mediaEngines;

    public UpdateMediaEngines(String sessionId, List<MediaEngine> mediaEngines) {
        super(new DB());
        this.sessionId = sessionId;
        this.mediaEngines = mediaEngines;
    }

    // ----------------------------------------------------------------------------
    // Invocable implementation
    // ----------------------------------------------------------------------------

    @Override
    public Void invoke() throws DamEspException {

        ImplementationUtils.checkIfAdmin(sessionId, false);

        // An empty update does no work: no transaction runs and the media engine cache is left as
        // it was.
        if (null == mediaEngines || 0 == mediaEngines.size())
            return null;

        try {
            execute();
        } catch(Exception e) {
            // Any failure, including the validation faults thrown in runDatabaseCommands, goes
            // through damEspExceptionForException; because this throws, the cache below is
            // invalidated only after a successful run.
            throw DamEspException.damEspExceptionForException(e);
        }
        
        // Invalidate media engine cache
        MediaEngineManager.invalidateMediaEngineCache();        
        
        return null;
    }

    @Override
    public Void runDatabaseCommands() throws Exception {
        Map<String, MediaEngine> addresses = new HashMap<>();
        List<MediaEngine> existingEngines = new ListMediaEngines(sessionId).invoke();
        
        for (MediaEngine engine : existingEngines) {
            addresses.put(MediaEngine.getAddressIdentifier(engine), engine);
        }

        for (MediaEngine engine : mediaEngines) {
            
            String uuid = engine.getUuid();
            
            if(null == uuid || "".equals(uuid)) {
                throw new DamEspException(FaultCode.InvalidParameters, "uuid cannot be null or empty.");
            }
            
            String address = MediaEngine.getAddressIdentifier(engine);
            MediaEngine me = addresses.get(address);
            
            // An address may be reused only by the engine that already owns it. If engine A is
            // stored at address X, resubmitting A with X passes, while engine B with X is rejected
            // as InvalidParameters.
            if(null != me && !uuid.equals(me.getUuid()) ) {
                throw new DamEspException(FaultCode.InvalidParameters, "A media engine with the provided address already exists: " + address);                
            }
            
            db.updateMediaEngine(engine);
        }

        return null;
    }

}
