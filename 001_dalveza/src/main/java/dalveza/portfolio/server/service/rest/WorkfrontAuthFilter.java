/*
 * Guards the Workfront link endpoints by treating the first apiKey header value as a session token
 * and aborting with 401 when no session is found for it. One case is handled before that check: a
 * request to the view path with no apiKey header at all gets a temporary redirect to "/" instead,
 * or a 500 if building the redirect throws, and the session check is skipped. Requests with a
 * valid session pass through to the resource methods unchanged.
 */
package dalveza.portfolio.server.service.rest;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.session.SessionFactory;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a request filter by WorkfrontLinkApi.getClasses, so it runs before downloadLink
 * and viewLink.
 */
public class WorkfrontAuthFilter implements ContainerRequestFilter
{
    private static final Logger log = LoggerFactory.getLogger( WorkfrontAuthFilter.class);

    @Override
    public void filter( ContainerRequestContext requestContext ) throws IOException
    {
        // Why the hell do the headers have to be lists? Apparently because of
        // HTTP RFC stupidity, the headers can appear multiple times, so each header
        // is a list. Puh-leeeze.
        String apiToken = null;
        // Only the first value is used when the header repeats. A missing header leaves apiToken
        // null, which then fails the session lookup unless the path is view.
        List<String> apiKeyHeaders = requestContext.getHeaders().get( "apiKey");
        if( apiKeyHeaders != null )
            apiToken = apiKeyHeaders.get( 0);

        if( RestUtils.shouldLogWorkfront())
        {
            // The token itself is never written to the log; only *** or null shows whether one was
            // sent.
            RestUtils.logWorkfront( log, "WorkfrontAuthFilter: path=" + requestContext.getUriInfo().getPath() + ", apiKey=" + (apiToken != null ? "***" : null));
        }

        // getPath is relative to the application base, so this matches the /view endpoint. A
        // request to /download with no key still goes on to the session check below.
        if ((apiToken == null) && requestContext.getUriInfo().getPath().equals("view"))
        {
            try
            {
                // Routing to the asset preview page is currently switched off, so this redirects to "/"
                String url = "/";

                boolean ROUTE_TO_ASSET_PREVIEW = false;

                List<String> ids = requestContext.getUriInfo().getQueryParameters().get( "id");
                if ( ROUTE_TO_ASSET_PREVIEW && (ids != null) && !ids.isEmpty() )
                {
                    List<String> parts = WorkfrontApi.checkAssetId(ids.get(0));
                    String catalogId = parts.get( 1);
                    String assetId = parts.get( 2);

                    String [] fieldNames = { "Extension Win", "Width", "Height" };
                    Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, new HashSet<>( Arrays.asList( fieldNames)));

                    url = "/#/preview/" + catalogId + "/" + assetId + "/" + asset.getSingleValueForName("Extension Win")+ "/" +
                          asset.getSingleValueForName("Width") + "/" + asset.getSingleValueForName("Height");
                }
                // abortWith stops the request here, so viewLink never runs for these key-less
                // requests.
                requestContext.abortWith(Response.temporaryRedirect(new URI(url)).build());
            }
            catch(Exception e)
            {
                // Any exception, whether from the URI or from the asset lookup when routing is
                // enabled, becomes a bare 500 with no body.
                requestContext.abortWith(
                        Response.status( Response.Status.INTERNAL_SERVER_ERROR).build()
                );
            }

            // Returns without the session check, since a response has already been set.
            return;
        }

        try
        {
            // Look up the session for the API token; no session means the token is not valid
            SessionFactory.Session session = SessionFactory.getInstance().getSession( apiToken);
            // A null session goes into the same catch as a thrown InvalidCredentialsException, so
            // both cases end in 401.
            if ( null == session)
                throw new InvalidCredentialsException();
        }
        catch ( InvalidCredentialsException e )
        {
            String requestPath = requestContext.getUriInfo().getPath();
            log.info( "Not authorized to access" + requestPath + ", please generate a token.");

            // Only InvalidCredentialsException is caught here; any other exception thrown by the
            // lookup propagates out of the filter.
            requestContext.abortWith(
                    Response.status( Response.Status.UNAUTHORIZED).build()
            );
        }
    }
}
