package dalveza.portfolio.server.service;

import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.manager.SingleSignonManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.HtmlContentUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.spnego.DelegateServletRequest;
import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.ietf.jgss.GSSCredential;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(KerberosFilter.class);


    private String clientHtml;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            this.clientHtml = readClientHtmlAsString(filterConfig.getServletContext(), "");
        } catch (Exception e) {
            log.error("unable to read client html", e);
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * True if the license is configured for SSO, does not include SQL
     * licensing checks for SSO.
     *
     * @return
     */
    private static boolean isLicensedForSso() {
        boolean isLicensed = false;
        try {
            isLicensed = LicenseUtils.isLicensedForSSO();
        } catch (SerialNumberException e) {
            log.error("unable to retrieve licensing information", e);
        }
        return isLicensed;
    }

    /**
     * Escapes a value so that it can be placed safely inside a double quoted
     * javascript string within an html page.  A null value becomes an empty string.
     */
    private static String escapeForJavascriptString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
                .replace("<", "\\x3c").replace(">", "\\x3e");
    }

    /**
     * Creates a snippet of javascript that defines functions that return
     * the user's id, username and session id.  These functions are known
     * to be used by index.html.  If any parameters are null, then an empty
     * string will be returned from the respective function.
     *
     *
     * @param id
     * @param username
     * @param sessionId
     * @return the created javascript snippet
     */
    private String createAccountAndSessionJavascript(String id, String username, String sessionId) {
        String PARAMETER_VALUES
                = "function getId() { return \"" + escapeForJavascriptString(id) + "\"; }\n"
                + "function getAccount() { return \"" + escapeForJavascriptString(username) + "\"; }\n"
                + "function getSession() { return \"" + escapeForJavascriptString(sessionId) + "\"; }\n";

        return PARAMETER_VALUES;
    }

    /**
     * Handles an HTTP GET of the classic client index.html.  If the URL is of the form:
     * <pre>
     * https://HOST/?id=123&username=admin&session=4BA812F1-5877-44DA-89E7-A52085552573
     * </pre>
     * then the account id, username and session are used to create javascript that
     * takes over a client that has already been logged in.  Otherwise, the user is
     * redirected to the SSO login page.
     *
     * @param httpRequest - incoming request
     * @param response - outgoing response
     */
    private void handleGetClassicClient(HttpServletRequest httpRequest, ServletResponse response) throws IOException {
        /*
         * When a URL of the form:
         *
         *     https://HOST/classic/?id=123&username=admin&session=4BA812F1-5877-44DA-89E7-A52085552573
         *
         * is used to bring up the classic client, the flow starts here.  If the URL contains valid
         * values for 'username' and 'session', then client side javascript is injected into the
         * index page to take over the classic client that has already been logged in.  Otherwise, the
         * user is redirected to "/sso/".
         */
        String username = httpRequest.getParameter("username");
        String sessionId = httpRequest.getParameter("session");
        boolean validParameters = false;
        if ((sessionId != null) && (username != null)) {
            validParameters = true;

            // If the session id is invalid, the getSession method will throw an exception.  If the
            // session id is valid but doesn't match the user name, then invalidate the parameters.
            try {
                SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
                if (!username.equals(session.getUsernameLowerCase())) {
                    validParameters = false;
                }
            } catch (Exception e) {
                validParameters = false;
            }
        }

        String id = httpRequest.getParameter("id");

        // If the parameters are not valid, set the username and session to null.  (This is so that
        // validParameters remains consistent with the values used by createAccountAndSessionJavascript.)
        if (!validParameters) {
            username = null;
            sessionId = null;
        }

        // Write out the client page content.
        PrintWriter writer = response.getWriter();

        String PARAMETER_VALUES
                = this.createAccountAndSessionJavascript(id, username, sessionId)
                + "var ignoreIframeLoad = " + ((validParameters) ? "true" : "false");

        String SSO_LOGIN_SOURCE = ((validParameters) ? "" : "/sso/");

        // The keys in the 'replacementText' map name the tokens in the classic client's
        // 'index.html' that are replaced with the values from the map.
        Map<String, String> replacementText = new HashMap<>();
        replacementText.put("PARAMETER-VALUES", PARAMETER_VALUES);
        replacementText.put("SSO-LOGIN-SOURCE", SSO_LOGIN_SOURCE);

        HtmlContentUtils.writeOutResourceAndReplaceTokens(writer, KerberosFilter.class, "index.html", replacementText);
    }

    /**
     * Subclass of the SpnegoHttpServletResponse utility class that allows us to provide
     * unauthorized content and then automatically write it back.  In response to an
     * unauthorized signal in the SPNEGO interaction, rather than providing 'interact'
     * support to prompt the user to ignore the error, we want to redisplay the client
     * html page.
     */
    private static class PortfolioSpnegoHttpResponse extends SpnegoHttpServletResponse {

        private String unauthorizedContent = null;

        /**
         * Constructor.
         *
         * @param response - Response receiving the SPNEGO challenge.
         */
        public PortfolioSpnegoHttpResponse(HttpServletResponse response) {
            super(response);
        }

        /**
         * Sets the contents to return for the unauthorized request.
         *
         * @param content - Content to return for the unauthorized request.
         */
        public void setUnauthorizedContent(String content) {
            this.unauthorizedContent = content;
        }

        @Override
        public void setStatus(int status, boolean immediate) throws IOException {
            this.setStatus(status);
            if (immediate) {
                // Write out the content to prompt for the initial request.
                if (this.unauthorizedContent == null) {
                    // Return a blank page.
                    this.setContentLength(0);
                    this.flushBuffer();
                } else {
                    // Write out the given content.
                    byte[] bytes = this.unauthorizedContent.getBytes("UTF-8");   // NOI18N
                    this.setContentLength(bytes.length);

                    OutputStream out = this.getOutputStream();
                    out.write(bytes);
                    out.flush();
                }
            }
        }
    }

    /**
     * Class used to hold the results of calling authenticateSpnegoRequest.
     */
    private static class SpnegoAuthenticationResult {

        public boolean isAuthenticationComplete = true;

        public String principalName = null;

        public String errorMessage = null;

        public boolean wasAuthenticationAttempted = false;
    }

    /**
     * Helper method that authenticates the requester using SPNEGO.
     *
     * @param httpRequest - Request object
     * @param response - Response being sent back to the browser.
     */
    private SpnegoAuthenticationResult authenticateSpnegoRequest(HttpServletRequest httpRequest,
                                                                 ServletResponse response,
                                                                 String unauthorizedContent) throws IOException {
        SpnegoAuthenticationResult result = new SpnegoAuthenticationResult();

        SpnegoAuthenticator authenticator = null;
        if (isLicensedForSso()) {
            authenticator = SingleSignonManager.getAuthenticator();
            if (authenticator == null) {
                result.errorMessage = "SSO credentials not configured or invalid";
                log.debug(result.errorMessage);
            }
        } else {
            result.errorMessage = "Not licensed for SSO";
        }

        if (authenticator == null) {
            return result;
        }

        PortfolioSpnegoHttpResponse spnegoResponse = new PortfolioSpnegoHttpResponse((HttpServletResponse)response);

        spnegoResponse.setUnauthorizedContent(unauthorizedContent);

        result.wasAuthenticationAttempted = true;

        SpnegoPrincipal principal = null;
        try {
            principal = authenticator.authenticate(httpRequest, spnegoResponse);
        } catch (Exception e) {
            log.info("SSO authentication failed", e);
            result.errorMessage = e.getMessage();
            if (result.errorMessage == null) {
                result.errorMessage = "Unknown error";
            }
        }

        if (!spnegoResponse.isStatusSet()) {
            if (null == principal) {
                // This could be logged at error level.
                log.debug("Principal was null.");
            } else {
                log.debug("principal=" + principal);
                // In some cases, the name will be of the form:
                //     user@REALM
                // where the @ is followed by the kerberos domain.
                // Remove the @ and following value so that the code is forced to compare
                // purely on the basis of the user name.
                result.principalName = principal.getName().toLowerCase();
                int at = result.principalName.indexOf('@');
                if (at >= 0) {
                    result.principalName = result.principalName.substring(0, at);
                }
            }
        } else {
            // If the status has been set, assume it was an error and the response was written, not completed.
            result.isAuthenticationComplete = false;
        }

        return result;
    }

    /**
     * Helper method to read the client html for default sso use.
     *
     * @param servletContext
     * @param injectedJavascript if the client is being entered with known id, username and session parameter
     * @return the client html
     */
    private String readClientHtmlAsString(ServletContext servletContext, String injectedJavascript) throws IOException {
        StringWriter writer = new StringWriter();
        this.readClientHtml(writer, servletContext, injectedJavascript);
        return writer.toString();
    }

    /**
     * Helper method to read the client html for default sso use, writing to the given writer instead of returning
     * a string.
     *
     * @param writer the writer to write the html
     * @param servletContext
     * @param injectedJavascript if the client is being entered with known id, username and session parameter
     * @throws IOException
     */
    private void readClientHtml(Writer writer, ServletContext servletContext, String injectedJavascript) throws IOException {
        InputStream inputStream = servletContext.getResourceAsStream("/index.html");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (injectedJavascript != null) {
                    int pos = line.indexOf("</head>");
                    if (pos >= 0) {
                        writer.write(line, 0, pos);
                        writer.write("<script language=\"JavaScript\">\n<!--\n"); // NOI18N
                        writer.write(injectedJavascript);
                        writer.write("\n-->\n</script>\n");  // NOI18N
                        writer.write(line, pos, line.length() - pos);
                        continue;
                    }
                }

                writer.write(line + "\n");
            }
            writer.flush();
        }
    }

    /**
     * Handles an HTTP GET request for the client HTML page.  The browser is prompted for authentication credentials.
     * If and only if the credentials given by the Kerberos middle tier are good is the client html page sent back.
     *
     *
     * @param httpRequest
     * @param response
     * @throws ServletException
     */
    private void handleGetClient(HttpServletRequest httpRequest, ServletResponse response) throws ServletException {
        try {
            SpnegoAuthenticationResult authResult = this.authenticateSpnegoRequest(httpRequest,
                                                                                   response,
                                                                                   this.clientHtml);
            if (authResult.isAuthenticationComplete) {

                // Kerberos has identified the requester.
                String injectedJavascript = null;
                if (authResult.principalName != null) {
                    log.debug("got SSO principal: " + authResult.principalName);
                    Login loginInstance = new Login(authResult.principalName, "7C91D356-D289-428E-925C-C01404C18B65", false);
                    String sessionId = loginInstance.invoke();

                    // Create a snippet of javascript for the client index.html page to prompt use
                    // of the client in the case where the user already has a session.
                    injectedJavascript = this.createAccountAndSessionJavascript("", authResult.principalName, sessionId);
                }

                this.readClientHtml(response.getWriter(), httpRequest.getServletContext(), injectedJavascript);
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;

        String uri = httpRequest.getRequestURI();

        final String kUri_sso = "/sso/";
        final String kUriPrefix_classic = "/classic";

        if (kUri_sso.equals(uri)) {
            /*
             * When the client is first brought up, the flow arrives here where kerberos is used to authenticate
             * the user.  The request is validated by the kerberos services, the user's id is extracted from the
             * HttpRequest, and then the user is "logged in" using that id.  The UI is then brought up in the
             * already logged in state.
             */
            String resultText = null;

            try {
                SpnegoAuthenticationResult authResult = this.authenticateSpnegoRequest(httpRequest, response, null);

                // If the authentication process has completed and we have the
                // user's principal name, we can log the user in.
                if (authResult.isAuthenticationComplete && (authResult.principalName != null)) {
                    Login loginInstance = new Login(authResult.principalName, "7C91D356-D289-428E-925C-C01404C18B65", false);
                    String sessionId = loginInstance.invoke();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", authResult.principalName);
                    jsonObject.put("session", sessionId);

                    resultText = jsonObject.toString();
                } else if (authResult.isAuthenticationComplete) {
                    // Kerberos has failed for some reason other than the browser refusing to do SPNEGO.
                    // A 401 status is returned if authentication was attempted, otherwise 403.

                    // This error should be logged at error level.
                    log.debug("Kerberos authentication failed: " + authResult.errorMessage);

                    int status = (authResult.wasAuthenticationAttempted ? 401 : 403);
                    ((HttpServletResponse)response).setStatus(status);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("error", authResult.errorMessage);

                    resultText = jsonObject.toString();
                }
            } catch (Exception e) {
                throw new ServletException(e);
            } finally {
                // Make sure to clear the DB handle that was allocated.
                DB.clearHandle();
            }

            // If we got some result text to display, show that and return now.
            if (resultText != null) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("utf-8");
                response.getWriter().write(resultText);
                response.getWriter().flush();
            }
        } else if (uri.startsWith(kUriPrefix_classic)) {
            // Uri of the form: /classic
            this.handleGetClassicClient(httpRequest, response);
        } else {
            // If the incoming request is not for /sso/ or /classic, then we come here.
            this.handleGetClient(httpRequest, response);
        }
        // The chain is not continued; this filter writes the complete response.
    }

    /**
     * Wrapper class that passes along authorized requester name.
     */
    final class KerberosHttpServletRequest extends HttpServletRequestWrapper implements DelegateServletRequest {

        private final transient SpnegoPrincipal principal;

        KerberosHttpServletRequest(HttpServletRequest request, SpnegoPrincipal spnegoPrincipal) {
            super(request);
            this.principal = spnegoPrincipal;
        }

        @Override
        public String getAuthType() {
            String header = getHeader("Authorization");
            final String authType;
            if (header.startsWith("Negotiate")) {
                authType = "Negotiate";
            } else if (header.startsWith("Basic")) {
                authType = "Basic";
            } else {
                authType = super.getAuthType();
            }

            return authType;
        }

        @Override
        public GSSCredential getDelegatedCredential() {
            return principal.getDelegatedCredential();
        }

        @Override
        public String getRemoteUser() {
            if (null == this.principal) {
                return super.getRemoteUser();
            }
            String[] username = this.principal.getName().split("@", 2);
            return username[0];
        }

        @Override
        public Principal getUserPrincipal() {
            return this.principal;
        }
    }

}
