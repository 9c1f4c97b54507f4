/*
 * Declares the SOAP operation contract for the admin service: the operation names, the part names
 * for parameters and results, and PortfolioAdminFault as the one checked failure of each
 * operation. AdminSEI implements it. Every operation except login takes the session id that login
 * returns.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.License;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.portfolio.exception.PortfolioAdminFault;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;

public interface AdminService {
	
	/**
	 * The result element is named session-id through name rather than partName, unlike the other
	 * results here. That id is the first argument of every other operation.
	 */
	@WebMethod
	@WebResult(name = "session-id")
	public String login(@WebParam(partName = "user-name") String userName, @WebParam(partName = "password") String password) throws PortfolioAdminFault;
	
	@WebMethod	
	public void logout(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault; 
	
	@WebMethod
	public void startServer(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod	
	public void stopServer(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod
	public void restartServer(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod
	@WebResult(partName = "server-status")
	public ServerStatus getServerStatus(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod 
	@WebResult(partName = "ports")
	public Port[] getPorts(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod
	@WebResult(partName = "port")
	public int findUnusedPort(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod
	public void setPorts(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "ports") Port[] ports) throws PortfolioAdminFault;
	
	/**
	 * Returns the License obtained for the added serial number.
	 */
	@WebMethod
	@WebResult(partName = "license")
	public License addSerialNumber(@WebParam(partName = "session-id") String sessionId,  @WebParam(partName = "serial-number") String serialNum) throws PortfolioAdminFault;
	
	@WebMethod
	public void addLogMsg(@WebParam(partName = "session-id") String sessionId,  @WebParam(partName = "log-msg") String logMsg) throws PortfolioAdminFault;
	
	@WebMethod
	public void deleteSerialNumber(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "serial-number") String serialNum) throws PortfolioAdminFault;
	
	@WebMethod
	@WebResult(partName = "licenses")
	public License[] listLicenses(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	/**
	 * Global settings are exchanged as an Attribute array under the part name settings, the same
	 * name the setter uses for its input.
	 */
	@WebMethod
	@WebResult(partName = "settings")
	public Attribute[] getGlobalServerSettings(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod
	public void setGlobalServerSettings(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "settings") Attribute[] settings) throws PortfolioAdminFault;
	
	/**
	 * Branding shares the settings part name but is a single String, not an Attribute array.
	 */
	@WebMethod
	@WebResult(partName = "settings")
	public String getBrandingSettings(@WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
	
	@WebMethod
	public void setBrandingSettings(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "settings") String settings) throws PortfolioAdminFault;

}
