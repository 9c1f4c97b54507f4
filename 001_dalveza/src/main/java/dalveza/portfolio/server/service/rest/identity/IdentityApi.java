/*
 * Exposes the server's administration and identity operations as one JAX-RS resource mounted at
 * the root path. It covers login and logout, XMP namespaces, media engines, metadata definitions,
 * directory services, identity mappings, users, roles, server folders and server information. Most
 * endpoints read a session token from the session query parameter, wrap their inputs in a matching
 * implementation object and pass it to InvocableMethodWrapper.execute. They return that result, or
 * an empty 200 response for commands. Three endpoints call static helpers instead. The class also
 * serves as the Jersey Application, registering itself and Jackson, and hands everything under
 * /catalog to CatalogResource.
 */
package dalveza.portfolio.server.service.rest.identity;

import dalveza.esp.dto.Port;
import dalveza.portfolio.server.directoryservices.DirectoryServicesScheduler;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResult;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.implementation.AddCustomXmpNamespaceDefinitions;
import dalveza.portfolio.server.implementation.AddMediaEngines;
import dalveza.portfolio.server.implementation.AddMetadataDefinitions;
import dalveza.portfolio.server.implementation.DeleteMediaEngines;
import dalveza.portfolio.server.implementation.GetCustomXmpNamespaceDefinitions;
import dalveza.portfolio.server.implementation.GetGlobalStatistics;
import dalveza.portfolio.server.implementation.GetMetadataDefinitions;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetServerFolderContents;
import dalveza.portfolio.server.implementation.GetServerFolderNames;
import dalveza.portfolio.server.implementation.GetServerSystemInformation;
import dalveza.portfolio.server.implementation.GetSingleSignonAccountName;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.ListKnownXmpNamespaces;
import dalveza.portfolio.server.implementation.ListMediaEngines;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.implementation.RemoveCustomXmpNamespaceDefinitions;
import dalveza.portfolio.server.implementation.RemoveMetadataDefinitions;
import dalveza.portfolio.server.implementation.SetSingleSignonCredentials;
import dalveza.portfolio.server.implementation.UpdateDefaultUploadSettings;
import dalveza.portfolio.server.implementation.UpdateMediaEngines;
import dalveza.portfolio.server.implementation.UpdateMetadataDefinitions;
import dalveza.portfolio.server.implementation.identity.AddOrUpdateCatalogMembership;
import dalveza.portfolio.server.implementation.identity.AddOrUpdateDirectoryService;
import dalveza.portfolio.server.implementation.identity.CreateIdentityMappings;
import dalveza.portfolio.server.implementation.identity.CreateRole;
import dalveza.portfolio.server.implementation.identity.CreateUser;
import dalveza.portfolio.server.implementation.identity.DecryptString;
import dalveza.portfolio.server.implementation.identity.DeleteDirectoryService;
import dalveza.portfolio.server.implementation.identity.DeleteIdentityMappings;
import dalveza.portfolio.server.implementation.identity.DeleteRole;
import dalveza.portfolio.server.implementation.identity.DeleteUsers;
import dalveza.portfolio.server.implementation.identity.GetIdentityMappingsForService;
import dalveza.portfolio.server.implementation.identity.GetRSAPublicEncryptionKey;
import dalveza.portfolio.server.implementation.identity.ListCatalogTypes;
import dalveza.portfolio.server.implementation.identity.ListDirectoryServices;
import dalveza.portfolio.server.implementation.identity.ListRoles;
import dalveza.portfolio.server.implementation.identity.ListUsers;
import dalveza.portfolio.server.implementation.identity.Login;
import dalveza.portfolio.server.implementation.identity.QueryDirectoryService;
import dalveza.portfolio.server.implementation.identity.UpdateIdentityMapping;
import dalveza.portfolio.server.implementation.identity.UpdateRole;
import dalveza.portfolio.server.implementation.identity.UpdateUsers;
import dalveza.portfolio.server.implementation.identity.UpdateWorkgroupFromMappings;
import dalveza.portfolio.server.implementation.identity.VerifyCredentials;
import dalveza.portfolio.server.implementation.identity.VerifyFolder;
import dalveza.portfolio.server.manager.WebDavPasswordHashManager;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Hidden keeps these endpoints out of the generated OpenAPI description; it has no effect on
 * routing or on how requests are served.
 */
