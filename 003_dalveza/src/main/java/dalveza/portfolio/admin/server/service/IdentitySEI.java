package dalveza.portfolio.admin.server.service;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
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
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.FolderUtils;
import dalveza.portfolio.util.PortfolioFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP web service interface to PORTFOLIO.
 *
 */
@WebService(
		targetNamespace = "http://portfolio.dalveza/service/identity",
		name = "IdentitySEI")
@SOAPBinding(
		style = SOAPBinding.Style.DOCUMENT,
		parameterStyle = SOAPBinding.ParameterStyle.WRAPPED,
		use = SOAPBinding.Use.LITERAL)
public class IdentitySEI {

	private static final Logger log = LoggerFactory.getLogger(IdentitySEI.class);

	private static final String
 IDENTITY_FACADE_JNDI_KEY =
            "ejb:portfolio/portfolio-ejb//IdentityFacade!dalveza.portfolio.server.ejb.IdentityFacadeHome";


	@WebMethod
	@WebResult(partName="media-engines")
	public MediaEngine[] listMediaEngines(@WebParam(partName="session-id") String sessionId) throws PortfolioFault {
		ServiceMethod<Set<MediaEngine>> m = new ListMediaEnginesMethod(sessionId);
		return m.invoke().toArray(new MediaEngine[0]);
	}


