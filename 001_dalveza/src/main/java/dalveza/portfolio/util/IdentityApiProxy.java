/*
 * Each public method builds a WebTarget from the base identity URL with target, catalog or field,
 * adds the session id and any other query parameters through session and query, and then hands it
 * to call, which reads a typed body, or to send, which discards the body. Both go through invoke,
 * which turns any non-2xx status into an exception before a body is read. The only state shared
 * between calls is the Jersey client, created on demand by the synchronized client() and dropped
 * by close(). Any call made after close() simply builds a new client.
 */
package dalveza.portfolio.util;

import dalveza.esp.dto.Port;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResult;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.uri.UriComponent;

/**
 * Client of the main server's identity API (IdentityApi and its CatalogResource, mounted at
 * {@code /identity/*}), used by the admin server, the admin command line and the main server itself.
 * <p>
 * The main server is reached on localhost at the HTTP port of the preference {@value #HTTP_PORT_KEY}.
 * Bodies travel as JSON (Jackson, like the server). A call the server refuses throws a
 * {@link WebApplicationException} whose response holds the server's fault body, a FaultStruct
 * ({@code {"faultCode": ..., "message": ...}}), buffered so it can be read after the call.
 * <p>
 * A proxy opens its HTTP client on first use; {@link #close()} releases it (a later call opens a new one).
 */
public class IdentityApiProxy
{
    /**
     * The value is trimmed and parsed as a decimal port; the default below is used when it is
     * missing or blank.
     */
    private static final String HTTP_PORT_KEY = "esp.port.http";
    private static final int DEFAULT_HTTP_PORT = 8090;
    private static final String IDENTITY_PATH = "/identity";
    private static final String SESSION = "session";

    /**
     * Guarded by the object lock, because client() and close() are both synchronized. Null means
     * not yet opened, or closed since.
     */
    private Client client;

    /**
     * @return the HTTP port of the main server
     */
    public static int getHttpPort()
    {
        // target calls this for every request, so a PreferencesManager is created and the
        // preference is read again on each request.
        String port = new PreferencesManager().getDefaultPreference(HTTP_PORT_KEY);
        // A blank value such as "  " gives 8090, and " 9000 " gives 9000 after trimming. A
        // non-numeric value makes parseInt throw NumberFormatException out of whichever API method
        // is running.
        if (null == port || port.trim().isEmpty())
        {
            return DEFAULT_HTTP_PORT;
        }
        return Integer.parseInt(port.trim());
    }

    public synchronized void close()
    {
        if (null != client)
        {
            client.close();
            // Clearing the field lets client() build a new client on the next call rather than
            // hand out the closed one.
            client = null;
        }
    }

    /*
     *    Authentication and keys
     */

    public KeySpecification getPublicKey()
    {
        // No session parameter is added here; login, verify-credentials, decrypt-string and ports
        // are also called without one.
        return call(target("public-key"), HttpMethod.GET, null, KeySpecification.class);
    }

    public String login(String userName, String password, boolean isRsaEncryption) throws InvalidCredentialsException
    {
        // The map is typed Object so that isRsaEncryption is written by Jackson as a JSON boolean,
        // while the other two are strings.
        Map<String, Object> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        body.put("isRsaEncryption", isRsaEncryption);
        // A refused login does not throw the declared InvalidCredentialsException from this code;
        // invoke throws NotAuthorizedException for a 401 and WebApplicationException for other
        // errors.
        return call(target("auth/login"), HttpMethod.POST, Entity.json(body), String.class);
    }

    public void logout(String sessionId) throws InvalidCredentialsException
    {
        // The session id travels only as the query parameter, and emptyBody supplies the entity a
        // POST needs.
        send(session(target("auth/logout"), sessionId), HttpMethod.POST, emptyBody());
    }

    public void verifyCredentials(String userName, String password)
    {
        Map<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        // Nothing is returned. Success is simply the absence of an exception from invoke.
        send(target("verify-credentials"), HttpMethod.POST, Entity.json(body));
    }

