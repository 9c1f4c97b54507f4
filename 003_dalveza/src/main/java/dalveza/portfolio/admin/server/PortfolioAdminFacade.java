/*
 * Serves the admin console's remote calls for licensing, server start and stop, ports, global
 * settings, branding, logging, backups, email and diagnostics. Most methods validate the caller's
 * session through PortfolioAdminSessionFactory and then hand the work to static configurators,
 * managers and singletons. login creates the session the other calls need. It checks credentials
 * against the running server through the shared IdentityApiProxy when the server is started or
 * starting, and against the database otherwise. Start, stop and restart refuse to run while a
 * backup or restore is in progress. Almost all state lives outside the class, in preferences,
 * files and singletons.
 */
package dalveza.portfolio.admin.server;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.ElasticsearchConfigurator;
import dalveza.esp.admin.system.PlatformOperationsFactory;
import dalveza.esp.admin.system.PlatformOperationsIF;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.admin.system.VaultConfigurator;
import dalveza.esp.db.DbManager;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.License;
import dalveza.esp.dto.LocalizableMessage;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.dto.Version;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.ProductId;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.product.ServerVersionProperties;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.EspServerProperties;
import dalveza.esp.system.TomcatConfigurator;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.ISO8601;
import dalveza.portfolio.admin.LogCollector;
import dalveza.portfolio.admin.server.bonfire.Bonfire;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.backup.RestoreJob;
import dalveza.portfolio.domain.DefaultFoldersManager;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.exception.PortfolioAdminFault;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.BrandingSettings;
import dalveza.portfolio.server.dto.DiagnosticStatus;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.DalvezaSystemDescription;
import dalveza.portfolio.server.dto.LicensingInfo;
import dalveza.portfolio.server.dto.LoggingConfig;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.util.BrandingUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.EmailUtils;
import dalveza.portfolio.util.GetWebServiceURLServlet;
import dalveza.portfolio.util.IdentityApiProxy;
import dalveza.portfolio.util.S3Util;
import dalveza.portfolio.util.ValidationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PortfolioAdminFacade implements PortfolioAdminIF
{
    private static final Logger log = LoggerFactory.getLogger(PortfolioAdminFacade.class);

    /**
     * Shared by every call on this facade instance. It verifies admin credentials while the server
     * runs, reports the ports the running server has bound, and pushes default upload settings.
     */
    private IdentityApiProxy proxy = new IdentityApiProxy();

    @Override
    public void addLogMsg(String sessionId, String logMsg) throws InvalidCredentialsException {
    	PortfolioAdminSessionFactory.getInstance().validate(sessionId);
    	log.info(logMsg);
    }
    
    /**
     * Bulk variant of addSerialNumber. The numbers go straight to the license manager, without the
     * product or compatibility checks that addSerialNumber runs first.
     */
    public void addSerialNumbers(String sessionId, String[] serialNumbers)
            throws InvalidCredentialsException, SerialNumberException, AdminException {

        if (log.isDebugEnabled()) {
            log.debug("PortfolioAdminFacade.addSerialNumbers invoked.");
        }

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        LicenseManagerImpl.getInstance().setSerialNumbers(new ArrayList<String>(), Arrays.asList(serialNumbers), null);
    }

    @Override
    public License addSerialNumber(String sessionId, String serialNum)
            throws InvalidCredentialsException, SerialNumberException, AdminException {

        if (log.isDebugEnabled()) {
            log.debug("PortfolioAdminFacade.addSerialNumber invoked.");
        }

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        // The product is derived from the serial number itself. An unrecognized number maps to
        // ProductId.Unknown and is rejected before the license manager is touched.
        ProductId productToLicense = LicenseUtils.getProductIdFromSerialNumber(serialNum);

        if (productToLicense.equals(ProductId.Unknown)) {
            throw new SerialNumberException("Serial number invalid");
        }

        // Collects the product of every license already installed, so the compatibility check can
        // compare the new product against the current set. With no licenses the list stays empty.
        List<ProductId> licensedProducts = new ArrayList<>();
        Collection<dalveza.esp.license.License> licenses = LicenseManagerImpl.getInstance().getLicenses();

        if (!licenses.isEmpty()) {
            for (dalveza.esp.license.License license : licenses) {
                licensedProducts.add(license.getProductId());
            }
        }

        try {
            LicenseUtils.checkLicenseCompatibility(licensedProducts, productToLicense);
        } catch (SerialNumberException se) {

            if (log.isDebugEnabled()) {
                StringBuilder loginfo = new StringBuilder("Product serialization failed for ProductId: ").append(productToLicense.toString());
                loginfo.append(" with message: ").append(se.getMessage());
                loginfo.append(". Serial number submitted was: ").append(serialNum);
                log.debug(loginfo.toString());
            }
            throw se;
        }

        LicenseManagerImpl.getInstance().addSerialNumber(serialNum);
        // The returned DTO is built from a fresh License for the submitted serial, not read back
        // from the license manager.
        return new dalveza.esp.license.License(serialNum).toDto();
    }

    @Override
    public void deleteSerialNumber(String sessionId, String serialNum)
            throws InvalidCredentialsException, SerialNumberException, AdminException {

        log.debug("PortfolioAdminFacade.deleteSerialNumber invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);


        if (null == serialNum) {
            throw new AdminException("No serial number provided");
        }

        // The serial is removed first. The product derived from the same string then decides
        // whether mobile uploads must be switched off as well.
        LicenseManagerImpl.getInstance().deleteSerialNumber(serialNum);

        ProductId productToRemove = LicenseUtils.getProductIdFromSerialNumber(serialNum);
        if (productToRemove.equals(ProductId.PortfolioServer)) {
			// the server license was removed; make sure mobile uploads are disabled.
			GlobalSettingsManager.setMobileUploadsEnabled(false);
        }
    }

	/**
	 * A null or empty account name clears the stored account, and any other name sets it together
	 * with the password. Every exception, including a rejected session, is rethrown wrapped by
	 * damEspExceptionForException.
	 */
	public void setDalvezaAccount(String sessionId, String accountName, String password) throws DamEspException {
		try {
			PortfolioAdminSessionFactory.getInstance().validate(sessionId);

			// Runs after validate has already accepted the session, so here it only catches an id
			// that is null or empty.
			ValidationUtils.checkNullOrEmptyParameter(sessionId, "session");

			if (accountName != null && !accountName.isEmpty()) {
				Bonfire.setAccount(accountName, password);
			} else {
				Bonfire.clearAccount();
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Returns the account name Bonfire currently holds. Any failure, including a rejected session,
	 * is rethrown through DamEspException.
	 */
	public String getDalvezaAccount(String sessionId) throws DamEspException {
		try {
			PortfolioAdminSessionFactory.getInstance().validate(sessionId);
			
			return Bonfire.getAccountName();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Lists the systems Bonfire reports for the configured account, after the session check.
	 * Failures are wrapped in DamEspException.
	 */
	public List<DalvezaSystemDescription> getSystemsForDalvezaAccount(String sessionId) throws DamEspException {
		try {
			PortfolioAdminSessionFactory.getInstance().validate(sessionId);
			
			return Bonfire.getSystemsForAccount();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Hands the chosen system id to Bonfire for the configured account. Errors arrive wrapped in
	 * DamEspException.
	 */
	public void setSystemIdForDalvezaAccount(String sessionId, String systemId) throws DamEspException {
		try {
			PortfolioAdminSessionFactory.getInstance().validate(sessionId);
			
			Bonfire.setSystemIdForAccount(systemId);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Fetches licensing information and activates through Bonfire, the same call that start and
	 * restart make as a side step.
	 */
	public LicensingInfo getLicensingInfo(String sessionId) throws DamEspException {
		try {
			PortfolioAdminSessionFactory.getInstance().validate(sessionId);
			
			return Bonfire.getLicensingInfoAndActivate();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}
	
	/**
	 * Performs no session or backup check. Callers must do their own validation, as the
	 * session-taking overload does before delegating here.
	 */
	public void startServer() throws AdminException {
		log.debug("PortfolioAdminFacade.startServer invoked.");
		SystemConfigurator.setState(State.Started);
	}
	
    @Override
    public void startServer(String sessionId)  throws InvalidCredentialsException, AdminException {
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        
        // Throws AdminException while a backup or restore runs, so the server state is never
        // changed in the middle of one.
        checkBackupStatus();
		
		// refresh licensing and activate before starting
		try {
			// A failure to refresh licensing is only logged. The server is still started.
			Bonfire.getLicensingInfoAndActivate();
		} catch (Exception e) {
			log.error("could not get licensing info and activate when starting server");
		}
		
        this.startServer();
    }

    /**
     * Requests the stopped state directly, with no session or backup check.
     */
    public void stopServer() throws AdminException {
		log.debug("PortfolioAdminFacade.stopServer invoked.");
		SystemConfigurator.setState(State.Stopped);
    }

    @Override
    public void stopServer(String sessionId) throws InvalidCredentialsException, AdminException {
        log.debug("PortfolioAdminFacade.stopServer invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        
        checkBackupStatus();
        this.stopServer();
    }
    
    /**
     * Requests a stop and then polls the state once a second, for up to 30 polls. When the state
     * reads "stopped" (case-insensitive), it waits 10 more seconds, requests Started and leaves
     * the loop. If stopped is first seen on poll 29, secondsWaited is 29, so no timeout is thrown.
     * After 30 polls without it, AdminException is thrown and no start is requested.
     */
    public void restartServer(String sessionId)
            throws InvalidCredentialsException, AdminException {

        log.debug("PortfolioAdminFacade.restartServer invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        checkBackupStatus();

		SystemConfigurator.setState(State.Stopped);

        String serverState = null;
        int secondsWaited = 0;
        try {
            while (30 > secondsWaited) {
                serverState = SystemConfigurator.getState();
                if ("stopped".equalsIgnoreCase(serverState)) {
                    log.info("Restart: Server has stopped. Waiting to restart.");
                    Thread.sleep(10000);
                    log.info("Restart: Starting server.");
					SystemConfigurator.setState(State.Started);
                    break;
                }
                Thread.sleep(1000);
                secondsWaited += 1;
            }

            if (30 <= secondsWaited) {
                throw new AdminException("Server took longer than 30 seconds to stop. Could not be restarted.");
            }

			// The licensing refresh runs only after a successful restart request, and its failure
			// is logged without affecting the result.
			try {
				Bonfire.getLicensingInfoAndActivate();
			} catch (Exception e) {
				log.error("could not get licensing info and activate when restarting server");
			}
        }
        catch (InterruptedException ie) {
            throw new AdminException(ie);
        }
    }

	/**
	 * Returns null when no vault home is configured, and getServerHealthProblems reports that case
	 * as the path "null".
	 */
	private File getVaultLocation() {
		String vaultPath = VaultConfigurator.getVaultHome();
		if (vaultPath == null) {
			return null;
		}
		return new File(vaultPath);
	}

    @Override
    public ServerStatus getServerStatus(String sessionId) throws InvalidCredentialsException, EspException {

        log.debug("PortfolioAdminFacade.getServerStatus invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        String accessState = "normal";

        String runState = StateManager.getInstance().getServerState();

        ServerStatus result = new ServerStatus(runState, accessState);

        result.setErrorMessages(getServerHealthProblems());

        String serverVersion = "";

        try {
			Properties versionProperties = ServerVersionProperties.getServerProperties();
			// A missing version property yields an empty version string. Only a failure to load
			// the properties aborts the call, wrapped in EspException.
			serverVersion = versionProperties.getProperty("version.product.esp", "");
        }
        catch (Exception e) {
            throw new EspException(e);
        }
        result.addVersion(new Version("Portfolio Server", serverVersion));

        String version = GetWebServiceURLServlet.getDefaultVersion("AssetService");
        result.addVersion(new Version("Server API", version));

        final String kPropName_OsName = "os.name";

        result.setProperties(new Attribute[] { new Attribute(kPropName_OsName, System.getProperty("os.name")) });

        return result;
    }

    /**
     * Gathers messages from three sources in order: the vault folder check (skipped on Linux),
     * each line of the startup failure file in the default logging directory, and
     * ServerHealthManager. Any exception stops further gathering, adds one
     * STATUS_MSG_CANT_GET_SERVER_HEALTH message with the exception text, and returns what was
     * collected so far.
     */
    private LocalizableMessage[] getServerHealthProblems() {
		List<LocalizableMessage> result = new ArrayList<>();

		try {
			
			if (!SystemUtils.IS_OS_LINUX) {
				File vaultLocation = getVaultLocation();
				if (vaultLocation == null || !vaultLocation.isDirectory()) {
					result.add(new LocalizableMessage("VaultFolderNotFound",
						new Attribute("path", vaultLocation == null ? "null" : vaultLocation.getAbsolutePath())));
				}
			}

            File startupFailureFile = new File(Manifest.getDefaultLoggingDirectory(), "startupFailure.data");
            if (startupFailureFile.exists()) {
                // Each line of the file becomes its own startupFailure message, so a file with
                // three lines yields three messages. The file is read as UTF-8.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(startupFailureFile), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null)   {
                        result.add(new LocalizableMessage("startupFailure", new Attribute("reason", line)));
                    }
                }
            }

			// Now get any other health problems
			LocalizableMessage[] problems = ServerHealthManager.getHealthProblems();
			for (LocalizableMessage p : problems) {
				result.add(p);
			}
		} catch (Exception e) {
            log.error("exception getting server health problems", e);
            result.add(new LocalizableMessage("STATUS_MSG_CANT_GET_SERVER_HEALTH", new Attribute("reason", e.getMessage())));
		}

		return result.toArray(new LocalizableMessage[result.size()]);
    }

    @Override
    public Port[] getPorts(String sessionId)
            throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.getPorts invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        return getPorts();
    }

    /**
     * Copies the configured port map into an array, one Port per property name, in the map's key
     * iteration order. An empty map gives an empty array.
     */
    private Port[] getPorts() {

        Map<String, Integer> ports = SystemConfigurator.getPorts();

        Port[] result = new Port[ports.size()];

        Set<String> set = ports.keySet();
        int i = 0;
        for (String propertyName : set) {

            String token = propertyName;
            try {
                token = propertyName;
            }
            catch (Exception e) {
            }
            result[i] = new Port(token, ports.get(propertyName));
            i++;
        }

        return result;
    }

    @Override
    public void setPorts(String sessionId, Port[] ports)
            throws InvalidCredentialsException, EspException {

        log.debug("PortfolioAdminFacade.setPorts invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        if (null == ports || 0 == ports.length) {
            return;
        }

        validatePorts(ports);

        boolean changeAdminPort = false;
        boolean changeAdminSslPort = false;

        int newAdminPort = -1;
        int newAdminSslPort = -1;

        for (Port p : ports) {

            PortType portType = null;

            try {
                // An unrecognized token makes valueForProperty throw IllegalArgumentException,
                // which is reported as an unknown port type.
                portType = PortType.valueForProperty(p.getToken());

                switch (portType) {
                case esp_admin_web_app_port:
                    changeAdminPort = true;
                    newAdminPort = p.getPort();
                    break;

                case esp_admin_web_app_ssl_port:
                    changeAdminSslPort = true;
                    newAdminSslPort = p.getPort();
                    break;

                default:
                    SystemConfigurator.setPort(portType, p.getPort());
                }
            }
            catch (IllegalArgumentException iae) {
                throw new EspException("Unknown port type of: " + p.getToken());
            }
            catch (AdminException ae) {
                throw new EspException(ae);
            }
        }
        // Final copies are needed because the anonymous Thread below reads these values.
        final int newPort = newAdminPort;
        final int newSslPort = newAdminSslPort;

        // Continues only if at least one admin port was sent with a positive number. Otherwise the
        // non-admin changes above are the whole effect.
        if (!(changeAdminPort && newPort > 0) && !(changeAdminSslPort && newSslPort > 0)) {
            return;
        }

        // configure autostart on os x...

        String osName = System.getProperty("os.name");
        // On Mac OS, when the main server is started, the autostart file is created before the
        // admin server restarts. A failure to create it is printed to stderr and does not stop the
        // port change.
        if (null != osName && osName.contains("Mac")) {

            String runState = StateManager.getInstance().getServerState();

            if (isStartedState(runState)) {

                File file = new File(AutostartServlet.getAutostartPath());

                try {
                    file.createNewFile();
                }
                catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
        }

        // Runs on a separate thread after a 500 ms sleep, so this call returns before the admin
        // Tomcat ports are rewritten and the admin server is restarted. Errors there are only
        // printed, so the caller never sees them.
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    sleep(500);

                    PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();

                    if (newPort > 0) {
                        TomcatConfigurator.setHttpPort(TomcatConfigurator.Instance.admin, newPort);
                    }

                    if (newSslPort > 0) {
                        TomcatConfigurator.setHttpsPort(TomcatConfigurator.Instance.admin, newSslPort);
                    }

                    operations.restartAdminServer();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }
    
    @Override
    public int findUnusedPort(String sessionId) throws InvalidCredentialsException {
        log.debug("PortfolioAdminFacade.findUnusedPort invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        return Port.randomAvailable();
    }

    @Override
    public License[] listLicenses(String sessionId)
            throws InvalidCredentialsException, SerialNumberException {

        log.debug("PortfolioAdminFacade.listLicenses invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        Collection<dalveza.esp.license.License> licenses = LicenseManagerImpl.getInstance().getLicenses();
        // Sized from the same collection the loop walks, so every slot is filled with one license
        // DTO.
        License[] retval = new License[licenses.size()];

        int i = 0;
        for (dalveza.esp.license.License l : licenses) {
            License dto = l.toDto();
            retval[i] = dto;
            i++;
        }

        return retval;
    }

    @Override
    public String login(final String userName, final String password) throws InvalidCredentialsException, EspException {

        log.debug("PortfolioAdminFacade.login invoked.");

        try {

        	String userNameTrimmed = userName.trim();

            if ( !"administrator".equals(userNameTrimmed.toLowerCase())) {
                throw new InvalidCredentialsException();
            }

            String sessionId = null;

            String state = StateManager.getInstance().getStateFromServer();
            State s = State.getState(state);

            switch (s) {
            case Started:
            case Starting:
                try {
                    proxy.verifyCredentials(userNameTrimmed, password);
                }
                catch (Exception e) {
                    throw new EspException(e);
                }

                break;

            default:
                dbLogin(userNameTrimmed, password);
                break;
            }

            sessionId = PortfolioAdminSessionFactory.getInstance().newSession(userNameTrimmed, password,
                    PortfolioAdminSessionFactory.SessionType.Admin);

            return sessionId;
        }
        catch (Exception e) {
            log.debug("exception in login", e);
            throw e;
        }
    }

    @Override
    public void logout(String sessionId)  throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.logout invoked.");

        if (!PortfolioAdminSessionFactory.getInstance().invalidateSession(sessionId)) {
            throw new InvalidCredentialsException();
        }
    }

    /**
     * Records a transitional state under whatever name the caller passes. Unlike the start and
     * stop methods, it does not check for a running backup.
     */
    public void setServerState(String state, String sessionId) throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.setServerState invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);
		StateManager.getInstance().setServerTransitionalState(State.getState(state));
    }

    /**
     * Returns 18 attributes every time, plus the SSO principal and secret key only when their
     * values are non-null.
     */
    public Attribute[] getGlobalServerSettings(String sessionId) throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.getGlobalServerSettings invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        // mobileUploadsEnabled
        Attribute mobileUploadsEnabled = new Attribute(GlobalSetting.mobileUploadsEnabled.getName(),
            Boolean.toString(GlobalSettingsManager.getMobileUploadsEnabled()));

        // defaultUploadFolder
        Attribute defaultUploadFolder = new Attribute(GlobalSetting.defaultUploadFolder.getName(),
            GlobalSettingsManager.getDefaultUploadFolder());

        // mobileUploadsCatalog
        Attribute mobileUploadsCatalog = new Attribute(GlobalSetting.mobileUploadsCatalog.getName(),
            GlobalSettingsManager.getMobileUploadsCatalog());

        // createDefaultAutoSyncFolder
        Attribute createAutosyncFolder = new Attribute(GlobalSetting.createAutosyncFolder.getName(),
            Boolean.toString(GlobalSettingsManager.getCreateDefaultAutoSyncFolder()));

        // defaultAutoSyncFolder
        Attribute defaultAutosyncFolder = new Attribute(GlobalSetting.defaultAutosyncFolder.getName(),
            GlobalSettingsManager.getAutoSyncHomeFolder());

        // savePreviews
        Attribute savePreviews = new Attribute(GlobalSetting.savePreviews.getName(),
            Boolean.toString(GlobalSettingsManager.getSavePreviews()));

        // defaultPreviewsFolder
        Attribute defaultPreviewsFolder = new Attribute(GlobalSetting.defaultPreviewsFolder.getName(),
            GlobalSettingsManager.getSavePreviewsFolder());

        // Reports the built-in default root for previews next to the configured previews folder,
        // so a client can offer a reset.
        Attribute defaultDefaultPreviewsFolder = new Attribute(GlobalSetting.defaultDefaultPreviewsFolder.getName(), DefaultFoldersManager.getDefaultRootPreviewsFolder());
        
        // addNewUsersToAllCatalogs
        Attribute addNewUsersToAllCatalogs = new Attribute(GlobalSetting.addNewUsersToAllCatalogs.getName(),
            Boolean.toString(GlobalSettingsManager.getAddNewUsersToAllCatalogs()));

        // defaultUserAccessLevel
        Attribute defaultUserAccessLevel = new Attribute(GlobalSetting.defaultUserAccessLevel.getName(),
            GlobalSettingsManager.getDefaultAccessLevel());

        // catalogsFolder
        Attribute catalogsFolder = new Attribute(GlobalSetting.catalogsFolder.getName(),
            GlobalSettingsManager.getCatalogsFolder());

        // defaultLogginDir
        Attribute defaultLoggingDir = new Attribute(GlobalSetting.defaultLogginDir.getName(),
            Manifest.getDefaultLoggingDirectory().getAbsolutePath());

        Attribute videoPriority = new Attribute(GlobalSetting.videoPriority.getName(),
        			Integer.toString(GlobalSettingsManager.getVideoPriority()));
        
        Attribute ssoPrincipal = new Attribute(GlobalSetting.ssoPrincipal.getName(),
        		GlobalSettingsManager.getSsoPrincipal());
        
        Attribute ssoSecretKey = new Attribute(GlobalSetting.ssoSecretKey.getName(),
        		GlobalSettingsManager.getSsoSecretKey());
        
        // On Linux the vault home is reported as an empty string, while the default vault home is
        // always reported.
        Attribute vaultHome = new Attribute(GlobalSetting.vaultHome.getName(),
			SystemUtils.IS_OS_LINUX ? "" : VaultConfigurator.getVaultHome());
        
        Attribute defaultVaultHome = new Attribute(GlobalSetting.vaultHomeDefault.getName(),
			VaultConfigurator.getDefaultVaultHome());

		// workFolder
		String wf = GlobalSettingsManager.getWorkFolder(false);
        Attribute workFolder = new Attribute(GlobalSetting.workFolder.getName(), wf );
        
        // defaultWorkFolder
		Attribute defaultWorkFolder = new Attribute(GlobalSetting.workFolderDefault.getName(),
            DefaultFoldersManager.getDefaultWorkFolder());

		// workFolderTransitional
		Attribute workFolderTransitional = new Attribute(GlobalSetting.workFolderTransitional.getName(),
			GlobalSettingsManager.getWorkFolderTransitional());
        
        Attribute[] nonNullResults = {
            mobileUploadsEnabled,
            defaultUploadFolder,
            mobileUploadsCatalog,
            createAutosyncFolder,
            defaultAutosyncFolder,
            savePreviews,
            defaultPreviewsFolder,
            defaultDefaultPreviewsFolder,
            addNewUsersToAllCatalogs,
            defaultUserAccessLevel,
            catalogsFolder,
            workFolder,
            defaultWorkFolder,
			workFolderTransitional,
            defaultLoggingDir,
            videoPriority,
            vaultHome,
			defaultVaultHome
            };
        
        List<Attribute> allResults = new ArrayList<>();
        for (Attribute a : nonNullResults) {
        	allResults.add(a);
        }
        
        if (ssoPrincipal.getValue() != null) {
        	allResults.add(ssoPrincipal);
        }
        
        if (ssoSecretKey.getValue() != null) {
        	allResults.add(ssoSecretKey);
        }

        return allResults.toArray(new Attribute[0]);
    }

    /**
     * Applies the attributes in order. Boolean settings are normalized through parseBoolean, so
     * "TRUE" becomes "true" and "yes" becomes "false". Folder and access-level values are stored
     * as given. A commonCredentials attribute, or any name that reaches the default branch,
     * returns at once, so later attributes in the same array are not applied.
     */
    public void setGlobalServerSettings(String sessionId, Attribute[] settings)
            throws InvalidCredentialsException, PortfolioAdminFault {

        log.debug("PortfolioAdminFacade.setGlobalServerSettings invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        if (null == settings) {
            return;
        }
        
        String name = null;
        String value = null;
        GlobalSetting gs = null;
        
        for (Attribute a : settings) {
            name = a.getName();
            value = a.getValue();

            gs = GlobalSetting.valueForProperty(name);

            switch (gs) {
            case createAutosyncFolder: 
            case savePreviews:
            case addNewUsersToAllCatalogs:
                value = Boolean.toString(Boolean.parseBoolean(value));
                break;

            case defaultAutosyncFolder:
            case defaultPreviewsFolder:
            case catalogsFolder:
            case defaultUserAccessLevel:
                break;

            // Both workFolder and workFolderTransitional must name an existing directory. Either
            // way the value is stored under workFolderTransitional, and the workFolder setting
            // itself is never written here.
            case workFolder:
			case workFolderTransitional:
			{
                File f = new File(value);
                if (f.exists() && f.isDirectory()) {
					// set the transitional value
					name = GlobalSetting.workFolderTransitional.getName();
				} else {
                    throw new PortfolioAdminFault("The specified location does not exist or is not a directory.");
                }
                break;
            }
            case commonCredentials:
                return;

			// The vault home is written through VaultConfigurator, and its AdminException message
			// is passed on in a PortfolioAdminFault. continue skips the generic setValue at the
			// bottom of the loop.
			case vaultHome:
				try {
					VaultConfigurator.setVaultHome(value);
				} catch (AdminException e) {
					throw new PortfolioAdminFault(e.getMessage());
				}
				// continue because we don't also want to set the global setting
				continue;

            default:
                return;
            }

            if (null != gs) {
                GlobalSettingsManager.setValue(name, value);
            }
        }
    }
    
    /**
     * Single location of the branding XML, shared by the two getters and the two setters below.
     */
    private static String getBrandingConfigFilePath() {
        return Manifest.getDataBrandingDirectory() + File.separator + "branding_configuration.xml";
    }
    
    /**
     * Parses the branding file with external entities and entity expansion disabled, then
     * serializes the DOM back to a string. Returns null when the file is missing or when parsing
     * or serializing fails, and logs the failure.
     */
    public String getBrandingSettings(String sessionId) throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.getBrandingSettings invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        String result = null;
        
        File file = new File(getBrandingConfigFilePath());

        if (!file.exists()) {
            log.debug("GetBrandingSettings could not locate the branding xml config file");
            return result;
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);

            StringWriter stw = new StringWriter();
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.transform(new DOMSource(doc), new StreamResult(stw));

            result = stw.toString();
        }
        catch (Exception e) {
            log.error("GetBrandingSettings: " + e.getMessage(), e);
        }

        return result;
    }
    
    /**
     * Returns an empty BrandingSettings when the file does not exist, and the settings parsed by
     * BrandingUtils when it does.
     */
    public BrandingSettings getBrandingSettingsAsObject(String sessionId) throws PortfolioAdminFault {

        try {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            PortfolioAdminFault.invalidCredentials(e);
        }

        BrandingSettings brandingSettings = new BrandingSettings();
        
        File file = new File(getBrandingConfigFilePath());
        
		if (!file.exists()) {
			log.debug("GetBrandingSettingsAsObject could not locate the branding xml config file");
			return brandingSettings;
		}
        
        brandingSettings = BrandingUtils.getBrandingSettingsFromFile(file);
        
        return brandingSettings;
    }

    /**
     * Writes the caller's string verbatim as UTF-8, replacing the whole file. The content is not
     * checked as XML here, so whatever is stored is what getBrandingSettings later tries to parse.
     */
    public void setBrandingSettings(String sessionId, String settings)
            throws InvalidCredentialsException, PortfolioAdminFault {

        log.debug("PortfolioAdminFacade.setBrandingSettings invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        if (null == settings || "".equals(settings)) {
            log.error("SetBrandingSettings received a null or empty string for the settings");
            throw new PortfolioAdminFault("The settings were a null or empty string.");
        }
        
        PrintStream writer = null;
        try {
            File file = new File(getBrandingConfigFilePath());
            
            if (!file.exists()) {
                file.createNewFile();
            }
            
            // Opening with append set to false truncates any existing content before the new text
            // is printed.
            writer = new PrintStream(new FileOutputStream(file, false), true, "UTF-8");
            writer.print(settings);
        }
        catch (IOException e) {
            log.error("SetBrandingSettings failed to write branding config file.", e);
            throw new PortfolioAdminFault("SetBrandingSettings failed to write branding config file.");
        }
        finally {
            if(null!= writer) {
                writer.close();
            }
        }
    }
    
    public void setBrandingSettingsFromObject(String sessionId, BrandingSettings brandingSettings)
            throws InvalidCredentialsException, PortfolioAdminFault {

        log.debug("PortfolioAdminFacade.setBrandingSettings invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        if (null == brandingSettings) {
            log.error("SetBrandingSettingFromObject received a null object the settings");
            throw new PortfolioAdminFault("BrandingSettings were a null or empty object.");
        }
        
        PrintStream writer = null;
        try {
            File file = new File(getBrandingConfigFilePath());
            
            if (!file.exists()) {
                file.createNewFile();
            }
            
            // The file is truncated when the stream opens, so if getSettingsAsXMLString returns
            // null, the branding file is left empty.
            writer = new PrintStream(new FileOutputStream(file, false), true, "UTF-8");
            
            String brandingSettingsAsString = brandingSettings.getSettingsAsXMLString();
            
            if (brandingSettingsAsString != null) {
            	writer.print(brandingSettingsAsString);
            }
        }
        catch (IOException e) {
            log.error("SetBrandingSettingsFromObject failed to write branding config file.", e);
            throw new PortfolioAdminFault("SetBrandingSettingsFromObject failed to write branding config file.");
        }
        finally {
            if(null!= writer) {
                writer.close();
            }
        }
    }
    
    /**
     * Builds the upload settings from the current global values, with catalog creation off by
     * default. Each attribute then overrides one field. "locale" and "catalogName" are matched by
     * literal name, and the rest go through GlobalSetting. The result is sent through the proxy
     * with the identity session. Nothing is stored in the global settings here.
     */
    public void setMobileUploadSettings(String adminSession, String identSession, Attribute[] settings)
            throws InvalidCredentialsException, PortfolioAdminFault {

        log.debug("PortfolioAdminFacade.setMobileUploadSettings invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(adminSession);

        if (null == settings) {
            log.error("setMobileUploadSettings received a null object for settings");
            throw new PortfolioAdminFault("Mobile upload settings is a null or empty object.");
        }
        
        UploadSettings uploadSettings = new UploadSettings();
        // start from the current global settings
        uploadSettings.setUploadsEnabled(GlobalSettingsManager.getMobileUploadsEnabled());
        uploadSettings.setUploadFolder(GlobalSettingsManager.getDefaultUploadFolder());
        uploadSettings.setCreateCatalog(false);

        String name = null;
        String value = null;
        GlobalSetting gs = null;

        for (Attribute a : settings) {
            name = a.getName();
            value = a.getValue();

            if (name.equals("locale")) {
                uploadSettings.setLocale(value);
            }
            else if (name.equals("catalogName")) {
                uploadSettings.setCatalogName(value);
            }
            else {
                gs = GlobalSetting.valueForProperty(name);

                switch (gs) {
                case mobileUploadsEnabled:
                    uploadSettings.setUploadsEnabled(Boolean.parseBoolean(value));
                    break;

                case mobileUploadsCatalog:
                    uploadSettings.setCreateCatalog(Boolean.parseBoolean(value));
                    break;
                    
                case defaultUploadFolder:
                    uploadSettings.setUploadFolder(value);
                    break;

                // Any other recognized setting is ignored by this call.
                default:
                	break;
                }
            }
        }

        try {
            proxy.updateDefaultUploadSettings(identSession, uploadSettings);
        }
        catch (Exception e) {
            // The cause is flattened into the message text, so the original exception is not
            // chained.
            throw new PortfolioAdminFault("Update default upload settings threw exception: " + e.toString());
        }
    }

    /**
     * The directory comes from getLogDirectory, so a relative path is already resolved. Level and
     * retention count come straight from ServerLoggingConfigurator.
     */
    public LoggingConfig getLoggingConfiguration(String sessionId)
            throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.getLoggingConfiguration invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        LoggingConfig config = new LoggingConfig();

        config.setLogDirectory(getLogDirectory());

        config.setLogLevel(ServerLoggingConfigurator.getLoggingLevel());
        config.setNumOfLogsToRetain(ServerLoggingConfigurator.getMaxBackupLogs());

        return config;
    }

    /**
     * Get the absolute path of the main server log directory.
     *
     * @return the log directory path
     */
    public static String getLogDirectory() {
    	// An empty configured value falls back to "error". A value starting with ".." is resolved
    	// against the Tomcat home and made canonical, so "../logs" under a home of /srv/tc becomes
    	// /srv/logs. If the home cannot be read or the path cannot be resolved, the value is
    	// returned unchanged.
    	String logDir = ServerLoggingConfigurator.getLogDirectory();
    	if (StringUtils.isEmpty(logDir)) {
    		// our default value
    		logDir = "error";
    	}

        if (logDir.startsWith("..")) {
            try {
                String jbossHome = EspServerProperties.getTomcatHome();
                try {
                    logDir = new File(jbossHome, logDir).getCanonicalPath();
                }
                catch (IOException e) {}
            }
            catch (ConfigException e) {/* ok*/}
        }

        return logDir;
    }

    /**
     * Each field is applied only when present. A non-blank log directory is accepted only while
     * the server is stopped. The level is lowercased and must name an EspAdminFacade.LoggingLevel
     * constant. Steps run in order, so a bad level after a directory change leaves the new
     * directory in place. Every failure becomes an EspException carrying only the message.
     */
    public void updateLoggingConfiguration(String sessionId, LoggingConfig config)
    throws EspException {

        log.debug("PortfolioAdminFacade.updateLoggingConfiguration invoked.");

        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        try {
            if (null != config.getLogDirectory() && !"".equals(config.getLogDirectory().trim())) {

                State state = State.getState(StateManager.getInstance().getServerState());
                if (State.Stopped != state) {
                    throw new EspException("Portfolio server must be stopped to update log directory.");
                }

                ServerLoggingConfigurator.setLogDirectory(config.getLogDirectory());
            }

            if (null != config.getLogLevel() && !"".equals(config.getLogLevel().trim())) {

                String logLevel = EspAdminFacade.LoggingLevel.valueOf(config.getLogLevel().toLowerCase()).toString();
				ServerLoggingConfigurator.setLoggingLevel(logLevel);
            }

            if (null != config.getNumOfLogsToRetain()) {
				ServerLoggingConfigurator.setMaxBackupLogs(config.getNumOfLogsToRetain());
            }
        }
        catch (Exception e) {
            throw new EspException(e.getMessage());
        }
    }

    /**
     * A result of 1 accepts the credentials, while 0 and -1 raise InvalidCredentialsException with
     * different messages. Driver and SQL failures are rethrown unchecked. The connection manager
     * is cleaned up in every case.
     */
    private void dbLogin(String userName, String passwordHash) throws InvalidCredentialsException {

        DbManager dbManager = null;

        try {
            dbManager = new DbManager();

            int result = dbManager.checkAdminCreds(userName, passwordHash);

            if (result == 1) {
            	//This will only work with authentication done in the DB.
            	return;
            } else if (result == 0) {
                throw new InvalidCredentialsException("Error verifying credentials.");
            } else if (result == -1) {
                throw new InvalidCredentialsException("Invalid username or password.");
            }
        }
        catch (ClassNotFoundException cnfe) {
            throw new RuntimeException(cnfe);
        }
        catch (SQLException se) {
            throw new RuntimeException(se);
        }
        finally {
            if (dbManager != null) {
                try {
                    dbManager.cleanup();
                }
                catch (SQLException e) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Rejects a token sent twice, or the same port number sent for two tokens. It then overlays
     * the request on the current configuration and rejects any number used twice in the result.
     * For example, if A=8080 and B=8081 and the request sets only B=8080, the merged map holds
     * 8080 twice and the call fails. The ports the running server has bound, plus the main Tomcat
     * HTTP port under the admin-port key, are then gathered.
     */
    private void validatePorts(Port[] newPorts) throws EspException {

        Map<String, Integer> currentlyBoundPorts = new HashMap<>();

        Map<String, Integer> configPorts = new HashMap<>();
        Map<String, Integer> incomingPorts = new HashMap<>();
        for (Port p : this.getPorts()) {
            configPorts.put(p.getToken(), p.getPort());
        }
        Map<String, Integer> resultingConfig = new HashMap<>(configPorts);

        Set<Integer> portNumbersUsed = new HashSet<>();

        for (Port p : newPorts) {

            if (incomingPorts.containsKey(p.getToken())) {
                throw new EspException("Port " + p.getToken() + " was specified twice.");
            }
            else if (!portNumbersUsed.add(p.getPort())) {
                throw new EspException("Conflict on port " + p.getPort());
            }

            incomingPorts.put(p.getToken(), p.getPort());

            resultingConfig.put(p.getToken(), p.getPort());
        }

        portNumbersUsed = new HashSet<>();
        for (Integer portNum : resultingConfig.values()) {
            if (!portNumbersUsed.add(portNum)) {
                throw new EspException("Conflict on port " + portNum);
            }
        }

        String state = StateManager.getInstance().getServerState();
        // Compares the literal "started" exactly, so the bound ports are fetched from the proxy
        // only in that state.
        if ("started".equals(state)) {

            Set<Port> boundPorts = null;

            try {
				boundPorts = new HashSet<>(Arrays.asList(proxy.getCurrentlyBoundPorts()));
            }
            catch (Exception e) {
                throw new EspException(e);
            }

            for (Port p : boundPorts) {
                currentlyBoundPorts.put(p.getToken(), p.getPort());
            }
        }


		try
		{
			currentlyBoundPorts.put(PortType.esp_admin_web_app_port.getProperty(),
				TomcatConfigurator.getHttpPort(TomcatConfigurator.Instance.main));
		} catch (AdminException e) {
			throw new EspException(e);
		}

        for (Integer portNum : currentlyBoundPorts.values()) {

            if (!currentlyBoundPorts.values().contains(portNum)) {
                if (!this.assertPortIsAvailable(portNum)) {
                    throw new EspException("Port number " + portNum + " is already in use.");
                }
            }
        }
    }

    /**
     * Numbers outside 1 to 65535 are never available. Otherwise the port counts as free only if a
     * ServerSocket can bind to it and then close. A failure on close also returns false.
     */
    private boolean assertPortIsAvailable(Integer num) {

        if (1 > num || 65535 < num) {
            return false;
        }

        ServerSocket s = null;
        boolean ret = false;

        try {
            s = new ServerSocket(num);

            if (s.isBound()) {
                ret = true;
            }
        }
        catch (IOException e) {
            // port could not be bound, so it is not available
        }
        finally {
            if (null != s) {
                try {
                    s.close();
                }
                catch (Exception e) {

                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * validateBackupConfig runs first and may fill in a default directory. A directory change is
     * recognized with FileUtils.isSameFile, so another path to the same folder is not treated as a
     * change. The Elasticsearch backup directory is set before the preference is saved. A
     * scheduled time that yields no cron expression, or no time at all, removes the schedule and
     * unschedules backups.
     */
    public void setBackupConfig(String sessionId, BackupConfig config)
            throws PortfolioAdminFault, InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.setBackupConfig invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        validateBackupConfig(config);

        try {
            PreferencesManager preferences = new PreferencesManager();
            String cronExpression = null;

            preferences.addDefaultPreference("portfolio.backup.notifications.email", Boolean.toString(config.isIsEmailNotificationEnabled()));

            if (null != config.getBackupsDirectory()) {

                Path newBackupDirectory = Paths.get(config.getBackupsDirectory());

                // Checked after validateBackupConfig, which may already have created the
                // directory. A path that exists but is not a directory still fails here.
                if (!Files.isDirectory(newBackupDirectory)) {
                    throw new PortfolioAdminFault(newBackupDirectory.toString() + " is not a directory");
                }

                boolean changed = false;
                try {
                    changed = !FileUtils.isSameFile(newBackupDirectory, Paths.get(BackupRestoreScheduler.getBackupDir()));
                } catch (IOException ioe) {
                    log.debug(ioe.getMessage(), ioe);
                    PortfolioAdminFault.internalException(ioe);
                }

                if (changed) {

                    try {
                        ElasticsearchConfigurator.setBackupDirectory(config.getBackupsDirectory());
                    } catch (AdminException e) {
                        throw new PortfolioAdminFault(e.getMessage());
                    }

                    preferences.addDefaultPreference("portfolio.backup.dir", config.getBackupsDirectory());
                }

            }

            preferences.addDefaultPreference("portfolio.backup.enabled", Boolean.toString(config.isAreBackupsScheduled()));

            preferences.addDefaultPreference("portfolio.backup.max.backups", Integer.toString(config.getBackupsRetainCount()));

            if (null != config.getBackupScheduledTime()) {

                cronExpression = config.deriveCronExpression();

                if (null != cronExpression) {
                    preferences.addDefaultPreference("portfolio.backup.schedule", cronExpression);
                    BackupRestoreScheduler.getInstance().scheduleBackup(cronExpression);
                }
                else {
                    preferences.removeDefaultPreference("portfolio.backup.schedule");
                    BackupRestoreScheduler.getInstance().unscheduleBackup();
                }
            }
            else {
                preferences.removeDefaultPreference("portfolio.backup.schedule");
                BackupRestoreScheduler.getInstance().unscheduleBackup();
            }
        }
        catch (EspException e) {
            log.error(e.getMessage(), e);
            PortfolioAdminFault.internalException(e);
        }
    }

    /**
     * Same values as the no-argument overload, but only for a valid session.
     */
    public BackupConfig getBackupConfig(String sessionId)
            throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.getBackupConfig invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        return getBackupConfig();
    }

    /**
     * Built entirely from BackupRestoreScheduler and Manifest. The schedule is turned back into
     * time fields through applyCronExpression, so it matches what setBackupConfig saved.
     */
    public BackupConfig getBackupConfig() {

        BackupConfig config= new BackupConfig();
        config.setAreBackupsScheduled(BackupRestoreScheduler.areBackupsEnabled());
        config.applyCronExpression(BackupRestoreScheduler.getBackupSchedule());
        config.setBackupsDirectory(BackupRestoreScheduler.getBackupDir());
        config.setBackupsRetainCount(BackupRestoreScheduler.getBackupRetainCount());
        config.setDefaultBackupsDirectory(Manifest.getBackupsDirectory().getAbsolutePath());
        config.setNextScheduledBackup(BackupRestoreScheduler.getNextBackupDate());
        config.setMostRecentBackupFilename(BackupRestoreScheduler.getLastCompletedBackupFileName());
        config.setIsEmailNotificationEnabled(BackupRestoreScheduler.areBackupNotificationsEnabled());

        return config;
    }

    public BackupRestoreStatus getBackupRestoreStatus(String sessionId)
            throws InvalidCredentialsException {

        log.debug("PortfolioAdminFacade.getBackupRestoreStatus invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        return BackupRestoreScheduler.getInstance().getStatus();
    }

    public void restoreFromBackup(String sessionId, String archivePath)
            throws InvalidCredentialsException, EspException {

        log.debug("PortfolioAdminFacade.restoreFromBackup invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        // The preflight check runs before anything is scheduled. A non-null fault is reported by
        // its enum name as the EspException message, and no restore is started.
        Path p = Paths.get(archivePath);

        BackupRestoreScheduler.BackupRestoreFault fault = new RestoreJob().doPreflight(p);

        if (null != fault) {
            throw new EspException(fault.name());
        }

        BackupRestoreScheduler.getInstance().restoreFromBackup(p);
    }

    public void backup(String sessionId) throws InvalidCredentialsException, EspException {
        log.debug("PortfolioAdminFacade.backup invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        BackupRestoreScheduler.getInstance().backupNow();
    }

    public void cancelBackup(String sessionId) throws InvalidCredentialsException, EspException {
        log.debug("PortfolioAdminFacade.cancelBackup invoked.");
        PortfolioAdminSessionFactory.getInstance().validate(sessionId);

        BackupRestoreScheduler.getInstance().cancelBackup();
    }

    /**
     * When the collection fails, the diagnostic status becomes error with the current ISO 8601
     * time before the fault is raised.
     */
    private Path zipLogs(String zipFilePath) throws PortfolioAdminFault {

        Path result = null;
        try {
            result = LogCollector.collect(zipFilePath);
        } catch (IOException ioe) {
            setDiagnosticStatus(DiagnosticStatus.error, ISO8601.dateToString(new Date()));
            log.error("Error creating log zip.", ioe);
            PortfolioAdminFault.internalException(ioe);
        }
        return result;
    }

    /**
     * Stores the status and timestamp as one string, such as "error " followed by the ISO 8601
     * time, in the same preference that getDiagnosticStatus reads.
     */
    private void setDiagnosticStatus(DiagnosticStatus state, String dateString) {
        PreferencesManager prefs = new PreferencesManager();

        String status = state.toString() + " " + dateString;

        prefs.addDefaultPreference("portfolio.diagnostic.status", status);
    }

    private String getDiagnosticStatus() {
        PreferencesManager prefs = new PreferencesManager();

        return prefs.getDefaultPreference("portfolio.diagnostic.status");
    }

    /**
     * Sets the status to sending before the session check, so a rejected session is recorded as
     * error. The upload key joins the account name, contact name and ticket values that are
     * non-empty, each followed by an underscore, and ends with the time in yyyy-MM-dd-HH:mm:ss
     * form. Callstacks are written to the log directory first, so they are included in the zip.
     */
    public void sendDiagnosticInfo(String sessionId, String accountName, String contactName,
            String techSupportTicketNum, String zipFilePath) throws PortfolioAdminFault {
        setDiagnosticStatus(DiagnosticStatus.sending, ISO8601.dateToString(new Date()));

        try {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            setDiagnosticStatus(DiagnosticStatus.error, ISO8601.dateToString(new Date()));
            PortfolioAdminFault.invalidCredentials(e);
        }

        // need to add in time stamp of when upload was initiated.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date today = Calendar.getInstance().getTime();
        String date = df.format(today);

        String keyName = "";

        if (! (accountName == null || accountName.isEmpty() )) {
            keyName += accountName + "_";
        }
        if (! (contactName == null || contactName.isEmpty() )) {
            keyName += contactName + "_";
        }
        if (! (techSupportTicketNum == null || techSupportTicketNum.isEmpty() )) {
            keyName += techSupportTicketNum + "_";
        }
        keyName += date;

        String bucketName = "example-diagnostic-uploads";

        logMainServerCallstacks();

        // Write log directory contents to a zip file in the target directory
        Path path = this.zipLogs(zipFilePath);
        String pathString = path.toString();

        // S3 upload happens only when zipFilePath is null. A caller-supplied path keeps the zip on
        // disk, and the status is still set to success.
        try {
            // if we are not uploading a file from disk
            if (zipFilePath == null) {
                S3Util.pushToS3(bucketName, keyName, pathString);
            }
            setDiagnosticStatus(DiagnosticStatus.success, ISO8601.dateToString(new Date()));
        } catch (Exception e) {
            setDiagnosticStatus(DiagnosticStatus.error, ISO8601.dateToString(new Date()));
            log.error("Error uploading diagnostics data.", e);
            PortfolioAdminFault.internalException(e);
        }
    }

    public String getDiagnosticStatus(String sessionId) throws PortfolioAdminFault {
        try {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            PortfolioAdminFault.invalidCredentials(e);
        }

        return getDiagnosticStatus();
    }

    /**
     * Shared guard for start, stop and restart, so none of them changes the server state while a
     * backup or restore is in progress.
     */
    private static void checkBackupStatus() throws AdminException {

        if (BackupRestoreScheduler.getInstance().inProgress()) {
            throw new AdminException("BackupRestoreInProgress");
        }
    }

    /**
     * Have the backend server log its stack trace so we can include them
     * in the diagnostics package.
    */
    private void logMainServerCallstacks() {

        // The fetch is skipped unless the main server reports exactly the started state, since a
        // stopped server cannot answer the local callstacks request.
        if (!isStartedState(StateManager.getInstance().getServerState())) {
            log.warn("The main server is not in a started state. Callstacks are not available.");
            return;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection)new URL("http://localhost:8090/utility/threads/callstacks").openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.connect();

            // The response body is copied into a timestamped file in the main log directory,
            // replacing any file with the same name. Any failure is logged and ignored, so
            // diagnostics continue without the callstacks.
            Path logFile = Paths.get(getLogDirectory(), "callstacks-" + LogCollector.getDateTimeForLogFileName() + ".log");
            try (InputStream is = conn.getInputStream()) {
                Files.copy(is, logFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {

            log.error("Unable to log callstacks.", e);
        }
    }

    /**
     * Requires an exact match with State.Started's string form, unlike restartServer, which
     * compares "stopped" case-insensitively.
     */
    private static boolean isStartedState(String state) {
        return State.Started.toString().equals(state);
    }

    public void setEmailServerConfiguration(String sessionId, EmailServerConfiguration config)
            throws PortfolioAdminFault, EspException {

        try {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            PortfolioAdminFault.invalidCredentials(e);
        }

        // The configuration is validated before it is stored, so a rejected configuration never
        // replaces the stored one.
        EmailServerConfiguration.validate(config);
        EmailUtils.storeEmailConfiguration(config);
    }

    public EmailServerConfiguration getEmailServerConfiguration(String sessionId) throws PortfolioAdminFault, EspException {

        try {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            PortfolioAdminFault.invalidCredentials(e);
        }

        EmailServerConfiguration config = EmailUtils.getEmailServerConfigurationFromStorage();

        return config;
    }

    public void validateEmailServerConfiguration(String sessionId, EmailServerConfiguration config)
            throws PortfolioAdminFault, EspException {

        try {
            PortfolioAdminSessionFactory.getInstance().validate(sessionId);
        } catch (InvalidCredentialsException e) {
            PortfolioAdminFault.invalidCredentials(e);
        }

        // Runs the same static validation as the setter, then lets EmailUtils check the server.
        // Nothing is stored.
        EmailServerConfiguration.validate(config);
        EmailUtils.validateEmailServer(config);
    }

    /**
     * Static, so it can be called without a facade. For a directory that does not exist, it tries
     * to create the directory and its parents. An existing path must be a directory in which a
     * randomly named test file can be created. A null directory is filled from the scheduler's
     * current directory, or from the manifest default. It also checks the time format, a retain
     * count from 1 to 10, and that email is enabled before notifications are.
     */
    public static void validateBackupConfig(BackupConfig config) throws PortfolioAdminFault {

        if (null == config) {
            PortfolioAdminFault.invalidParameter("config cannot be null.");
        }

        /**
         * ensure directory is valid or derive a default value
        */
        if (null != config.getBackupsDirectory()) {

            Path p = FileSystems.getDefault().getPath(config.getBackupsDirectory());

            if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {

                try {
                    Files.createDirectories(p);
                } catch (IOException ioe) {
                    log.warn(ioe.getMessage(), ioe);
                    PortfolioAdminFault.invalidParameter("backup directory specified is not writable.");
                }
            }
            else if (!Files.isDirectory(p)) {
                PortfolioAdminFault.invalidParameter("backup directory specified is not a directory.");
            }
            else {

                boolean notWritable = false;

                if (Files.isWritable(p)) {

                    // The random UUID name keeps the test from colliding with a real file. The
                    // finally block deletes the file whether or not creation succeeded.
                    Path testFile = Paths.get(p.toString(), UUID.randomUUID().toString());
                    try {
                        if (!testFile.toFile().createNewFile()) {
                            notWritable = true;
                        }
                    } catch (IOException | SecurityException e) {
                        log.warn(e.getMessage(), e);
                        notWritable = true;
                    } finally {
                        if (testFile.toFile().exists()) {
                            testFile.toFile().delete();
                        }
                    }
                }
                else {
                    notWritable = true;
                }

                if (notWritable) {
                    PortfolioAdminFault.invalidParameter("backup directory specified is not writable.");
                }
            }
        }
        else {

            String backupDir = BackupRestoreScheduler.getBackupDir();
            if (null != backupDir) {
                config.setBackupsDirectory(backupDir);
            }
            else {
                config.setBackupsDirectory(Manifest.getBackupsDirectory().getAbsolutePath());
            }
        }

        if (null != config.getBackupScheduledTime()) {

            // The time must have exactly three colon-separated parts: hour 1 to 12, minute 0 to 59
            // and AM or PM in any case. For example, "9:30:PM" passes, while "13:00:AM" and "9:30"
            // are rejected.
            String[] s = config.getBackupScheduledTime().split(":");

            if (3 != s.length) {
                PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
            }

            String hour = s[0];
            String minute = s[1];
            String period = s[2];

            try {
                int i = Integer.parseInt(hour);

                if (1 > i || 12 < i) {
                    PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
                }
            }
            catch (NumberFormatException nfe) {
                PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
            }

            try {
                int i = Integer.parseInt(minute);

                if (0 > i || 59 < i) {
                    PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
                }
            }
            catch (NumberFormatException nfe) {
                PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
            }

            if (!period.equalsIgnoreCase("AM") &&
                    !period.equalsIgnoreCase("PM")) {
                PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
            }
        }

        if (1 > config.getBackupsRetainCount() || 10 < config.getBackupsRetainCount()) {
            PortfolioAdminFault.invalidParameter("backup retain count must be between 1 and 10, inclusive.");
        }

        if (config.isIsEmailNotificationEnabled()) {

            try {
                // Backup email notifications may be enabled only when the stored email server
                // configuration reports itself enabled. A failure to read that configuration is
                // reported as an internal fault.
                EmailServerConfiguration c = EmailUtils.getEmailServerConfigurationFromStorage();

                if (!c.isEnabled()) {
                    PortfolioAdminFault.invalidParameter("You cannot enable backup notifications when email notifications are disabled.");
                }
            }
            catch (DamEspException e) {
                PortfolioAdminFault.internalException(e);
            }
        }
    }
}