@Hidden 
@Path("/")
public class IdentityApi extends Application {
	@GET
	@Path("public-key")
	@Produces({ "application/json" })
	public KeySpecification  getRSAPublicEncryptionKey()
	{
	    // The key specification goes back as JSON. Unlike most endpoints here, it reads no session
	    // parameter, so it can be called before login.
	    return new InvocableMethodWrapper<KeySpecification>().execute(new GetRSAPublicEncryptionKey());
	}

	@POST
	@Path("auth/login")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	public String login(Map<String,Object> body) {
	    
	    // isRsaEncryption is optional: when the key is absent, isRsa stays false. When it is
	    // present, it must deserialize as a JSON boolean, or the cast throws ClassCastException; a
	    // string "true" would fail that way.
	    Object boolObj = body.get("isRsaEncryption");
	    boolean isRsa = false;
	    if (boolObj != null)
	        isRsa = ((Boolean)boolObj).booleanValue();
		// userName and password must both be in the body, because toString on a missing key throws
		// NullPointerException. Non-string values become their string form: a numeric password
		// 1234 reaches Login as "1234". The string Login yields is the response body.
		return new InvocableMethodWrapper<String>().execute(new Login(body.get("userName").toString(), body.get("password").toString(), isRsa));	
	}
	
	@POST
	@Path("auth/logout")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	public void logout(@QueryParam("session")String sessionId) {
		// The method returns void, so JAX-RS answers 204 No Content. The session token is read
		// from the query string even though the method declares a JSON body type.
		new InvocableMethodWrapper<Object>().execute(new Logout(sessionId));
	}
	