    public String decryptString(String encryptedString)
    {
        Map<String, String> body = new HashMap<>();
        body.put("encryptedString", encryptedString);
        // The encrypted text goes in the JSON body, so it is not part of the URL.
        return call(target("decrypt-string"), HttpMethod.POST, Entity.json(body), String.class);
    }

    public String getSingleSignonAccountName(String sessionId)
    {
        return call(session(target("sso/"), sessionId), HttpMethod.GET, null, String.class);
    }

    public void setSingleSignonCredentials(String sessionId, String accountName, String encryptedPassword)
    {
        Map<String, String> body = new HashMap<>();
        body.put("accountName", accountName);
        body.put("encryptedPassword", encryptedPassword);
        send(session(target("sso/"), sessionId), HttpMethod.PUT, Entity.json(body));
    }

    /*
     *    XMP namespaces
     */

    public NamespaceDefinition[] addCustomXmpNamespaceDefinitions(String sessionId, List<NamespaceDefinition> defs)
    {
        // The List is written as a JSON array, and the reply is read back into an array of the
        // same element type.
        return call(session(target("namespace/"), sessionId), HttpMethod.POST, Entity.json(defs), NamespaceDefinition[].class);
    }

    public NamespaceDefinition[] getCustomXmpNamespaceDefinitions(String sessionId)
    {
        // This is the same collection path as the POST and DELETE, plus the _custom segment; the
        // plain GET is listKnownXmpNamespaces.
        return call(session(target("namespace/_custom"), sessionId), HttpMethod.GET, null, NamespaceDefinition[].class);
    }

    public NamespaceDefinition[] listKnownXmpNamespaces(String sessionId)
    {
        return call(session(target("namespace/"), sessionId), HttpMethod.GET, null, NamespaceDefinition[].class);
    }

    public void removeCustomXmpNamespaceDefinitions(String sessionId, List<String> ids)
    {
        // Each id becomes its own nsIds parameter: ["a","b"] gives ?session=S&nsIds=a&nsIds=b. A
        // null or empty list sends no nsIds at all.
        send(query(session(target("namespace/"), sessionId), "nsIds", ids), HttpMethod.DELETE, null);
    }

    /*
     *    Media engines
     */

    public MediaEngine[] addMediaEngines(String sessionId, MediaEngine[] engines) throws InvalidCredentialsException
    {
        // list wraps the array with Arrays.asList, so Jackson writes a JSON array of the engines.
        return call(session(target("media-engine/"), sessionId), HttpMethod.POST, Entity.json(list(engines)), MediaEngine[].class);
    }

    public MediaEngine[] listMediaEngines(String sessionId)
    {
        return call(session(target("media-engine/"), sessionId), HttpMethod.GET, null, MediaEngine[].class);
    }

    public void deleteMediaEngines(String sessionId, List<String> engineUuids) throws InvalidCredentialsException
    {
        send(query(session(target("media-engine/"), sessionId), "engineUuids", engineUuids), HttpMethod.DELETE, null);
    }

    /**
     * Here the parameter order is engines first, then session id, unlike most methods of this
     * class.
     */
    public void updateMediaEngines(MediaEngine[] engines, String sessionId) throws InvalidCredentialsException
    {
        send(session(target("media-engine/"), sessionId), HttpMethod.PUT, Entity.json(list(engines)));
    }

    /*
     *    Metadata definitions
     */

    public MetadataDefinition[] addMetadataDefinitions(String sessionId, MetadataDefinition[] definitions)
    {
        return call(session(target("metadata-definition/"), sessionId), HttpMethod.POST, Entity.json(list(definitions)),
                    MetadataDefinition[].class);
    }

    public MetadataDefinition[] getMetadataDefinitions(String sessionId)
    {
        return call(session(target("metadata-definition/"), sessionId), HttpMethod.GET, null, MetadataDefinition[].class);
    }

    public void removeMetadataDefinitions(String sessionId, String[] definitionIds)
    {
        // A null definitionIds array becomes a null list, so the request carries no mdIds
        // parameter.
        send(query(session(target("metadata-definition/"), sessionId), "mdIds", list(definitionIds)), HttpMethod.DELETE, null);
    }