	@WebMethod
	public MediaEngine[] addMediaEngines(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="media-engines") MediaEngine[] engines
	) throws PortfolioFault {
		ServiceMethod<Set<MediaEngine>> m = new AddMediaEnginesMethod(engines, sessionId);
		return m.invoke().toArray(new MediaEngine[0]);
	}


    /**
     * Delete the given engines from the list of engines
     *
     * @param sessionId Portfolio session ID
     * @param engines The engines to remove
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public void deleteMediaEngines
    (
        @WebParam(partName="session-id") String sessionId,
        @WebParam(partName="media-engines") MediaEngine[] engines
    )  throws PortfolioFault {
        ServiceMethod<Object> m = new DeleteMediaEnginesMethod(engines, sessionId);
        m.invoke();
    }


	@WebMethod
	public void updateMediaEngines(
			@WebParam(partName="sessionId") String sessionId,
			@WebParam(partName="media-engines") MediaEngine[] engines
	) throws PortfolioFault {
		ServiceMethod<Object> m = new UpdateMediaEnginesMethod(engines, sessionId);
		m.invoke();
	}


	@WebMethod
	public Role createRole(
			@WebParam(partName="sessionId") String sessionId,
			@WebParam(partName="role") Role role
	) throws PortfolioFault {
		ServiceMethod<Role> m = new CreateRoleMethod(role, sessionId);
		return m.invoke();
	}


    /**
     * Delete the given custom role.
     *
     * @param sessionId Portfolio session ID
     * @param roleName The name of the role to delete
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public void deleteRole(
            @WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="roleName") String roleName
    )
    throws PortfolioFault {
        ServiceMethod<Object> m = new DeleteRoleMethod(roleName, sessionId);
        m.invoke();
    }


    /**
     * List all roles in the system.
     *
     * @param sessionId Portfolio session ID
     * @return An array of all roles existing in the system
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public Role[] listRoles(@WebParam(partName="sessionId") String sessionId)
    throws PortfolioFault {
        ServiceMethod<Set<Role>> m = new ListRolesMethod(sessionId);
        return m.invoke().toArray(new Role[0]);
    }


    /**
     * Update the given role.
     *
     * @param sessionId Portfolio session ID
     * @param roleName The name of the role
     * @param enabledPerms The permissions that should be enabled
     * @param disabledPerms The permissions that should be disabled
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public void updateRole
    (
            @WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="role-name") String roleName,
            @WebParam(partName="enabled-perms") UserPermission[] enabledPerms,
            @WebParam(partName="disabled-perms") UserPermission[] disabledPerms
    )
    throws PortfolioFault {
        ServiceMethod<Object> m = new UpdateRoleMethod(roleName, enabledPerms, disabledPerms,
                sessionId);
        m.invoke();
    }


	@WebMethod
	public Catalog updateDatabase(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog") Catalog cat
	) throws PortfolioFault {
		ServiceMethod<Catalog> m = new UpdateDatabaseServiceMethod(sessionId, cat);
		return m.invoke();
	}

	@WebMethod
	public String verifyFolder(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="path") String path,
			@WebParam(partName="do-create") boolean doCreate,
			@WebParam(partName="do-return-internal-path") boolean doReturnInternalPath
	) throws PortfolioFault {
		ServiceMethod<String> m = new VerifyFolderServiceMethod(sessionId, path, doCreate, doReturnInternalPath);
		return m.invoke();
	}

    /**
     * Creates a user.
     * @param sessionId Portfolio session ID
     * @param user A user object describing the user
     * @return The created user
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public User createUser(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="user") User user
	) throws PortfolioFault {
		ServiceMethod<User> m = new CreateUserMethod(user, sessionId);
		return m.invoke();
	}

    /**
     * Returns all users for the given catalog
     * @param sessionId Portfolio session ID
     * @param catalogName A catalog name
     * @return an array of all users belonging to the given catalog
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	@WebResult(partName="users")
	public User[] listUsers(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-name") String catalogName,  // may be "*"
            @WebParam(partName="user-data-tokens") String[] userDataToReturn
	) throws PortfolioFault {
		if ("*".equals(catalogName)) {
			catalogName = null;
		}
		ServiceMethod<Set<User>> m = new ListUsersMethod(catalogName, userDataToReturn, sessionId);
		return m.invoke().toArray(new User[0]);
	}


	@WebMethod
	public void deleteUsers(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="users") String[] userNames,
            @WebParam(partName="cleanup-tokens") String[] cleanupTokens
	) throws PortfolioFault {
		ServiceMethod<Object> m = new DeleteUsersMethod(userNames, cleanupTokens, sessionId);
		m.invoke();
	}

    /**
     * Returns all catalogs
     * @param sessionId Portfolio session ID
     * @return an array of catalogs
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	@WebResult(partName="catalogs")
	public Catalog[] listCatalogs(
			@WebParam(partName="session-id") String sessionId
	) throws PortfolioFault {
		ServiceMethod<Set<Catalog>> m = new ListCatalogsMethod(sessionId);
		return m.invoke().toArray(new Catalog[0]);

	}

    /**
     * Create a new session and log in the given user.
     * @param userName A user name
     * @param password A password
     * @return the new session id
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public String login(
			@WebParam(partName="user-name") String userName,
			@WebParam(partName="password") String password
	) throws PortfolioFault {
		ServiceMethod<String> m = new LoginMethod(userName, password);
		return m.invoke();
	}


    /**
     * Log the current user out.
     * @param sessionId Portfolio session ID
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void logout(@WebParam(partName="session-id") String sessionId) throws PortfolioFault {
		ServiceMethod<Object> m = new LogoutMethod(sessionId);
		m.invoke();
	}

    /**
     * Create a new catalog
     * 
     * @param sessionId Portfolio session ID
     * @param catalog A new catalog
     * @return the new catalog
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public Catalog createCatalog(@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog") Catalog catalog)
            throws PortfolioFault {
		ServiceMethod<Catalog> m = new CreateCatalogMethod(catalog, sessionId);
		return m.invoke();
	}

    /**
     * Delete a catalog given by name
     * @param sessionId Portfolio session ID
     * @param catalogName A catalog name
     * @throws PortfolioFault when an error occurs in the remote application
     */
    
	@WebMethod
	public void deleteCatalog(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-name") String catalogName)
					throws PortfolioFault {

		ServiceMethod<Object> m = new DeleteCatalogMethod(catalogName, sessionId);
		m.invoke();
	}


    /**
     * Get the asset count for the given catalog
     * @param sessionId Portfolio session ID
     * @param catalogName A catalog name
     * @return the asset count
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public int getAssetCount(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-name") String catalogName)
                    throws PortfolioFault {

		ServiceMethod<Integer> m = new GetAssetCountMethod(catalogName, sessionId);
		return m.invoke().intValue();

	}


    /**
     * Get Server Global statistics (Such as total asset count)
     * @param sessionId Portfolio session ID
     * @return an array of Attributes
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public Attribute[] getGlobalStatistics(
			@WebParam(partName="session-id") String sessionId)
            throws PortfolioFault {

		ServiceMethod<Attribute[]> m = new GetGlobalStatusMethod(sessionId);
		return m.invoke();
	}



    /**
     * Service class to get Portfolio Global statistics.
     */
    private class GetGlobalStatusMethod extends ServiceMethod<Attribute[]>
    {
        private static final String NAME = "getTotalAssetCount";

        /**
         * Constructs with given user session id
         * @param sessionId
         */
        GetGlobalStatusMethod(String sessionId)
        {
            super(sessionId, NAME, true);
        }

        @Override
        protected Attribute[] doIt() throws Exception
        {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        "}.");
            }

            Attribute rtnVal[] = proxy.getGlobalStatistics(sessionId);
            return rtnVal;
        }
    }




    /**
     * Retuns information related to the currently logged in user as it applies
     * to the given catalogs
     *
     * @param catalogNames The names of the catalogs to get user information about
     * @param sessionId Portfolio session ID
     * @return an array of UserCatalogInfo objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public UserCatalogInfo[] getUserCatalogInfoForCatalogs(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-names") String[] catalogNames)
                    throws PortfolioFault {

		ServiceMethod<UserCatalogInfo[]> m = new GetUserCatalogInfoForCatalogsServiceMethod(catalogNames, sessionId);
		return m.invoke();
	}


    /**
     * Returns detailed information about a given catalog.
     *
     * @param sessionId Portfolio session ID
     * @param catalogName the name of the catalog to return info about
     * @param detailTokens A token denoting data to return
     * @return the catalog with the requested details
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public Catalog getCatalogDetails(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-name") String catalogName,
			@WebParam(partName="details-template") CatalogDetail[] detailTokens)
                    throws PortfolioFault {

		ServiceMethod<Catalog> m = new GetCatalogDetailsMethod(catalogName, detailTokens, sessionId);
		return m.invoke();
	}

	@WebMethod
	public DiskPreviewInfo getDiskPreviewInfo(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-name") String catalogName)
                    throws PortfolioFault {

		ServiceMethod<DiskPreviewInfo> m = new GetDiskPreviewInfoMethod(catalogName, sessionId);
		return m.invoke();
	}

	@WebMethod
	public void setDiskPreviewInfo(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-id") String catalogId,
			@WebParam(partName="disk-preview-info") DiskPreviewInfo diskPreviewInfo,
	        @WebParam(partName="do-create") boolean doCreate
	        )
                    throws PortfolioFault {

		ServiceMethod<Object> m = new SetDiskPreviewInfoMethod(catalogId, diskPreviewInfo, sessionId, doCreate);
		m.invoke();
	}

	@WebMethod
	public void updateDefaultUploadSettings(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="upload-settings") UploadSettings uploadSettings)
                    throws PortfolioFault {
        ServiceMethod<Object> m = new UpdateDefaultUploadSettings(sessionId, uploadSettings);
        m.invoke();
	}

    /**
     * Gets a catalog's cataloging options.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @return a cataloging option bean
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public CatalogingOptions getCatalogingOptions(
            @WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId)
                    throws PortfolioFault {
        ServiceMethod<CatalogingOptions> m = new GetCatalogingOptions(sessionId, catalogId);
        return m.invoke();
    }

    /**
     * Updates a catalog's cataloging options.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @param catalogingOptions A cataloging options object describing the new settings
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public void updateCatalogingOptions(
            @WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId,
            @WebParam(partName="cataloging-options") CatalogingOptions catalogingOptions
    ) throws PortfolioFault {
        ServiceMethod<Object> m = new UpdateCatalogingOptions(sessionId, catalogId, catalogingOptions);
        m.invoke();
    }

    /**
     * Gets a catalog's asset exclusion options.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @return a catalog's asset exclusion options
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public ExclusionInfo getExclusionInfo(String sessionId, String catalogId) throws PortfolioFault
    {
        return new GetExclusionInfo(sessionId, catalogId).invoke();
    }

    /**
     * Updates a catalog's asset exclusion options.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @param exclusionInfo settings object
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public void setExclusionInfo(String sessionId, String catalogId, ExclusionInfo exclusionInfo) throws PortfolioFault
    {
        new SetExclusionInfo(sessionId, catalogId, exclusionInfo).invoke();
    }

    /**
     * Gets a catalog's ingest configuration.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @param getPredefinedValues true if the predefined values are to be included.
     * @return a catalog ingest configuration bean
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public IngestConfig getIngestConfig(
            @WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId,
            @WebParam(partName="get-predefined-values") boolean getPredefinedValues)
                    throws PortfolioFault {
        ServiceMethod<IngestConfig> m = new GetIngestConfig(sessionId, catalogId, getPredefinedValues);
        return m.invoke();
    }

    /**
     * Updates a catalog's ingest configuration.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @param ingestConfig An ingest config object describing the new settings.
     * @throws PortfolioFault when an error occurs in the remote application
     */
    @WebMethod
    public void setIngestConfig(
            @WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId,
            @WebParam(partName="ingest-config") IngestConfig ingestConfig
    ) throws PortfolioFault {
        ServiceMethod<Object> m = new SetIngestConfig(sessionId, catalogId, ingestConfig);
        m.invoke();
    }

    /**
     * Retrieves all known catalog types in a given locale.
     *
     * @param sessionId Portfolio session ID
     * @param locale The locale to return the names in.
     * @return an array of all catalog types
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public CatalogType[] listCatalogTypes(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="locale") String locale)
					throws PortfolioFault{

		ServiceMethod<CatalogType[]> m =  new ListCatalogTypesMethod(locale, sessionId);
		return m.invoke();
	}

    /**
     * Adds or updates user catalog infos
     * @param sessionId Portfolio session ID
     * @param infos user catalog info
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void addOrUpdateUserCatalogInfo(
			@WebParam(partName="sessionId") String sessionId,
			@WebParam(partName="user-catalog-infos") UserCatalogInfo[] infos)
					throws PortfolioFault	{

		ServiceMethod<Object> m = new AddOrUpdateUserCatalogInfoMethod(infos, sessionId);
		m.invoke();
	}

    /**
     * Updates user data
     * @param sessionId Portfolio session ID
     * @param users Some user objects with updated data
     * @return an array of updated user objects.
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public User[] updateUsers(
			@WebParam(partName="sessionId") String sessionId,
			@WebParam(partName="users") User[] users)
                    throws PortfolioFault {
		ServiceMethod<User[]> m = new UpdateUsersServiceMethod(users, sessionId);
		return m.invoke();
	}


    /**
     * Removes users from catalog
     *
     * @param sessionId Portfolio session ID
     * @param catalogName A catalog name 
     * @param userNames A list of user names
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void removeUsersFromCatalog(
			@WebParam(partName="sessionId") String sessionId,
			@WebParam(partName="catalog-name") String catalogName,
			@WebParam(partName="user-names") String[] userNames)
					throws PortfolioFault {
		ServiceMethod<Object> m = new RemoveUsersFromCatalogServiceMethod(catalogName, userNames, sessionId);
		m.invoke();
	}

    /**
     * Adds a watch folder to the given catalog
     *
     * @param sessionId Portfolio session ID
     * @param catalogName A catalog name 
     * @param rootFolder The watch folder to add to the catalog
     * @param doCreate The create flag passed on to the server
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void addWatchFolder(
			@WebParam(partName="sessionId") String sessionId,
			@WebParam(partName="catalog-name") String catalogName,
			@WebParam(partName="root-folder") WatchFolder rootFolder,
			@WebParam(partName = "do-create") boolean doCreate
			)
                    throws PortfolioFault {

		ServiceMethod<Object> m = new AddWatchFolderServiceMethod(sessionId, catalogName, rootFolder, doCreate);
		m.invoke();
	}

    /**
     * Creates identity mappings in the server
     * @param sessionId Portfolio session ID
     * @param mappings a list of mappings to be created
     * @return the mappings as returned by the server
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public List<IdentityMapping> createIdentityMappings (
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="id-mappings") List<IdentityMapping> mappings
			) throws PortfolioFault {

		ServiceMethod<List<IdentityMapping>> m = new CreateIdentityMappingsMethod(sessionId, mappings);
		return m.invoke();
	}

    /**
     * Creates identity mappings in the server
     */
	protected class CreateIdentityMappingsMethod extends ServiceMethod<List<IdentityMapping>>
    {
        private List<IdentityMapping> mappings;


        public CreateIdentityMappingsMethod(String sessionId, List<IdentityMapping> mappings)
        {
            super(sessionId, "createIdentityMappings", true);
            this.mappings = mappings;
        }

        @Override
        public List<IdentityMapping> doIt() throws Exception
        {
            IdentityMapping[] result = proxy.createIdentityMappings(sessionId, null == mappings ? new ArrayList<IdentityMapping>() : mappings);
            return Arrays.asList(result);
        }
    }

    /**
     * Creates a directory service
     * @param sessionId Portfolio session ID
     * @param service the service to create
     * @return a directory service description from the server
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	@WebResult(name = "return")
	public DirectoryServiceDescription createDirectoryService(
			@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="service") DirectoryServiceDescription service
			) throws PortfolioFault {

		ServiceMethod<DirectoryServiceDescription> m = new CreateDirectoryServiceMethod(sessionId, service);
		return m.invoke();
	}

    /**
     * Creates a directory service
     */
	protected class CreateDirectoryServiceMethod extends ServiceMethod<DirectoryServiceDescription>
    {
        private DirectoryServiceDescription service;

        public CreateDirectoryServiceMethod(String sessionId, DirectoryServiceDescription service)
        {
            super(sessionId, "createDirectoryService", true);
            this.service = service;
        }

        @Override
        public DirectoryServiceDescription doIt() throws Exception
        {
            return proxy.createDirectoryService(sessionId, service);
        }
    }





    /**
     * Deletes identity mappings
     * @param mappingUuids A set of uuids of mappings to be deleted.
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void deleteIdentityMappings (
			String sessionId,
			List<String> mappingUuids
	    ) throws PortfolioFault {

	    ServiceMethod<Void> m = new DeleteIdentityMappingsMethod(sessionId, mappingUuids);
	    m.invoke();
	}

    /**
     * Removes identity mappings from the server
     */
	protected class DeleteIdentityMappingsMethod extends ServiceMethod<Void>
    {
        private List<String> mappingUuids;


        public DeleteIdentityMappingsMethod(String sessionId, List<String> mappingUuids)
        {
            super(sessionId, "deleteIdentityMappings", true);
            this.mappingUuids = mappingUuids;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.deleteIdentityMappings(sessionId, mappingUuids);
            return null;
        }
    }


    /**
     * Deletes a directory service
     * @param sessionId Portfolio session ID
     * @param serviceUuid the UUID of the service to delete
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void deleteDirectoryService (
			String sessionId,
			String serviceUuid
	) 	 throws PortfolioFault {

		ServiceMethod<Object> m = new DeleteDirectoryServiceMethod(sessionId, serviceUuid);
		m.invoke();
	}

    /**
     * Deletes a directory service
     */
	protected class DeleteDirectoryServiceMethod extends ServiceMethod<Object>
    {
        private String serviceUuid;


        public DeleteDirectoryServiceMethod(String sessionId, String serviceUuid)
        {
            super(sessionId, "deleteDirectoryService", true);
            this.serviceUuid = serviceUuid;
        }

        @Override
        public Object doIt() throws Exception
        {
            proxy.deleteDirectoryService(sessionId, serviceUuid);
            return null;
        }
    }


    /**
     * Gets the mappings for a service
     * @param sessionId Portfolio session ID
     * @param serviceUuid the UUID of the service for which to get mappings
     * @return a list of the mappings
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
    @WebResult(name = "return")
	public List<IdentityMapping> getIdentityMappingsForService(
			String sessionId,
			String serviceUuid) throws PortfolioFault {

        ServiceMethod<List<IdentityMapping>> m = new GetIdentityMappingsForServiceMethod(sessionId, serviceUuid);
        return m.invoke();
	}

    /**
     * Gets the mappings for a service
     */
	protected class GetIdentityMappingsForServiceMethod extends ServiceMethod<List<IdentityMapping>>
    {
        private String serviceUuid;


        public GetIdentityMappingsForServiceMethod(String sessionId, String serviceUuid)
        {
            super(sessionId, "getIdentityMappingsForService", true);
            this.serviceUuid = serviceUuid;
        }

        @Override
        public List<IdentityMapping> doIt() throws Exception
        {
            IdentityMapping[] result = proxy.getIdentityMappingsForService(sessionId, serviceUuid);
            return Arrays.asList(result);
        }
    }




    /**
     * Gets the directory services descriptions
     * @param sessionId Portfolio session ID
     * @return an array of the DirectoryServiceDescriptions
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
    @WebResult(name = "return")
	public DirectoryServiceDescription[] getDirectoryServiceDescription(
			String sessionId) throws PortfolioFault {

		ServiceMethod<DirectoryServiceDescription[]> m = new GetDirectoryServiceDescriptionMethod(sessionId);
		return m.invoke();
	}

    /**
     * Get directory service descriptions
     */
	protected class GetDirectoryServiceDescriptionMethod extends ServiceMethod<DirectoryServiceDescription[]>
    {

        public GetDirectoryServiceDescriptionMethod(String sessionId)
        {
            super(sessionId, "getDirectoryServiceDescription", true);
        }

        @Override
        public DirectoryServiceDescription[] doIt() throws Exception
        {
            return proxy.getDirectoryServiceDescriptions(sessionId);
        }
    }


    /**
     * Queries a directory service
     * @param sessionId Portfolio session ID
     * @param serviceGuid The UUID of the directory service
     * @param searchCriteria search criteria
     * @param restrictAttrs attributes that are to be returned
     * @return a DirectoryServiceQueryResult object
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
    @WebResult(name = "return")
	public DirectoryServiceQueryResult queryDirectoryService(
			String sessionId,
			String serviceGuid,
			List<Attribute> searchCriteria,
			String[] restrictAttrs) throws PortfolioFault {

		ServiceMethod<DirectoryServiceQueryResult> m = new QueryDirectoryServiceMethod(sessionId,
		        serviceGuid, searchCriteria, restrictAttrs);
		return m.invoke();
	}

    /**
     * Query a directory service
     */
	protected class QueryDirectoryServiceMethod extends ServiceMethod<DirectoryServiceQueryResult>
    {
        private String serviceGuid;
        private List<Attribute> searchCriteria;
        private String[] restrictAttrs;

        public QueryDirectoryServiceMethod(String sessionId, String serviceGuid,
                List<Attribute> searchCriteria, String[] restrictAttrs)
        {
            super(sessionId, "queryDirectoryService", true);
            this.serviceGuid = serviceGuid;
            this.searchCriteria = searchCriteria;
            this.restrictAttrs = restrictAttrs;
        }

        @Override
        public DirectoryServiceQueryResult doIt() throws Exception
        {
            return proxy.queryDirectoryService(sessionId, serviceGuid, searchCriteria, restrictAttrs);
        }
    }


    /**
     * Updates the mapping
     * @param sessionId Portfolio session ID
     * @param mapping the mapping to update
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void updateIdentityMapping (
			String sessionId,
			IdentityMapping mapping
	    ) throws PortfolioFault {

	    ServiceMethod<Object> m = new UpdateIdentityMappingMethod(sessionId, mapping);
	    m.invoke();
	}

    /**
     * Update identity mappings
     */
	protected class UpdateIdentityMappingMethod extends ServiceMethod<Object>
    {
        private IdentityMapping mapping;

        public UpdateIdentityMappingMethod(String sessionId, IdentityMapping mapping)
        {
            super(sessionId, "updateIdentityMapping", true);
            this.mapping = mapping;
        }

        @Override
        public Object doIt() throws Exception
        {
            proxy.updateIdentityMapping(sessionId, mapping);
            return null;
        }
    }

    /**
     * Updates a directory service
     * @param sessionId Portfolio session ID
     * @param service the service to update
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
	public void updateDirectoryService (
			String sessionId,
			DirectoryServiceDescription service
	    ) throws PortfolioFault {

		ServiceMethod<Object> m = new UpdateDirectoryServiceMethod(sessionId, service);
		m.invoke();
	}

    /**
     * Updates a directory service
     */
	protected class UpdateDirectoryServiceMethod extends ServiceMethod<Object>
    {
        private DirectoryServiceDescription service;

        public UpdateDirectoryServiceMethod(String sessionId, DirectoryServiceDescription service)
        {
            super(sessionId, "updateDirectoryService", true);
            this.service = service;
        }

        @Override
        public Object doIt() throws Exception
        {
            proxy.updateDirectoryService(sessionId, service);
            return null;
        }
    }


    /**
     * Updates workgroups based on current mappings.
     * @param sessionId A portfolio session ID
     * @param service the directory service whose mappings are used
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
    @WebResult(name = "return")
	public void updateWorkgroupsFromMappings(
			String sessionId,
			DirectoryServiceDescription service)
                    throws PortfolioFault {

		new UpdateWorkgroupsFromMappingsMethod(sessionId, service).invoke();
	}

    /**
     * Refresh workgroups based on assigned mappings
     */
	protected class UpdateWorkgroupsFromMappingsMethod extends ServiceMethod<Void>
    {
        private DirectoryServiceDescription service;

        public UpdateWorkgroupsFromMappingsMethod(String sessionId, DirectoryServiceDescription service)
        {
            super(sessionId, "updateWorkgroupsFromMappings", true);
            this.service = service;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.updateWorkgroupsFromMappings(sessionId, service.getUuid());
            return null;
        }
    }


    /**
     * Determines if a workgroup update from mappings in in progress
     * @param sessionId Portfolio session ID
     * @return return true if a workgroup update is in progress.
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
    @WebResult(name = "return")
	public boolean isUpdateWorkgroupsFromMappingsInProgress(String sessionId) throws PortfolioFault
    {
        ServiceMethod<Boolean> m = new IsUpdateWorkgroupsFromMappingsInProgressMethod(sessionId);
        return m.invoke();
    }

    /**
     * An update workgroups from mappings method is running?
     */
	protected class IsUpdateWorkgroupsFromMappingsInProgressMethod extends ServiceMethod<Boolean>
    {
        public IsUpdateWorkgroupsFromMappingsInProgressMethod(String sessionId)
        {
            super(sessionId, "isUpdateWorkgroupsFromMappingsInProgress", true);
        }

        @Override
        public Boolean doIt() throws Exception
        {
            return proxy.isUpdateWorkgroupsFromMappingsInProgress(sessionId);
        }
    }


    /**
     * Gets the metadata defintions that apply to all catalogs.
     * @param sessionId Portfolio session ID
     * @return an array of MetadataDefinition objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	@WebMethod
    @WebResult(name = "return")
	public MetadataDefinition[] getMetadataDefinitions(String sessionId) throws PortfolioFault {

		ServiceMethod<MetadataDefinition[]> m = new GetMetadataDefinitionsMethod(sessionId);
		return m.invoke();
	}

    /**
     * Get the metadata definitions
     */
	protected class GetMetadataDefinitionsMethod extends ServiceMethod<MetadataDefinition[]>
    {
        public GetMetadataDefinitionsMethod(String sessionId)
        {
            super(sessionId, "getMetadataDefinitions", false);
        }

        @Override
        public MetadataDefinition[] doIt() throws Exception
        {
            return proxy.getMetadataDefinitions(sessionId);
        }
    }

    /**
     * Adds metadata definitions.
     * @param sessionId Portfolio session ID
     * @param newDefinitions the definitions to add
     * @return an array of MetadataDefinition objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public MetadataDefinition[] addMetadataDefinitions(String sessionId, MetadataDefinition[] newDefinitions) throws PortfolioFault {

		ServiceMethod<MetadataDefinition[]> m = new AddMetadataDefinitionsMethod(sessionId, newDefinitions);
		return m.invoke();
	}

    /**
     * Add metadata definitions
     */
	protected class AddMetadataDefinitionsMethod extends ServiceMethod<MetadataDefinition[]>
    {
	    MetadataDefinition[] newDefinitions;

        public AddMetadataDefinitionsMethod(String sessionId, MetadataDefinition[] newDefinitions)
        {
            super(sessionId, "addMetadataDefinitions", false);
            this.newDefinitions = newDefinitions;
        }

        @Override
        public MetadataDefinition[] doIt() throws Exception
        {
            return proxy.addMetadataDefinitions(sessionId, newDefinitions);
        }
    }

    /**
     * Remove metadata definitions
     */
	public void removeMetadataDefinitions(String sessionId, String[] definitionIds) throws PortfolioFault {

		ServiceMethod<Void> m = new RemoveMetadataDefinitionsMethod(sessionId, definitionIds);
		m.invoke();
	}

    /**
     * Remove a metada definition
     */
	protected class RemoveMetadataDefinitionsMethod extends ServiceMethod<Void>
    {
	    String[] definitionIds;

        public RemoveMetadataDefinitionsMethod(String sessionId, String[] definitionIds)
        {
            super(sessionId, "removeMetadataDefinitions", false);
            this.definitionIds = definitionIds;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.removeMetadataDefinitions(sessionId, definitionIds);
            return null;
        }
    }

    /**
     * Update metadata definitions
     */
	public void updateMetadataDefinitions(String sessionId, MetadataDefinition[] definitions) throws PortfolioFault {

		ServiceMethod<Void> m = new UpdateMetadataDefinitionsMethod(sessionId, definitions);
		m.invoke();
	}


	@Deprecated
	public String[] getServerFolderNames(String sessionId, 
			String parentPath) throws PortfolioFault {
    	
    	ServiceMethod<String[]> m = new GetServerFolderNamesMethod(sessionId, parentPath);
    	return m.invoke();
    }
    
    private class GetServerFolderNamesMethod extends ServiceMethod<String[]> {

        private static final String NAME = "getServerFolderNames";
    	private String parentPath;

    	public GetServerFolderNamesMethod(String sessionId, String parentPath) {
    		super(sessionId, "getServerFolderNames", true);
    		this.parentPath = parentPath;
    	}

		@Override
		public String[] doIt() throws Exception {
			return proxy.getServerFolderNames(sessionId, parentPath);
		}
    	
    }

	public FileSystemObject[] getServerFolderContents(
            String sessionId,
            String parentPath,
            Boolean showFiles,
            String[] fileSuffixes
    	) throws PortfolioFault {
    	
    	FileSystemObject result[] = null;
        try
        {
        	PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (EspException e) {
            throw new PortfolioFault(PortfolioFault.FaultType.eInvalidSessionId);
        }
    	
        try
        {
	    	Set<FileSystemObject> resultAsSet = FolderUtils.getServerFolderContents(parentPath, showFiles, false, fileSuffixes);
	    	result = resultAsSet.toArray(new FileSystemObject[resultAsSet.size()]);
        }
        catch (DamEspException e)
        {
        	throw new PortfolioFault(e.getFaultCode(), e);
        }
        return result;
    }
    
    
    public Attribute[] getServerSystemInformation(
	    @WebParam(partName = "sessionId", name = "sessionId") String sessionId
    ) throws PortfolioFault {
    	ServiceMethod<Attribute[]> m = new GetServerSystemInformationServiceMethod(sessionId);
    	return m.invoke();
    }

    private class GetServerSystemInformationServiceMethod extends ServiceMethod<Attribute[]> {

        private static final String NAME = "getServerSystemInformation";

        public GetServerSystemInformationServiceMethod(String sessionId) {
            super(sessionId, NAME, true);
        }

        @Override
        public Attribute[] doIt() throws Exception
        {
            Attribute[] portAttrs = proxy.getServerSystemInformation(sessionId);
            Attribute[] result = new Attribute[portAttrs.length];
            for (int i = 0; i < portAttrs.length; i++)
            {
                result[i] = new Attribute(portAttrs[i].getName(), portAttrs[i].getValue());
            }
            return result;
        }
    }


    /**
     * Gets the features supported by the server
     * @param sessionId Portfolio session ID
     * @return an array of strings
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public String[] getServerFeatures(
			String sessionId
	) 	 throws PortfolioFault {

		return new GetServerFeaturesMethod(sessionId).invoke();
	}

    /**
     * Method for getting server features
     */
	protected class GetServerFeaturesMethod extends ServiceMethod<String[]>
    {

        public GetServerFeaturesMethod(String sessionId)
        {
            super(sessionId, "getServerFeatures", false);
        }

        @Override
        public String[] doIt() throws Exception
        {
            return proxy.getServerFeatures(sessionId);
        }
    }

    /**
     * Method for updating metadata definitions
     */
	protected class UpdateMetadataDefinitionsMethod extends ServiceMethod<Void>
    {
	    MetadataDefinition[] definitions;

        public UpdateMetadataDefinitionsMethod(String sessionId, MetadataDefinition[] definitions)
        {
            super(sessionId, "updateMetadataDefinitions", false);
            this.definitions = definitions;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.updateMetadataDefinitions(sessionId, definitions);
            return null;
        }
    }

    /**
     * Gets the metadata mappings for the given catalog.
     * @param sessionId Portfolio session ID
     * @param catalogId A catalog name
     * @return an array of MetadataMapping objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public MetadataMapping[] getMetadataMappings(String sessionId, String catalogId) throws PortfolioFault {

		return new GetMetadataMappingsMethod(sessionId, catalogId).invoke();
	}

    /**
     * Method for getting metadata mappings
     */
	protected class GetMetadataMappingsMethod extends ServiceMethod<MetadataMapping[]>
    {
        String catalogId;

        public GetMetadataMappingsMethod(String sessionId, String catalogId)
        {
            super(sessionId, "getMetdataMappings", false);
            this.catalogId = catalogId;
        }

        @Override
        public MetadataMapping[] doIt() throws Exception
        {
            return proxy.getMetadataMappings(sessionId, catalogId);
        }
    }

    /**
     * Adds or updates metadata mappings
     * @param sessionId Portfolio session ID
     * @param catalogId catalog UUID
     * @param mappings MetadataMapping objects to be updated
     * @throws PortfolioFault
     */
	public void addOrUpdateMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings) throws PortfolioFault {

	    new AddOrUpdateMetadataMappingsMethod(sessionId, catalogId, mappings).invoke();
	}

    /**
     * Add or update metadata mappings
     */
	protected class AddOrUpdateMetadataMappingsMethod extends ServiceMethod<Void>
    {
        String catalogId;
        MetadataMapping[] mappings;

        public AddOrUpdateMetadataMappingsMethod(String sessionId, String catalogId, MetadataMapping[] mappings)
        {
            super(sessionId, "addOrUpdateMetadataMappings", false);
            this.catalogId = catalogId;
            this.mappings = mappings;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.addOrUpdateMetadataMappings(sessionId, catalogId, mappings);
            return null;
        }
    }

    
    /**
     * Removes metadata mappings
     * @param sessionId Portfolio session ID
     * @param catalogId catalog UUID
     * @param mappings MetadataMapping objects to be removed
     * @throws PortfolioFault
     */
	public void removeMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings) throws PortfolioFault {

	    new RemoveMetadataMappingsMethod(sessionId, catalogId, mappings).invoke();
	}
    
	/**
     * Remove metadata mappings
     */
	protected class RemoveMetadataMappingsMethod extends ServiceMethod<Void>
    {
        String catalogId;
        MetadataMapping[] mappings;

        public RemoveMetadataMappingsMethod(String sessionId, String catalogId, MetadataMapping[] mappings)
        {
            super(sessionId, "removeMetadataMappings", false);
            this.catalogId = catalogId;
            this.mappings = mappings;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.removeMetadataMappings(sessionId, catalogId, mappings);
            return null;
        }
    }


    /**
     * Gets the custom XMP namespace definitions.
     * @param sessionId Portfolio session ID
     * @return a list of NamespaceDefinition objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions(String sessionId) throws PortfolioFault {

		return new GetCustomXmpNamespaceDefinitionsMethod(sessionId).invoke();
	}

    /**
     * Method for getting custom XMP namespace definitions
     */
	protected class GetCustomXmpNamespaceDefinitionsMethod extends ServiceMethod<List<NamespaceDefinition>>
    {

        public GetCustomXmpNamespaceDefinitionsMethod(String sessionId)
        {
            super(sessionId, "getCustomXmpNamespaceDefinitions", false);
        }

        @Override
        public List<NamespaceDefinition> doIt() throws Exception
        {
            return Arrays.asList(proxy.getCustomXmpNamespaceDefinitions(sessionId));
        }
    }


    public void setSingleSignonCredentials(String sessionId, String accountName, String encryptedPassword) throws PortfolioFault {

        new SetSingleSignonCredentialsMethod(sessionId, accountName, encryptedPassword).invoke();
    }

    /**
     * Method for setting single sign-on credentials
     */
    protected class SetSingleSignonCredentialsMethod extends ServiceMethod<Void>
    {
        String accountName;
        String encryptedPassword;

        public SetSingleSignonCredentialsMethod(String sessionId, String accountName, String encryptedPassword)
        {
            super(sessionId, "setSingleSignonCredentials", false);
            this.accountName = accountName;
            this.encryptedPassword = encryptedPassword;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.setSingleSignonCredentials(sessionId, accountName, encryptedPassword);
            return null;
        }
    }

    public String getSingleSignonAccountName(String sessionId) throws PortfolioFault {

        return new GetSingleSignonAccountNameMethod(sessionId).invoke();
    }

    /**
     * Method for getting the single sign-on account name
     */
    protected class GetSingleSignonAccountNameMethod extends ServiceMethod<String>
    {

        public GetSingleSignonAccountNameMethod(String sessionId)
        {
            super(sessionId, "getSingleSignonAccountName", false);
        }

        @Override
        public String doIt() throws Exception
        {
            return proxy.getSingleSignonAccountName(sessionId);
        }
    }

    /**
     * Adds custom XMP namespace definitions.
     * @param sessionId Portfolio session ID
     * @return a list of NamespaceDefinition objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public List<NamespaceDefinition> addCustomXmpNamespaceDefinitions(String sessionId, List<NamespaceDefinition> defs) throws PortfolioFault {

		return new AddCustomXmpNamespaceDefinitionsMethod(sessionId, defs).invoke();
	}

    /**
     * Method for adding custom XMP namespace definitions
     */
	protected class AddCustomXmpNamespaceDefinitionsMethod extends ServiceMethod<List<NamespaceDefinition>>
    {
	    List<NamespaceDefinition> defs;

        public AddCustomXmpNamespaceDefinitionsMethod(String sessionId, List<NamespaceDefinition> defs)
        {
            super(sessionId, "addCustomXmpNamespaceDefinitions", false);
            this.defs = defs;
        }

        @Override
        public List<NamespaceDefinition> doIt() throws Exception
        {
            return Arrays.asList(proxy.addCustomXmpNamespaceDefinitions(sessionId, defs));
        }
    }

    /**
     * Removes one or more namespace definitions
     * @param sessionId Portfolio session ID
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public void removeCustomXmpNamespaceDefinitions(String sessionId, List<String> ids) throws PortfolioFault {

		new RemoveCustomXmpNamespaceDefinitionsMethod(sessionId, ids).invoke();
	}

    /**
     * Method for removing custom XMP namespace definitions
     */
	protected class RemoveCustomXmpNamespaceDefinitionsMethod extends ServiceMethod<Void>
    {
	    List<String> ids;

        public RemoveCustomXmpNamespaceDefinitionsMethod(String sessionId, List<String> ids)
        {
            super(sessionId, "removeCustomXmpNamespaceDefinitions", false);
            this.ids = ids;
        }

        @Override
        public Void doIt() throws Exception
        {
            proxy.removeCustomXmpNamespaceDefinitions(sessionId, ids);
            return null;
        }
    }

    /**
     * Gets a list of preloaded namsapce definitions
     * @param sessionId Portfolio session ID
     * @return a list of NamespaceDefinition objects
     * @throws PortfolioFault when an error occurs in the remote application
     */
	public List<NamespaceDefinition> listKnownXmpNamespaces(String sessionId) throws PortfolioFault {

		return new ListKnownXmpNamespacesMethod(sessionId).invoke();
	}

    /**
     * Method for listing known XMP namespaces
     */
	protected class ListKnownXmpNamespacesMethod extends ServiceMethod<List<NamespaceDefinition>>
    {

        public ListKnownXmpNamespacesMethod(String sessionId)
        {
            super(sessionId, "listKnownXmpNamespacesMethod", false);
        }

        @Override
        public List<NamespaceDefinition> doIt() throws Exception
        {
            return Arrays.asList(proxy.listKnownXmpNamespaces(sessionId));
        }
    }


    /**
     * Get the field definitions for the given catalog
     * @param sessionId Portfolio session ID
     * @param catalogId catalog uuid
     * @return a Set of field definitions for the given catalog
     * @throws PortfolioFault
     */
	public Set<FieldDefinition> getFieldDefinitions(
			String sessionId,
			String catalogId,
			String[] fieldNames,
			Boolean getPredefinedValues
	)
    		throws PortfolioFault {

		ServiceMethod<Set<FieldDefinition>> m =
			new GetFieldDefinitionsMethod(sessionId, catalogId, fieldNames, getPredefinedValues);

		return m.invoke();
	}

    /**
     * Get field definitions
     */
	protected class GetFieldDefinitionsMethod extends ServiceMethod<Set<FieldDefinition>> {

		String catalogId;
		String[] fieldNames;
		Boolean getPredefinedValues;


		public GetFieldDefinitionsMethod(String sessionId, String catalogId, String[] fieldNames,
				Boolean getPredefinedValues) {
			super(sessionId, "getFieldDefinitions", false);
			this.catalogId = catalogId;
			this.fieldNames = fieldNames;
			this.getPredefinedValues = getPredefinedValues;
		}

		@Override
		public Set<FieldDefinition> doIt() throws Exception {
			return new HashSet<FieldDefinition>(Arrays.asList(proxy.getFieldDefinitions(sessionId, catalogId,
					fieldNames, getPredefinedValues)));
		}
	}


    /**
     * Add field definitions for the given catalog
     * @param sessionId Portfolio session ID
     * @param catalogId catalog uuid
     * @param fds field definitions to add
     * @return a List of FieldDefinition objects as created on the server
     * @throws PortfolioFault
     */
	public List<FieldDefinition> addFieldDefinitions(
			String sessionId,
			String catalogId,
			FieldDefinition[] fds
	)
    		throws PortfolioFault {

		ServiceMethod<List<FieldDefinition>> m =
			new AddFieldDefinitionsMethod(sessionId, catalogId, fds);
		return m.invoke();
	}

    /**
     * Add field definitions
     */
	protected class AddFieldDefinitionsMethod extends ServiceMethod<List<FieldDefinition>> {

		String catalogId;
		FieldDefinition[] fieldDefinitions;


		public AddFieldDefinitionsMethod(String sessionId, String catalogId, FieldDefinition[] fieldDefinitions) {
			super(sessionId, "addFieldDefinitions", false);
			this.catalogId = catalogId;
			this.fieldDefinitions = fieldDefinitions;
		}

		@Override
		public List<FieldDefinition> doIt() throws Exception {
			return Arrays.asList(proxy.addFieldDefinitions(sessionId, catalogId, fieldDefinitions));
		}
	}





    /**
     * Remove field definitions from the server
     * @param sessionId Portfolio session ID
     * @param catalogId catalog uuid
     * @param fieldIds ids of the field definitions to remove
     * @throws PortfolioFault
     */
	public void removeFieldDefinitions(
			String sessionId,
			String catalogId,
			String[] fieldIds
	)
    		throws PortfolioFault {

		ServiceMethod<Void> m =
			new RemoveFieldDefinitionsMethod(sessionId, catalogId, fieldIds);

		m.invoke();
	}

    /**
     * Remove field definitions
     */
	protected class RemoveFieldDefinitionsMethod extends ServiceMethod<Void> {

		String catalogId;
		String[] fieldIds;


		public RemoveFieldDefinitionsMethod(String sessionId, String catalogId, String[] fieldIds) {
			super(sessionId, "removeFieldDefinitions", false);
			this.catalogId = catalogId;
			this.fieldIds = fieldIds;
		}

		@Override
		protected Void doIt() throws Exception
		{
			proxy.removeFieldDefinitions(sessionId, catalogId, fieldIds);
			return null;
		}
	}


    /**
     * Update field definitions for the server
     * @param sessionId Portfolio session ID
     * @param catalogId catalog uuid
     * @param fds field definitions to update
     * @throws PortfolioFault
     */
	public void updateFieldDefinitions(
			String sessionId,
			String catalogId,
			FieldDefinition[] fds
	)
    		throws PortfolioFault {

		ServiceMethod<Void> m =
			new UpdateFieldDefinitionsMethod(sessionId, catalogId, fds);

		m.invoke();
	}

    /**
     * Update field definitions
     */
	protected class UpdateFieldDefinitionsMethod extends ServiceMethod<Void> {

		String catalogId;
		FieldDefinition[] fieldDefinitions;


		public UpdateFieldDefinitionsMethod(String sessionId, String catalogId, FieldDefinition[] fieldDefinitions) {
			super(sessionId, "updateFieldDefinitions", false);
			this.catalogId = catalogId;
			this.fieldDefinitions = fieldDefinitions;
		}

		@Override
		protected Void doIt() throws Exception
		{
			proxy.updateFieldDefinitions(sessionId, catalogId, fieldDefinitions);
			return null;
		}
	}

    /**
     * Adds/removes predefined values for a field definition
     * @param sessionId Portfolio session ID
     * @param catalogId catalog uuid
     * @param fdId id of the field definition
     * @param addPredefinedValues values to add
     * @param removePredefinedValues values to remove
     * @throws PortfolioFault
     */
	public void addOrRemovePredefinedValues(
			String sessionId,
			String catalogId,
			String fdId,
			String[] addPredefinedValues,
			String[] removePredefinedValues
	)
    		throws PortfolioFault {

		ServiceMethod<Void> m =
			new AddOrRemovePredefinedValuesMethod(sessionId, catalogId, fdId,
					addPredefinedValues, removePredefinedValues);

		m.invoke();
	}

    /**
     * Add or remove predefined values
     */
	protected class AddOrRemovePredefinedValuesMethod extends ServiceMethod<Void> {

		String catalogId;
		String fd_id;
        String[] addPredefinedValues;
        String[] removePredefinedValues;

		public AddOrRemovePredefinedValuesMethod(String sessionId, String catalogId,
				String fd_id, String[] addPredefinedValues, String[] removePredefinedValues) {
			super(sessionId, "addOrRemovePredefinedValues", false);
			this.catalogId = catalogId;
			this.fd_id = fd_id;
			this.addPredefinedValues = addPredefinedValues;
			this.removePredefinedValues = removePredefinedValues;
		}

		@Override
		protected Void doIt() throws Exception
		{
			proxy.addOrRemovePredefinedValues(sessionId, catalogId, fd_id,
					addPredefinedValues, removePredefinedValues);
			return null;
		}
	}


	
	public void removeAllPredefinedValues(
			String sessionId,
			String catalogId,
			String[] fieldIds
	)
		throws PortfolioFault {

		ServiceMethod<Void> m = new RemoveAllPredefinedValuesMethod(sessionId, catalogId, fieldIds);
		
		m.invoke();
	}

	/**
     * Remove all predefined values
     */
	protected class RemoveAllPredefinedValuesMethod extends ServiceMethod<Void> {

		String catalogId;
		String[] fieldIds;

		public RemoveAllPredefinedValuesMethod(String sessionId, String catalogId,
				String[] fieldIds) {
			super(sessionId, "removeAllPredefinedValues", false);
			this.catalogId = catalogId;
			this.fieldIds = fieldIds;
		}

		@Override
		protected Void doIt() throws Exception
		{
			proxy.removeAllPredefinedValues(sessionId, catalogId, fieldIds);
			return null;
		}
	}
	
	public List<NestedValue> addNestedPredefinedValues(
			String sessionId,
			String catalogId,
			String fieldDefinitionId,
			List<NestedValue> newValueList,
			String parentId
	) 
	throws PortfolioFault {
		ServiceMethod<List<NestedValue>> m = 
			new AddNestedPredefinedValuesMethod(sessionId, catalogId, fieldDefinitionId, newValueList, parentId);
		return m.invoke();
	}
	
	protected class AddNestedPredefinedValuesMethod extends ServiceMethod<List<NestedValue>> {

		String catalogId;
		String fieldDefinitionId;
		List<NestedValue> newValueList;
        String parentId;
		public AddNestedPredefinedValuesMethod(String sessionId, String catalogId,
				String fieldDefinitionId, List<NestedValue> newValueList, String parentId) {
			super(sessionId, "addNestedPredefinedValues", false);
			this.catalogId = catalogId;
			this.fieldDefinitionId = fieldDefinitionId;
			this.newValueList = newValueList;
            this.parentId = parentId;
		}

		@Override
		public List<NestedValue> doIt() throws Exception
		{
			if (log.isDebugEnabled()) {
				log.debug("[addNestedPredefinedValue] params={" +
						"sessionId=" + sessionId +
						", catalogId=" + catalogId +
						", fieldDefinitionId=" + fieldDefinitionId +
						", newValue=" + newValueList.get(0).getValue() +
						", parentId=" + parentId +
						"}.");
			}
			
			NestedValue[] result = proxy.addNestedPredefinedValues(
					sessionId, catalogId, fieldDefinitionId, newValueList, parentId);
			
			return Arrays.asList(result);	
		}
	}
	
	public void changeNestedPredefinedValue(
			String sessionId,
			String catalogId,
			String fieldDefinitionId,
			String nestedValueId,
			String newName
	)
	 throws PortfolioFault {
		
		ServiceMethod<Void> m = 
			new ChangeNestedPredefinedValueMethod(sessionId, catalogId, fieldDefinitionId, nestedValueId, newName);
		m.invoke();
	}


	protected class ChangeNestedPredefinedValueMethod extends ServiceMethod<Void> {

		String catalogId;
		String fieldDefinitionId;
		String nestedValueId;
        String newName;
		public ChangeNestedPredefinedValueMethod(String sessionId, String catalogId,
				String fieldDefinitionId, String nestedValueId, String newName) {
			super(sessionId, "changeNestedPredefinedValue", false);
			this.catalogId = catalogId;
			this.fieldDefinitionId = fieldDefinitionId;
			this.nestedValueId = nestedValueId;
            this.newName = newName;
		}

		@Override
		public Void doIt() throws Exception
		{
			proxy.changeNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, 
					nestedValueId, newName);
			
			return null;	
		}
	}
	
	public void moveNestedPredefinedValue(
			String sessionId,
			String catalogId,
			String fieldDefinitionId,
			String nestedValueId,
			String newParentId			
	)
	 throws PortfolioFault {
		
		ServiceMethod<Void> m = 
			new MoveNestedPredefinedValueMethod(sessionId, catalogId, fieldDefinitionId, nestedValueId, newParentId);
		m.invoke();
	}


	protected class MoveNestedPredefinedValueMethod extends ServiceMethod<Void> {

		String catalogId;
		String fieldDefinitionId;
		String nestedValueId;
        String newParentId;
		public MoveNestedPredefinedValueMethod(String sessionId, String catalogId,
				String fieldDefinitionId, String nestedValueId, String newParentId) {
			super(sessionId, "moveNestedPredefinedValue", false);
			this.catalogId = catalogId;
			this.fieldDefinitionId = fieldDefinitionId;
			this.nestedValueId = nestedValueId;
            this.newParentId = newParentId;
		}

		@Override
		public Void doIt() throws Exception
		{
			proxy.moveNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, 
					nestedValueId, newParentId);
			
			return null;	
		}
	}
	
	public void deleteNestedPredefinedValues(
			String sessionId,
			String catalogId,
			String fieldDefinitionId,
			List<String> nestedValueIds			
	)
	 throws PortfolioFault {
		ServiceMethod<Void> m = 
			new DeleteNestedPredefinedValuesMethod(sessionId, catalogId, fieldDefinitionId, nestedValueIds);
		
		m.invoke();
	}
	
	protected class DeleteNestedPredefinedValuesMethod extends ServiceMethod<Void> {

		String catalogId;
		String fieldDefinitionId;
		List<String> nestedValueIds;
		
		public DeleteNestedPredefinedValuesMethod(String sessionId, String catalogId,
				String fieldDefinitionId, List<String> nestedValueIds) {
			super(sessionId, "deleteNestedPredefinedValues", false);
			this.catalogId = catalogId;
			this.fieldDefinitionId = fieldDefinitionId;
			this.nestedValueIds = nestedValueIds;
		}

		@Override
		public Void doIt() throws Exception
		{
			proxy.deleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, 
					nestedValueIds);
			
			return null;	
		}
	}

    /**
     * @return A key specification used for encrypting data
     * @throws PortfolioFault
     */
    public KeySpecification getRSAPublicEncryptionKey() throws PortfolioFault
    {
        ServiceMethod<KeySpecification> m = new GetRSAPublicEncryptionKeyMethod();
        return m.invoke();
    }

    /**
     * Get the public encryption key
     */
    protected class GetRSAPublicEncryptionKeyMethod extends ServiceMethod<KeySpecification> {

        /**
         * Instantiates a new method.
         */
        public GetRSAPublicEncryptionKeyMethod() {
            super(null, "getRSAPublicEncryptionKey", false);
        }

        @Override
        protected KeySpecification doIt() throws Exception
        {
            return proxy.getPublicKey();
        }
    }



	/**
	 * Class which lists all media engines.
	 */
    private class ListMediaEnginesMethod extends ServiceMethod<Set<MediaEngine>> {

        private static final String NAME = "listMediaEngines";

        /**
         * Instantiates a new method.
         * @param sessionId Our session id.
         */
        public ListMediaEnginesMethod(String sessionId) {
            super(sessionId, "listMediaEngines", true);
        }

        @Override
		protected Set<MediaEngine> doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        "}.");
            }

			return new HashSet<MediaEngine>(Arrays.asList(proxy.listMediaEngines(sessionId)));
		}

    }


	/**
	 * Class which actually adds the engines.
	 */
    private class AddMediaEnginesMethod extends ServiceMethod<Set<MediaEngine>> {

        private static final String NAME = "addMediaEngines";

        /**
         * Engines to add
         */
        private MediaEngine mediaEngines[];

        /**
         * Instantiates add method.
         * @param mediaEngines List of engines to add.
         * @param sessionId User session id.
         */
        public AddMediaEnginesMethod(MediaEngine mediaEngines[], String sessionId) {
            super(sessionId, "addMediaEngines", true);
            this.mediaEngines = mediaEngines;
        }

        @Override
		protected Set<MediaEngine> doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", mediaEngines=" + mediaEngines +
                        "}.");
            }

			return new HashSet<MediaEngine>(Arrays.asList(proxy.addMediaEngines(sessionId, mediaEngines)));
		}
    }

    /**
     * Delete the given engines
     */
    private class DeleteMediaEnginesMethod extends ServiceMethod<Object> {

        private static final String NAME = "deleteMediaEngines";

        /**
         * Engines to delete
         */
        private MediaEngine mediaEngines[];

        /**
         * Instantiates delete method
         * @param engines The engines to delete
         * @param sessionId Portfolio session ID
         */
        public DeleteMediaEnginesMethod(MediaEngine engines[], String sessionId) {
            super(sessionId, "deleteMediaEngines", true);
            this.mediaEngines = engines;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", engines=" + mediaEngines +
                        "}.");
            }

            List<String> engineUuids = new ArrayList<String>();
            if (null != mediaEngines) {
                for (MediaEngine m : mediaEngines) {
                    engineUuids.add(m.getUuid());
                }
            }
            proxy.deleteMediaEngines(sessionId, engineUuids);

            return null;
        }
    }



	/**
	 * Class which updates media engines.
	 */
    private class UpdateMediaEnginesMethod extends ServiceMethod<Object> {

        private static final String NAME = "updateMediaEngines";

        /**
         * Engines to update
         */
        private MediaEngine mediaEngines[];

        /**
         * Instantiates update method
         * @param engines The engines to update
         * @param sessionId Porfolio session ID
         */
        public UpdateMediaEnginesMethod(MediaEngine engines[], String sessionId) {
            super(sessionId, "updateMediaEngines", true);
            this.mediaEngines = engines;
        }

        @Override
		protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", mediaEngines=" + mediaEngines +
                        "}.");
            }

            proxy.updateMediaEngines(mediaEngines, sessionId);
			return null;
		}
    }



    /**
     * Class which creates a role.
     */
    private class CreateRoleMethod extends ServiceMethod<Role> {

        private static final String NAME = "createRole";

        /**
         * role to add
         */
        private Role role;


        /**
         * Instantiates add mehtod.
         * @param role The role to add
         * @param sessionId User session id.
         */
        CreateRoleMethod(Role role, String sessionId) {
            super(sessionId, "createRole", true);
            this.role = role;
        }

        @Override
        protected Role doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", roleName=" + role.getName() +
                        "}.");
            }

            Role result = proxy.createRole(sessionId, role);
            return result;
        }
    }


    /**
     * Class which deletes a role.
     */
    private class DeleteRoleMethod extends ServiceMethod<Object> {

        private static final String NAME = "deleteRole";

        /**
         * role to delete
         */
        private String roleName;


        /**
         * Instantiates delete method.
         * @param roleName The name of the role to delete
         * @param sessionId User session id.
         */
        DeleteRoleMethod(String roleName, String sessionId) {
            super(sessionId, "deleteRole", true);
            this.roleName = roleName;
        }

        @Override
        protected Role doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", roleName=" + roleName +
                        "}.");
            }

            proxy.deleteRole(sessionId, roleName);
            return null;
        }
    }


    /**
     * Class which lists all roles.
     */
    private class ListRolesMethod extends ServiceMethod<Set<Role>> {

        private static final String NAME = "listRoles";

        /**
         * Instantiates a new method.
         * @param sessionId Our session id.
         */
        public ListRolesMethod(String sessionId) {
            super(sessionId, "listRoles", true);
        }

        @Override
        protected Set<Role> doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        "}.");
            }

            return new HashSet<Role>(Arrays.asList(proxy.listRoles(sessionId)));
        }

    }


    /**
     * Class which updates a role.
     */
    private class UpdateRoleMethod extends ServiceMethod<Object> {

        private static final String NAME = "updateRole";

        /**
         * name of the role to update
         */
        private String roleName;

        private UserPermission enabledPerms[];
        private UserPermission disabledPerms[];


        /**
         * Instantiates update method.
         * @param roleName The name of the role
         * @param enabledPerms Permissions to enable
         * @param disabledPerms Permissions to disable
         * @param sessionId User session id.
         */
        UpdateRoleMethod(String roleName, UserPermission enabledPerms[], UserPermission disabledPerms[], String sessionId) {
            super(sessionId, "updateRole", true);
            this.roleName = roleName;
            this.enabledPerms = enabledPerms;
            this.disabledPerms = disabledPerms;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", roleName=" + roleName +
                        ",enabledPerms=" + enabledPerms +
                        ", disabledPerms=" + disabledPerms +
                        "}.");
            }

            proxy.updateRole(roleName, enabledPerms, disabledPerms, sessionId);
            return null;
        }
    }



	/**
	 * Attempts to create a new catalog.
	 */
    private class CreateCatalogMethod extends ServiceMethod<Catalog> {

        private static final String NAME = "createCatalog";

        /**
         * Catalog to create
         */
        private Catalog catalog;

        /**
         * Instantiates catalog creation method.
         * @param cat Catalog to create.
         * @param sessionId Porfolio session id.
         */
        CreateCatalogMethod(Catalog cat, String sessionId) {
            super(sessionId, "createCatalog", true);
            catalog = cat;
        }

        @Override
        protected Catalog doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalog=" + catalog +
                        "}.");
            }

            Catalog result = proxy.createCatalog(sessionId, catalog,false);
            return result;
        }
    }

	/**
	 * Class which creates a user.
	 */
    private class CreateUserMethod extends ServiceMethod<User> {

        private static final String NAME = "createUser";

        /**
         * User to create
         */
        private User user;

        /**
         * Instantiates user creation method.
         * @param u The user to create
         * @param sessionId Porfolio session id.
         */
        CreateUserMethod(User u, String sessionId) {
            super(sessionId, "createUser", true);
            user = u;
        }

        @Override
        protected User doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.info("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", user=" + user +
                        "}.");
            }

            User result = proxy.createUser(sessionId, user);
            return result;
        }
    }

	/**
	 * Class which deletes a catalog
	 */
    private class DeleteCatalogMethod extends ServiceMethod<Object> {

        private static final String NAME = "deleteCatalog";

        /**
         * Name of the catalog to delete
         */
        private String catalogName;


        /**
         * Instantiates delete method
         * @param catalogName The name of a catalog to delete.
         * @param sessionId Porfolio session id.
         */
        DeleteCatalogMethod(String catalogName, String sessionId) {
            super(sessionId, "deleteCatalog", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        "}.");
            }

            proxy.deleteCatalog(sessionId, catalogName);

            return null;
        }
    }



	/**
	 * Class which deletes users.
	 */
    private class DeleteUsersMethod extends ServiceMethod<Object> {

        private static final String NAME = "deleteUsers";

        /**
         * Users to delete
         */
        private String[] userNames;
        private String cleanupTokens[];


        /**
         * Instantiates delete method
         * @param userNames The names of the users to delete
         * @param cleanupTokens A list of what to clean up
         * @param sessionId Porfolio session id.
         */
        DeleteUsersMethod(String userNames[], String cleanupTokens[], String sessionId) {
            super(sessionId, "deleteUsers", true);
            this.userNames = userNames;
            this.cleanupTokens = cleanupTokens;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", userNames=" + userNames +
                        ", cleanupTokens=" + cleanupTokens +
                        "}.");
            }

            proxy.deleteUsers(sessionId, userNames, cleanupTokens);

            return null;
        }
    }



	/**
	 * Class which gets an asset count
	 */
    private class GetAssetCountMethod extends ServiceMethod<Integer> {

        private static final String NAME = "getAssetCount";

        /**
         * Catalog id
         */
        private String catalogName;


        /**
         * Instantiates asset count getter mehtod
         * @param catalogName The name of the catalog to get an asset count for.
         * @param sessionId Porfolio session id.
         */
        GetAssetCountMethod(String catalogName, String sessionId) {
            super(sessionId, "getAssetCount", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Integer doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.info("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        "}.");
            }

            Integer result = proxy.getAssetCount(sessionId, catalogName);

            return result;
        }
    }


	/**
	 * Class which gets disk preview info
	 */
    private class GetDiskPreviewInfoMethod extends ServiceMethod<DiskPreviewInfo> {

        private static final String NAME = "getDiskPreviewInfo";


        /**
         * Catalog id
         */
        private String catalogName;


        /**
         * Instantiates disk preview info getter mehtod
         * @param catalogName The name of the catalog for which to return preview info
         * @param sessionId Porfolio session id.
         */
        GetDiskPreviewInfoMethod(String catalogName, String sessionId) {
            super(sessionId, "getDiskPreviewInfo", true);
            this.catalogName = catalogName;
        }

        @Override
        protected DiskPreviewInfo doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        "}.");
            }

            DiskPreviewInfo result = proxy.getDiskPreviewInfo(sessionId, catalogName);
            return result;
        }
    }


    /**
     * List catalogs class. Simply asks remote app for a list of
     * catalogs.
     */
    private class ListCatalogsMethod extends ServiceMethod<Set<Catalog>> {

        private static final String NAME = "listCatalogs";

        /**
         * Instantiates a list new catalogs method.
         * @param sessionId The session id.
         */
        ListCatalogsMethod(String sessionId) {
            super(sessionId, "listCatalogs", true);
        }

        @Override
        protected Set<Catalog> doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        "}.");
            }

			Set<Catalog> rtnVal = new HashSet<Catalog>(Arrays.asList(proxy.listCatalogs(sessionId)));
			return rtnVal;
		}

    }


    /**
     * List Users class. Simply asks remote app for a list of
     * users.
     */
    private class ListUsersMethod extends ServiceMethod<Set<User>> {

        private static final String NAME = "listUsers";
        private String catalogName;
        private String[] userDataToReturn;

        /**
         * Instantiates a list new users method.
         * @param sessionId The session id.
         */
        ListUsersMethod(String catalogName, String[] userDataToReturn, String sessionId) {
            super(sessionId, "listUsers", true);
            this.catalogName = catalogName;
            this.userDataToReturn = userDataToReturn;
        }

        @Override
        protected Set<User> doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        ", userDataToReturn=" + userDataToReturn +
                        "}.");
            }

            Set<User> rtnVal = new HashSet<User>(Arrays.asList(proxy.listUsers(sessionId, catalogName, userDataToReturn)));
            return rtnVal;
        }

    }



	/**
	 * Logs a user in and registers the new session
	 */
    private class LoginMethod extends ServiceMethod<String> {

        private static final String NAME = "login";
    	private String userName;
    	private String password;

		LoginMethod(String userName, String password) {
			super(null, "login", false);
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected String doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "userName=" + userName +
                        ", password=******}."
                );
            }

            String rtnVal = null;
			try {
				rtnVal = proxy.login(userName, password, false);
			} catch (InvalidCredentialsException ice) {
				throw new PortfolioFault(PortfolioFault.FaultType.eInvalidCredentials, ice);
			}
			PortfolioAdminSessionFactory.getInstance().addSession(rtnVal, userName, password,
                    PortfolioAdminSessionFactory.SessionType.Identity);
			return rtnVal;
		}
    }



	/**
	 * Class which logs out a session
	 */
    private class LogoutMethod extends ServiceMethod<Object> {

        private static final String NAME = "logout";

        /**
         * Instantiates logout method
         * @param sessionId Porfolio session id.
         */
        LogoutMethod(String sessionId) {
            super(sessionId, "logout", true);
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        "}.");
            }

            try {
				proxy.logout(sessionId);
            } catch (InvalidCredentialsException ice) {
				throw new PortfolioFault(PortfolioFault.FaultType.eInvalidCredentials, ice);
			}
            PortfolioAdminSessionFactory.getInstance().invalidateSession(sessionId);

            return null;
        }
    }


    /**
     * Catalog details class. Simply asks remote app for the details
     * of a catalog.
     */
    private class GetCatalogDetailsMethod extends ServiceMethod<Catalog> {

        private static final String NAME = "getCatalogDetails";
        private String catalogName;
        private CatalogDetail[]detailTokens;


        /**
         * Instantiates a catalog details method.
         * @param sessionId The session id.
         */
        GetCatalogDetailsMethod(String catalogName, CatalogDetail[] detailTokens, String sessionId) {
            super(sessionId, "getCatalogDetails", true);
            this.catalogName = catalogName;
            this.detailTokens = detailTokens;
        }

        @Override
        protected Catalog doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        ", detailTokens=" + detailTokens +
                        "}.");
            }

            Catalog result = null;
			try {
				result = proxy.getCatalogDetails(sessionId, catalogName, detailTokens);
				return result;
			} catch (InvalidCredentialsException ice) {
				throw new PortfolioFault(PortfolioFault.FaultType.eInvalidSessionId, ice);
			}
        }

    }


	/**
	 * Class which sets disk preview info for a catalog
	 */
    private class SetDiskPreviewInfoMethod extends ServiceMethod<Object> {

        private static final String NAME = "setDiskPreviewInfo";

    	/**
         * Catalog id name
         */
        private String catalogName;

        /**
         * Disk preview info
         */
        private DiskPreviewInfo diskPreviewInfo;

        /**
         * Create flag passed on to the server
         */
        private boolean doCreate;

        /**
         * Instantiates the disk preview info set method
         * @param catalogName The name of the catalog to set disk preview info
         * @param sessionId Porfolio session id.
         */
        SetDiskPreviewInfoMethod(String catalogName, DiskPreviewInfo dpi, String sessionId, boolean doCreate) {
            super(sessionId, "setDiskPreviewInfo", true);
            this.catalogName = catalogName;
            this.diskPreviewInfo = dpi;
            this.doCreate = doCreate;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        ", diskPreviewInfo=" + diskPreviewInfo +
                        ", doCreate=" + doCreate +
                        "}.");
            }

            proxy.setDiskPreviewInfo(sessionId, catalogName, diskPreviewInfo, doCreate);

            return null;
        }
    }


	/**
	 * Class which updates the default upload settings.
	 */
    private class UpdateDefaultUploadSettings extends ServiceMethod<Object> {
        private static final String NAME = "updateDefaultUploadSettings";

    	/**
         * New upload settings
         */
        private UploadSettings uploadSettings;

        /**
         * Instantiates the upload settings update method
         * @param uploadSettings The new upload settings
         * @param sessionId Porfolio session id.
         */
        UpdateDefaultUploadSettings(String sessionId, UploadSettings uploadSettings) {
            super(sessionId, "updateDefaultUploadSettings", true);
            this.uploadSettings = uploadSettings;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", uploadSettings=" + uploadSettings.toString() +
                        "}.");
            }

            proxy.updateDefaultUploadSettings(sessionId, uploadSettings);

            return null;
        }
    }

    /**
     * Method to get cataloging options.
     */
    private class GetCatalogingOptions extends ServiceMethod<CatalogingOptions> {
        private static final String NAME = "getCatalogingOptions";

        /**
         * Catalog id
         */
        private String catalogId;

        /**
         * Instantiates the cataloging options get method
         * @param catalogId The catalog name
         * @param sessionId Porfolio session id.
         */
        GetCatalogingOptions(String sessionId, String catalogId) {
            super(sessionId, "getCatalogingOptions", true);
            this.catalogId = catalogId;
        }

        @Override
        protected CatalogingOptions doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogId=" + catalogId +
                        "}.");
            }

            CatalogingOptions result = proxy.getCatalogingOptions(sessionId, catalogId);
            return result;
        }
    }


    /**
     * Method to set the cataloging options.
     *
     */
    private class UpdateCatalogingOptions extends ServiceMethod<Object> {
        private static final String NAME = "updateCatalogingOptions";

        /**
         * Catalog id
         */
        private String catalogId;
        private CatalogingOptions catalogingOptions;

        /**
         * Instantiates the cataloging options update method
         * @param catalogId The name of the catalog to set the options for
         * @param catalogingOptions The new cataloging options
         * @param sessionId Porfolio session id.
         */
        UpdateCatalogingOptions(String sessionId, String catalogId, CatalogingOptions catalogingOptions) {
            super(sessionId, "updateCatalogingOptions", true);
            this.catalogId = catalogId;
            this.catalogingOptions = catalogingOptions;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogId=" + catalogId +
                        ", catalogingOptions=" + catalogingOptions.toString() +
                        "}.");
            }

            proxy.updateCatalogingOptions(sessionId, catalogId, catalogingOptions);

            return null;
        }
    }

    /**
     * Method to get exclusion info for a catalog
     */
    private class GetExclusionInfo extends ServiceMethod<ExclusionInfo> {
        private static final String NAME = "getExclusionInfo";

        private String catalogId;

        GetExclusionInfo(String sessionId, String catalogId) {
            super(sessionId, "getExclusionInfo", true);
            this.catalogId = catalogId;
        }

        @Override
        protected ExclusionInfo doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogId=" + catalogId +
                        "}.");
            }

            ExclusionInfo result = proxy.getExclusionInfo(sessionId, catalogId);
            return result;
        }
    }



    /**
     * Method to set the exclusion options.
     */
    private class SetExclusionInfo extends ServiceMethod<Void> {
        private static final String NAME = "setExclusionInfo";

        /**
         * Catalog id
         */
        private String catalogId;
        private ExclusionInfo exclusionInfo;

        /**
         * Instantiates the exclusion options update method
         * @param catalogId The name of the catalog to set the options for
         * @param exclusionInfo The new exclusion options
         * @param sessionId Porfolio session id.
         */
        SetExclusionInfo(String sessionId, String catalogId, ExclusionInfo exclusionInfo) {
            super(sessionId, "setExclusionInfo", true);
            this.catalogId = catalogId;
            this.exclusionInfo = exclusionInfo;
        }

        @Override
        protected Void doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogId=" + catalogId +
                        ", exclusionInfo=" + exclusionInfo.toString() +
                        "}.");
            }

            proxy.setExclusionInfo(sessionId, catalogId, exclusionInfo);

            return null;
        }
    }


    /**
     * Method to get the ingest configuration.
     *
     */
    private class GetIngestConfig extends ServiceMethod<IngestConfig> {
        private static final String NAME = "getIngestConfig";

        /**
         * Catalog id
         */
        private String catalogId;
        private boolean getPredefinedValues;

        /**
         * Instantiates the ingest configuration get method
         * @param catalogId The name of the catalog to get the configuration for
         * @param getPredefinedValues
         * @param sessionId Porfolio session id.
         */
        GetIngestConfig(String sessionId, String catalogId, boolean getPredefinedValues) {
            super(sessionId, "getIngestConfig", true);
            this.catalogId = catalogId;
            this.getPredefinedValues = getPredefinedValues;
        }

        @Override
        protected IngestConfig doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogId=" + catalogId +
                        ", getPredefinedValues=" + getPredefinedValues +
                        "}.");
            }

            IngestConfig config = proxy.getIngestConfig(sessionId, catalogId, getPredefinedValues);
            return config;
        }
    }


    /**
     * Method to set the ingest configuration.
     *
     */
    private class SetIngestConfig extends ServiceMethod<Object> {
        private static final String NAME = "setIngestConfig";

        /**
         * Catalog id
         */
        private String catalogId;
        private IngestConfig ingestConfig;

        /**
         * Instantiates the ingest configuration update method
         * @param catalogId The name of the catalog to set the configuration for
         * @param ingestConfig The new ingest configuration
         * @param sessionId Porfolio session id.
         */
        SetIngestConfig(String sessionId, String catalogId, IngestConfig ingestConfig) {
            super(sessionId, "setIngestConfig", true);
            this.catalogId = catalogId;
            this.ingestConfig = ingestConfig;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogId=" + catalogId +
                        ", ingestConfig=" + (ingestConfig == null ? "null" : ingestConfig.toString()) +
                        "}.");
            }

            proxy.setIngestConfig(sessionId, catalogId, ingestConfig);

            return null;
        }
    }


    /**
     * List catalog types class. Simply asks remote app for a list of
     * catalog types.
     */
    private class ListCatalogTypesMethod extends ServiceMethod<CatalogType[]> {

        private static final String NAME = "listCatalogTypes";
        private String locale;

        /**
         * Instantiates a list catalog types method.
         * @param locale The locale to return the names in.
         * @param sessionId The session id.
         */
        ListCatalogTypesMethod(String locale, String sessionId) {
            super(sessionId, "listCatalogTypes", true);
            this.locale = locale;
        }

        @Override
        protected CatalogType[] doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", locale=" + locale +
                        "}.");
            }

			return proxy.listCatalogTypes(sessionId, locale);
		}

    }



	/**
	 * Add a user's info to a catalog.
	 */
    private class AddOrUpdateUserCatalogInfoMethod extends ServiceMethod<Object> {

        private static final String NAME = "addOrUpdateUserCatalogInfo";

        private UserCatalogInfo[] infos;


        /**
         * Instantiates add mehtod.
         * @param infos Infos to add/update.
         * @param sessionId Porfolio session id.
         */
        AddOrUpdateUserCatalogInfoMethod(UserCatalogInfo[] infos, String sessionId) {
            super(sessionId, "addOrUpdateUserCatalogInfo", true);
            this.infos = infos;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", infos=" + infos +
                        "}.");
            }

            proxy.addOrUpdateUserCatalogInfo(sessionId, infos);

            return null;
        }
    }


	/**
	 * Get user/catalog info about the supplied list of catalogs
	 */
    private class GetUserCatalogInfoForCatalogsServiceMethod extends ServiceMethod<UserCatalogInfo[]> {

        private static final String NAME = "getUserCatalogInfoForCatalogs";
        private String catalogNames[];


        /**
         * Instantiates a get method for user infomation
         * @param catalogNames The catalog names to return info for.
         * @param sessionId The user session id.
         */
        GetUserCatalogInfoForCatalogsServiceMethod(String[] catalogNames, String sessionId) {
            super(sessionId, "getUserCatalogInfoForCatalogs", true);
            this.catalogNames = catalogNames;
        }

        @Override
        protected UserCatalogInfo[] doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogNames=" + catalogNames +
                        "}.");
            }

            UserCatalogInfo result[] = proxy.getUserCatalogInfoForCatalogs(sessionId, catalogNames);
            return result;
        }
    }



	/**
	 * Remove the passed users from a catalog
	 */
    private class RemoveUsersFromCatalogServiceMethod extends ServiceMethod<Object> {

        private static final String NAME = "removeUsersFromCatalog";
        private String catalogName;

        private String[] userNames;


        /**
         * Instantiates new users removal method.
         * @param catalogName the common catalog of the users
         * @param userNames The names of the users
         * @param sessionId The user session id.
         */
        RemoveUsersFromCatalogServiceMethod(String catalogName, String[] userNames, String sessionId) {
            super(sessionId, "removeUsersFromCatalog", true);
            this.catalogName = catalogName;
            this.userNames = userNames;
        }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        ", userNames=" + userNames +
                        "}.");
            }

            proxy.removeUsersFromCatalog(sessionId, catalogName, userNames);

            return null;
        }
    }



	/**
	 * Update the passed users
	 */
    private class UpdateUsersServiceMethod extends ServiceMethod<User[]> {

        private static final String NAME = "updateUsers";
        private User[] users;


        /**
         * Instantiates new user update method.
         * @param users The user date to update
         * @param sessionId The user session id.
         */
        UpdateUsersServiceMethod(User[] users, String sessionId) {
            super(sessionId, "updateUsers", true);
            this.users = users;
        }

        @Override
        protected User[] doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", users=" + users +
                        "}.");
            }

            User result[] = proxy.updateUsers(sessionId, users);
            return result;
        }
    }



	/**
	 * Update the passed catalog
	 */
    private class UpdateDatabaseServiceMethod extends ServiceMethod<Catalog> {

        private static final String NAME = "updateDatabase";
        private Catalog catalog;


        /**
         * Instantiates new catalog update method.
         * @param cat The catalog to update on the server
         * @param sessionId The user session id.
         */
        UpdateDatabaseServiceMethod(String sessionId, Catalog cat) {
            super(sessionId, "updateDatabase", true);
            this.catalog = cat;
        }

        @Override
        protected Catalog doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalog=" + catalog +
                        "}.");
            }

            Catalog result = proxy.updateDatabase(sessionId, catalog);
            return result;
        }
    }

	/**
	 * Verify a folder on the server
	 */
    private class VerifyFolderServiceMethod extends ServiceMethod<String> {

        private static final String NAME = "verifyFolder";
        private String catalogName;
		private boolean doCreate;
		private boolean doReturnInternalPath;

        /**
         * Instantiates new folder verification method.
         * @param catalogName The path to verify
         * @param doCreate The create flag passed on to the server
         * @param sessionId The user session id.
         */
        VerifyFolderServiceMethod(String sessionId, String catalogName, boolean doCreate, boolean doReturnInternalPath) {
            super(sessionId, "verifyFolder", true);
            this.catalogName = catalogName;
			this.doCreate = doCreate;
			this.doReturnInternalPath = doReturnInternalPath;
        }

        @Override
        protected String doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        ", doCreate=" + doCreate +
                        ", doReturnInternalPath="  + doReturnInternalPath +
                        "}.");
            }

            String result = proxy.verifyFolder(sessionId, catalogName, doCreate, doReturnInternalPath);
            return result;
        }
    }

	/**
	 * Add a watch folder to a catalog
	 */
    private class AddWatchFolderServiceMethod extends ServiceMethod<Object> {

        private static final String NAME = "addWatchFolder";
        private String catalogName;
        private WatchFolder rootFolder;
  		private boolean doCreate;


        /**
         * Instantiates new watch folder add method.
         * @param rootFolder The watch folder to add
         * @param sessionId The user session id.
         */
        AddWatchFolderServiceMethod(String sessionId, String catalogName, WatchFolder rootFolder, boolean doCreate) {
            super(sessionId, "addWatchFolder", true);
            this.catalogName = catalogName;
            this.rootFolder = rootFolder;
   			this.doCreate = doCreate;
       }

        @Override
        protected Object doIt() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("[" + NAME + "] params={" +
                        "sessionId=" + sessionId +
                        ", catalogName=" + catalogName +
                        ", rootFolder=" + rootFolder +
                        ", doCreate=" + doCreate +
                        "}.");
            }

            proxy.addWatchFolder(sessionId, catalogName, rootFolder, doCreate);

            return null;
        }
    }

}
