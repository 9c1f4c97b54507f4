/*
 * Stand-in for the SPNEGO library's type of the same name (no registry serves net.sourceforge.spnego).
 * Only what KerberosFilter uses.
 */
package net.sourceforge.spnego;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that remembers whether the authenticator set a status, and can complete the
 * response at once when it does.
 */
public class SpnegoHttpServletResponse extends HttpServletResponseWrapper {

    private boolean statusSet = false;

    public SpnegoHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    /**
     * @return true if a status was set through this wrapper
     */
    public boolean isStatusSet() {
        return this.statusSet;
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
        this.statusSet = true;
    }

    /**
     * Sets the status and, if immediate, completes the response with no body.
     *
     * @param status - HTTP status
     * @param immediate - true to send the response now
     */
    public void setStatus(int status, boolean immediate) throws IOException {
        setStatus(status);
        if (immediate) {
            setContentLength(0);
            flushBuffer();
        }
    }
}