	/**
	 * POST, GET and DELETE share the namespace/ path and are told apart only by HTTP method; the
	 * separate custom listing is served at namespace/_custom.
	 */
	@POST
    @Path("namespace/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public List<NamespaceDefinition> addCustomXmpNamespaceDefinitions(@QueryParam("session")String sessionId, List<NamespaceDefinition> defs)
	{
	    return new InvocableMethodWrapper<List<NamespaceDefinition>>().execute(new AddCustomXmpNamespaceDefinitions(sessionId, defs));
	}
	
	@GET
    @Path("namespace/_custom")
    @Produces({ "application/json" })
	public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions(@QueryParam("session")String sessionId)
	{
	    return new InvocableMethodWrapper<List<NamespaceDefinition>>().execute(new GetCustomXmpNamespaceDefinitions(sessionId));
	}
	
	@GET
    @Path("namespace/")
    @Produces({ "application/json" })
	public List<NamespaceDefinition> listKnownXmpNamespaces(@QueryParam("session")String sessionId)
	{
	    // This listing differs from the _custom one only in the implementation class it runs,
	    // ListKnownXmpNamespaces instead of GetCustomXmpNamespaceDefinitions.
	    return new InvocableMethodWrapper<List<NamespaceDefinition>>().execute(new ListKnownXmpNamespaces(sessionId));
	}
	
	@DELETE
    @Path("namespace/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public Response removeCustomXmpNamespaceDefinitions(@QueryParam("session")String sessionId, @QueryParam("nsIds")List<String> ids)
	{
        // Namespace ids arrive as repeated nsIds query parameters: ?nsIds=a&nsIds=b binds the list
        // [a, b]. No request body is read for this DELETE.
        new InvocableMethodWrapper<Object>().execute(new RemoveCustomXmpNamespaceDefinitions(sessionId, ids));
	    // Response.ok("") gives status 200 with an empty string body. Every Response-returning
	    // endpoint in this class ends this way after its command has run.
	    return Response.ok("").build();
	}
	
	@POST
    @Path("media-engine/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public List<MediaEngine> addMediaEngines(@QueryParam("session")String sessionId, List<MediaEngine> engines) {
	    return new InvocableMethodWrapper<List<MediaEngine>>().execute(new AddMediaEngines(sessionId, engines));
	}
	
	@GET
    @Path("media-engine/")
    @Produces({ "application/json" })
    public List<MediaEngine> listMediaEngines(@QueryParam("session")String sessionId){
        return new InvocableMethodWrapper<List<MediaEngine>>().execute(new ListMediaEngines(sessionId));
	}
	
	@DELETE
    @Path("media-engine/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public Response deleteMediaEngines(@QueryParam("session")String sessionId, @QueryParam("engineUuids")List<String> engineUuids){
        // engineUuids follows the same repeated-query-parameter shape as nsIds, one value per
        // parameter occurrence.
        new InvocableMethodWrapper<Object>().execute(new DeleteMediaEngines(sessionId, engineUuids));
        return Response.ok("").build();
    }
	
	@PUT
    @Path("media-engine/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public Response updateMediaEngines(@QueryParam("session")String sessionId, List<MediaEngine> engines){
		// The command's result, if any, is dropped through the Object-typed wrapper; the client
		// only receives the empty 200 response.
		new InvocableMethodWrapper<Object>().execute(new UpdateMediaEngines(sessionId, engines));
	    return Response.ok("").build();
	}
	
	@POST
    @Path("metadata-definition/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public List<MetadataDefinition> addMetadataDefinitions(@QueryParam("session")String sessionId, List<MetadataDefinition> newDefinitions){
	    // The body list is turned into an array because AddMetadataDefinitions takes
	    // MetadataDefinition[]. The returned Set is then copied into an ArrayList to match the
	    // List return type. Element order follows the set's iteration order, so it need not match
	    // the request order.
	    Set<MetadataDefinition> added = new InvocableMethodWrapper<Set<MetadataDefinition>>().execute(new AddMetadataDefinitions(sessionId, newDefinitions.toArray(new MetadataDefinition[0])));
	    return new ArrayList<MetadataDefinition>(added);
	}
	
	@GET
    @Path("metadata-definition/")
    @Produces({ "application/json" })
    public List<MetadataDefinition> getMetadataDefinitions(@QueryParam("session")String sessionId){
	    // Same Set-to-ArrayList copy as in addMetadataDefinitions, so the order of the returned
	    // list is the set's iteration order.
	    Set<MetadataDefinition> definitions = new InvocableMethodWrapper<Set<MetadataDefinition>>().execute(new GetMetadataDefinitions(sessionId));
        return new ArrayList<MetadataDefinition>(definitions);
    }
	
	@DELETE
    @Path("metadata-definition/")
    @Produces({ "application/json" })
	public Response removeMetadataDefinitions(@QueryParam("session")String sessionId, @QueryParam("mdIds")List<String> definitionIds){
		// mdIds come as repeated query parameters and are handed on as a String array, e.g.
		// ?mdIds=x&mdIds=y becomes {"x","y"}.
		new InvocableMethodWrapper<Object>().execute(new RemoveMetadataDefinitions(sessionId, definitionIds.toArray(new String[0])));
	    return Response.ok("").build();
	}
	
	@PUT
	@Path("metadata-definition/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateMetadataDefinitions(@QueryParam("session")String sessionId, List<MetadataDefinition> definitions){
	    // The body list is converted to an array for UpdateMetadataDefinitions; whatever the
	    // command returns is not sent to the client.
	    new InvocableMethodWrapper<Object>().execute(new UpdateMetadataDefinitions(sessionId, definitions.toArray(new MetadataDefinition[0])));
	    return Response.ok("").build();
	}
	
	@POST
	@Path("directory-service/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public DirectoryServiceDescription  createDirectoryService(@QueryParam("session")String sessionId, DirectoryServiceDescription service)
	{
	    // The create and update endpoints run the same AddOrUpdateDirectoryService class and
	    // differ only in this boolean: true here, false in updateDirectoryService.
	    return new InvocableMethodWrapper<DirectoryServiceDescription>().execute(new AddOrUpdateDirectoryService(sessionId, service, true));
	}
	
	@POST
    @Path("identity-mapping/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public List<IdentityMapping>  createIdentityMappings(@QueryParam("session")String sessionId, List<IdentityMapping> mappings)
    {
        return new InvocableMethodWrapper<List<IdentityMapping>>().execute(new CreateIdentityMappings(sessionId, mappings));
    }
	
	@POST
    @Path("user/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public User createUser(@QueryParam("session")String sessionId, User u)
	{
	    return new InvocableMethodWrapper<User>().execute(new CreateUser(sessionId, u));
	}
	
	@DELETE
    @Path("directory-service/{guid}/")
    @Produces({ "application/json" })
	public Response deleteDirectoryService(@QueryParam("session")String sessionId, @PathParam("guid") String guid)
	{
        // guid is the path segment after directory-service/: DELETE directory-service/abc/ passes
        // "abc" to DeleteDirectoryService.
        new InvocableMethodWrapper<Object>().execute(new DeleteDirectoryService(sessionId, guid));
        return Response.ok("").build();
	}
	
	@DELETE
    @Path("identity-mapping/")
    @Produces({ "application/json" })
	public Response deleteIdentityMappings(@QueryParam("session")String sessionId, @QueryParam("mappingUuids")List<String> mappingUuids){
	    // mappingUuids are repeated query parameters, passed on as a list in request order.
	    new InvocableMethodWrapper<Object>().execute(new DeleteIdentityMappings(sessionId, mappingUuids));
        return Response.ok("").build();
	}
	
	/**
	 * This deprecated POST form takes the role name from the path. It runs the same DeleteRole
	 * command as the DELETE role endpoint below, which takes roleName as a query parameter.
	 */
	@Deprecated
	@POST
    @Path("role/{roleName}/_delete")
    @Produces({ "application/json" })
	public Response deleteRolePost(@QueryParam("session")String sessionId, @PathParam("roleName")String roleName)
	{
        new InvocableMethodWrapper<Object>().execute(new DeleteRole(sessionId, roleName));
        return Response.ok("").build();
	}
	
	@DELETE
    @Path("role")
    @Produces({ "application/json" })
	public Response deleteRole(@QueryParam("session")String sessionId, @QueryParam("roleName")String roleName)
	{
        new InvocableMethodWrapper<Object>().execute(new DeleteRole(sessionId, roleName));
        return Response.ok("").build();
	}
	
	@DELETE
    @Path("user/")
    @Produces({ "application/json" })
	public Response deleteUsers(@QueryParam("session")String sessionId, @QueryParam("userNames")List<String> userNames, @QueryParam("cleanupTokens")List<String> cleanupTokens){
	    // Both lists are copied into HashSets, so repeated values collapse.
	    // userNames=a&userNames=a reaches DeleteUsers as the set {a}, and the original query order
	    // is not kept.
	    new InvocableMethodWrapper<Object>().execute(new DeleteUsers(sessionId, new HashSet<String>(userNames), new HashSet<String>(cleanupTokens)));
	    return Response.ok("").build();
	}
	
	@GET
    @Path("ports")
    @Produces({ "application/json" })
	public List<Port> getCurrentlyBoundPorts(){
	    // Reads the bound ports through a static helper. No session parameter is read, and
	    // InvocableMethodWrapper is not used.
	    return ImplementationUtils.getCurrentlyBoundPorts();
	}
	
	@GET
    @Path("global-stats/")
    @Produces({ "application/json" })
	public List<Attribute> getGlobalStatistics(@QueryParam("session")String sessionId){
	    // Arrays.asList wraps the returned array as a fixed-size list backed by it, which is then
	    // written out as a JSON array.
	    Attribute[] attributes = new InvocableMethodWrapper<Attribute[]>().execute(new GetGlobalStatistics(sessionId));
        return Arrays.asList(attributes);
	}
	
	@GET
    @Path("directory-service/{directoryServiceId}/_mappings")
    @Produces({ "application/json" })
	public List<IdentityMapping> getIdentityMappingsForService(@QueryParam("session")String sessionId, @PathParam("directoryServiceId")String serviceUuid){
	    // The path variable is named directoryServiceId in the template but binds to the Java
	    // parameter serviceUuid.
	    return new InvocableMethodWrapper<List<IdentityMapping>>().execute(new GetIdentityMappingsForService(sessionId, serviceUuid));
	}
	
	@GET
    @Path("features/")
    @Produces({ "application/json" })
	public List<String> getServerFeatures(@QueryParam("session")String sessionId){
	    // The feature Set is copied into an ArrayList, so the order of names in the response is
	    // the set's iteration order.
	    Set<String> features = new InvocableMethodWrapper<Set<String>>().execute(new GetServerFeatures(sessionId));
        return new ArrayList<String>(features);
	}
	
	@GET
    @Path("system-info/")
    @Produces({ "application/json" })
	public List<Attribute> getServerSystemInformation(@QueryParam("session")String sessionId){
	    Attribute[] attributes = new InvocableMethodWrapper<Attribute[]>().execute(new GetServerSystemInformation(sessionId));
        return Arrays.asList(attributes);
	}
	
	@GET
    @Path("sso/")
    @Produces({ "application/json" })
	public String getSingleSignonAccountName(@QueryParam("session")String sessionId){
	    return new InvocableMethodWrapper<String>().execute(new GetSingleSignonAccountName(sessionId));
	}
	
	@GET
    @Path("directory-service/_sync_in_progress")
    @Produces({ "application/json" })
	public boolean isUpdateWorkgroupsFromMappingsInProgress(@QueryParam("session")String sessionId)
	{
	    // Reports the DirectoryServicesScheduler singleton's inProgress state directly, without
	    // building an implementation object or going through InvocableMethodWrapper.
	    return DirectoryServicesScheduler.getInstance().inProgress();
	}
	
	@GET
    @Path("catalog-type/")
    @Produces({ "application/json" })
	public List<CatalogType> listCatalogTypes(@QueryParam("session")String sessionId, @QueryParam("locale")String locale)
	{
	    // locale is passed through unchanged and is null when the query parameter is omitted.
	    return new InvocableMethodWrapper<List<CatalogType>>().execute(new ListCatalogTypes(sessionId, locale));
	}
	
	@GET
    @Path("directory-service/")
    @Produces({ "application/json" })
	public List<DirectoryServiceDescription> listDirectoryServices(@QueryParam("session")String sessionId)
	{
	    return new InvocableMethodWrapper<List<DirectoryServiceDescription>>().execute(new ListDirectoryServices(sessionId));
	}
	
	@GET
    @Path("role/")
    @Produces({ "application/json" })
	public List<Role> listRoles(@QueryParam("session")String sessionId)
	{
	    return new InvocableMethodWrapper<List<Role>>().execute(new ListRoles(sessionId));
	}
	
	@GET
    @Path("user/")
    @Produces({ "application/json" })
	public List<User> listUsers(@QueryParam("session")String sessionId, @QueryParam("catalogName")String catalogName, @QueryParam("userDataToReturn")List<String> userDataToReturn){
	    // catalogName is null when not supplied. userDataToReturn collects every userDataToReturn
	    // query parameter into a list in request order.
	    return new InvocableMethodWrapper<List<User>>().execute(new ListUsers(sessionId, catalogName, userDataToReturn));
	}
	
	@GET
    @Path("/passwordhashforuser")
    @Produces({ "application/json" })
    public String passwordHashForUser(@QueryParam("userName")String userName, @QueryParam("secret")String secret){
	    // Returns the hash that WebDavPasswordHashManager computes from the userName and secret
	    // query parameters. It reads no session parameter and uses no wrapper.
	    return WebDavPasswordHashManager.getPasswordHash(userName, secret);
	}
	
	@POST
	@Path("/directory-service/{guid}/_query")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public DirectoryServiceQueryResult queryDirectoryService(@QueryParam("session")String sessionId, @PathParam("guid")String serviceGuid, List<Attribute> searchCriteria, @QueryParam("restAttr")List<String> restrictAttrs)
	{
	    // The guid path segment picks the directory service. Search criteria come from the JSON
	    // body, and restrictAttrs comes from repeated restAttr query parameters.
	    return new InvocableMethodWrapper<DirectoryServiceQueryResult>().execute(new QueryDirectoryService(sessionId, serviceGuid, searchCriteria, restrictAttrs));
	}
	
	@POST
	@Path("/role/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Role  createRole(@QueryParam("session")String sessionId, Role role)
	{
	    return new InvocableMethodWrapper<Role>().execute(new CreateRole(sessionId, role));
	}
	
	@PUT
	@Path("/sso/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response setSingleSignonCredentials(@QueryParam("session")String sessionId, Map<String, String> body)
	{
	    // accountName and encryptedPassword are read from the body map. A missing key is passed on
	    // as null rather than rejected at this layer.
	    new InvocableMethodWrapper<Object>().execute(new SetSingleSignonCredentials(sessionId, 
	                                                                            body.get("accountName"),
	                                                                            body.get("encryptedPassword")));
	    return Response.ok("").build();
	}
	
	@PUT
	@Path("/upload-settings/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateDefaultUploadSettings(@QueryParam("session")String sessionId, UploadSettings  uploadSettings)
	{
	    new InvocableMethodWrapper<Object>().execute(new UpdateDefaultUploadSettings(sessionId, uploadSettings));
	    return Response.ok("").build();
	}
	
	@PUT
	@Path("/directory-service/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public DirectoryServiceDescription  updateDirectoryService(@QueryParam("session")String sessionId, DirectoryServiceDescription service)
	{
	    // Paired with createDirectoryService: the same class runs with false as the third argument
	    // instead of true.
	    return new InvocableMethodWrapper<DirectoryServiceDescription>().execute(new AddOrUpdateDirectoryService(sessionId, service, false));
	}
	
	@PUT
	@Path("/identity-mapping/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateIdentityMapping(@QueryParam("session")String sessionId, IdentityMapping mapping)
	{
	    new InvocableMethodWrapper<Object>().execute(new UpdateIdentityMapping(sessionId, mapping));
	    return Response.ok("").build();
	}
	
	@PUT
	@Path("/role/{roleName}")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateRole(@QueryParam("session")String sessionId, @PathParam("roleName")String roleName, Map<String, List<UserPermission>> body)
	{
	    // The body maps enabledPerms and disabledPerms to permission lists. A body such as
	    // {"enabledPerms":[...]} without a disabledPerms key passes null for the disabled list.
	    new InvocableMethodWrapper<Object>().execute(new UpdateRole(sessionId, roleName, body.get("enabledPerms"), body.get("disabledPerms")));
	    return Response.ok("").build();
	}
	
	@PUT
	@Path("/user/")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public List<User>  updateUsers(@QueryParam("session")String sessionId, List<User> user)
	{
	    return new InvocableMethodWrapper<List<User>>().execute(new UpdateUsers(sessionId, user));
	}
	
	@POST
    @Path("/directory-service/{guid}/_sync")
    @Produces({ "application/json" })
	public Response updateWorkgroupsFromMappings(@QueryParam("session")String sessionId, @PathParam("guid")String identityServiceGuid){
	    // The client receives 200 once execute returns. Whether the sync has finished by then
	    // depends on UpdateWorkgroupFromMappings; the _sync_in_progress endpoint reports the
	    // scheduler's state.
	    new InvocableMethodWrapper<Object>().execute(new UpdateWorkgroupFromMappings(sessionId, identityServiceGuid));
	    return Response.ok("").build();
	}
	
	@POST
    @Path("/membership/")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public Response addOrUpdateUserCatalogInfo(@QueryParam("session")String sessionId, List<UserCatalogInfo> infos)
	{
	    new InvocableMethodWrapper<Object>().execute(new AddOrUpdateCatalogMembership(sessionId, infos));
	    return Response.ok("").build();
	}
	
	@GET
    @Path("/folder/_contents")
    @Produces({ "application/json" })
	public List<FileSystemObject> getServerFolderContents(@QueryParam("session")String sessionId, @QueryParam("parentFolder")String parentFolder, @QueryParam("suffixes")List<String> suffixes, 
	                                                      @QueryParam("showFiles")Boolean showFiles)
	{
	    // showFiles is a boxed Boolean, so it is null when the query parameter is absent and is
	    // passed on as null. Suffixes become an array, and the fourth argument is always true for
	    // this endpoint.
	    Set<FileSystemObject> contents = new InvocableMethodWrapper<Set<FileSystemObject>>().execute(new GetServerFolderContents(sessionId, parentFolder, showFiles, true, 
	                                                                                                                             suffixes.toArray(new String[0])));
	    // The Set of file system objects is copied into a list, so entries come back in the set's
	    // iteration order.
	    return new ArrayList<FileSystemObject>(contents);
	}
	
	@GET
    @Path("/folder/{parentPath}/_names")
    @Produces({ "application/json" })
	public List<String> getServerFolderNames(@QueryParam("session")String sessionId, @PathParam("parentPath")String parentPath)
	{
	    // parentPath fills a single template segment, which by default cannot contain an unencoded
	    // slash, so nested paths must be encoded to match this route.
	    String[] folderNames =  new InvocableMethodWrapper<String[]>().execute(new GetServerFolderNames(sessionId, parentPath));
	    return Arrays.asList(folderNames);
	}
	
	@POST
    @Path("/verify-credentials")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public Response verifyCredentials(@QueryParam("session")String sessionId, Map<String, String> body)
	{
	    // Only the body keys userName and password are passed to VerifyCredentials; a 200 response
	    // means execute returned.
	    new InvocableMethodWrapper<Object>().execute(new VerifyCredentials(body.get("userName"), body.get("password")));
	    return Response.ok("").build();
	}
	
	@POST
    @Path("/decrypt-string")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public String decryptString(Map<String, String> body)
	{
	    // Takes the encryptedString key from the body and returns DecryptString's result as the
	    // response; no session parameter is read here.
	    return new InvocableMethodWrapper<String>().execute(new DecryptString(body.get("encryptedString")));
	}
	
	@POST
    @Path("/verify-folder")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
	public String verifyFolder(@QueryParam("session")String sessionId, String path, @QueryParam("create")boolean doCreate, @QueryParam("returnInternalFormat")boolean doReturnInternalPath)
	{
	    // The raw request body binds to path as a String. create and returnInternalFormat bind to
	    // primitive booleans, so they default to false when the query parameters are missing.
	    return new InvocableMethodWrapper<String>().execute(new VerifyFolder(sessionId, path, doCreate, doReturnInternalPath));
	}
	
	/*
	 * This method tells the Jersey Application class what API resource classes to initialize
	 */
	@Override
	public Set<Class<?>> getClasses() {
	    // JacksonFeature lets Jersey convert the JSON bodies and return values of these methods to
	    // and from the DTO types. Adding this.getClass() registers the class as a root resource,
	    // so Jersey builds its own instances to serve requests.
	    Set<Class<?>> classes = new HashSet<>();
	    classes.add(JacksonFeature.class);
        classes.add(this.getClass());
	    return classes;
	}
	
	/**
	 * Sub-resource locator: it has a Path but no HTTP method annotation, so JAX-RS calls it for
	 * any request under /catalog. The rest of the path is dispatched to the returned
	 * CatalogResource, and each call creates a new instance.
	 */
	@Path("/catalog")
	public CatalogResource getCatalogResource()
	{
	    return new CatalogResource();
	}

}