    public void updateMetadataDefinitions(String sessionId, MetadataDefinition[] definitions)
    {
        send(session(target("metadata-definition/"), sessionId), HttpMethod.PUT, Entity.json(list(definitions)));
    }

    /*
     *    Directory services and identity mappings
     */

    public DirectoryServiceDescription createDirectoryService(String sessionId, DirectoryServiceDescription service)
    {
        return call(session(target("directory-service/"), sessionId), HttpMethod.POST, Entity.json(service),
                    DirectoryServiceDescription.class);
    }

    public DirectoryServiceDescription updateDirectoryService(String sessionId, DirectoryServiceDescription service)
    {
        return call(session(target("directory-service/"), sessionId), HttpMethod.PUT, Entity.json(service),
                    DirectoryServiceDescription.class);
    }

    public void deleteDirectoryService(String sessionId, String serviceUuid) throws InvalidCredentialsException
    {
        // The uuid fills {guid} whole, so a slash inside it is sent as %2F rather than starting a
        // new path segment.
        send(session(target("directory-service/{guid}/", "guid", serviceUuid), sessionId), HttpMethod.DELETE, null);
    }

    public DirectoryServiceDescription[] getDirectoryServiceDescriptions(String sessionId)
    {
        return call(session(target("directory-service/"), sessionId), HttpMethod.GET, null, DirectoryServiceDescription[].class);
    }

    public DirectoryServiceQueryResult queryDirectoryService(String sessionId, String serviceGuid, List<Attribute> searchCriteria,
                                                             String[] restrictAttrs) throws InvalidCredentialsException
    {
        WebTarget t = target("directory-service/{guid}/_query", "guid", serviceGuid);
        // Each restricted attribute name repeats restAttr; a null restrictAttrs array sends none.
        // The search criteria go in the body.
        t = query(session(t, sessionId), "restAttr", list(restrictAttrs));
        return call(t, HttpMethod.POST, Entity.json(searchCriteria), DirectoryServiceQueryResult.class);
    }

    public void updateWorkgroupsFromMappings(String sessionId, String serviceGuid) throws InvalidCredentialsException
    {
        // The service is named only in the path, and emptyBody satisfies the POST.
        send(session(target("directory-service/{guid}/_sync", "guid", serviceGuid), sessionId), HttpMethod.POST, emptyBody());
    }

    public Boolean isUpdateWorkgroupsFromMappingsInProgress(String sessionId)
    {
        return call(session(target("directory-service/_sync_in_progress"), sessionId), HttpMethod.GET, null, Boolean.class);
    }

    public IdentityMapping[] getIdentityMappingsForService(String sessionId, String serviceUuid) throws InvalidCredentialsException
    {
        // The template name differs from the other directory-service paths, but the same
        // whole-value encoding applies.
        return call(session(target("directory-service/{directoryServiceId}/_mappings", "directoryServiceId", serviceUuid), sessionId),
                    HttpMethod.GET, null, IdentityMapping[].class);
    }

    public IdentityMapping[] createIdentityMappings(String sessionId, List<IdentityMapping> mappings) throws InvalidCredentialsException
    {
        return call(session(target("identity-mapping/"), sessionId), HttpMethod.POST, Entity.json(mappings), IdentityMapping[].class);
    }

    public void updateIdentityMapping(String sessionId, IdentityMapping mapping) throws InvalidCredentialsException
    {
        send(session(target("identity-mapping/"), sessionId), HttpMethod.PUT, Entity.json(mapping));
    }

    public void deleteIdentityMappings(String sessionId, List<String> mappingUuids)
    {
        send(query(session(target("identity-mapping/"), sessionId), "mappingUuids", mappingUuids), HttpMethod.DELETE, null);
    }

    /*
     *    Users and roles
     */

    public User createUser(String sessionId, User user) throws InvalidCredentialsException
    {
        return call(session(target("user/"), sessionId), HttpMethod.POST, Entity.json(user), User.class);
    }

    public User[] updateUsers(String sessionId, User[] users) throws InvalidCredentialsException
    {
        return call(session(target("user/"), sessionId), HttpMethod.PUT, Entity.json(list(users)), User[].class);
    }

