/*
 * Runs one service call inside a common envelope: a subclass supplies the work in doIt, and invoke
 * pushes a fresh log context id, optionally validates the session, runs doIt and converts any
 * exception into an AssetFault. A TransactionRolledbackException is first replaced by its cause,
 * an exact AssetFault is rethrown as it is, and EspExceptions go through
 * AssetFault.assetFaultForEspException. The id is popped in finally, so the context stack stays
 * balanced when a fault is thrown.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.exception.EspException;
import dalveza.esp.util.UUID;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;

import javax.transaction.TransactionRolledbackException;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AssetServiceMethod<R> {

    private static final Logger log = LoggerFactory.getLogger(AssetServiceMethod.class);
    
    protected String methodName;

    protected String sessionId;

    /**
     * When true, an invalid session becomes an InvalidCredentials fault before doIt runs. The
     * constructor always overwrites this default.
     */
    protected boolean validateSession = true;

    public AssetServiceMethod(String sessionId, String methodName, boolean validateSession) {
        this.sessionId = sessionId;
        this.methodName = methodName;
        this.validateSession = validateSession;
    }

    /**
     * Any exception thrown here is converted by invoke, so implementations need not map faults
     * themselves.
     */
    protected abstract R doIt() throws Exception;

    public R invoke() throws AssetFault {
        // associate a unique id to trace the request in the logs
        try {
            // Pushed first, so that log lines from session validation also carry this request id.
            ThreadContext.push(new UUID().toString());
            long start = System.currentTimeMillis();
            if (validateSession) {
                try {
                    SessionFactory.getInstance().validate(sessionId);
                } catch (EspException e) {
                    log.debug(e.getMessage());
                    throw new AssetFault(FaultCode.InvalidCredentials, e.getMessage(), null);
                }
            }
            Exception e;
            R ret = null;
            try {
                ret = doIt();
            } catch (Exception exc) {
                e = exc;
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage(), e);
                } else if (log.isInfoEnabled()) {
                    log.info(e.getMessage());
                }
                // unwrap the inner exception if it's a TransactionRolledbackException
                if (e instanceof TransactionRolledbackException || e.getClass().toString().equals(TransactionRolledbackException.class.toString())) {
                    e = (Exception) e.getCause();
                }
                // This is a name comparison, so only an exact AssetFault passes through as it is.
                // A subclass of AssetFault falls through to the UnexpectedError branch.
                if (e.getClass().toString().equals(AssetFault.class.toString())) {
                    throw (AssetFault) e;
                }
                if (EspException.class.isAssignableFrom(e.getClass())) {
                    throw AssetFault.assetFaultForEspException((EspException) e);
                } else {
                    throw new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
                }
            }
            // report the timing of the call
            if (log.isDebugEnabled()) {
                log.debug(methodName + " completed in " + (System.currentTimeMillis() - start) + "ms.");
            }
            return ret;
        } finally {
            // clean out the reference UUID
            ThreadContext.pop();
        }
    }
}
