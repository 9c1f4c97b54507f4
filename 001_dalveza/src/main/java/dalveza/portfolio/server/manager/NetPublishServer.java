/*
 * Pushes publish-site changes to the local netpublish admin HTTP API through a single shared
 * instance. createSite, updateSite and deleteSite each open their own HttpURLConnection against
 * baseUrl; create and update serialize the site with netPublishSiteToJSONObject and send it as a
 * UTF-8 JSON body. RequestHelper writes that body and records the status code, which the callers
 * compare with 400 and, for delete, with 404. Other failures are logged and rethrown through
 * DamEspException.damEspExceptionForException.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.v1.mappers.NetPublishSiteToJSONObject;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.HttpURLConnectionWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetPublishServer {
    private static final Logger log =
            LoggerFactory.getLogger(NetPublishServer.class);

    /**
     * The private constructor and the eager static field keep a single instance for the whole
     * server.
     */
    private NetPublishServer() {}

    private static NetPublishServer        instance         = new NetPublishServer();
    public static NetPublishServer instance() { return instance; }

    private String adminAddress = "localhost:8086";

    /**
     * Built once from adminAddress when the instance is created, so a later change to adminAddress
     * would not reach this URL.
     */
    private String baseUrl = "http://" + adminAddress + "/admin/api/v1/site/";

    /**
     * Starts from the mapper's JSON and then adds server-wide values: a default banner only when
     * the site has none, each basemap setting only when it is set, the password only when present,
     * and the session id always.
     */
    JSONObject netPublishSiteToJSONObject(NetPublishSite site) throws Exception {
        JSONObject result = new NetPublishSiteToJSONObject().map(site);

        String bannerImage = (String)site.getSiteProperties().get("bannerImage");

        // A site that already has a banner is left as the mapper produced it.
        if (bannerImage == null) {
            String banner = SiteManager.getDefaultBannerForFile();;
            result.put("bannerImage", banner);
        }

        if (GlobalSettingsManager.getMapBasemapUrl() != null) {
            result.put("basemapURL", GlobalSettingsManager.getMapBasemapUrl());
        }
        if (GlobalSettingsManager.getMapBasemapAttribution() != null) {
            result.put("basemapAttribution", GlobalSettingsManager.getMapBasemapAttribution());
        }
        if (GlobalSettingsManager.getMapBasemapMaxZoom() != null) {
            result.put("basemapMaxZoom", GlobalSettingsManager.getMapBasemapMaxZoom());
        }

        // add optional password
        String password = (String)site.getSiteProperties().get("password");
        if (password != null) {
            result.put("password",password);
        }

        // Added unconditionally, so a null session is still written under session_id.
        result.put("session_id",site.getSiteSession());

        return result;
    }

    /**
     * POSTs the site JSON to baseUrl with "new" appended. A response of 400 or above becomes a
     * DamEspException, which the catch below logs and passes through damEspExceptionForException
     * like any other failure.
     */
    public void createSite(NetPublishSite site) throws DamEspException {
        String url = baseUrl + "new";

        try {
            final URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            JSONObject content = netPublishSiteToJSONObject(site);
            String payload = content.toString();

            // The body is encoded once so the same bytes give both the declared length and the
            // written content.
            byte[] contentBytes = payload.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setDoOutput(true);
            // The length must be in bytes, not characters: a name with "é" is one character longer
            // in the string but two bytes in UTF-8. The call must come before connect().
            conn.setFixedLengthStreamingMode(contentBytes.length);
            conn.connect();

            RequestHelper requestHelper = new RequestHelper(conn, contentBytes);
            requestHelper.sendHttpRequest();

            if (requestHelper.responseCode >= 400) {
                throw new DamEspException(FaultCode.UnexpectedError, "Unable to create site on netpublish server. Response code=" + requestHelper.responseCode + ", url=" + url);
            }
        } catch (Exception e) {
            log.error("Unable to create site on netpublish server. url=" + url, e);
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    private static String siteNotFoundMessage(String url) {
        return "Netpublish site '" + url + "' not found on netpublish server";
    }

    /**
     * Sends DELETE to baseUrl plus the site's urlName with no body. A site the server does not
     * have is logged at info and treated as deleted rather than reported as a failure.
     */
    public void deleteSite(String urlName) throws DamEspException {
        String url = baseUrl + urlName;
        try {
            final URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("DELETE");
            conn.connect();

            RequestHelper requestHelper = new RequestHelper(conn, null);
            requestHelper.sendHttpRequest();

            // Checked before the general 400 test so a missing site is not turned into an error.
            if (requestHelper.responseCode == 404) {
                // if site is not found, just log a message and continue
                log.info(siteNotFoundMessage(url));
            } else  if (requestHelper.responseCode >= 400) {
                throw new DamEspException(FaultCode.UnexpectedError, "Unable to delete site on netpublish server. url=" + url);
            }
        } catch (FileNotFoundException e) {
            // a missing site may also surface as FileNotFoundException
            log.info(siteNotFoundMessage(url), e);
        } catch (Exception e) {
            log.error("Unable to delete site on netpublish server. url=" + url);
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * PUTs the site JSON to the address keyed by its current urlName, with the same encoding and
     * error handling as createSite.
     */
    public void updateSite(NetPublishSite site) throws DamEspException {
        String url = baseUrl + site.getUrlName();
        String payload = null;
        try {
            final URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            JSONObject content = netPublishSiteToJSONObject(site);
            payload = content.toString();

            byte[] contentBytes = payload.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(contentBytes.length);
            conn.connect();

            RequestHelper requestHelper = new RequestHelper(conn, contentBytes);
            requestHelper.sendHttpRequest();

            if (requestHelper.responseCode >= 400) {
                throw new DamEspException(FaultCode.UnexpectedError, "Unable to update site on netpublish server. url=" + url);
            }
        } catch (Exception e) {
            log.error("Unable to update site on netpublish server. url=" + url);
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Adds the body to write and the status code read back. An inner class rather than a static
     * one, so each instance belongs to the shared NetPublishServer.
     */
    private class RequestHelper extends HttpURLConnectionWrapper {
        protected byte[] outputBytes;
        /**
         * Starts as HTTP_OK, so callers see success unless handleInput has run and recorded
         * another status.
         */
        protected int responseCode = HttpURLConnection.HTTP_OK;

        public RequestHelper(HttpURLConnection conn, byte[] outputBytes) {
            super(conn);
            this.outputBytes = outputBytes;
        }

        protected void handleOutput() throws IOException {
            // A null body, as deleteSite passes, writes nothing to the output stream.
            if (outputBytes != null) {
                OutputStream os = conn.getOutputStream();
                os.write(outputBytes);
                os.flush();
            }
        }

        protected void handleInput() throws Exception {
            responseCode = conn.getResponseCode();
        }
    }
}
