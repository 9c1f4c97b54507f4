/*
 * Wraps one admin operation so that each call runs the same steps. It tags the thread's log
 * context with a fresh id, optionally validates the session, and checks that the server state
 * allows work. It then runs the subclass's doIt and turns any failure into a PortfolioFault.
 * Subclasses supply doIt and are run through invoke, which closes the instance's identity proxy
 * after doIt whatever the outcome.
 */
package dalveza.portfolio.admin.server.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.UUID;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FaultStruct;
import dalveza.portfolio.util.IdentityApiProxy;
import dalveza.portfolio.util.PortfolioFault;

import java.io.IOException;

import javax.transaction.TransactionRolledbackException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceMethod<R> {
	private static final Logger log = LoggerFactory.getLogger(ServiceMethod.class);

	protected String methodName;

	protected String sessionId;

	/**
	 * Set by the constructor; false skips the session check in invoke.
	 */
	protected boolean validateSession = true;

	protected IdentityApiProxy proxy = new IdentityApiProxy();

	public ServiceMethod(String sessionId, String methodName, boolean validateSession) {
		this.sessionId = sessionId;
		this.methodName = methodName;
		this.validateSession = validateSession;
	}

	protected abstract R doIt() throws Exception;
	
	public R invoke() throws PortfolioFault {
		
		try {
			//	Set up logging UUID for this thread.
			ThreadContext.push(new UUID().toString());
			
			// Taken before validation, so the logged duration includes the session check and the
			// state lookup.
			long start = System.currentTimeMillis();
			if (validateSession) {
				// Validate the session
				try {
					PortfolioAdminSessionFactory.getInstance().validate(sessionId);
				} catch (EspException e) {
					// Any EspException from validation is reported only as an invalid session id;
					// the original exception is not attached.
					throw new PortfolioFault(PortfolioFault.FaultType.eInvalidSessionId);
				}
			}

			String serverState = StateManager.getInstance().getServerState();
			// A null state counts as started. Any other value, for example Stopped, skips doIt and
			// fails with identitySeiUnavailable.
			if (serverState == null || serverState.equals(State.Started.toString())) {
				R ret = null;
				try {
					ret = doIt();
				} catch (Exception e) {
					Exception e1 = e;
					// A rolled-back transaction is unwrapped to its cause. The name comparison
					// also matches the class when it was loaded by another class loader, where
					// instanceof fails.
					if ((e1 instanceof TransactionRolledbackException) || 
							(e1.getClass().toString().equals(TransactionRolledbackException.class.toString()))) {
						e1 = (Exception) e1.getCause();
					}
					if ((Object) e1 instanceof LicenseCountExceededException) {
						throw new PortfolioFault(PortfolioFault.FaultType.eLicenseCountExceeded, e1);
					} else if (WebApplicationException.class.isAssignableFrom(e1.getClass())) {
						// The response body is parsed as a JSON FaultStruct so the remote fault
						// code is kept. A body that does not parse is logged and becomes
						// UnexpectedError.
						Response response = ((WebApplicationException)e1).getResponse();
			            String body = (String) response.readEntity(String.class);
			            ObjectMapper mapper = new ObjectMapper();
            			FaultStruct fault;
						try {
							fault = mapper.readValue(body, FaultStruct.class);
							        			
							throw new PortfolioFault(fault.getFaultCode(), e1);

						} catch (IOException ie) {
							log.error("Unexpected response from identity service: " + body);
							throw new PortfolioFault(FaultCode.UnexpectedError, ie);
						}
					}
					
					if (e1 instanceof PortfolioFault) {
						throw (PortfolioFault) e1;
					}

					// At debug level the full stack trace is logged, at error level; at info level
					// only the message is logged.
					if (log.isDebugEnabled()) {
						log.error(e1.getMessage(), e1);
					} else if (log.isInfoEnabled()) {
						log.info(e1.getMessage());
					}
					throw new PortfolioFault(e1);
				} finally {
					proxy.close();
				}
				if (log.isDebugEnabled()) {
					log.debug(methodName + " completed in " + (System.currentTimeMillis() - start) + "ms.");
				}

				return ret;
			} else {
				throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
			}
		} finally {
			// Pops the id pushed at the start, on every path, so the thread's context stack stays
			// balanced.
			ThreadContext.pop();
		}
	}

	@SuppressWarnings("unused")
	private boolean isAdmin() {
		String userName = PortfolioAdminSessionFactory.getInstance().getUserNameForSessionId(sessionId);
		return "administrator".equals(userName);
	}
}