    public User[] listUsers(String sessionId, String catalogName, String[] userDataToReturn) throws InvalidCredentialsException
    {
        // catalogName is added only when it is non-null.
        WebTarget t = query(session(target("user/"), sessionId), "catalogName", catalogName);
        // Each entry of userDataToReturn repeats the parameter; a null array omits it.
        return call(query(t, "userDataToReturn", list(userDataToReturn)), HttpMethod.GET, null, User[].class);
    }

    public void deleteUsers(String sessionId, String[] userNames, String[] cleanupTokens) throws InvalidCredentialsException
    {
        // userNames and cleanupTokens are sent as two separate repeated parameters, and a null
        // array drops its parameter entirely.
        WebTarget t = query(session(target("user/"), sessionId), "userNames", list(userNames));
        send(query(t, "cleanupTokens", list(cleanupTokens)), HttpMethod.DELETE, null);
    }

    public Role createRole(String sessionId, Role role) throws InvalidCredentialsException
    {
        return call(session(target("role/"), sessionId), HttpMethod.POST, Entity.json(role), Role.class);
    }

    public Role[] listRoles(String sessionId)
    {
        return call(session(target("role/"), sessionId), HttpMethod.GET, null, Role[].class);
    }

    public void updateRole(String roleName, UserPermission[] enabledPerms, UserPermission[] disabledPerms, String sessionId) throws InvalidCredentialsException
    {
        // Unlike addOrRemovePredefinedValues, a null array is put into this map as a null list
        // rather than an empty one.
        Map<String, List<UserPermission>> body = new HashMap<>();
        body.put("enabledPerms", list(enabledPerms));
        body.put("disabledPerms", list(disabledPerms));
        // The role name is a path segment here, encoded whole, whereas deleteRole sends it as a
        // query parameter.
        send(session(target("role/{roleName}", "roleName", roleName), sessionId), HttpMethod.PUT, Entity.json(body));
    }

    public void deleteRole(String sessionId, String roleName) throws InvalidCredentialsException
    {
        // Path "role" has no trailing slash; the role name is a query parameter, encoded by query.
        send(query(session(target("role"), sessionId), "roleName", roleName), HttpMethod.DELETE, null);
    }

    public void addOrUpdateUserCatalogInfo(String sessionId, UserCatalogInfo[] infos) throws InvalidCredentialsException
    {
        send(session(target("membership/"), sessionId), HttpMethod.POST, Entity.json(list(infos)));
    }

    /*
     *    Server
     */

    public Port[] getCurrentlyBoundPorts()
    {
        // Called without a session, like getPublicKey.
        return call(target("ports"), HttpMethod.GET, null, Port[].class);
    }

    public Attribute[] getGlobalStatistics(String sessionId)
    {
        return call(session(target("global-stats/"), sessionId), HttpMethod.GET, null, Attribute[].class);
    }

    public Attribute[] getServerSystemInformation(String sessionId) throws InvalidCredentialsException
    {
        return call(session(target("system-info/"), sessionId), HttpMethod.GET, null, Attribute[].class);
    }

    public String[] getServerFeatures(String sessionId)
    {
        return call(session(target("features/"), sessionId), HttpMethod.GET, null, String[].class);
    }

    public CatalogType[] listCatalogTypes(String sessionId, String locale)
    {
        // The locale parameter is left out when it is null.
        return call(query(session(target("catalog-type/"), sessionId), "locale", locale), HttpMethod.GET, null, CatalogType[].class);
    }

    public void updateDefaultUploadSettings(String sessionId, UploadSettings uploadSettings)
    {
        send(session(target("upload-settings/"), sessionId), HttpMethod.PUT, Entity.json(uploadSettings));
    }

    public FileSystemObject[] getServerFolderContents(String sessionId, String parentFolder, boolean showFiles, String[] suffixes)
    {
        // parentFolder is a query value, so its slashes are percent-encoded by query rather than
        // splitting the path.
        WebTarget t = query(session(target("folder/_contents"), sessionId), "parentFolder", parentFolder);
        // showFiles is boxed to a Boolean and always sent as "true" or "false". The suffixes
        // parameter repeats per entry, and a null array omits it.
        t = query(query(t, "suffixes", list(suffixes)), "showFiles", showFiles);
        return call(t, HttpMethod.GET, null, FileSystemObject[].class);
    }

