package dalveza.portfolio.admin.server;

import dalveza.esp.dto.License;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.system.AdminException;

/**
 * The administration operations of the admin server (the operations of AdminServiceIF, with the
 * admin server's own login). Every operation but login takes the session id login returned.
 */
public interface PortfolioAdminIF {

    /** Logs in an administrator; returns the session id. */
    String login(String userName, String password) throws InvalidCredentialsException, EspException;

    void logout(String sessionId) throws InvalidCredentialsException;

    /** Writes the message to the admin server's log. */
    void addLogMsg(String sessionId, String logMsg) throws InvalidCredentialsException;

    License addSerialNumber(String sessionId, String serialNum)
            throws InvalidCredentialsException, SerialNumberException, AdminException;

    void deleteSerialNumber(String sessionId, String serialNum)
            throws InvalidCredentialsException, SerialNumberException, AdminException;

    License[] listLicenses(String sessionId) throws InvalidCredentialsException, SerialNumberException;

    /** Starts the main server. */
    void startServer(String sessionId) throws InvalidCredentialsException, AdminException;

    /** Stops the main server. */
    void stopServer(String sessionId) throws InvalidCredentialsException, AdminException;

    ServerStatus getServerStatus(String sessionId) throws InvalidCredentialsException, EspException;

    /** The ports of the main server and the admin server. */
    Port[] getPorts(String sessionId) throws InvalidCredentialsException;

    void setPorts(String sessionId, Port[] ports) throws InvalidCredentialsException, EspException;

    /** A port no process on this machine listens on. */
    int findUnusedPort(String sessionId) throws InvalidCredentialsException;
}
