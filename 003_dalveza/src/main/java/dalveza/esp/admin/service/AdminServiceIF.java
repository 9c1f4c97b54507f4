package dalveza.esp.admin.service;

import dalveza.esp.dto.License;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;

public interface AdminServiceIF {

    /**
     * Primary login method. Token returned must be used to access all other methods
     *
     * @param espUrl
     * @param userName
     * @param password
     * @return String
     */
    String login(String espUrl, String userName, String password) throws Exception;

    /**
     * Add an entry to the Portfolio Log
     *
     * @param token
     * @param msg
     */
    void addLogMsg(String token, String msg) throws Exception;

    /**
     * Logout and return API to init status - must log in again to continue
     *
     * @param token
     */
    void logout(String token) throws Exception;

    /**
     * Add and return a serial number
     *
     * @param token
     * @param serial
     * @return
     */
    License addSerialNumber(String token, String serial) throws Exception;

    /**
     * Delete the given serial number
     *
     * @param token
     * @param serial
     */
    void deleteSerialNumber(String token, String serial) throws Exception;

    /**
     * Find an unused port on the system
     *
     * @param token
     * @return
     */
    int findUnusedPort(String token) throws Exception;

    /**
     * List all licenses on the current system
     *
     * @param token
     * @return
     */
    License[] listLicenses(String token) throws Exception;

    /**
     * Start the ESP server
     * @param token
     */
    void startServer(String token) throws Exception;

    /**
     * Stop the ESP server
     * @param token
     */
    void stopServer(String token) throws Exception;

	/**
     * Get the ESP server status
     *
     * @param token
     */
    ServerStatus getServerStatus(String token) throws Exception;

   /**
    * Get the Portfolio Server ports
    * @param token
    * @return
    */
    Port[] getPorts(String token) throws Exception;

   /**
    * Set the Portfolio Server ports
    * @param token
    * @param ports
    */
   void setPorts(String token, Port[] ports) throws Exception;
}