    public String[] getServerFolderNames(String sessionId, String parentPath)
    {
        // The parent path fills one template whole, so "a/b" becomes the single segment a%2Fb.
        return call(session(target("folder/{parentPath}/_names", "parentPath", parentPath), sessionId), HttpMethod.GET, null,
                    String[].class);
    }

    /**
     * @param path the folder, sent as the plain request body
     */
    public String verifyFolder(String sessionId, String path, boolean doCreate, boolean doReturnInternalPath)
    {
        // Both flags are primitive, so they are always present as "true" or "false".
        WebTarget t = query(query(session(target("verify-folder"), sessionId), "create", doCreate),
                            "returnInternalFormat", doReturnInternalPath);
        // Entity.entity with the raw String makes the body the path itself, not a JSON object
        // holding it.
        return call(t, HttpMethod.POST, Entity.entity(path, MediaType.APPLICATION_JSON_TYPE), String.class);
    }

    /*
     *    Catalogs (CatalogResource)
     */

    public Catalog[] listCatalogs(String sessionId)
    {
        return call(session(target("catalog"), sessionId), HttpMethod.GET, null, Catalog[].class);
    }

    /**
     * @param addAdminUser whether the calling user becomes a member of the new catalog; the server creates
     *                     no watch folder (the callers add it themselves)
     */
    public Catalog createCatalog(String sessionId, Catalog catalog, boolean addAdminUser)
    {
        // addAdminUser is primitive, so it is always sent.
        return call(query(session(target("catalog"), sessionId), "addAdminUser", addAdminUser), HttpMethod.POST, Entity.json(catalog),
                    Catalog.class);
    }

    public Catalog updateDatabase(String sessionId, Catalog catalog)
    {
        return call(session(target("catalog"), sessionId), HttpMethod.PUT, Entity.json(catalog), Catalog.class);
    }

    public void deleteCatalog(String sessionId, String catalogName) throws InvalidCredentialsException
    {
        // With rest "/", the URL ends in catalog/<name>/; the name is encoded whole, like every
        // catalog template.
        send(session(catalog("/", catalogName), sessionId), HttpMethod.DELETE, null);
    }

    public Catalog getCatalogDetails(String sessionId, String catalogName, CatalogDetail[] details) throws InvalidCredentialsException
    {
        // The list is never null, so query(List) just loops over it; a null or empty details array
        // sends no detail parameter.
        List<String> tokens = new ArrayList<>();
        if (null != details)
        {
            for (CatalogDetail detail : details)
            {
                // Each enum constant's name() is sent as is. Two details give ?detail=A&detail=B,
                // with A and B being the constant names.
                tokens.add(detail.name());
            }
        }
        return call(query(session(catalog("/details", catalogName), sessionId), "detail", tokens), HttpMethod.GET, null, Catalog.class);
    }

    public Integer getAssetCount(String sessionId, String catalogName)
    {
        // The count is read as a boxed Integer from the JSON body.
        return call(session(catalog("/_asset_count", catalogName), sessionId), HttpMethod.GET, null, Integer.class);
    }

    public void addWatchFolder(String sessionId, String catalogName, WatchFolder rootFolder, boolean doCreate)
    {
        // doCreate is primitive, so create is always sent. The watch folder itself goes in the
        // body.
        send(query(session(catalog("/watch-folder", catalogName), sessionId), "create", doCreate), HttpMethod.POST,
             Entity.json(rootFolder));
    }

    public void removeUsersFromCatalog(String sessionId, String catalogName, String[] userNames) throws InvalidCredentialsException
    {
        send(query(session(catalog("/memberships", catalogName), sessionId), "userNames", list(userNames)), HttpMethod.DELETE, null);
    }

