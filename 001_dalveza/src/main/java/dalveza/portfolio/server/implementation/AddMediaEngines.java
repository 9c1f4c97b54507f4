/*
 * Registers new media engines for administrators, with the request and its transaction in one
 * class. invoke checks admin status and a non-null list, runs runDatabaseCommands through execute,
 * and invalidates the media engine cache after a successful run. Each engine gets version 0 and a
 * fresh UUID. An engine is refused if its address is already registered or repeated in the batch,
 * or if it is of the built-in type.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.util.UUID;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

public class AddMediaEngines extends DB.Transaction<List<MediaEngine>> implements Invocable<List<MediaEngine>> {

    private String sessionId;
    private List<MediaEngine> mediaEngines;

    public AddMediaEngines(String sessionId, List<MediaEngine> mediaEngines) {
        super(new DB());
        this.sessionId = sessionId;
        this.mediaEngines = mediaEngines;
    }

    @Override
    public List<MediaEngine> invoke() throws DamEspException {

        // admin check
        ImplementationUtils.checkIfAdmin(sessionId, false);

        if (null == mediaEngines) {
            throw new DamEspException(FaultCode.InvalidParameters, "no media engines provided.");
        }

        List<MediaEngine> result = null;

        try {
            result = execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        // Reached only when execute returned normally, so a failed batch leaves the cache
        // untouched.
        MediaEngineManager.invalidateMediaEngineCache();
        
        return result;
    }

    @Override

    public List<MediaEngine> runDatabaseCommands() throws Exception {
        final List<String> addresses = new ArrayList<>();
        // Existing engines come from ListMediaEngines under the same session, and their address
        // identifiers seed the set, so clashes with stored engines and repeats within the batch
        // both fail.
        final List<MediaEngine> existingEngines = new ListMediaEngines(sessionId).invoke();
        for (final MediaEngine engine : existingEngines) {                                                                      
            addresses.add(MediaEngine.getAddressIdentifier(engine));
        }

        for (final MediaEngine engine : mediaEngines) {
            // Version and UUID are overwritten before the checks, so values sent by the caller are
            // ignored.
            engine.setVersion(0);
            engine.setUuid(new UUID().toString());
            
            // verify address uniqueness
            if (!addresses.add(MediaEngine.getAddressIdentifier(engine))) {
                throw new DamEspException(FaultCode.DuplicateItem, "media engine address is a duplicate");
            }
            // built-in engines cannot be added
            if (MediaEngine.eType.BuiltIn.toString().equals(engine.getType())) {
                throw new DamEspException(FaultCode.InvalidParameters, "you cannot add a built-in media engine.");
            }

            try {
                db.createMediaEngine(engine);
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
        }

        return mediaEngines;
    }
}
