/*
 * Exposes the admin REST API under /v1 as a JAX-RS resource, turning each HTTP call into a call on
 * the shared PortfolioAdminFacade or IdentityApiProxy, or into an HTTP request forwarded to the
 * main server at a URL built from MainServerUtils' base or identity URI. Request bodies arrive as
 * Jettison JSON and mapper classes turn them into DTOs; results go back to JSON through the
 * reverse mappers. Clients first get a session from /auth/login (admin) or /auth/identity-login
 * (identity) and pass it as a query parameter whose name varies by endpoint: session,
 * adminSession, identitySession or identSession. Most failures are rethrown as RestFault, with
 * credential errors usually handled separately, while forwarded calls report upstream errors
 * through checkResponse as a WebApplicationException that carries the upstream status.
 */
package dalveza.portfolio.admin.server.service.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dalveza.esp.admin.system.RtiLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.License;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.admin.server.CertificateManager;
import dalveza.portfolio.admin.server.PortfolioAdminFacade;
import dalveza.portfolio.admin.server.bonfire.Bonfire;
import dalveza.portfolio.admin.server.service.rest.mappers.BackupConfigToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.BackupRestoreStatusToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.BrandingSettingsToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.CatalogTypesToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.DirectoryServiceDescriptionToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.DirectoryServiceQueryResultItemsToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.EmailConfigToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.IdentityMappingMapper;
import dalveza.portfolio.admin.server.service.rest.mappers.IdentityMappingsMapper;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONArrayToFieldDefinitions;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONArrayToMetadataDefinitions;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONArrayToMetadataMappings;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONArrayToUserCatalogInfos;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONArrayToUsers;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToAttributeArray;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToBackupConfig;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToBrandingSettings;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToCatalog;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToDirectoryServiceDescription;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToEmailConfig;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToIngestConfig;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToLoggingConfig;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToMediaEngine;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToPortsArray;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToUser;
import dalveza.portfolio.admin.server.service.rest.mappers.LicensesToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.LoggingConfigToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.MediaEnginesToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.MetadataDefinitionsToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.MetadataMappingsToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.RolesToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.ServerStatusToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.UserCatalogInfosToJSONArray;
import dalveza.portfolio.admin.server.service.rest.mappers.UserToJSONObject;
import dalveza.portfolio.admin.server.service.rest.mappers.UsersToJSONArray;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.admin.server.util.MainServerUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.exception.PortfolioAdminFault;
import dalveza.portfolio.server.dto.AdminProperties;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.BrandingSettings;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResult;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.DalvezaSystemDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.LicensingInfo;
import dalveza.portfolio.server.dto.LoggingConfig;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.ServerProperties;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.service.rest.v1.mappers.AttributesToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.CatalogToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldDefinitionsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FileSystemObjectToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonArrayToNestedValueList;
import dalveza.portfolio.server.service.rest.v1.mappers.ReachoutMessageToJSONObject;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.FolderUtils;
import dalveza.portfolio.util.HttpUtils;
import dalveza.portfolio.util.IdentityApiProxy;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ReachoutMessagesManager;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.SystemUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class-level path puts every endpoint below /v1. The facade, proxy and logger are static, so
 * every request shares them, whatever number of resource instances the container creates.
 */
@Path("/v1")
public class AdminApplication extends Application
{
    /**
     * Logger used by the certificate import paths, the account setup path and checkResponse when a
     * body cannot be decoded.
     */
    private final static Logger log = LoggerFactory.getLogger(AdminApplication.class);
    
    /**
     * Path prefix put after the main server base URI for every forwarded site request, e.g. base +
     * "netpublish-admin" + "/site?session=abc".
     */
    private static final String kNetpublishAdminBase = "netpublish-admin";
    
    /**
     * Header name shared by the report proxy, which reads it from the upstream response and writes
     * it to the client, and by the certificate request download.
     */
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

    /**
     * One facade for the whole process; it serves the admin-session operations such as login,
     * serial numbers, logging, ports, server start and stop, backups and account settings.
     */
    private static final PortfolioAdminFacade portfolioAdmin = new PortfolioAdminFacade();
    /**
     * One identity proxy for the whole process; it handles identity login and the catalog, user,
     * role, directory-service, media-engine and metadata calls, most of which take an identity
     * session.
     */
    private static final IdentityApiProxy identityProxy = new IdentityApiProxy();