    public UserCatalogInfo[] getUserCatalogInfoForCatalogs(String sessionId, String[] catalogNames)
    {
        // Uses the fixed path catalog/membership/ rather than the catalog template; the catalogs
        // are named only by the repeated catalogNames parameter.
        return call(query(session(target("catalog/membership/"), sessionId), "catalogNames", list(catalogNames)), HttpMethod.GET, null,
                    UserCatalogInfo[].class);
    }

    public DiskPreviewInfo getDiskPreviewInfo(String sessionId, String catalogName)
    {
        return call(session(catalog("/disk-preview-info", catalogName), sessionId), HttpMethod.GET, null, DiskPreviewInfo.class);
    }

    public void setDiskPreviewInfo(String sessionId, String catalogName, DiskPreviewInfo diskPreviewInfo, boolean doCreate)
    {
        send(query(session(catalog("/disk-preview-info", catalogName), sessionId), "create", doCreate), HttpMethod.PUT,
             Entity.json(diskPreviewInfo));
    }

    public FieldDefinition[] getFieldDefinitions(String sessionId, String catalogId, String[] fieldNames, Boolean getPredefinedValues)
    {
        // A null fieldNames array omits the parameter.
        WebTarget t = query(session(catalog("/field-definition/", catalogId), sessionId), "fieldNames", list(fieldNames));
        // getPredefinedValues is a Boolean here, so a null value omits getpredefined;
        // getIngestConfig uses a primitive and always sends it.
        return call(query(t, "getpredefined", getPredefinedValues), HttpMethod.GET, null, FieldDefinition[].class);
    }

