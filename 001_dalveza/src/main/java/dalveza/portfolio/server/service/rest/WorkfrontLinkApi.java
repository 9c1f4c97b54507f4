/*
 * Registers the Workfront link endpoints and serves asset images for them. getClasses wires in
 * multipart and Jettison support, WorkfrontAuthFilter and this class, so each request passes the
 * filter before it reaches downloadLink or viewLink. Both endpoints log the call with the key
 * masked and hand off to getImageResponse. That method splits the asset id, then either runs
 * GetAssetDerivatives for a download or returns the asset's stored preview as JPEG, generating a
 * preview through GetAssetPreview when none is stored.
 */
package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.util.DtoUtils;
import dalveza.portfolio.util.DamEspException;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Hidden // Excluded from the Swagger API documentation
@Path( "/")
public class WorkfrontLinkApi extends Application
{
    private static final Logger log = LoggerFactory.getLogger( WorkfrontLinkApi.class);

    /**
     * JAX-RS uses this set to find providers and resources. Dropping WorkfrontAuthFilter from it
     * would let both endpoints run without the session check.
     */
    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = new HashSet<>();
        classes.add( MultiPartFeature.class); // Adds support for multi-part (file upload in form)
        classes.add( JettisonFeature.class);
        classes.add( WorkfrontAuthFilter.class);
        classes.add( WorkfrontLinkApi.class); // This class defines the endpoints
        return classes;
    }

    /**
     * The id query parameter must be present, since replace is called on it directly. Only "%3A"
     * is decoded, so "a%3Ab" becomes "a:b", and this happens before logging, so the log shows the
     * decoded id.
     */
    @GET
    @Path("/download")
    @Produces( "*/*")
    public Response downloadLink( @HeaderParam("apiKey") String apiKey,
                                  @HeaderParam("username") String username,
                                  @QueryParam ( "id") String id,
                                  @Context HttpServletRequest servletRequest) throws DamEspException
    {
        // Convert encoded colons in the asset ID back to ":"
        id = id.replace( "%3A", ":");
        if( RestUtils.shouldLogWorkfront())
            RestUtils.logWorkfront( log, "/download, id="+id+", apiKey="+(apiKey != null ? "***" : null)+", username="+username);

        return getImageResponse( apiKey, id, true /*download*/);
    }

    /**
     * Unlike downloadLink, this endpoint passes the id on without the %3A replacement. A request
     * here with no apiKey header never reaches this method, because WorkfrontAuthFilter redirects
     * it.
     */
    @GET
    @Path("/view")
    @Produces("image/*")
    public Response viewLink( @HeaderParam("apiKey") String apiKey,
                              @HeaderParam("username") String username,
                              @QueryParam ( "id") String id) throws DamEspException
    {
        if( RestUtils.shouldLogWorkfront())
            RestUtils.logWorkfront( log, "/view, id="+id+", apiKey="+(apiKey != null ? "***" : null)+", username="+username);

        return getImageResponse( apiKey, id, false /*download*/);
    }

    /**
     * Relies on checkAssetId returning at least three parts, with index 1 as the catalog id and
     * index 2 as the asset id.
     */
    private Response getImageResponse( String apiKey, String id, boolean isDownload) throws DamEspException
    {
        // The id is expected to be an asset ID
        List<String> parts = WorkfrontApi.checkAssetId( id);

        String catalogId = parts.get( 1);
        String assetId = parts.get( 2);

        Response result = null;
        if( isDownload)
        {
            // Call GetAssetDerivatives with the skeleton key prefixed to the API key
            JSONObject imageOptions = new JSONObject();
            // The skeleton key and the caller's apiKey are joined into one credential string, and
            // the empty JSONObject passes no image options.
            GetAssetDerivatives method = new GetAssetDerivatives( ImplementationUtils.SKELETON_KEY + apiKey, catalogId, DtoUtils.makeAssetQueryById( assetId), imageOptions);
            // RestUtils runs the method and turns its outcome into the Response returned by this
            // branch.
            result = RestUtils.invokeGetAssetDerivativesAndReturnResponse( method);
        }
        else
        {
            // Read the stored preview directly from the asset's fields
            Set<String> fieldNames = new HashSet<>();
            fieldNames.add( "Filename");
            fieldNames.add( "com.dalveza.portfolio.Preview");

            // Only these two fields are fetched. A null asset produces a 404 rather than an
            // exception.
            Asset asset = ImplementationUtils.getAssetById( catalogId, assetId, fieldNames);
            if( asset == null)
                result = Response.status( 404).build();
            else
            {
                byte [] yummies = null;

                // When a preview is stored in this field, it is a Base64 string that
                // Base64StringToByteArray turns into the raw bytes.
                String preview = asset.getSingleValueForName( "com.dalveza.portfolio.Preview");
                if( preview != null)
                {
                    yummies = (new Base64StringToByteArray()).map( preview);
                }
                else
                {
                    // No stored preview, so request one through GetAssetPreview
                    yummies = new InvocableMethodWrapper<byte[]>().execute(new GetAssetPreview(ImplementationUtils.SKELETON_KEY, catalogId,
                                                                                               null, 0, assetId),
                                                                           new Base64StringToByteArray());
                }

                // The content type is fixed to image/jpeg for both sources. A generated preview is
                // requested with the skeleton key alone rather than the caller's apiKey, and its
                // result is mapped to bytes with the same Base64 mapper.
                result = Response.ok( yummies, "image/jpeg").build();
            }
        }

        return result;
    }
}
