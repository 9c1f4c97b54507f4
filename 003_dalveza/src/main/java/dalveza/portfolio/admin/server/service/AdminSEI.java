/*
 * Exposes the admin operations as a document/literal wrapped SOAP endpoint. Each operation is a
 * thin wrapper: it passes the caller's session id and arguments to one PortfolioAdminFacade and
 * turns the checked exceptions it raises into PortfolioAdminFault calls. A client calls login
 * first to get a session id, then passes that id to the other operations. stopServer and
 * restartServer also invalidate all Identity sessions once the facade call returns. Credential
 * errors go to invalidSession, or to invalidCredentials on login. Serial-number errors go to
 * invalidSerialNumber, and other failures go to internalException, internalError or
 * invalidParameter depending on the operation.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.esp.admin.service.AdminServiceIF;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.License;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.admin.server.PortfolioAdminFacade;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.exception.PortfolioAdminFault;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.LoggingConfig;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(targetNamespace = "http://dalveza/service/admin", name = "AdminSEI")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT,
             parameterStyle = SOAPBinding.ParameterStyle.WRAPPED,
             use = SOAPBinding.Use.LITERAL )
public class AdminSEI implements AdminServiceIF, AdminService {
	private static final Logger log = LoggerFactory.getLogger(AdminSEI.class); 
		
	/**
	 * The only instance field; every operation delegates to this facade.
	 */
	private PortfolioAdminFacade portfolioAdmin;

	/**
	 * The facade is built here with no arguments, so each endpoint instance gets its own.
	 */
	public AdminSEI() {
		super();
		portfolioAdmin = new PortfolioAdminFacade();
	}
	
	@WebMethod
	public String login(@WebParam(partName = "user-name") String userName, @WebParam(partName = "password") String password) throws PortfolioAdminFault {
		// Stays null unless the facade returns a session id. InvalidCredentialsException goes to
		// invalidCredentials rather than invalidSession because no session exists yet at login.
		String result = null;
		try {
			result = portfolioAdmin.login(userName, password);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidCredentials(e);
		} catch (EspException e) {
			PortfolioAdminFault.internalException(e);
		}
		return result;
	}
	/**
	 * Excluded from the WSDL. The espUrl argument is not used and the call goes to the
	 * two-argument login, so both forms give the same result for the same user name and password.
	 */
	@WebMethod(exclude = true)
	public String login(String espUrl, String userName, String password) throws PortfolioAdminFault {
		return login(userName, password);
	}
	@WebMethod
	public void logout(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		try {
			portfolioAdmin.logout(sessionId);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} 
	}	
	@WebMethod
	public void startServer(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		try {
			portfolioAdmin.startServer(sessionId);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (AdminException e) {
			PortfolioAdminFault.internalException(e);
		} 
	}	
	@WebMethod
	public void stopServer(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		try {
			portfolioAdmin.stopServer(sessionId);
			// Runs only when the facade's stopServer returned without throwing. It drops every
			// Identity-type session, so those sessions are not carried across the stop.
			PortfolioAdminSessionFactory.getInstance().invalidateSessions(PortfolioAdminSessionFactory.SessionType.Identity);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (AdminException e) {
			PortfolioAdminFault.internalException(e);
		}
	}	
	@WebMethod
	public void restartServer(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		try {
			portfolioAdmin.restartServer(sessionId);
			// Same order as stopServer: sessions are invalidated only after a restart call that
			// did not throw.
			PortfolioAdminSessionFactory.getInstance().invalidateSessions(PortfolioAdminSessionFactory.SessionType.Identity);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (AdminException e) {
			PortfolioAdminFault.internalException(e);
		}
	}
	
	@WebMethod
	@WebResult(partName = "server-status")
	public ServerStatus getServerStatus(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		ServerStatus result = null;
		try {
			result = portfolioAdmin.getServerStatus(sessionId);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (EspException e) {
			PortfolioAdminFault.internalException(e);
		}
		return result;
	}

	@WebMethod
	@WebResult(partName = "ports")
	public Port[] getPorts(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		Port[] result = null;
		try {
			result = portfolioAdmin.getPorts(sessionId);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		}
		return result;
	}

	@WebMethod
	@WebResult(partName = "port")
	public int findUnusedPort(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		// -1 stays as the result unless the facade supplies a port.
		int result = -1;
		try {
			result = portfolioAdmin.findUnusedPort(sessionId);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		}
		return result;
	}

	@WebMethod
	public void setPorts(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "ports") Port[] ports) throws PortfolioAdminFault {
		try {
			portfolioAdmin.setPorts(sessionId, ports);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (EspException ee) {
			PortfolioAdminFault.internalException(ee);
		}
	}
	
	@WebMethod 
	@WebResult(partName = "license")
	public License addSerialNumber(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "serial-number") String serialNum) throws PortfolioAdminFault {
		// Three failure kinds are told apart: a bad session, a rejected serial number and any
		// other AdminException. If SerialNumberException is a subtype of AdminException, its catch
		// must stay before the AdminException catch for this to compile.
		License result = null;		
		try {
			result = portfolioAdmin.addSerialNumber(sessionId, serialNum);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (SerialNumberException sne) {
			PortfolioAdminFault.invalidSerialNumber(sne);
		} catch (AdminException e) {
			PortfolioAdminFault.internalException(e);
		} 
		return result;
	}
	@WebMethod
	@Override
	public void addLogMsg(@WebParam(partName = "session-id") String sessionId,@WebParam(partName = "log-msg") String logMsg) throws PortfolioAdminFault {
		try {
			portfolioAdmin.addLogMsg(sessionId, logMsg);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		}
	}
	@WebMethod
	public void deleteSerialNumber(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "serial-number") String serialNum) throws PortfolioAdminFault {
		try {
			portfolioAdmin.deleteSerialNumber(sessionId, serialNum);
		} catch (InvalidCredentialsException e) { 
			PortfolioAdminFault.invalidSession(e);
		} catch (SerialNumberException sne) {
			PortfolioAdminFault.invalidSerialNumber(sne);
		} catch (AdminException e) {
			PortfolioAdminFault.internalException(e);
		} 
	}
	@WebMethod
	@WebResult(partName = "licenses")
	public License[] listLicenses(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault {
		License[] result = null;
		try {
			result = portfolioAdmin.listLicenses(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		} catch (SerialNumberException sne) {
			// Unlike addSerialNumber and deleteSerialNumber, a serial-number problem while listing
			// is thrown directly as a new PortfolioAdminFault carrying the original message and
			// cause.
			throw new PortfolioAdminFault(sne.getMessage(), sne);
		}
		return result;
	}
	
	@Override
	public Attribute[] getGlobalServerSettings(String sessionId) throws PortfolioAdminFault {
		Attribute[] result = null;
		try {
			result = portfolioAdmin.getGlobalServerSettings(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
		return result;
	}

	@Override
	public void setGlobalServerSettings(String sessionId, Attribute[] settings) throws PortfolioAdminFault {
		try {
			portfolioAdmin.setGlobalServerSettings(sessionId, settings);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
	}
	
	/**
	 * Branding settings travel as one String in both directions and are passed to and from the
	 * facade as given.
	 */
	@Override
	public String getBrandingSettings(String sessionId) throws PortfolioAdminFault {
		String result = null;
		try {
			result = portfolioAdmin.getBrandingSettings(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
		return result;
	}

	@Override
	public void setBrandingSettings(String sessionId, String settings) throws PortfolioAdminFault {
		try {
			portfolioAdmin.setBrandingSettings(sessionId, settings);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
	}
	
	@WebMethod
	public LoggingConfig getLoggingConfiguration(String sessionId) throws PortfolioAdminFault {
		LoggingConfig config = null;
		try {
			config = portfolioAdmin.getLoggingConfiguration(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
		return config;
	}
	
	@WebMethod
	public void updateLoggingConfiguration(String sessionId, LoggingConfig config) throws PortfolioAdminFault {
		// Among the logging operations, only this one maps EspException, to internalException;
		// getLoggingConfiguration maps credential errors only.
		try {
			portfolioAdmin.updateLoggingConfiguration(sessionId, config);
		} catch (InvalidCredentialsException e) {
			PortfolioAdminFault.invalidSession(e);
		} catch (EspException e) {
			PortfolioAdminFault.internalException(e);
		}
	}
	
	@WebMethod
	public void setBackupConfig(String sessionId, BackupConfig config) throws PortfolioAdminFault {
		try {
			portfolioAdmin.setBackupConfig(sessionId, config);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
	}
	
	@WebMethod
	public BackupConfig getBackupConfig(String sessionId) throws PortfolioAdminFault {
		BackupConfig config = null;
		try {
			config = portfolioAdmin.getBackupConfig(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
		return config;
	}
	
	@WebMethod
	public BackupRestoreStatus getBackupRestoreStatus(String sessionId) throws PortfolioAdminFault {
		BackupRestoreStatus status = null;
		try {
			status = portfolioAdmin.getBackupRestoreStatus(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		}
		return status;
	}
	
	@WebMethod
	public void restoreFromBackup(String sessionId, String archivePath) throws PortfolioAdminFault {
		try {
			portfolioAdmin.restoreFromBackup(sessionId, archivePath);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		} catch (EspException e) {
			// A failed restore is reported through invalidParameter with only the message text;
			// the exception itself is not passed on.
			PortfolioAdminFault.invalidParameter(e.getMessage());
		}		
	}

	public void backup(String sessionId) throws PortfolioAdminFault {
		try {
			portfolioAdmin.backup(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		} catch (EspException e) {
			PortfolioAdminFault.internalError(e.getMessage());
		}
	}
	public void cancelBackup(String sessionId) throws PortfolioAdminFault {
		try {
			portfolioAdmin.cancelBackup(sessionId);
		} catch (InvalidCredentialsException ice) {
			PortfolioAdminFault.invalidSession(ice);
		} catch (EspException e) {
			PortfolioAdminFault.internalError(e.getMessage());
		}
	}
	
	/**
	 * Adds no exception mapping; whatever the facade throws propagates as is, and
	 * PortfolioAdminFault is the only checked type it may throw.
	 */
	public void sendDiagnosticInfo(String sessionId, String accountName, String contactName, String techSupportTicketNum, String zipFilePath) throws PortfolioAdminFault {
		portfolioAdmin.sendDiagnosticInfo(sessionId, accountName, contactName, techSupportTicketNum, zipFilePath);
	}
	
	@WebMethod
	public String getDiagnosticStatus(String sessionId) throws PortfolioAdminFault {
		// Returns the facade's status string directly, with no mapping, like sendDiagnosticInfo.
		return portfolioAdmin.getDiagnosticStatus(sessionId);
	}

	/**
	 * The email-configuration methods catch only EspException and take no separate branch for bad
	 * sessions.
	 */
	public void setEmailServerConfiguration(String sessionId, EmailServerConfiguration config) throws PortfolioAdminFault {
		try {
			portfolioAdmin.setEmailServerConfiguration(sessionId, config);
		} catch (EspException e) {
			PortfolioAdminFault.internalError(e.getMessage());
		}
	}

	public EmailServerConfiguration getEmailServerConfiguration(String sessionId) throws PortfolioAdminFault {
		EmailServerConfiguration ret = null;
		try {
			ret = portfolioAdmin.getEmailServerConfiguration(sessionId);
		} catch (EspException e) {
			PortfolioAdminFault.internalError(e.getMessage());
		}
		return ret;
	}

	/**
	 * Validation failures surface through invalidParameter with the message, whereas set and get
	 * report theirs through internalError.
	 */
	public void validateEmailServerConfiguration(String sessionId, EmailServerConfiguration config) throws PortfolioAdminFault {
		try {
			portfolioAdmin.validateEmailServerConfiguration(sessionId, config);
		} catch (EspException e) {
			PortfolioAdminFault.invalidParameter(e.getMessage());
		}
	}
}
