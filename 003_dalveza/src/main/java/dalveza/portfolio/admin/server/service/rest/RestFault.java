/*
 * Builds JAX-RS exceptions that carry a ready JSON error response. Each constructor picks an HTTP
 * status, turns a PortfolioAdminFault into a JSON string through AdminFaultMapper, and hands the
 * built Response to WebApplicationException, so throwing one sends that status and body to the
 * client. Each instance also keeps the fault code and the raw message for code that catches it.
 * The constructor is chosen by the argument's static type, so an exception held in a variable of
 * type Exception goes to the generic constructor and is reported as UnexpectedError, even if it is
 * a credentials failure.
 */
package dalveza.portfolio.admin.server.service.rest;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.admin.server.service.rest.mappers.AdminFaultMapper;
import dalveza.portfolio.exception.PortfolioAdminFault;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.HttpUtils;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RestFault extends WebApplicationException {

    /**
     * Message of the source fault as given, kept apart from the response because the superclass is
     * built from the Response alone.
     */
    private final String origMessage;
    private FaultCode fc;

    public String getOrigMessage() {
        return origMessage;
    }

    public FaultCode getFaultCode() {
        return fc;
    }

    // wraps an existing fault as a JSON response
    public RestFault (PortfolioAdminFault adminFault) {
        // The Response has to be built inside the super call, since nothing may run before it; the
        // status comes from HttpUtils mapping the fault's own code.
        super(
                Response
                    .status(HttpUtils.faultCodeToHttpStatus(adminFault.getFaultCode()))
                    .entity(new AdminFaultMapper().map(adminFault))
                    .type(MediaType.APPLICATION_JSON)
                    .build());
        // Fields are set only after super returns, copying code and message from the same fault
        // that produced the body.
        fc = adminFault.getFaultCode();
        origMessage = adminFault.getMessage();

    }

    /**
     * Uses a fixed status 500 rather than a mapped one; fc is recorded as UnexpectedError, while
     * the body's faultCode is whatever the one-argument PortfolioAdminFault constructor assigns.
     */
    public RestFault (String message) {
        super(
                Response
                    .status(500)
                    .entity(new AdminFaultMapper().map(new PortfolioAdminFault(message)))
                    .type(MediaType.APPLICATION_JSON)
                    .build()
                );
        fc = FaultCode.UnexpectedError;
        origMessage = message;
    }

    public RestFault (InvalidCredentialsException e) {
        super(
                Response
                    .status(HttpUtils.faultCodeToHttpStatus(FaultCode.InvalidCredentials))
                    .entity(new AdminFaultMapper().map(new PortfolioAdminFault(e.getMessage(), FaultCode.InvalidCredentials)))
                    .type(MediaType.APPLICATION_JSON)
                    .build()
                );
        fc = FaultCode.InvalidCredentials;
        origMessage = e.getMessage();
    }

    /**
     * NotAuthorizedException is handled like InvalidCredentialsException: the same status mapping,
     * the same code, and the message taken from the exception.
     */
    public RestFault (NotAuthorizedException e) {
        super(
                Response
                    .status(HttpUtils.faultCodeToHttpStatus(FaultCode.InvalidCredentials))
                    .entity(new AdminFaultMapper().map(new PortfolioAdminFault(e.getMessage(), FaultCode.InvalidCredentials)))
                    .type(MediaType.APPLICATION_JSON)
                    .build()
                );
        fc = FaultCode.InvalidCredentials;
        origMessage = e.getMessage();
    }

    public RestFault (Exception e) {
        super(
                Response
                    .status(HttpUtils.faultCodeToHttpStatus(FaultCode.UnexpectedError))
                    .entity(new AdminFaultMapper().map(new PortfolioAdminFault(e.getMessage(),FaultCode.UnexpectedError)))
                    .type(MediaType.APPLICATION_JSON)
                    .build()
                );
        fc = FaultCode.UnexpectedError;
        origMessage = e.getMessage();
    }

    /**
     * General form: the caller supplies the code, which drives the status, the body and fc alike.
     */
    public RestFault (FaultCode fc, String message) {
        super(
                Response
                    .status(HttpUtils.faultCodeToHttpStatus(fc))
                    .entity(new AdminFaultMapper().map(new PortfolioAdminFault(message, fc)))
                    .type(MediaType.APPLICATION_JSON)
                    .build()
                );
        this.fc = fc;
        origMessage = message;
    }
}
