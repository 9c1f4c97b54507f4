/*
 * Helpers the admin server uses to call the main server over HTTP on localhost. They build its API
 * and identity base URIs from the port that IdentityApiProxy reports, and they run a request
 * through a ResponseHandler supplied by the caller.
 */
package dalveza.portfolio.admin.server.util;

import dalveza.portfolio.util.IdentityApiProxy;

import javax.ws.rs.WebApplicationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainServerUtils
{
  private static final Logger log = LoggerFactory.getLogger(MainServerUtils.class);

  public static String getServerBaseUri()
  {
    return "http://localhost:" + IdentityApiProxy.getHttpPort() + "/api/v1/";
  }

  public static String getServerIdentityUri()
  {
    return "http://localhost:" + IdentityApiProxy.getHttpPort() + "/identity/";
  }

  /**
   * Callback and result holder for executeRequest; the default handleResponse does nothing, so a
   * subclass overrides it to read the response into the public fields before the response is
   * closed.
   */
  public static class ResponseHandler
  {
    public String textResponse = null;
    public Object binaryResponse = null;
    public String filename = null;

    public void handleResponse(HttpResponse response)
      throws Exception
    {

    }
  }

  /**
   * Opens a new default client on each call and closes the response and then the client
   * afterwards. A WebApplicationException is logged and rethrown unchanged; any other exception,
   * including one from the handler, becomes a WebApplicationException with status 500.
   */
  public static void executeRequest(HttpUriRequest request, MainServerUtils.ResponseHandler handler)
  {
    try (CloseableHttpClient client = HttpClients.createDefault())
    {
      try (CloseableHttpResponse response = client.execute(request))
      {
        handler.handleResponse(response);
      }
    }
    catch (WebApplicationException e)
    {
      log.error(e.getMessage(), e);
      throw e;
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      throw new WebApplicationException(e, 500);
    }
  }
}