    public FieldDefinition[] addFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] definitions)
    {
        return call(session(catalog("/field-definition/", catalogId), sessionId), HttpMethod.POST, Entity.json(list(definitions)),
                    FieldDefinition[].class);
    }

    public void updateFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] definitions) throws InvalidCredentialsException
    {
        send(session(catalog("/field-definition/", catalogId), sessionId), HttpMethod.PUT, Entity.json(list(definitions)));
    }

    public void removeFieldDefinitions(String sessionId, String catalogId, String[] fieldIds) throws InvalidCredentialsException
    {
        send(query(session(catalog("/field-definition/", catalogId), sessionId), "fdIds", list(fieldIds)), HttpMethod.DELETE, null);
    }

    /**
     * The server takes both lists; a missing one is sent empty.
     */
    public void addOrRemovePredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, String[] addPredefinedValues,
                                            String[] removePredefinedValues) throws InvalidCredentialsException
    {
        Map<String, List<String>> body = new HashMap<>();
        // A missing list is replaced by an empty one, so the JSON always holds both keys, e.g.
        // {"addPredefinedValues":["x"],"removePredefinedValues":[]}.
        body.put("addPredefinedValues", null == addPredefinedValues ? new ArrayList<>() : list(addPredefinedValues));
        body.put("removePredefinedValues", null == removePredefinedValues ? new ArrayList<>() : list(removePredefinedValues));
        // field builds catalog/<catalog>/field-definition/<field>/predefined-value, with each id
        // encoded whole.
        send(session(field("/predefined-value", catalogId, fieldDefinitionId), sessionId), HttpMethod.POST, Entity.json(body));
    }

    public void removeAllPredefinedValues(String sessionId, String catalogId, String[] fieldIds) throws InvalidCredentialsException
    {
        send(query(session(catalog("/field-definition/predefined-values", catalogId), sessionId), "fdIds", list(fieldIds)),
             HttpMethod.DELETE, null);
    }

    public NestedValue[] addNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, List<NestedValue> newValues,
                                                   String parentId) throws InvalidCredentialsException
    {
        // parentId is omitted when it is null; the new values go in the body as a JSON array.
        WebTarget t = query(session(field("/nested-value/", catalogId, fieldDefinitionId), sessionId), "parentId", parentId);
        return call(t, HttpMethod.POST, Entity.json(newValues), NestedValue[].class);
    }

    public void changeNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId,
                                            String newName)
    {
        // The third template is filled after field has resolved the first two, again with slashes
        // encoded.
        WebTarget t = field("/nested-value/{nestedValueId}", catalogId, fieldDefinitionId).resolveTemplate("nestedValueId", nestedValueId, true);
        // The new name travels as a query value encoded by query. The body is empty only because a
        // POST needs one.
        send(query(session(t, sessionId), "name", newName), HttpMethod.POST, emptyBody());
    }

    public void moveNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId,
                                          String newParentId)
    {
        // Same three-template path as changeNestedPredefinedValue, with the _move segment after
        // the value id.
        WebTarget t = field("/nested-value/{nestedValueId}/_move", catalogId, fieldDefinitionId)
            .resolveTemplate("nestedValueId", nestedValueId, true);
        send(query(session(t, sessionId), "newParentId", newParentId), HttpMethod.POST, emptyBody());
    }

    public void deleteNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, List<String> nestedValueIds) throws InvalidCredentialsException
    {
        // Each id becomes a repeated ids parameter; a null list sends none.
        send(query(session(field("/nested-value/", catalogId, fieldDefinitionId), sessionId), "ids", nestedValueIds), HttpMethod.DELETE,
             null);
    }

    public IngestConfig getIngestConfig(String sessionId, String catalogId, boolean getPredefinedValues)
    {
        // getPredefinedValues is primitive here, so getpredefined is always sent.
        return call(query(session(catalog("/ingest-config", catalogId), sessionId), "getpredefined", getPredefinedValues), HttpMethod.GET,
                    null, IngestConfig.class);
    }

    public void setIngestConfig(String sessionId, String catalogId, IngestConfig ingestConfig)
    {
        send(session(catalog("/ingest-config", catalogId), sessionId), HttpMethod.POST, Entity.json(ingestConfig));
    }

    public MetadataMapping[] getMetadataMappings(String sessionId, String catalogId)
    {
        return call(session(catalog("/metadata-mapping/", catalogId), sessionId), HttpMethod.GET, null, MetadataMapping[].class);
    }

    public void addOrUpdateMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings)
    {
        send(session(catalog("/metadata-mapping/", catalogId), sessionId), HttpMethod.POST, Entity.json(list(mappings)));
    }

    public void removeMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings)
    {
        // Removal is a POST to _delete with the mappings in the body, not a DELETE with query
        // parameters.
        send(session(catalog("/metadata-mapping/_delete", catalogId), sessionId), HttpMethod.POST, Entity.json(list(mappings)));
    }

    public ExclusionInfo getExclusionInfo(String sessionId, String catalogId)
    {
        return call(session(catalog("/exclusion-info", catalogId), sessionId), HttpMethod.GET, null, ExclusionInfo.class);
    }

    public void setExclusionInfo(String sessionId, String catalogId, ExclusionInfo exclusionInfo)
    {
        send(session(catalog("/exclusion-info", catalogId), sessionId), HttpMethod.PUT, Entity.json(exclusionInfo));
    }

    public CatalogingOptions getCatalogingOptions(String sessionId, String catalogId)
    {
        return call(session(catalog("/cataloging-options", catalogId), sessionId), HttpMethod.GET, null, CatalogingOptions.class);
    }

    public void updateCatalogingOptions(String sessionId, String catalogId, CatalogingOptions catalogingOptions) throws InvalidCredentialsException
    {
        send(session(catalog("/cataloging-options", catalogId), sessionId), HttpMethod.PUT, Entity.json(catalogingOptions));
    }

    /*
     *    Plumbing
     */

    private synchronized Client client()
    {
        if (null == client)
        {
            // Registering JacksonFeature makes Entity.json bodies and readEntity use Jackson. The
            // same client then serves every target until close().
            client = ClientBuilder.newClient().register(JacksonFeature.class);
        }
        return client;
    }

    private WebTarget target(String path)
    {
        return client().target("http://localhost:" + getHttpPort() + IDENTITY_PATH).path(path);
    }

    /** A path with one template, its value encoded whole (a slash in it included). */
    private WebTarget target(String path, String name, String value)
    {
        // The third argument, true, makes resolveTemplate encode slashes in the value, so the
        // value cannot add path segments.
        return target(path).resolveTemplate(name, value, true);
    }

    /** {@code catalog/{catalog}<rest>}: the catalog is named by its name or id, as the resource method says. */
    private WebTarget catalog(String rest, String catalog)
    {
        // For example, catalog("/details", "Photos") resolves to catalog/Photos/details.
        return target("catalog/{catalog}" + rest, "catalog", catalog);
    }

    private WebTarget field(String rest, String catalogId, String fieldDefinitionId)
    {
        // Both templates are in the path before either is resolved: catalog fills {catalog}, then
        // {fieldDefinitionId} is filled here.
        return catalog("/field-definition/{fieldDefinitionId}" + rest, catalogId).resolveTemplate("fieldDefinitionId", fieldDefinitionId, true);
    }

    private static WebTarget session(WebTarget target, String sessionId)
    {
        // A null session id adds nothing, so the request goes out without a session parameter.
        return query(target, SESSION, sessionId);
    }

    /** Adds the parameter unless the value is null; the value is encoded here, so nothing in it reads as a URI template. */
    private static WebTarget query(WebTarget target, String name, Object value)
    {
        // A null value is skipped entirely; it is not sent as an empty parameter.
        if (null == value)
        {
            return target;
        }
        // toString turns Boolean and Integer values into text. Encoding turns "a b" into "a%20b"
        // and braces into %7B and %7D, so queryParam does not read "{x}" as a template.
        return target.queryParam(name, UriComponent.encode(value.toString(), UriComponent.Type.QUERY_PARAM_SPACE_ENCODED));
    }

    /** Repeats the parameter for each value (a JAX-RS list parameter); none for a null or empty list. */
    private static WebTarget query(WebTarget target, String name, List<?> values)
    {
        // This overload is chosen only when the argument's static type is a List; session ids and
        // single strings go to the Object version.
        if (null == values)
        {
            return target;
        }
        for (Object value : values)
        {
            // Each element goes through the single-value query, so null elements are skipped and
            // do not become empty parameters.
            target = query(target, name, value);
        }
        return target;
    }

    private static <T> List<T> list(T[] values)
    {
        // Arrays.asList gives a fixed-size view over the array. A null array stays null, so query
        // adds nothing and a JSON body holds null.
        return null == values ? null : Arrays.asList(values);
    }

    /** The resource methods that take no body are POSTs, and a POST must carry an entity. */
    private static Entity<String> emptyBody()
    {
        // The entity is an empty string labelled as JSON, which only fills the body slot of the
        // POST.
        return Entity.json("");
    }

    private <T> T call(WebTarget target, String method, Entity<?> entity, Class<T> type)
    {
        Response response = invoke(target, method, entity);
        try
        {
            // readEntity maps the JSON body to the requested type, for example an array of DTOs or
            // a String.
            return response.readEntity(type);
        }
        finally
        {
            // The response is closed in finally, so the connection is released even when
            // readEntity throws on a body that does not fit the type.
            response.close();
        }
    }

    private void send(WebTarget target, String method, Entity<?> entity)
    {
        // The body of a successful reply is ignored, and close releases the connection.
        invoke(target, method, entity).close();
    }

    private Response invoke(WebTarget target, String method, Entity<?> entity)
    {
        // Accept is JSON. GET and DELETE pass a null entity and so send no body.
        Response response = target.request(MediaType.APPLICATION_JSON_TYPE).method(method, entity);
        // Any status outside 2xx, including 1xx, 3xx, 4xx and 5xx, is treated as a refusal.
        if (Response.Status.Family.SUCCESSFUL != response.getStatusInfo().getFamily())
        {
            // The body is buffered before either throw, so the fault body can still be read from
            // the exception's response after the call.
            response.bufferEntity();
            if (Response.Status.UNAUTHORIZED.getStatusCode() == response.getStatus())
            {
                // A 401 gives NotAuthorizedException, which is a subclass of
                // WebApplicationException, so callers that catch WebApplicationException also see
                // it.
                throw new NotAuthorizedException(response);
            }
            throw new WebApplicationException(response);
        }
        // The caller owns the open response and must close it, as call and send both do.
        return response;
    }
}
