package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.FaultCode;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP helpers: the HTTP status that answers a fault, and a plain request runner
 * with response handlers (the same shape as the admin server's MainServerUtils).
 */
public class HttpUtils
{
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Receives the response of {@link HttpUtils#executeRequest}; this base class keeps
     * only the status code. Subclasses that override handleResponse call super first.
     */
    public static class ResponseHandler
    {
        public int httpStatus = -1;

        public void handleResponse(HttpResponse response)
            throws Exception
        {
            httpStatus = response.getStatusLine().getStatusCode();
        }
    }

    /**
     * Keeps the status code and the response body as text (UTF-8 unless the response says otherwise).
     */
    public static class TextResponseHandler extends ResponseHandler
    {
        public String textResponse = null;

        @Override
        public void handleResponse(HttpResponse response)
            throws Exception
        {
            super.handleResponse(response);
            HttpEntity entity = response.getEntity();
            textResponse = (entity == null) ? null : EntityUtils.toString(entity, "UTF-8");
        }

        /**
         * @return the status and body, for error messages
         */
        @Override
        public String toString()
        {
            return "HTTP status " + httpStatus + ": " + textResponse;
        }
    }

    /**
     * Runs the request and hands the response to the handler. An exception from the request
     * or the handler is logged and thrown on as a WebApplicationException (status 500) unless
     * it is one already.
     */
    public static void executeRequest(HttpUriRequest request, ResponseHandler handler)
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
        catch (IOException e)
        {
            // the server could not be reached; callers that probe (e.g. for a cloud host) expect this
            log.debug(request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage());
            throw new WebApplicationException(e, 500);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            throw new WebApplicationException(e, 500);
        }
    }

    /**
     * @return true for a 2xx status
     */
    public static boolean isSuccess(int httpStatus)
    {
        return httpStatus >= 200 && httpStatus < 300;
    }

    /**
     * @return the HTTP status that a REST answer carrying the fault has
     */
    public static int faultCodeToHttpStatus(FaultCode faultCode)
    {
        if (faultCode == null)
        {
            return 500;
        }
        switch (faultCode)
        {
        case InvalidParameters:
        case InvalidPath:
        case InvalidCharacterEncoding:
        case InvalidOperation:
            return 400; // Bad Request
        case InvalidCredentials:
        case SessionExpired:
            return 401; // Unauthorized
        case InsufficientPrivileges:
        case NotAllowed:
        case NotSerialized:
        case LicenseCountExceeded:
        case AssetCapExceeded:
        case ItemExcluded:
            return 403; // Forbidden
        case ItemNotFound:
        case FileNotFound:
            return 404; // Not Found
        case DuplicateFile:
        case DuplicateItem:
        case AlreadyExists:
        case ContainsExistingFolder:
        case FileInUse:
            return 409; // Conflict
        case UnsupportedType:
            return 415; // Unsupported Media Type
        case FileLocked:
        case FileCheckedOut:
            return 423; // Locked
        case OperationTimedOut:
            return 503; // Service Unavailable
        case UnexpectedError:
        case ImageGenerationError:
        default:
            return 500; // Internal Server Error
        }
    }
}
