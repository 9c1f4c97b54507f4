/*
 * Writes a caller-supplied message to the server log at info level, but only for a valid session;
 * the session is checked with no catalog and the result is not used.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLogMsg implements Invocable<Void> {

	private String sessionId;
	private String logMsg;
	private static final Logger log = LoggerFactory.getLogger(AddLogMsg.class);

    public AddLogMsg(String sessionId, String logMsg) {
        this.sessionId = sessionId;
        this.logMsg = logMsg;
    }

    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkSessionId(sessionId, null);

        try {
        	log.info(logMsg);
        } catch (Exception ex) {
            throw DamEspException.damEspExceptionForException(ex);
        }

        return null;
    }
}
