package dalveza.portfolio.util;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tells SOAP clients where a web service of this server is. A GET with the parameters
 * {@code service} (such as "AssetService") and optionally {@code version} (default: the
 * service's current version) answers, as text/plain, the absolute URL of that service's
 * endpoint on this server; an unknown service or version answers 404.
 */
public class GetWebServiceURLServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** service name -> (version -> endpoint path below the web application); the last version is the current one */
    private static final Map<String, Map<String, String>> SERVICES;
    static
    {
        Map<String, String> assetService = new LinkedHashMap<>();
        assetService.put("1.0", "/services/AssetService");

        Map<String, Map<String, String>> services = new LinkedHashMap<>();
        services.put("AssetService", Collections.unmodifiableMap(assetService));
        SERVICES = Collections.unmodifiableMap(services);
    }

    /**
     * @return the current version of the named web service, or null for a service this server does not offer
     */
    public static String getDefaultVersion(String serviceName)
    {
        Map<String, String> versions = SERVICES.get(serviceName);
        if (versions == null)
        {
            return null;
        }
        String current = null;
        for (String version : versions.keySet())
        {
            current = version;
        }
        return current;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String service = request.getParameter("service");
        if (service == null || service.isEmpty())
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "parameter 'service' is required");
            return;
        }
        String version = request.getParameter("version");
        if (version == null || version.isEmpty())
        {
            version = getDefaultVersion(service);
        }
        Map<String, String> versions = SERVICES.get(service);
        String path = (versions == null) ? null : versions.get(version);
        if (path == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no web service " + service + " version " + version);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        if (!(("http".equals(request.getScheme()) && port == 80) || ("https".equals(request.getScheme()) && port == 443)))
        {
            url.append(':').append(port);
        }
        url.append(request.getContextPath()).append(path);

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(url);
    }
}