    @POST
    @Path("/auth/login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public JSONObject login(JSONObject json)
    {
        // Either "username" or "userName" is accepted; the null default makes the second key a
        // fallback that is read only when the first is absent.
        String username = json.optString("username", null);
        if (username == null)
        {
            username = json.optString("userName", null);
        }
        String encryptedPassword = json.optString("encryptedPassword");
        
        String sessionId = null;
        try
        {
            // Any EspException from the facade is reported as InvalidCredentials with the facade's
            // message, whatever its cause.
            sessionId = portfolioAdmin.login(username, encryptedPassword);
        }
        catch (EspException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }

        // The response is {"session": "<id>"}; a JSONException while building it becomes a generic
        // fault.
        JSONObject result = new JSONObject();
        try
        {
            result.put("session", sessionId);
        }
        catch (JSONException e)
        {
            throw new RestFault(e.getMessage());
        }
        return result;
    }
    
    @GET
    @Path("/public-key")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRSAPublicEncryptionKey()
    {
        // The identity service's public key is returned as two fields, modulusBase16 and exponent;
        // any failure, including one from the proxy, becomes a generic fault.
        JSONObject result = new JSONObject();
        try
        {
            KeySpecification key = identityProxy.getPublicKey();
            result.put("modulusBase16", key.getModulusBase16());
            result.put("exponent", key.getExponent());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
        
        return result;
    }
    
    @POST
    @Path("/auth/identity-login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public JSONObject identityLogin(JSONObject json)
    {
        // Same username/userName fallback as login.
        String username = json.optString("username", null);
        if (username == null)
        {
            username = json.optString("userName", null);
        }
        String encryptedPassword = json.optString("encryptedPassword");
        // A missing isRsaEncryption reads as false; the flag goes to the proxy together with the
        // password.
        boolean isRsaEncryption = json.optBoolean("isRsaEncryption");
        
        JSONObject result = new JSONObject();
        try
        {
            // Unlike login, every exception here, not only credential errors, is reported as
            // InvalidCredentials.
            String session = identityProxy.login(username, encryptedPassword, isRsaEncryption);
            result.put("session", session);
        }
        catch (Exception e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }

        return result;
    }

    @POST
    @Path("/auth/logout")
    public void logout(@QueryParam("session") String sessionId)
    {
        try
        {
            // Only InvalidCredentialsException is caught here; an unchecked exception from the
            // facade leaves the method unwrapped.
            portfolioAdmin.logout(sessionId);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
    }

    @POST
    @Path("/auth/identity-logout")
    public void identityLogout(@QueryParam("session") String sessionId)
    {
        try
        {
            // Any failure of identity logout is reported as InvalidCredentials.
            identityProxy.logout(sessionId);
        }
        catch (Exception e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
    }
  
    @PUT
    @Path("/serial-number/{serial_numbers}")
    public void addSerialNumbers(@QueryParam("session") String adminSession, @PathParam("serial_numbers") String serialNumbers)
    {
        try
        {
            // The path segment is a comma list: "A1,B2" becomes {"A1","B2"}. String.split keeps
            // empty entries in the middle and drops trailing ones, so "A1,,B2" gives
            // {"A1","","B2"} and "A1,B2," gives {"A1","B2"}.
            portfolioAdmin.addSerialNumbers(adminSession, serialNumbers.split(","));
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (SerialNumberException e)
        {
            // Catch order matters: credential errors keep their own fault, serial-number problems
            // map to InvalidParameters, and anything else becomes a generic fault with its
            // message.
            throw new RestFault(FaultCode.InvalidParameters, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }    
    
    @DELETE
    @Path("/serial-number/{serial_number}")
    public void deleteSerialNumber(@QueryParam("session") String adminSession, @PathParam("serial_number") String serialNumber)
    {
        try
        {
            // Same mapping as addSerialNumbers, with AdminException also treated as a parameter
            // error.
            portfolioAdmin.deleteSerialNumber(adminSession, serialNumber);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (SerialNumberException | AdminException e)
        {
            throw new RestFault(FaultCode.InvalidParameters, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/logging-configuration")
    public void updateLoggingConfiguration(@QueryParam("adminSession") String adminSession, JSONObject json)
    {
        try
        {
            // The body is mapped before the facade sees the session, so a malformed body fails as
            // a generic fault even when the session is also invalid.
            JSONObjectToLoggingConfig mapper = new JSONObjectToLoggingConfig();          
            LoggingConfig lc = mapper.map(json);
            
            portfolioAdmin.updateLoggingConfiguration(adminSession, lc);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/global-settings/")
    public void setGlobalServerSettings(@QueryParam("session")String adminSession, JSONObject json)
    {
        try
        {
            // The body becomes an Attribute array for the facade; this endpoint reads the admin
            // session from "session", while its siblings read "adminSession".
            JSONObjectToAttributeArray mapper = new JSONObjectToAttributeArray();
            Attribute[] settings = mapper.map(json);
                        
            portfolioAdmin.setGlobalServerSettings(adminSession, settings);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/global-settings/mobile-uploads")
    public void setMobileUploadSettings(@QueryParam("adminSession")String adminSession, @QueryParam("identSession")String identSession, JSONObject json)
    {
        try
        {
            JSONObjectToAttributeArray mapper = new JSONObjectToAttributeArray();
            Attribute[] settings = mapper.map(json);
                        
            // Needs both an admin session and an identity session; the settings use the same
            // attribute mapping as setGlobalServerSettings.
            portfolioAdmin.setMobileUploadSettings(adminSession, identSession, settings);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/sso")
    public void setSingleSignOnCredentials(@QueryParam("identitySession")String identitySession, JSONObject json)
    {
        
        // A missing accountName or encryptedPassword is passed to the proxy as null.
        String accountName = json.optString("accountName", null);
        String encryptedPassword = json.optString("encryptedPassword", null);

        try
        {
            // Every failure, credential ones included, becomes a generic fault.
            identityProxy.setSingleSignonCredentials(identitySession, accountName, encryptedPassword);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/email-server-configuration")
    public void updateEmailServerConfiguration(@QueryParam("adminSession") String adminSession, JSONObject json)
    {
        try
        {
            JSONObjectToEmailConfig mapper = new JSONObjectToEmailConfig();
                        
            // The mapped configuration replaces the stored one through the facade, keyed by the
            // admin session.
            EmailServerConfiguration ec = mapper.map(json);
            
            portfolioAdmin.setEmailServerConfiguration(adminSession, ec);
            
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/email-server-configuration/_validate")
    public void validateEmailServerConfiguration(@QueryParam("adminSession") String sessionId, JSONObject json)
    {
        try
        {
            JSONObjectToEmailConfig mapper = new JSONObjectToEmailConfig();
            EmailServerConfiguration config = mapper.map(json);
            // Unlike updateEmailServerConfiguration, credential errors are not handled separately;
            // every failure becomes a generic fault with its message.
            portfolioAdmin.validateEmailServerConfiguration(sessionId, config);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/branding-settings")
    public void updateBrandingSettings(@QueryParam("adminSession") String adminSession, JSONObject json)
    {
        try
        {
            JSONObjectToBrandingSettings mapper = new JSONObjectToBrandingSettings();                  
            // Branding settings are mapped from the body and handed to the facade as an object.
            BrandingSettings bs = mapper.map(json);
            
            portfolioAdmin.setBrandingSettingsFromObject(adminSession, bs);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/ports")
    public void updateServerPorts(@QueryParam("adminSession") String adminSession, JSONObject json)
    {
        try
        {
            JSONObjectToPortsArray mapper = new JSONObjectToPortsArray();
            // The body becomes a Port array for the facade; the same ports can be read back
            // through the "ports" admin property.
            Port[] ports = mapper.map(json);
           
            portfolioAdmin.setPorts(adminSession, ports);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET
    @Path("/admin-properties/{property_list}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAdminProperties(@QueryParam("adminSession") String adminSession, @QueryParam("identitySession") String identitySession, @PathParam("property_list") String propertyList)
    {
        JSONObject result = new JSONObject();
        try
        {
            // property_list is a comma list of AdminProperties.Property names that valueOf matches
            // exactly, case included; "serverStatus,ports" yields two entries. An unknown name
            // throws IllegalArgumentException, caught below as a generic fault, so one bad name
            // fails the whole request.
            String[] propertyTokens = new String[0];
            if (propertyList != null)
            {
                propertyTokens = propertyList.split(",");
            }
            // Every token is parsed before any data is fetched, so a bad name fails before any
            // facade or proxy call runs.
            AdminProperties.Property[] properties = new AdminProperties.Property[propertyTokens.length];
            int i = 0;
            for (String token : propertyTokens)
            {
                properties[i++] = AdminProperties.Property.valueOf(token);
            }
            
            // The server state is read once and reused by the identity-backed cases below; only
            // the exact Started state counts as running.
            boolean isServerRunning = false;
            String serverState = StateManager.getInstance().getServerState();
            if (serverState != null && serverState.equals(State.Started.toString()))
            {
               isServerRunning = true; 
            }
            
            // Always present in the result, whatever was requested; any host that is not Windows
            // is reported as PLATFORM_OSX.
            result.put("serverOsPlatform", (SystemUtils.IS_OS_WINDOWS ? "PLATFORM_WINDOWS" : "PLATFORM_OSX"));
            
            // Each property adds its own key; a name listed twice runs its case twice, and the
            // later put replaces the earlier value.
            for (AdminProperties.Property property : properties)
            {
                switch (property)
                {
                    case serverStatus:
                        // The status DTO is turned into JSON under "serverStatus"; a credential
                        // failure here aborts the whole request.
                        ServerStatus serverStatus = portfolioAdmin.getServerStatus(adminSession);
                        ServerStatusToJSONObject serverStatusMapper = new ServerStatusToJSONObject();
                        result.put("serverStatus", serverStatusMapper.map(serverStatus));
                        break;
                        
                    case licenses:
                        // The license array is wrapped as a list for the mapper and stored as a
                        // JSON array under "licenses".
                        License[] licenses = portfolioAdmin.listLicenses(adminSession);
                        LicensesToJSONArray licenseMapper = new LicensesToJSONArray();
                        result.put("licenses", licenseMapper.map(Arrays.asList(licenses)));
                        break;
                        
                    case loggingConfig:
                        LoggingConfig lc = portfolioAdmin.getLoggingConfiguration(adminSession);
                        LoggingConfigToJSONObject loggingConfigMapper = new LoggingConfigToJSONObject();
                        result.put("loggingConfig", loggingConfigMapper.map(lc));
                        break;

                    case globalStatistics:
                        // the identity service is not available if the server isn't running
                        if (isServerRunning)
                        {
                            // When the server is not running, or the proxy returns null, the key
                            // is left out rather than set to null.
                            dalveza.portfolio.server.dto.Attribute[] globalStats = identityProxy.getGlobalStatistics(identitySession);
                            if (globalStats != null)
                            {
                                JSONObject attributes = new JSONObject();
                                for (dalveza.portfolio.server.dto.Attribute a : globalStats)
                                {
                                    // Statistics are flattened into a name-to-value object; if two
                                    // attributes share a name, the later one wins.
                                    attributes.put(a.getName(), a.getValue());
                                }
                                result.put("globalStatistics", attributes);
                            }
                        }
                        break;
                        
                    case mediaEngines:
                        // the identity service is not available if the server isn't running
                        if (isServerRunning)
                        {
                            // Like globalStatistics, the key is left out entirely while the server
                            // is not running.
                            MediaEngine[] mediaEngines = identityProxy.listMediaEngines(identitySession);
                            MediaEnginesToJSONArray mediaEngineMapper = new MediaEnginesToJSONArray();
                            result.put("mediaEngines", mediaEngineMapper.map(Arrays.asList(mediaEngines)));
                        }
                        break;

                    case diagnosticDataStatus:
                        // The facade's diagnostic status is stored as returned, with no mapper.
                        result.put("diagnosticDataStatus", portfolioAdmin.getDiagnosticStatus(adminSession));
                        break;
                        
                    case directoryServiceDescription:
                        // Unlike globalStatistics and mediaEngines, this case calls the identity
                        // proxy whatever the server state, so a proxy failure here fails the whole
                        // request.
                        DirectoryServiceDescription[] services = identityProxy.getDirectoryServiceDescriptions(identitySession);
                        result.put("directoryServiceDescription", new DirectoryServiceDescriptionToJSONObject().map(services));
                        break;
                        
                    case ports:
                        // Ports come from SystemConfigurator, not from the facade, so this case
                        // uses no session; a null map leaves the key out, otherwise Jettison
                        // builds a JSON object from the name-to-port map.
                        Map<String,Integer> ports = SystemConfigurator.getPorts(); 
                        if (ports != null)
                        {
                            JSONObject portsJson = new JSONObject(ports);
                            result.put("ports", portsJson);
                        }
                        break;
                        
                    case backupsConfiguration:
                    	// The result key is "backupConfig", not the property name
                    	// backupsConfiguration, so clients must read that key.
                    	BackupConfig backupConfig = portfolioAdmin.getBackupConfig(adminSession);
                    	BackupConfigToJSONObject backupMapper = new BackupConfigToJSONObject();
                    	result.put("backupConfig", backupMapper.map(backupConfig));
                    	break;
                        
                    case backupRestoreStatus:
                    	// The current backup or restore progress is read through the facade and
                    	// mapped under "backupRestoreStatus".
                    	BackupRestoreStatus backupRestoreStatus = portfolioAdmin.getBackupRestoreStatus(adminSession);
                    	result.put("backupRestoreStatus", new BackupRestoreStatusToJSONObject().map(backupRestoreStatus));
                    	break;

                    case reachoutMessages:
                    	// Only messages targeted at "portfolio-admin" are included; the key is the
                    	// property's enum name, "reachoutMessages", and an empty list yields [].
                    	JSONArray ja = new JSONArray();
                    	ReachoutMessageToJSONObject reachoutMessageMapper = new ReachoutMessageToJSONObject();
                    	List<String> targetApps = Arrays.asList(new String[]{"portfolio-admin"});
                    	for (ServerProperties.ReachoutMessage rm : ReachoutMessagesManager.instance().getReachoutMessages(targetApps))
                    	{
                    		ja.put(reachoutMessageMapper.map(rm));
                    	}
                    	result.put(property.toString(), ja);
                    	break;
                    	
                    case globalSettings:
                        // Global settings are flattened name-to-value under the enum name
                        // "globalSettings"; a repeated attribute name keeps the last value.
                        Attribute[] settings = portfolioAdmin.getGlobalServerSettings(adminSession);
                        JSONObject json = new JSONObject();
                        for (Attribute a : settings)
                        {
                          json.put(a.getName(), a.getValue());
                        }
                    	result.put(property.toString(), json);
                    	break;

                    case emailServerConfiguration:
                        // The stored email configuration is mapped under
                        // "emailServerConfiguration".
                        EmailServerConfiguration emailConfig = portfolioAdmin.getEmailServerConfiguration(adminSession);
                        EmailConfigToJSONObject emailMapper = new EmailConfigToJSONObject();
                        result.put("emailServerConfiguration", emailMapper.map(emailConfig));
                        break;

                    case brandingSettings:
                        // Branding settings are read as an object and mapped under
                        // "brandingSettings".
                        BrandingSettings brandingSettings = portfolioAdmin.getBrandingSettingsAsObject(adminSession);
                        BrandingSettingsToJSONObject brandingMapper = new BrandingSettingsToJSONObject();
                        result.put("brandingSettings", brandingMapper.map(brandingSettings));
                        break;

                    // Properties that have no case here add nothing to the result.
                    default:
                        break;
                }                
            }
        }
        catch (InvalidCredentialsException e)
        {
            // A failure in any case aborts the whole request and discards the properties already
            // gathered.
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
        
        return result;
    }
    
    @POST
    @Path("/startServer")
    public void startServer(@QueryParam("session") String sessionId)
    {
        try
        {
            // Only credential errors are handled separately; every other failure becomes a generic
            // fault.
            portfolioAdmin.startServer(sessionId);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/stopServer")
    public void stopServer(@QueryParam("session") String sessionId)
    {
        try
        {
            portfolioAdmin.stopServer(sessionId);
            // Runs only after stopServer returns normally; identity-type sessions are then
            // invalidated, since identity calls need a running server, as the checks in
            // getAdminProperties also show.
            PortfolioAdminSessionFactory.getInstance().invalidateSessions(PortfolioAdminSessionFactory.SessionType.Identity);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/restartServer")
    public void restartServer(@QueryParam("session") String sessionId)
    {
        try
        {
            portfolioAdmin.restartServer(sessionId);
            // As in stopServer, identity-type sessions are invalidated only after the restart call
            // returns without throwing.
            PortfolioAdminSessionFactory.getInstance().invalidateSessions(PortfolioAdminSessionFactory.SessionType.Identity);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    
    @POST
    @Path("/diagnosticData")
    @Consumes(MediaType.APPLICATION_JSON)
    public void sendDiagnosticData(@QueryParam("session") String sessionId, JSONObject json)
    {
        try
        {
            // Missing fields become null; every failure, credential ones included, becomes a
            // generic fault.
            String accountName = json.optString("accountName", null);
            String contactName = json.optString("contactName", null);

            String techSupportTicketNum = json.optString("techSupportTicketNum", null);
            String zipFilePath =  json.optString("zipFilePath", null);
            
            portfolioAdmin.sendDiagnosticInfo(sessionId, accountName, contactName, techSupportTicketNum, zipFilePath);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/certificate/create-request")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response createCertificateRequest(@QueryParam("session") String sessionId, JSONObject requestData)
    {
        try 
        {
            // The admin session is validated first, so certificate work starts only for a valid
            // session.
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
            // CertificateManager turns the JSON into request data and generates the request; the
            // bytes go back as a file download.
            byte[] certRequestBytes = CertificateManager.instance().createCertificateRequest(CertificateManager.jsonToCertificateRequestData(requestData));
            return getCertRequestResponse(certRequestBytes);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @GET
    @Path("/certificate/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCertificateRequestInfo(@QueryParam("session") String sessionId)
    {
        try 
        {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
            // Both parts are optional: "request" appears when pending request data exists and
            // "certificate" when certificate info exists; with neither the response is {}.
            CertificateManager.CertificateRequestData data = CertificateManager.instance().getCertificateRequestData();
            JSONObject result = new JSONObject();
            if (data != null)
            {
                result.put("request", CertificateManager.certificateRequestDataToJsonObject(data));
            }
            CertificateManager.CertificateInfo info = CertificateManager.instance().getCertificateInfo();
            if (info != null)
            {
                result.put("certificate", info.toJson());
            }
            return result;
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET    
    @Path("/certificate/request")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getCertificateRequest(@QueryParam("session") String sessionId)
    {
        try
        {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
            byte[] certRequestBytes = CertificateManager.instance().getCertificateRequest();
            // With no stored request the endpoint answers a bare 404 rather than a fault.
            if (certRequestBytes == null)
            {
                return Response.status(404).build();
            }
            return getCertRequestResponse(certRequestBytes);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @DELETE
    @Path("/certificate/request")
    public void deleteCertificateRequest(@QueryParam("session") String sessionId)
    {
        try
        {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
            // Removes the stored certificate request once the session has been validated.
            CertificateManager.instance().deleteCertificateRequest(false);
        }
        catch ( InvalidCredentialsException e )
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @Deprecated
    @POST
    @Path("/certificate/request/_delete")
    public void deleteCertificateRequest_POST(@QueryParam("session") String sessionId)
    {
        // POST alias of the DELETE endpoint, with the same session check and behaviour.
        deleteCertificateRequest(sessionId);
    }
    
    
    private static String getExtension(FormDataContentDisposition disp)
    {
        // Returns null when the part or its file name is absent; otherwise the extension from
        // PortfolioPath, lower-cased, so the checks below ignore case.
        if ( disp == null || disp.getFileName() == null )
        {
            return null;
        }
        return PortfolioPath.getExtensionFromFilename(disp.getFileName()).toLowerCase();
    } 
    
    private static void validateCertificateImportExtensions(FormDataContentDisposition certificateDisposition, FormDataContentDisposition intermediate1Disposition, FormDataContentDisposition intermediate2Disposition, FormDataContentDisposition rootCertificateDisposition, String certificatePassword) throws DamEspException
    {
        String certificateExt = getExtension(certificateDisposition);
        String intermediate1Ext = getExtension(intermediate1Disposition);
        String intermediate2Ext = getExtension(intermediate2Disposition);
        String rootCertificateExt = getExtension(rootCertificateDisposition);

        // Rules by certificate type: an extension that is not a certificate fails at once; PEM
        // needs a root certificate part, and every PEM chain part that is present must also be
        // PEM; PKCS12 needs a password. A certificate extension that is neither PEM nor PKCS12
        // passes with no further checks.
        if (!CertificateManager.isCertificate(certificateExt))
        {
            throw new DamEspException(FaultCode.InvalidParameters, "no certificate filename");            
        }
        else if (CertificateManager.isPem(certificateExt))
        {
            // A missing root part is reported before any extension check on the chain.
            if (rootCertificateDisposition == null)
            {
                throw new DamEspException(FaultCode.InvalidParameters, "rootCertificate must be present for pem encoded certificates");
            }
            if (intermediate1Disposition != null)
            {
                if (!CertificateManager.isPem(intermediate1Ext))
                {
                    // The message lists the accepted extensions from kPemCertificateExtensions,
                    // joined with commas.
                    throw new DamEspException(FaultCode.InvalidParameters, "intermediate1 filename must have extension " + String.join(",", CertificateManager.kPemCertificateExtensions));
                }
            }
            if (intermediate2Disposition != null)
            {
                if (!CertificateManager.isPem(intermediate2Ext))
                {
                    throw new DamEspException(FaultCode.InvalidParameters, "intermediate2 filename must have extension " + String.join(",", CertificateManager.kPemCertificateExtensions));
                }
            }
            if (!CertificateManager.isPem(rootCertificateExt))
            {
                throw new DamEspException(FaultCode.InvalidParameters, "rootCertificate filename must have extension " + String.join(",", CertificateManager.kPemCertificateExtensions));
            }
        }
        else if (CertificateManager.isPKCS12(certificateExt))
        {
            // Only a null password is rejected; an empty string passes this check.
            if ( certificatePassword == null )
            {
                throw new DamEspException(FaultCode.InvalidParameters, "PKCS12 certificates require a password");
            }
        }
    }
    
    @POST
    @Path("/certificate/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response importCertificate
    (    
          @QueryParam("session") String sessionId
        , @QueryParam("flash") String flash
        , @FormDataParam("certificate") File certificateFile
        , @FormDataParam("certificate") FormDataContentDisposition certificateDisposition 
        , @FormDataParam("intermediate1") File intermediate1File
        , @FormDataParam("intermediate1") FormDataContentDisposition intermediate1Disposition 
        , @FormDataParam("intermediate2") File intermediate2File
        , @FormDataParam("intermediate2") FormDataContentDisposition intermediate2Disposition 
        , @FormDataParam("rootCertificate") File rootCertificateFile 
        , @FormDataParam("rootCertificate") FormDataContentDisposition rootCertificateDisposition 
        , @FormDataParam("certificatePassword") String certificatePassword
    )
    {
        try
        {
            // Required parts are checked first: the main certificate must be present, and
            // intermediate2 is accepted only together with intermediate1.
            ValidationUtils.checkNullParameter(certificateFile, "certificateFile");
            if ( intermediate2File != null )
            {
                ValidationUtils.checkNullParameter(intermediate1File, "intermediate1File");
            }
            // Extension checks run before the session check, so a wrongly named upload is reported
            // even when the session is invalid.
            validateCertificateImportExtensions(certificateDisposition, intermediate1Disposition, intermediate2Disposition, rootCertificateDisposition, certificatePassword);
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
            // Each optional part becomes CertificateFileData only when its file is present,
            // keeping the uploaded file name; absent parts are passed as null and the password as
            // given.
            CertificateManager.instance().importCertificate
            (
                new CertificateManager.CertificateFileData(certificateFile, certificateDisposition.getFileName())
                , intermediate1File == null ? null : new CertificateManager.CertificateFileData(intermediate1File, intermediate1Disposition.getFileName())
                , intermediate2File == null ? null : new CertificateManager.CertificateFileData(intermediate2File, intermediate2Disposition.getFileName())
                , rootCertificateFile == null ? null : new CertificateManager.CertificateFileData(rootCertificateFile, rootCertificateDisposition.getFileName())
                , certificatePassword
            );
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (DamEspException e)
        {
            // A DamEspException yields a JSON error body instead of a fault. When flash has any
            // value, even an empty one, the status is 200; otherwise HttpUtils derives it from the
            // fault code.
            log.error("DamEspException importing certificate", e);
            return Response.status(flash != null ? 200 : HttpUtils.faultCodeToHttpStatus(e.getFaultCode())).entity(getErrorResponseContent(e)).type( MediaType.APPLICATION_JSON_TYPE ).build();            
        }
        catch (Exception e)
        {
            log.error("Exception importing certificate", e);
            throw new RestFault(e.getMessage());
        }
        // Success answers 204 No Content.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
    
    private static String getErrorResponseContent(DamEspException e) throws WebApplicationException {
        // Body shape: {"faultCode": "<FaultCode name>", "message": "<text>"}; if building it
        // fails, a 500 carrying the original exception's message is thrown.
        JSONObject errorResponse = new JSONObject();
        try
        {
            errorResponse.put("faultCode", e.getFaultCode().toString());
            errorResponse.put("message", e.getMessage()); 
        }
        catch (JSONException e2)
        {
            throw new WebApplicationException(e.getMessage(), 500);
        }
        return errorResponse.toString();
    }
    
    private static Response getCertRequestResponse(byte[] certRequest)
    {
        // Always named certreq.csr and sent with attachment disposition.
        return Response.ok(certRequest, MediaType.APPLICATION_OCTET_STREAM).header(CONTENT_DISPOSITION_HEADER, "attachment; filename=certreq.csr").build();
    }
    
    @GET
    @Path("/report/keyword-statistics")
    public Response assetCountForField(@Context UriInfo uriInfo) throws IOException
    {
        // Each report endpoint forwards the caller's raw query string unchanged to the matching
        // main-server report path; the fragment ends in "?" so the query can be appended directly.
        return handleReportResponse(uriInfo, "report/keyword-statistics?");
    }
    
    @GET
    @Path("/report/netpublish-usage")
    public Response netpublishUsageReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding as the keyword report, to report/netpublish-usage.
        return handleReportResponse(uriInfo, "report/netpublish-usage?");
    }

    @GET
    @Path("/report/netpublish-download-frequency")
    public Response netpublishDownloadFrequencyReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/netpublish-download-frequency.
        return handleReportResponse(uriInfo, "report/netpublish-download-frequency?");
    }

    @GET
    @Path("/report/asset-most-downloaded")
    public Response assetMostDownloadedReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/asset-most-downloaded.
        return handleReportResponse(uriInfo, "report/asset-most-downloaded?");
    }
    
    @GET
    @Path("/report/asset-most-previewed")
    public Response assetMostPreviewedReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/asset-most-previewed.
        return handleReportResponse(uriInfo, "report/asset-most-previewed?");
    }
    
    @GET
    @Path("/report/search-terms")
    public Response searchTermsReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/search-terms.
        return handleReportResponse(uriInfo, "report/search-terms?");
    }
    
    @GET
    @Path("/report/file-types")
    public Response fileTypesReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/file-types.
        return handleReportResponse(uriInfo, "report/file-types?");
    }
    
    @GET
    @Path("/report/asset-uploads")
    public Response assetUploadsReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/asset-uploads.
        return handleReportResponse(uriInfo, "report/asset-uploads?");
    }
    
    @GET
    @Path("/report/asset-deletions")
    public Response deletedByReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/asset-deletions.
        return handleReportResponse(uriInfo, "report/asset-deletions?");
    }
    
    @GET
    @Path("/report/asset-downloads")
    public Response downloadByReport(@Context UriInfo uriInfo) throws IOException
    {
        // Same forwarding, to report/asset-downloads.
        return handleReportResponse(uriInfo, "report/asset-downloads?");
    }
    
    private Response handleReportResponse(@Context UriInfo uriInfo, String urlFragment) throws IOException
    {
        String url = MainServerUtils.getServerBaseUri();
        url += urlFragment;
        // getRawQuery keeps the original percent-encoding, e.g. base + "report/search-terms?" +
        // "session=abc&term=a%20b".
        url += uriInfo.getRequestUri().getRawQuery();
                
        HttpGet request = new HttpGet(url);
        // The anonymous handler captures both the body text and the file name the main server
        // suggests, in fields inherited from MainServerUtils.ResponseHandler that are read once
        // executeRequest returns.
        MainServerUtils.ResponseHandler handler = new MainServerUtils.ResponseHandler()
        {
            @Override
            public void handleResponse(HttpResponse response) throws Exception
            {
                // checkResponse throws for an upstream status of 400 or more, so error responses
                // never reach the header parsing.
                textResponse = (String)checkResponse(response);
                Header contentDisposition = response.getFirstHeader(CONTENT_DISPOSITION_HEADER);
                if (null != contentDisposition)
                {
                    // Only the first element of the header is examined: "attachment;
                    // filename=report.tsv" gives "report.tsv".
                    HeaderElement[] headerElements = contentDisposition.getElements();
                    if (headerElements.length > 0)
                    {
                        NameValuePair filenameParam = headerElements[0].getParameterByName("filename");
                        if (null != filenameParam)
                        {
                            filename = filenameParam.getValue();
                        }                        
                    }
                }
            }
        };
        // The handler's textResponse and filename are read right after this call to build the
        // reply.
        MainServerUtils.executeRequest(request, handler);
        
        // Always answered as tab-separated values in an attachment; the file name is wrapped in
        // double quotes and is whatever the handler captured.
        Response response = Response.ok(handler.textResponse).type("text/tab-separated-values").header(CONTENT_DISPOSITION_HEADER, "attachment; filename=\"" + handler.filename + "\"").build();
        return response;
    }
    
    @GET
    @Path("/netpublish/server/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject netpublishServerStatus(@QueryParam("session") String sessionId)
    {
        // encodeQueryValue turns a null session into the text "null" before the request is
        // forwarded.
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/server/status?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        // The upstream text is parsed; text that is not a JSON object becomes a 500.
        return textToJSONObject(handler.textResponse);
    }
    
    @GET
    @Path("/netpublish/site")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray netpublishGetSites(@QueryParam("session") String sessionId)
    {
        // Same forwarding scheme; the upstream text must be a JSON array.
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/site?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONArray(handler.textResponse);
    }
    
    @PUT
    @Path("/netpublish/site/{site_id}/setEnabled")
    public void setSiteEnabled(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId, @QueryParam("enabled") Boolean enabled)
    {
        // siteId is encoded as a path segment, so a space becomes %20; enabled is appended through
        // string concatenation, so a missing flag is sent as "enabled=null".
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/site/" + encodePathSegment(siteId) + "/setEnabled?session=" + encodeQueryValue(sessionId) + "&enabled=" + enabled;
        MainServerUtils.executeRequest(new HttpPut(url), new AdminBasicResponseHandler());
    }
    
    @DELETE
    @Path("/netpublish/site/{site_id}")
    public void netpublishDeleteSite(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId)
    {
        // Forwarded as DELETE; only checkResponse's error handling applies to the answer.
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/site/" + encodePathSegment(siteId) + "?session=" + encodeQueryValue(sessionId);
        HttpDelete request = new HttpDelete(url);
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @PUT
    @Path("/netpublish/site/{site_id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateSite(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId, JSONObject jsonSite)
    {
        // Forwarded as PUT with the site JSON as a UTF-8 body and an explicit JSON Content-Type;
        // the upstream answer is parsed back into a JSONObject.
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/site/" + encodePathSegment(siteId) + "?session=" + encodeQueryValue(sessionId);
        HttpPut request = new HttpPut(url);
        try
        {
            request.setEntity(new StringEntity(jsonSite.toString(), "UTF-8"));
        }
        catch (Exception ignored) {}
        request.addHeader("Content-Type", "application/json");
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONObject(handler.textResponse);
    }
    
    @GET
    @Path("/netpublish/site/{site_id}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listUsersForSite(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId)
    {
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/site/" + encodePathSegment(siteId) + "/users?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        // The upstream array is returned with Cache-Control and Expires headers that tell caches
        // not to reuse this response.
        return Response.ok(textToJSONArray(handler.textResponse)).type("application/json").header("Cache-Control", "no-cache, no-store, must-revalidate").header("Expires", "-1").build();
    }
    
    @PUT
    @Path("/netpublish/site/{site_id}/enableSiteAccess")
    @Consumes(MediaType.APPLICATION_JSON)
    public void enableSiteAccess(@PathParam("site_id") String siteId, @QueryParam("session") String sessionId, JSONArray listOfUserStatus)
    {
        // The user-status array is forwarded unchanged as the body of a PUT.
        String url = MainServerUtils.getServerBaseUri() + kNetpublishAdminBase + "/site/" + encodePathSegment(siteId) + "/enableSiteAccess?session=" + encodeQueryValue(sessionId);
        HttpPut request = new HttpPut(url);
        try
        {
            request.setEntity(new StringEntity(listOfUserStatus.toString(), "UTF-8"));
        }
        catch (Exception ignored) {}
        request.addHeader("Content-Type", "application/json");
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    private static String encodeQueryValue(String value)
    {
        try
        {
            // String.valueOf turns null into "null"; URLEncoder uses form encoding, so "a b&c"
            // becomes "a+b%26c".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (Exception e)
        {
            // UTF-8 is a standard charset, so this branch wraps a checked exception that the
            // encode call declares.
            throw new IllegalArgumentException("error encoding URL parameter", e);
        }
    }
    
    private static String encodePathSegment(String value)
    {
        // Form encoding writes spaces as "+", which a path would read as a literal plus, so "My
        // Site" becomes "My%20Site"; a "+" in the input was already encoded as %2B and is left
        // alone.
        return encodeQueryValue(value).replace("+", "%20");
    }
    
    private static String[] jsonArrayToStringArray(JSONArray t) throws JSONException
    {
       // The result has the same length as the array, and getString reads each element in order.
       String[] result = new String[t.length()];
       for (int i = 0; i < result.length; i++)
       {
         result[i] = t.getString(i);
       }
       return result;
    }
    
    /**
     * Keeps the upstream body as text after checkResponse has raised any error status; used by the
     * forwarding methods that return parsed JSON.
     */
    private static class AdminTextResponseHandler extends MainServerUtils.ResponseHandler
    {
        @Override
        public void handleResponse(HttpResponse response) throws Exception {
            textResponse = (String)checkResponse(response);
        }
    }


    /**
     * For forwarded calls whose body is not needed; it still runs checkResponse so upstream errors
     * reach the client.
     */
    private static class AdminBasicResponseHandler extends MainServerUtils.ResponseHandler
    {
        @Override
        public void handleResponse(HttpResponse response) throws Exception
        {
            checkResponse(response);
        }
    }

    private static JSONObject licensingInfoToJSONObject(LicensingInfo licensingInfo) throws JSONException
    {
        JSONObject result = new JSONObject();
        // Serial numbers become a JSON array; maintenanceEndDate is added only when present and is
        // formatted by DateUtils.
        result.put("serialNumbers", new JSONArray(licensingInfo.getSerialNumbers()));
        Date maintenanceEndDate = licensingInfo.getMaintenanceEndDate();
        if ( maintenanceEndDate != null )
        {
            result.put("maintenanceEndDate", DateUtils.dateToString(maintenanceEndDate, false));
        }
        return result;
    }
    
    private static JSONObject textToJSONObject(String text)
    {
        try
        {
            // Any parse failure becomes a 500 WebApplicationException that carries the cause.
            return new JSONObject(text);
        }
        catch (Exception e)
        {
            throw new WebApplicationException(e, 500);
        }
    }

    private static JSONArray textToJSONArray(String text)
    {
        try
        {
            // Array counterpart of textToJSONObject, with the same 500 on any parse failure.
            return new JSONArray(text);
        }
        catch (Exception e)
        {
            throw new WebApplicationException(e, 500);
        }
    }
    
    public static JsonNode getJsonNodeFromString(String json) throws JsonProcessingException, IOException
    {
        ObjectMapper m = new ObjectMapper();
        // A new Jackson ObjectMapper parses the text into a tree on each call.
        JsonNode rootNode = m.readTree(json);
        return rootNode;
    }    
    
    
    public static Object checkResponse(HttpResponse response) throws IOException
    {
        String stringResult = null;
        byte[] binaryResult = null;
        if ( response == null )
        {
            // A null response yields a plain 500 with no body.
            throw new WebApplicationException(500);
        }
        HttpEntity entity = response.getEntity();
        if ( entity != null )
        {
            Header contentType = response.getFirstHeader("Content-Type");
            // Only the exact header value "application/octet-stream" selects binary; a value with
            // parameters such as "; charset=" does not match and is read as text.
            if ( "application/octet-stream".equals(contentType.getValue()) )
            {
                binaryResult = EntityUtils.toByteArray(entity);
            }
            else
            {
                try
                {
                    // Text is decoded as UTF-8 whatever charset is declared; a decoding failure is
                    // logged and leaves the text null.
                    stringResult = EntityUtils.toString(entity, "UTF-8");
                }
                catch (Exception e)
                {
                    log.error("unable to produce string from utf-8 content", e);
                }
            }
        }
        int    statusCode = response.getStatusLine().getStatusCode();
        // A status of 400 or more becomes a WebApplicationException with the same status and a
        // plain-text body of the upstream text or "no message": an upstream 403 with "denied"
        // reaches the client as 403 text/plain "denied"; a binary error body is reported as "no
        // message".
        if (statusCode >= 400)
        {
            throw new WebApplicationException(Response.status(statusCode).type(MediaType.TEXT_PLAIN_TYPE).entity((stringResult != null ? stringResult : "no message")).build());                
        }
        // Text wins over bytes; with no entity both stay null and null is returned.
        return stringResult == null ? binaryResult : stringResult;
    }

    @GET
    @Path("/catalog-template")
    public JSONArray getCatalogTemplates(@QueryParam("session") String sessionId, @QueryParam("locale") String locale)
    {
        try
        {
            // Catalog types for the given locale come from the identity proxy and are mapped to an
            // array; any failure becomes a generic fault.
            CatalogType[] types = identityProxy.listCatalogTypes(sessionId, locale);
            return new CatalogTypesToJSONArray().map(types);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/catalog-template")
    public void createCatalogTemplate(@QueryParam("session") String sessionId, @QueryParam("catalog_id") String catalogId, @QueryParam("name") String name)
    {
        String encodedName = "";
        try 
        {
            // Unlike encodeQueryValue, a null name is not turned into "null": URLEncoder.encode
            // throws, and that surfaces as IllegalArgumentException.
            encodedName = URLEncoder.encode(name, "UTF-8");
        }
        catch (Exception e) 
        {
            throw new IllegalArgumentException("error encoding URL parameter", e);
        }
                
        // Exposed as POST, but forwarded to the main server as a PUT on catalog-template with
        // session, catalog_id and name as query values.
        String url = MainServerUtils.getServerBaseUri() + "catalog-template?session=" + encodeQueryValue(sessionId) + "&catalog_id=" + encodeQueryValue(catalogId) + "&name=" + encodedName;
        
        HttpPut request = new HttpPut(url);
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @POST
    @Path("/catalog-template/rename/{template_id}")
    public void renameCatalogTemplate(@PathParam("template_id") String templateId, @QueryParam("newName") String newName, @QueryParam("session") String sessionId)
    {
        String encodedName = "";
        try 
        {
            // Same direct encoding as createCatalogTemplate, so a null newName ends in
            // IllegalArgumentException.
            encodedName = URLEncoder.encode(newName, "UTF-8");
        }
        catch (Exception e) 
        {
            throw new IllegalArgumentException("error encoding URL parameter", e);
        }
        
        // The template id is encoded as a path segment and the rename is forwarded as POST.
        String url = MainServerUtils.getServerBaseUri() + "catalog-template/rename/" + encodePathSegment(templateId) + "?session=" + encodeQueryValue(sessionId) + "&newName=" + encodedName;
        HttpPost request = new HttpPost(url);
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @GET
    @Path("/catalog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCatalogs(@QueryParam("session") String sessionId)
    {
        // The catalog list comes from the identity URI, while most catalog forwards use the base
        // URI.
        String url = MainServerUtils.getServerIdentityUri() + "catalog?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        
        return textToJSONArray(handler.textResponse);
    }

    @POST
    @Path("/catalog")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createCatalog(@QueryParam("session") String sessionId, @QueryParam("addAdminUser") boolean addAdminUser, @QueryParam("createWatchFolder") boolean createWatchFolder, @QueryParam("createDiskPreviewSettings") boolean createDiskPreviewSettings, @QueryParam("watchFolderNamePartFiles") String watchFolderNamePartFiles, JSONObject json)
    {
        try
        {
            // The body maps to a Catalog that the proxy creates; the returned catalog replaces the
            // local one, so later steps use the stored name and id.
            Catalog catalog = new JSONObjectToCatalog().map(json);
            catalog = identityProxy.createCatalog(sessionId, catalog, addAdminUser);
            String catalogName = catalog.getName();
            
            
            if ( createWatchFolder )
            {
                // create auto create watch folder
                String autoSyncRootPath = GlobalSettingsManager.getAutoSyncHomeFolder();
                // Example with "/" as separator: root "/Volumes/AutoSync", catalog "Photos" and
                // part "Files" give "/Volumes/AutoSync/Photos Files".
                String path = autoSyncRootPath+ File.separator + catalogName + " " + watchFolderNamePartFiles;
                WatchFolder wf = WatchFolder.makeDefaultWatchFolder(path);
                // The watch folder is attached by catalog name.
                identityProxy.addWatchFolder(sessionId, catalogName, wf, true);
            }
            if (createDiskPreviewSettings)
            {
                // create disk preview settings
                String previewFolderPath = GlobalSettingsManager.getSavePreviewsFolder();
                // Example with "/" as separator: preview folder "/Previews" and catalog "Photos"
                // give "/Previews/Photos_previews"; the settings are attached by catalog id, not
                // by name.
                String path = previewFolderPath + File.separator + catalogName + "_previews";
                DiskPreviewInfo dpi = DiskPreviewInfo.makeDefaultDiskPreviewInfo(path);
                identityProxy.setDiskPreviewInfo(sessionId, catalog.getCatalogId(), dpi, true);
            }
            // The created catalog, as the proxy returned it, is the response.
            JSONObject result = new CatalogToJSONObject().map(catalog);
            return result;
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch(Exception e)
        {
            // Any failure other than a credential error, including one after creation while adding
            // the watch folder or preview settings, reports UnexpectedError; nothing here removes
            // a catalog already created.
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }
    
    @PUT
    @Path("/catalog/{catalog_id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateCatalogName(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject json)
    {
        try
        {
            // The catalog is built entirely from the body and sent to the proxy's updateDatabase;
            // the stored result is echoed. Credential and authorization failures both become
            // InvalidCredentials.
            Catalog catalog = new JSONObjectToCatalog().map(json);
            Catalog c = identityProxy.updateDatabase(sessionId, catalog);
            return new CatalogToJSONObject().map(c);
        }
        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @DELETE
    @Path("/catalog/{catalog_name}")
    public void deleteCatalog(@QueryParam("session") String sessionId, @PathParam("catalog_name") String catalogName)
    {
        try
        {
            // The catalog to delete is named by the path segment.
            identityProxy.deleteCatalog(sessionId, catalogName);
        }
        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @PUT
    @Path("/catalog/{catalog_id}/cataloging-options")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateCatalogingOptions(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject json)
    {
        try
        {
            CatalogingOptions ca = new CatalogingOptions();
            // Absent keys default to 0 and false, so a body with neither key sends 0 and false to
            // the proxy.
            long flags = json.optLong("keywordsFromPathStyle", 0);
            ca.setKeywordsFromPathStyle(flags);

            boolean ci = json.optBoolean("useConstrainedIngest", false);
            ca.setUseConstrainedIngest(ci);

            identityProxy.updateCatalogingOptions(sessionId, catalogId, ca);
        }
        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @GET
    @Path("/catalog/membership")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUserCatalogInfoForCatalogs(@QueryParam("session") String sessionId, @QueryParam("catalog_names") String catalogNames)
    {
        // A missing catalog_names gives an empty array; "a,b" gives {"a","b"}.
        String[] names = new String[0];
        if (catalogNames != null)
        {
            names = catalogNames.split(",");
        }
        try
        {
            UserCatalogInfo[] userCatalogInfos = identityProxy.getUserCatalogInfoForCatalogs(sessionId, names);
            return new UserCatalogInfosToJSONArray().map(userCatalogInfos);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            // Every failure is wrapped whole with RestFault(e), keeping the exception rather than
            // only its message.
            throw new RestFault(e);
        }
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/catalog/membership")
    public void addOrUpdateUserCatalogInfo(@QueryParam("session") String sessionId, JSONArray json)
    {
        try
        {
            // The array maps to UserCatalogInfo entries, which the proxy adds or updates in one
            // call.
            UserCatalogInfo[] infos = new JSONArrayToUserCatalogInfos().map(json);
            identityProxy.addOrUpdateUserCatalogInfo(sessionId, infos);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/catalog/{catalog_name}/membership")
    public void removeUsersFromCatalog(@QueryParam("session") String sessionId, @PathParam("catalog_name") String catalogName, JSONArray json)
    {
        try
        {
            // A missing body leaves userNames null and that null is passed on; each element is
            // stringified, so 5 becomes "5".
            String[] userNames = null;
            if (json != null)
            {
                userNames = new String[json.length()];
                for (int i = 0; i < json.length(); i++)
                {
                    userNames[i] = json.get(i).toString();
                }
            }
            identityProxy.removeUsersFromCatalog(sessionId, catalogName, userNames);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user")
    public JSONArray getUsers(@QueryParam("session") String sessionId, @QueryParam("catalog_name") String catalogName) throws Exception
    {
        try
        {
            // If the resource is invoked without a catalog name, all users are returned.
            if (catalogName == null) catalogName = "*";
            // The proxy's users are mapped to a JSON array for the response.
            User[] users = identityProxy.listUsers(sessionId, catalogName, new String[]{"*"});
            return new UsersToJSONArray().map(users);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user")
    public JSONArray updateUsers(@QueryParam("session") String sessionId, JSONArray json) throws Exception
    {
        try
        {
            // Users are mapped from the body, and the proxy's returned users, not the input, are
            // echoed.
            User[] users = new JSONArrayToUsers().map(json);
            users = identityProxy.updateUsers(sessionId, users);
            return new UsersToJSONArray().map(users);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user")
    public JSONObject createUser(@QueryParam("session") String sessionId, JSONObject json) throws Exception
    {
        try
        {
            // The created user, as returned by the proxy, is mapped back into the response.
            User user = new JSONObjectToUser().map(json);
            user = identityProxy.createUser(sessionId, user);
            return new UserToJSONObject().map(user);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/user")
    public void deleteUser(@QueryParam("session") String sessionId, JSONObject json) throws Exception
    {
        try
        {
            // "users" is required: getJSONArray throws when it is missing, and that becomes a
            // fault. "cleanup_tokens" is optional and is sent as an empty array when absent.
            JSONArray users = json.getJSONArray("users");
            JSONArray cleanupTokens = json.optJSONArray("cleanup_tokens");
            ArrayList<String> userArray = new ArrayList<String>();
            for (int i = 0; i< users.length(); i++)
            {
                userArray.add(users.getString(i));
            }
            ArrayList<String> cleanupTokenArray = new ArrayList<String>();
            if (cleanupTokens != null)
            {
                for (int i = 0; i < cleanupTokens.length(); i++)
                {
                    cleanupTokenArray.add(cleanupTokens.getString(i));
                }
            }
            
            identityProxy.deleteUsers(sessionId, userArray.toArray(new String[0]), cleanupTokenArray.toArray(new String[0]));
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    @POST
    @Path("/directory-service/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createDirectoryServiceDescription(@QueryParam("session") String sessionId, JSONObject json)
    {
        // Create and update share setDirectoryServiceDescription, which differs only in the proxy
        // call.
        return setDirectoryServiceDescription(sessionId, json, true);
    }
    
    @PUT
    @Path("/directory-service/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateDirectoryServiceDescription(@QueryParam("session") String sessionId, JSONObject json)
    {
        // Update variant of the shared path.
        return setDirectoryServiceDescription(sessionId, json, false);
    }
    
    private JSONObject setDirectoryServiceDescription(String sessionId, JSONObject json, boolean isCreate)
    {
        try
        {
            DirectoryServiceDescription desc = new JSONObjectToDirectoryServiceDescription().map(json);
            // isCreate chooses the proxy call; the single result is wrapped in a one-element array
            // because DirectoryServiceDescriptionToJSONObject maps arrays, the same mapper the
            // admin-properties response uses.
            DirectoryServiceDescription result = isCreate ? identityProxy.createDirectoryService(sessionId, desc) : identityProxy.updateDirectoryService(sessionId, desc);
            JSONObject ret = new DirectoryServiceDescriptionToJSONObject().map(new DirectoryServiceDescription[]{result});
            return ret;
            
        }
        catch (Exception e)
        {
            // Every failure, credential ones included, is wrapped whole.
            throw new RestFault(e);
        }
    }
    
    @DELETE
    @Path("/directory-service/{uuid}")
    public void deleteDirectoryServiceDescription(@QueryParam("session") String sessionId, @PathParam("uuid") String uuid)
    {
        try
        {
            // The service is deleted by the uuid in the path.
            identityProxy.deleteDirectoryService(sessionId, uuid);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET
    @Path("/directory-service/{uuid}/items")
    public JSONArray queryDirectoryService(@PathParam("uuid") String uuid, @QueryParam("session") String sessionId, @QueryParam("searchBase") String searchBase, @QueryParam("searchFilter") String searchFilter, @QueryParam("searchScope") String searchScope)
    {
        // The query is three attributes named searchBaseDN, searchFilter and searchScope; missing
        // query parameters are passed as null values.
        List<dalveza.portfolio.server.dto.Attribute> searchCriteria = new ArrayList<>();
        searchCriteria.add(new dalveza.portfolio.server.dto.Attribute("searchBaseDN", searchBase));
        searchCriteria.add(new dalveza.portfolio.server.dto.Attribute("searchFilter", searchFilter));
        searchCriteria.add(new dalveza.portfolio.server.dto.Attribute("searchScope", searchScope));
        // Only these twelve attribute names are requested, so result items carry no other
        // attributes.
        String[] restrictAttrs = new String [] {"name", "cn", "objectClass", "sAMAccountName", "mail", "userPrincipalName", "apple-group-realname", "memberUid", "uid", "apple-user-mailattribute", "apple-group-nestedgroup", "apple-generateduid"};
        try
        {
            DirectoryServiceQueryResult result = identityProxy.queryDirectoryService(sessionId, uuid, searchCriteria, restrictAttrs);
            List<DirectoryServiceQueryResultItem> items = result.getItems();
            // Null items are replaced by an empty list, so the response is [] rather than a
            // failure.
            if (items == null)
            {
                items = new ArrayList<DirectoryServiceQueryResultItem>();
            }
        
            DirectoryServiceQueryResultItemsToJSONArray mapper = new DirectoryServiceQueryResultItemsToJSONArray();
            return mapper.map(items);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET
    @Path("/directory-service/{uuid}/mappings")
    public JSONArray getIdentityMappings(@PathParam("uuid") String uuid, @QueryParam("session") String sessionId)
    {
        try
        {
            // The mappings for the service uuid are mapped to a JSON array.
            IdentityMapping[] mappings = identityProxy.getIdentityMappingsForService(sessionId, uuid);
            IdentityMappingsMapper.toJson mapper = new IdentityMappingsMapper.toJson();
            JSONArray result = mapper.map(mappings);
            return result;
            
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/directory-service/{uuid}/mappings")
    public JSONArray addIdentityMappings(@PathParam("uuid") String uuid, @QueryParam("session") String sessionId, JSONArray mappings)
    {
        try
        {
            // The incoming array maps to IdentityMapping entries and is passed as a list; the
            // mappings the proxy returns are echoed.
            IdentityMapping[] newMappings = identityProxy.createIdentityMappings(sessionId, Arrays.asList(new IdentityMappingsMapper.fromJson().map(mappings)));
            return new IdentityMappingsMapper.toJson().map(newMappings);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @PUT
    @Path("/directory-service/{uuid}/mappings/{mapping_id}")
    public void updateIdentityMapping(@PathParam("uuid") String uuid, @PathParam("mapping_id") String mappingId, @QueryParam("session") String sessionId, JSONObject json)
    {
        try
        {
            IdentityMapping mapping = new IdentityMappingMapper.fromJson().map(json);
            // The ids from the path overwrite any ids in the body, so the stored mapping always
            // matches the URL.
            mapping.setUuid(mappingId);
            mapping.setIdentityServiceUuid(uuid);
            identityProxy.updateIdentityMapping(sessionId, mapping);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/directory-service/{uuid}/mappings/_sync")
    public void syncMappings(@PathParam("uuid") String uuid, @QueryParam("session") String sessionId)
    {
        try
        {
            // Workgroups are brought in line with the service's mappings through the proxy.
            identityProxy.updateWorkgroupsFromMappings(sessionId, uuid);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/catalog-template/{template_id}")
    public void deleteCatalogTemplate(@PathParam("template_id") String templateId, @QueryParam("_method") String method, @QueryParam("session") String sessionId)
    {
        // Lets clients that cannot send DELETE delete a template: only a _method of exactly
        // "DELETE" deletes; any other value, or none, does nothing and still succeeds.
        if (null != method && method.equals("DELETE"))
        {
            doDeleteCatalogTemplate(sessionId, templateId);
        }
    }

    @DELETE
    @Path("/catalog-template/{template_id}")
    public void deleteCatalogTemplateDelete(@PathParam("template_id") String templateId, @QueryParam("session") String sessionId)
    {
        // Plain DELETE route to the same deletion.
        doDeleteCatalogTemplate(sessionId, templateId);
    }

    private void doDeleteCatalogTemplate(String sessionId, String templateId)
    {
        // Forwarded as DELETE with the template id encoded as a path segment.
        String url = MainServerUtils.getServerBaseUri() + "catalog-template/" + encodePathSegment(templateId) + "?session=" + encodeQueryValue(sessionId);
        HttpDelete request = new HttpDelete(url);
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @PUT
    @Path("/catalog/{catalog_id}/smart-keywords-settings")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateSmartKeywordsSettings(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject settings)
    {
        // Forwarded as PUT with the settings as a UTF-8 JSON body.
        String url = MainServerUtils.getServerBaseUri() + "catalog/" + encodePathSegment(catalogId) + "/smart-keywords-settings?session=" + encodeQueryValue(sessionId);
        HttpPut request = new HttpPut(url);
        try
        {
            request.setEntity(new StringEntity(settings.toString(), "UTF-8"));
        }
        catch (Exception ignored) {}
        request.addHeader("Content-Type", "application/json");
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @POST
    @Path("/catalog/{catalog_id}/smart-keywords-settings")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateSmartKeywordsSettings_post(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject settings)
    {
        // POST alias with identical behaviour.
        updateSmartKeywordsSettings(sessionId, catalogId, settings);
    }
    
    @PUT
    @Path("/catalog/{catalog_id}/disk-preview-info")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setDiskPreviewInfo(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject info)
    {
        // Forwarded as PUT with the preview info as a UTF-8 JSON body.
        String url = MainServerUtils.getServerBaseUri() + "catalog/" + encodePathSegment(catalogId) + "/disk-preview-info?session=" + encodeQueryValue(sessionId);
        HttpPut request = new HttpPut(url);
        try
        {
            request.setEntity(new StringEntity(info.toString(), "UTF-8"));
        }
        catch (Exception ignored) {}
        request.addHeader("Content-Type", "application/json");        
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }

    @GET
    @Path("/catalog/{catalog_id}/field-definition")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFieldDefinitions(@QueryParam("session") String sessionId, @QueryParam("predefined_values") Boolean getPredefinedValues, @PathParam("catalog_id") String catalogId)
    {
        String url = MainServerUtils.getServerBaseUri() + "catalog/" + encodePathSegment(catalogId) + "/field-definition/?session=" + encodeQueryValue(sessionId);
        // A missing predefined_values is sent as "false"; true gives "&predefined_values=true".
        url += "&predefined_values=" + (getPredefinedValues == null ? "false" : getPredefinedValues.toString());
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONArray(handler.textResponse);
    }
    
    @POST
    @Path("/catalog/{catalog_id}/field-definition")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray addFieldDefinitions(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONArray json) throws Exception
    {
        // There is no try here, so mapper or proxy exceptions leave the method as thrown rather
        // than as RestFault.
        FieldDefinition[] fieldDefs = identityProxy.addFieldDefinitions(sessionId, catalogId, new JSONArrayToFieldDefinitions().map(json));
        // LinkedHashSet keeps the proxy's order but drops entries that compare equal.
        return new FieldDefinitionsToJSONArray().map(new java.util.LinkedHashSet<>(Arrays.asList(fieldDefs)));
    }
    
    @PUT
    @Path("/catalog/{catalog_id}/field-definition")
    public void updateFieldDefinitions(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONArray json) throws Exception
    {
        try
        {
            // The definitions map from the body and replace the catalog's definitions through the
            // proxy.
            FieldDefinition[] fieldDefs = new JSONArrayToFieldDefinitions().map(json);
            identityProxy.updateFieldDefinitions(sessionId, catalogId, fieldDefs);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    @DELETE
    @Path("/catalog/{catalog_id}/field-definition/{field_ids}")
    public void removeFieldDefinitions(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("field_ids") String fieldIdList)
    {
        try
        {   
            // A missing list gives an empty array; "f1,f2" gives {"f1","f2"}.
            String[] fieldDefIds = new String[0];
            if (fieldIdList != null)
            {
                fieldDefIds = fieldIdList.split(",");
            }
            identityProxy.removeFieldDefinitions(sessionId, catalogId, fieldDefIds);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        } 
    }
    
    @DELETE
    @Path("/catalog/{catalog_id}/field-definition/predefined-values/{field_ids}")
    public void removeAllPredefinedValues(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("field_ids") String fieldIdList)
    {
        try
        {   
            // Same comma-list parsing as removeFieldDefinitions.
            String[] fieldDefIds = new String[0];
            if (fieldIdList != null)
            {
                fieldDefIds = fieldIdList.split(",");
            }
            identityProxy.removeAllPredefinedValues(sessionId, catalogId, fieldDefIds);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    
    @POST
    @Path("/catalog/{catalog_id}/field-definition/{field_id}/predefined-value/")
    public void updatePredefinedValues(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("field_id") String fieldId, JSONObject jsonObject)
    {
        try
        {
            // Either array may be omitted and then counts as empty, so a body with only additions
            // removes nothing.
            JSONArray addsJSON = jsonObject.optJSONArray("addPredefinedValues");
            String[] adds = addsJSON == null ? new String[0] : jsonArrayToStringArray(addsJSON);
            JSONArray removesJSON = jsonObject.optJSONArray("removePredefinedValues");
            String[] removes = removesJSON == null ? new String[0] : jsonArrayToStringArray(removesJSON);
            
            identityProxy.addOrRemovePredefinedValues(sessionId, catalogId, fieldId, adds, removes);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    @POST
    @Path("/catalog/{catalog_id}/field-definition/{field_id}/nested-value/")
    public void addNestedPredefinedValues(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("field_id") String fieldId, @QueryParam("parentId") String parentId, JSONArray valuesToAdd)
    {
        try
        {
            // The new values are added under parentId, which is null when the query parameter is
            // absent.
            JsonArrayToNestedValueList mapper = new JsonArrayToNestedValueList();
            List<NestedValue> newValues = mapper.map(valuesToAdd);
            identityProxy.addNestedPredefinedValues(sessionId, catalogId, fieldId, newValues, parentId);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    @DELETE
    @Path("/catalog/{catalog_id}/field-definition/{field_id}/nested-value/")
    public void deleteNestedPredefinedValues(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("field_id") String fieldId, JSONArray valueIdsToRemove)
    {
        try
        {
            // The body must be an array of ids, each read with getString.
            String[] removes = jsonArrayToStringArray(valueIdsToRemove);
            List<String> removesList = Arrays.asList(removes);
            identityProxy.deleteNestedPredefinedValues(sessionId, catalogId, fieldId, removesList);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (NotAuthorizedException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
    }
    
    @GET
    @Path("/catalog/metadata-definition")
    public JSONArray getMetadataDefinition(@QueryParam("session") String sessionId)
    {
        try
        {
            // All definitions go out as a JSON array; any failure becomes a generic fault.
            MetadataDefinition[] mds = identityProxy.getMetadataDefinitions(sessionId);
            MetadataDefinitionsToJSONArray mapper = new MetadataDefinitionsToJSONArray();
            return mapper.map(Arrays.asList(mds));
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @PUT
    @Path("/catalog/metadata-definition")
    public void createMetadataDefinitions(@QueryParam("session") String sessionId, JSONArray jsonArray)
    {
        try
        {
            JSONArrayToMetadataDefinitions mapper = new JSONArrayToMetadataDefinitions();
            // The mapped list is converted to an array because the proxy takes an array.
            List<MetadataDefinition> mdsList = mapper.map(jsonArray);
            MetadataDefinition[] mdsArray = mdsList.toArray(new MetadataDefinition[0]);
            identityProxy.addMetadataDefinitions(sessionId, mdsArray);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @DELETE
    @Path("/catalog/metadata-definition/{metadata_definition_id}")
    public void deleteMetadataDefinition(@QueryParam("session") String sessionId, @PathParam("metadata_definition_id") String mdId)
    {
        try
        {
            // The single path id is wrapped in an array because the proxy removes many at once.
            String[] mdIds = { mdId };
            identityProxy.removeMetadataDefinitions(sessionId, mdIds);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET
    @Path("/catalog/{catalog_id}/metadata-mapping")
    public JSONArray getMetadataMappings(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId)
    {
        try
        {
            // The catalog's mappings are wrapped as a list for the mapper.
            MetadataMapping[] mappings = identityProxy.getMetadataMappings(sessionId, catalogId);
            MetadataMappingsToJSONArray mapper = new MetadataMappingsToJSONArray();
            return mapper.map(Arrays.asList(mappings));
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/catalog/{catalog_id}/metadata-mapping")
    public void addMetadataMappings(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONArray mappingsJSON)
    {
        try
        {
            // Same conversion as the delete endpoint, shared through
            // metadataMappingsFromJSONArray.
            MetadataMapping[] mappings = metadataMappingsFromJSONArray(mappingsJSON);
            identityProxy.addOrUpdateMetadataMappings(sessionId, catalogId, mappings);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @DELETE
    @Path("/catalog/{catalog_id}/metadata-mapping")
    public void deleteMetadataMappings(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONArray mappingsJSON)
    {
        try
        {
            // Removal uses the same array conversion as adding.
            MetadataMapping[] mappings = metadataMappingsFromJSONArray(mappingsJSON);
            identityProxy.removeMetadataMappings(sessionId, catalogId, mappings);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    private MetadataMapping[] metadataMappingsFromJSONArray(JSONArray mappingsJSON) throws Exception
    {
        JSONArrayToMetadataMappings mapper = new JSONArrayToMetadataMappings();
        List<MetadataMapping> mappingsList = mapper.map(mappingsJSON);
        // The array is presized to the list, so toArray fills it in place.
        MetadataMapping[] mappings = new MetadataMapping[mappingsList.size()];
        mappings = mappingsList.toArray(mappings);
        return mappings;
    }
    
    @GET
    @Path("/catalog/{catalog_id}/properties/{property_list}")
    public JSONObject getCatalogProperties(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, @PathParam("property_list") String propertyList)
    {
        // The property list is encoded as one path segment, so its commas are sent as %2C: "a,b"
        // becomes "a%2Cb".
        String url = MainServerUtils.getServerBaseUri() + "catalog/" + encodePathSegment(catalogId) + "/properties/" + encodePathSegment(propertyList) + "?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONObject(handler.textResponse);
    }

    @PUT
    @Path("/catalog/{catalog_id}/exclusion-info")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setExclusionInfo(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject exclusionInfo)
    {
        // Sent to the identity URI; unlike most forwards, a failure building the body becomes a
        // fault here.
        String url = MainServerUtils.getServerIdentityUri() + "catalog/" + encodePathSegment(catalogId) + "/exclusion-info?session=" + encodeQueryValue(sessionId);
        HttpPut request = new HttpPut(url);
        try
        {
            request.setEntity(new StringEntity(exclusionInfo.toString(), "UTF-8"));
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
        request.addHeader("Content-Type", "application/json");
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @POST
    @Path("/catalog/{catalog_id}/ingest-config")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setIngestConfig(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId, JSONObject ingestConfig)
    {
        try
        {
            // The body maps to an ingest configuration that the proxy stores for the catalog.
            identityProxy.setIngestConfig(sessionId, catalogId, new JSONObjectToIngestConfig().map(ingestConfig));
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/catalog/{catalog_id}/fileTypes/_restoreDefaults")
    public void restoreDefaultCatalogFileTypes(@QueryParam("session") String sessionId, @PathParam("catalog_id") String catalogId) throws Exception
    {
        // Forwarded as POST with no body.
        String url = MainServerUtils.getServerBaseUri() + "catalog/" + encodePathSegment(catalogId) + "/fileTypes/_restoreDefaults?session=" + encodeQueryValue(sessionId);
        HttpPost request = new HttpPost(url);
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }

    @GET
    @Path("/role")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray listRoles(@QueryParam("session") String sessionId)
    {
        try
        {
            // Roles are wrapped as a list and mapped to a JSON array.
            Role[] roles = identityProxy.listRoles(sessionId);
            RolesToJSONArray roleMapper = new RolesToJSONArray();
            return roleMapper.map(Arrays.asList(roles));
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/role")
    public void createRole(@QueryParam("session") String sessionId, @QueryParam("roleName") String roleName)
    {
        // The new role carries only its name.
        Role role = new Role();
        role.setName(roleName);
        try
        {
            identityProxy.createRole(sessionId, role);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/role/{roleName}")
    public void updateRole(@QueryParam("session") String sessionId, @PathParam("roleName") String roleName, @QueryParam("grants") String grants, @QueryParam("revokes") String revokes)
    {
        // Both lists are parsed before the proxy call and outside the try, so an unknown
        // permission fails with its own InvalidParameters fault.
        UserPermission[] grantedPerms = parseUserPermissions(grants);
        UserPermission[] revokedPerms = parseUserPermissions(revokes);
        
        try
        {
            // Note the argument order: role name first, session last.
            identityProxy.updateRole(roleName, grantedPerms, revokedPerms, sessionId);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    private UserPermission[] parseUserPermissions(String permsString) throws RestFault
    {
        List<UserPermission> perms = new ArrayList<UserPermission>();
        // A null or empty string gives an empty array; "A,B" is parsed name by name, and the first
        // unknown name stops parsing with "Unknown permission: <name>".
        if (permsString != null && !permsString.isEmpty())
        {
            for (String permString : permsString.split(","))
            {
                UserPermission perm = UserPermission.fromString(permString);
                if (perm == null)
                {
                    throw new RestFault(FaultCode.InvalidParameters, "Unknown permission: " + permString);
                }
                perms.add(perm);
            }
        }

        return perms.toArray(new UserPermission[0]);
    }

    @DELETE
    @Path("/role")
    public void deleteRole(@QueryParam("session") String sessionId, @QueryParam("roleName") String roleName)
    {
        try
        {
            // The role is deleted by the name given as a query value.
            identityProxy.deleteRole(sessionId, roleName);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET
    @Path("/fadel/accountSettings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getFadelConfiguration(@QueryParam("session") String sessionId)
    {
        // Forwarded as GET; the upstream text must be a JSON object.
        String url = MainServerUtils.getServerBaseUri() + "fadel/accountSettings?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONObject(handler.textResponse);
    }
    
    @POST
    @Path("/fadel/accountSettings")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setFadelConfiguration(@QueryParam("session") String sessionId, JSONObject json) throws Exception
    {
        // Received as POST but forwarded as PUT with the JSON body.
        String url = MainServerUtils.getServerBaseUri() + "fadel/accountSettings?session=" + encodeQueryValue(sessionId);
        HttpPut request = new HttpPut(url);
        try
        {
            request.setEntity(new StringEntity(json.toString(), "UTF-8"));
        }
        catch (Exception ignored) {}
        request.addHeader("Content-Type", "application/json");
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
    
    @GET
    @Path("/rti/enabled")
    public JSONObject getRtiIsEnabled(@QueryParam("session") String sessionId) throws Exception
    {
        // The admin session is validated before the preference is read.
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        String enabledString = (new PreferencesManager()).getDefaultPreference("rti.enabled");
        // Only a stored value that Boolean.valueOf reads as true ("true" in any case) gives true;
        // a missing value or any other text gives false.
        Boolean isEnabled = enabledString != null && Boolean.valueOf(enabledString);
        return new JSONObject().put("isEnabled", isEnabled);
    }
    
    @POST
    @Path("/rti/enabled/{isEnabled}")
    public void setRtiIsEnabled(@QueryParam("session") String sessionId, @PathParam("isEnabled") Boolean isEnabled) throws Exception
    {
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        // A null path value counts as false. RTI is switched before the preference is written, so
        // if the switch throws, the stored value stays as it was.
        isEnabled = isEnabled == null ? false : isEnabled;
        RtiLoggingConfigurator.startStopRTI(isEnabled);
        (new PreferencesManager()).addDefaultPreference("rti.enabled", isEnabled.toString());
    }    

    @GET
    @Path("/media-engine/get-information")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getMediaEngineInformation(@Context UriInfo uriInfo)
    {
        // The caller's raw query is appended unchanged to the forwarded URL.
        String url = MainServerUtils.getServerBaseUri() + "media-engine/get-information?" + uriInfo.getRequestUri().getRawQuery();
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        try 
        {
            // Text that is not a JSON object becomes a generic fault.
            return new JSONObject(handler.textResponse);
        }
        catch (JSONException e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/media-engine")
    public void createMediaEngine(@QueryParam("identitySession") String identitySession, JSONObject json)
    {
        try
        {
            JSONObjectToMediaEngine mapper = new JSONObjectToMediaEngine();
            MediaEngine newMediaEngine = mapper.map(json);
            List<MediaEngine> mes = new ArrayList<MediaEngine>();
            mes.add(newMediaEngine);
            // The single engine is wrapped in an array because the proxy adds many at once.
            MediaEngine[] mediaEngines = mes.toArray(new MediaEngine[0]);
            identityProxy.addMediaEngines(identitySession, mediaEngines);
        }

        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @DELETE
    @Path("/media-engine")
    public void deleteMediaEngine(@QueryParam("identitySession") String identitySession, @QueryParam("id") String mediaEngineId)
    {
        List<String> mediaEngineIds = new ArrayList<String>();
        // The single id is wrapped in a list because the proxy deletes many at once.
        mediaEngineIds.add(mediaEngineId);
        
        try
        {
            identityProxy.deleteMediaEngines(identitySession, mediaEngineIds);
        }

        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/media-engine")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateMediaEngine(@QueryParam("identitySession") String identitySession, JSONObject json)
    {
        try
        {
            JSONObjectToMediaEngine mapper = new JSONObjectToMediaEngine();
            MediaEngine newMediaEngine = mapper.map(json);
            MediaEngine[] mediaEngines = new MediaEngine[1];
            mediaEngines[0] = newMediaEngine;
            // Note the argument order: the array first and the session second, unlike
            // addMediaEngines.
            identityProxy.updateMediaEngines(mediaEngines, identitySession);
        }

        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }

    @POST
    @Path("/folder/_contents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFolderContents(@QueryParam("session") String sessionId, JSONObject json) throws JSONException
    {
        // path is null when absent, showFiles defaults to true, and suffixes stays null unless an
        // array is given, whose elements are stringified.
        String path = json.optString("path", null);
        boolean showFiles = json.optBoolean("showFiles", true);
        String[] suffixes = null;
        JSONArray jsonSuffixes = json.optJSONArray("suffixes");
        if (jsonSuffixes != null)
        {
            suffixes = new String[jsonSuffixes.length()];
            for (int i = 0; i < jsonSuffixes.length(); i++)
            {
                suffixes[i] = jsonSuffixes.get(i).toString();
            }
        }
        
        JSONArray result = new JSONArray();
        
        FileSystemObject[] fsos = null;
        String runState = StateManager.getInstance().getServerState();
        // Only the exact Started state counts as running.
        boolean isServerRunning = State.Started.toString().equals(runState);
        try
        {
            if (isServerRunning)
            {
                // When the server is running we need to make an identity service call
                fsos = identityProxy.getServerFolderContents(sessionId, path, Boolean.TRUE.equals(showFiles), suffixes);
            }
            else
            {
                // Otherwise, just list the files on disk directly
                PortfolioAdminSessionFactory.getInstance().validate(sessionId);
                // With the server stopped, the session is validated locally and the disk is listed
                // through FolderUtils.
                Set<FileSystemObject> fsosCollection = FolderUtils.getServerFolderContents(path, showFiles, false, suffixes);
                fsos = fsosCollection.toArray(new FileSystemObject[0]);
            }

            FileSystemObjectToJSONObject mapper = new FileSystemObjectToJSONObject();
            // Each FileSystemObject is mapped in the order returned.
            for (FileSystemObject fso : fsos)
            {
                result.put(mapper.map(fso));
            }
        }
        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (NotFoundException e)
        {
            // A NotFoundException from either branch is reported as InvalidPath.
            throw new RestFault(FaultCode.InvalidPath, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }

        return result;
    }
    
    @POST
    @Path("/backup/config")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setBackupConfig(@QueryParam("session") String sessionId, JSONObject backupConfig)
    {
        // Mapping happens before and outside the try, so a mapping failure is not turned into
        // RestFault.
        BackupConfig config = new JSONObjectToBackupConfig().map(backupConfig);
        try
        {
            portfolioAdmin.setBackupConfig(sessionId, config);
        }
        catch (PortfolioAdminFault e)
        {
            // A facade fault becomes a generic fault that keeps its message.
            throw new RestFault(e.getMessage());
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
    }
    
    @POST
    @Path("/backup/_backup")
    public void backup(@QueryParam("session") String sessionId)
    {
        try
        {
            // Credential and ESP errors are both wrapped whole.
            portfolioAdmin.backup(sessionId);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (EspException e)
        {
            throw new RestFault(e);
        }
    }
    
    @POST
    @Path("/backup/_cancel")
    public void cancelBackup(@QueryParam("session") String sessionId)
    {
        try
        {
            portfolioAdmin.cancelBackup(sessionId);
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (EspException e)
        {
            throw new RestFault(e);
        }
    }
    
    @POST
    @Path("/backup/_restore")
    @Consumes(MediaType.APPLICATION_JSON)
    public void restoreFromBackup(@QueryParam("session") String sessionId, JSONObject json)
    {
        try {
            String restoreArchivePath = null;
            // A null body does nothing and reports success; otherwise the restore is started with
            // whatever optString reads for restoreArchivePath.
            if (json != null) {
                restoreArchivePath = json.optString("restoreArchivePath");
                portfolioAdmin.restoreFromBackup(sessionId, restoreArchivePath);
            }
        }
        catch (InvalidCredentialsException e)
        {
            throw new RestFault(e);
        }
        catch (EspException e)
        {
            throw new RestFault(e);
        }
    }
    
    @GET
    @Path("/server/system-information")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSystemInformation(@QueryParam("session") String sessionId)
    {
        try 
        {
            // The system information attributes are mapped into one JSON object.
            return new AttributesToJSONObject().map(Arrays.asList(identityProxy.getServerSystemInformation(sessionId)));
        }
        catch (InvalidCredentialsException | NotAuthorizedException e)
        {
            throw new RestFault(FaultCode.InvalidCredentials, e.getMessage());
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
    }
    
    @POST
    @Path("/dalvezaAccount")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setDalvezaAccount(@QueryParam("session") String sessionId, JSONObject body)
    {
        try
        {
            String password = body.optString("password");
            // An empty password is passed through without decryption; anything else is decrypted
            // by the identity proxy first.
            String cleartextPassword = password.isEmpty() ? password : identityProxy.decryptString(password);
            portfolioAdmin.setDalvezaAccount(sessionId, body.optString("account"), cleartextPassword);
        }
        catch (DamEspException e)
        {
            log.error("Failed to set Dalveza account: ", e);
            // A DamEspException keeps its fault code; any other exception becomes a generic fault.
            throw new RestFault(e.getFaultCode(), e.getMessage());
        }
        catch (Exception e)
        {
            log.error("Failed to set Dalveza account: ", e);
            throw new RestFault(e.getMessage());
        }
    }
    
    @GET
    @Path("/dalvezaAccount")
    @Consumes(MediaType.APPLICATION_JSON)
    public JSONObject getDalvezaAccount(@QueryParam("session") String sessionId)
    {
        try
        {
            // A DamEspException from this facade call aborts with its fault code; the account name
            // in the response comes from Bonfire.getAccountName(), not from this call.
            portfolioAdmin.getDalvezaAccount(sessionId);
        }
        catch (DamEspException e)
        {
            throw new RestFault(e.getFaultCode(), e.getMessage());
        }
        
        JSONObject result = new JSONObject();
        try
        {
            result.put("account", Bonfire.getAccountName());
        }
        catch (Exception e)
        {
            throw new RestFault(e);
        }
        
        return result;
        

    }
    
    @GET
    @Path("/dalvezaAccount/systems")
    public JSONArray getDalvezaSystems(@QueryParam("session") String sessionId)
    {
        try
        {
            // A null list gives []; each entry becomes {"systemId": ..., "licensingInfo": {...}}.
            List<DalvezaSystemDescription> descriptions = portfolioAdmin.getSystemsForDalvezaAccount(sessionId);
            JSONArray result = new JSONArray();
            if ( descriptions != null )
            {
                for ( DalvezaSystemDescription description : descriptions )
                {
                    JSONObject o = new JSONObject();
                    o.put("systemId", description.getSystemId());
                    o.put("licensingInfo", licensingInfoToJSONObject(description.getLicensingInfo()));
                    result.put(o);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            // Any failure is converted to a DamEspException to obtain a fault code, while the
            // message comes from the original exception.
            throw new RestFault(DamEspException.damEspExceptionForException(e).getFaultCode(), e.getMessage());
        }
    }
    
    @POST
    @Path("/dalvezaAccount/system/{systemId}")
    public void setDalvezaSystem(@QueryParam("session") String sessionId, @PathParam("systemId") String systemId)
    {
        try
        {
            // Only DamEspException is caught and keeps its fault code.
            portfolioAdmin.setSystemIdForDalvezaAccount(sessionId, systemId);
        }
        catch (DamEspException e)
        {
            throw new RestFault(e.getFaultCode(), e.getMessage());
        }
    }
    
    @GET
    @Path("/dalvezaAccount/licensingInfo")
    @Consumes(MediaType.APPLICATION_JSON)
    public JSONObject getLicensingInfoForDalvezaAccount(@QueryParam("session") String sessionId)
    {
        try
        {
            // Same licensing JSON shape as each entry in getDalvezaSystems.
            LicensingInfo licensingInfo = portfolioAdmin.getLicensingInfo(sessionId);
            return licensingInfoToJSONObject(licensingInfo);
        }
        catch (Exception e)
        {
            throw new RestFault(DamEspException.damEspExceptionForException(e).getFaultCode(), e.getMessage());
        }
    }
    
    @GET
    @Path("/namespace/_custom")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCustomXmpNamespaceDefinitions(@QueryParam("session") String sessionId)
    {
        // Forwarded to the identity URI; the upstream text must be a JSON array.
        String url = MainServerUtils.getServerIdentityUri() + "namespace/_custom?session=" + encodeQueryValue(sessionId);
        HttpGet request = new HttpGet(url);
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONArray(handler.textResponse);
    }
    
    @POST
    @Path("/namespace")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray addCustomXmpNamespaceDefinitions(@QueryParam("session") String sessionId, JSONArray json)
    {
        String url = MainServerUtils.getServerIdentityUri() + "namespace?session="+ encodeQueryValue(sessionId);
        HttpPost request = new HttpPost(url);
        try
        {
            // A failure building the body becomes a fault; the upstream answer is parsed as a JSON
            // array.
            request.setEntity(new StringEntity(json.toString(), "UTF-8"));
        }
        catch (Exception e)
        {
            throw new RestFault(e.getMessage());
        }
        request.addHeader("Content-Type", "application/json");
        MainServerUtils.ResponseHandler handler = new AdminTextResponseHandler();
        MainServerUtils.executeRequest(request, handler);
        return textToJSONArray(handler.textResponse);
    }
    
    @DELETE
    @Path("/namespace")
    public void removeCustomXmpNamespaceDefinitions(@QueryParam("session") String sessionId, @QueryParam("nsIds") String nsIds)
    {
        // Each id becomes its own nsIds parameter: "a,b" gives "...&nsIds=a&nsIds=b"; with no
        // nsIds only the session is sent.
        StringBuilder url = new StringBuilder(MainServerUtils.getServerIdentityUri() + "namespace?session="+ encodeQueryValue(sessionId));
        if (nsIds != null)
        {
            String[] ids = nsIds.split(",");
            for (String id : ids)
            {
                url.append("&nsIds=");
                url.append(encodeQueryValue(id));
            }
        }
        HttpDelete request = new HttpDelete(url.toString());
        MainServerUtils.executeRequest(request, new AdminBasicResponseHandler());
    }
}
