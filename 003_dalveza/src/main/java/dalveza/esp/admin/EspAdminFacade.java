/*
 * Gives the admin command line one entry point for changing server settings, licenses, stored
 * preferences and bundled files. Most instance operations follow the same bracket: check that a
 * user name is present, log in, apply the change through a configurator or the license manager,
 * then log out. Login goes to the identity service when the server state is started or standby,
 * and otherwise checks credentials against the database. Remote session IDs are kept on a
 * per-instance stack so that logout ends the most recent one. Static methods manage preferences
 * through one shared manager, run SQL files, and unpack or remove the netpublish application's
 * dependencies.
 */
package dalveza.esp.admin;

import dalveza.esp.admin.cli.Utils;
import dalveza.esp.admin.system.PlatformOperationsFactory;
import dalveza.esp.admin.system.PlatformOperationsIF;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.db.DbManager;
import dalveza.esp.db.sql.SQLRunner;
import dalveza.esp.deployer.DeployerException;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Port;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.state.State;
import dalveza.esp.system.AdminException;
import dalveza.esp.util.PasswordUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FaultStruct;
import dalveza.portfolio.util.IdentityApiProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.ws.rs.WebApplicationException;

/**
 * A facade for the Admin routines.
 * 
 */
public class EspAdminFacade {
   
   /**
    * Passed to the configurator; the constant's name is also the stored preference text, e.g.
    * enabled.
    */
   public enum AutostartValue {
      enabled, disabled
   }
   public enum LoggingLevel {
      error, warn, info, debug
   }
   
   public static final String PORT_KEY = "esp.container.port";
   /**
    * Prepended to a setting's property name to form the preference key that records the chosen
    * value, as in setPort.
    */
   public static final String COPY_PREFIX = "copy.";
   public static final String USERNAME_KEY = "username";
   public static final String PASSWORD_KEY = "password";

   private Stack<String> loginIDs = new Stack<>(); // session IDs of remote logins, most recent on top
   /**
    * Shared by every instance and used by the static preference methods; the instance setters
    * create their own PreferencesManager instead.
    */
   private static PreferencesManager preferencesManager = new PreferencesManager();
      
   /**
    * The login, change and logout steps here have no finally block, so logout runs only if every
    * earlier step returns normally.
    */
   public void setServerState(Map<String, Object> parameters, State state) throws AdminException {
      verifyParameters(parameters);
      login(parameters);
      SystemConfigurator.setState(state);
      logout(parameters);
   } // setServerState
      
   public void setAutostart(Map<String, Object> parameters, AutostartValue autostart) throws AdminException {
      verifyParameters(parameters);
      login(parameters);
      SystemConfigurator.setAutostart(autostart);
      
      PreferencesManager pm = new PreferencesManager();
      // Records the new value as a preference; autostart.toString() gives the enum name, e.g.
      // disabled.
      pm.addDefaultPreference("copy.esp.core.service.autostart", autostart.toString());
      
      logout(parameters);
   } // setAutostart

   public void setPort(Map<String, Object> parameters, PortType type, int port) throws AdminException {
      verifyParameters(parameters);
      login(parameters);
      SystemConfigurator.setPort(type, port);
      PreferencesManager pm = new PreferencesManager();
      // The key is copy. plus the port type's property name, and the value is decimal text, e.g.
      // port 8443 gives "8443".
      pm.addDefaultPreference(COPY_PREFIX + type.getProperty(), new Integer(port).toString());
      logout(parameters);
   } // setPort
   
   /**
    * Needs no login; delegates to Port for a free port number.
    */
   public int getOpenPort() {
      return Port.randomAvailable();
   }
   
   public void setMaxBackupLogs(Map<String, Object> parameters, int numberOfLogs) throws AdminException {
      verifyParameters(parameters);
      login(parameters);
      // Applies the limit to server logging first, then records it as text, e.g. 5 becomes "5".
      ServerLoggingConfigurator.setMaxBackupLogs(numberOfLogs);
      PreferencesManager pm = new PreferencesManager();
      pm.addDefaultPreference("copy.esp.core.service.logging.maxBackupLogs", new Integer(numberOfLogs).toString());
      logout(parameters);
   } // setMaxBackupLogs
   
   /**
    * Unlike the setters, the license methods skip verifyParameters and log out in finally, so
    * logout runs even when the license manager rejects the serial number; SerialNumberException is
    * wrapped in AdminException.
    */
   public void addSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException {
      login(parameters);
      try {
         LicenseManagerImpl.getInstance().addSerialNumber(serialNumber);
      } catch (SerialNumberException e) {
         throw new AdminException(e);
      } finally {
         logout(parameters);
      }
   } 
   
   public void deleteSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException {
      login(parameters);
      try {
         LicenseManagerImpl.getInstance().deleteSerialNumber(serialNumber);
      } catch (SerialNumberException e) {
         throw new AdminException(e);
      } finally {
         logout(parameters);
      }
   }

   /**
    * The collection is obtained before the finally block's logout runs, and is then returned.
    */
   public Collection<License> getLicenses(Map<String, Object> parameters) throws AdminException {
      login(parameters);
      try {
         return LicenseManagerImpl.getInstance().getLicenses();
      } catch (SerialNumberException e) {
         throw new AdminException(e);
      } finally {
         logout(parameters);
      }
   } 
   
   /**
    * In started or standby state the identity service is used and its session ID is pushed; in any
    * other state this falls back to dbLogin, which pushes nothing.
    */
   public void login(Map<String, Object> parameters) throws AdminException {
      if (isStartedOrStandby()) {
         IdentityApiProxy proxy = new IdentityApiProxy();
         try {
            // Sends the user name with the hashed password from getHashedPassword, not the plain
            // one.
            loginIDs.push(proxy.login(getUserName(parameters), getHashedPassword(parameters), false));
         } catch (Exception e) {
            // Web errors carry a FaultStruct body; InvalidCredentials gets a fixed message, while
            // other fault codes become code plus message without the cause attached.
            if (WebApplicationException.class.isAssignableFrom(e.getClass())) {
                WebApplicationException cause = (WebApplicationException)e;
                FaultStruct fault = cause.getResponse().readEntity(FaultStruct.class);
                if (fault.getFaultCode() == FaultCode.InvalidCredentials) {
                    throw new AdminException("Invalid Credentials.", e);
                }
                else {
                    throw new AdminException(fault.getFaultCode().toString() + " " + fault.getMessage());
                }
            }
            // Other failures keep their message and cause.
            throw new AdminException(e.getMessage(), e); 
         }
      } else {
         dbLogin(parameters);
      }
   } // login
   
   /**
    * Checks credentials directly in the database: checkAdminCreds returning 1 means accepted, 0 a
    * user without admin rights, and -1 an unknown user or wrong password.
    */
   private void dbLogin(Map<String, Object> parameters) throws AdminException {
      DbManager dbManager = null;
      String userName = (String)parameters.get(EspAdminFacade.USERNAME_KEY);
      String passwordHash = PasswordUtils.hash((String)parameters.get(EspAdminFacade.PASSWORD_KEY));
      try {
         dbManager = new DbManager();
         int result = dbManager.checkAdminCreds(userName, passwordHash);
         if (1 == result) {
            // OK.
            return;
         } else if (0 == result) {
            throw new AdminException("Insufficient privileges.");
            
         } else if (-1 == result) {
            throw new AdminException("Invalid username or password.");
         }
      } catch (Exception e) {
         // The AdminExceptions thrown above also land here, so they are printed and then wrapped
         // as the cause of a new AdminException.
         e.printStackTrace(System.err);
         throw new AdminException(e);
      
      } finally {
         // Cleanup runs on every path once the DbManager exists; its own SQLException is only
         // printed, so it cannot replace the login outcome.
         if (dbManager != null) {
            try {
               dbManager.cleanup();
            } catch (SQLException e) {
               e.printStackTrace(System.err);
            }
         }
      }
   } // dbLogin
   
   /**
    * Remote logout happens only in started state, using the session ID on top of the stack; errors
    * are printed as a warning rather than thrown.
    */
   public void logout(Map<String, Object> parameters) {
      if (isStarted()) {
         try {
            IdentityApiProxy proxy = new IdentityApiProxy();
            proxy.logout(getSessionId(parameters));
         } catch (Throwable e) {
            System.err.println("WARNING: The operation completed but there was an error logging out: " + e.getMessage());
         } finally {
            // The empty check keeps pop from throwing EmptyStackException when no session ID was
            // pushed.
            if (!loginIDs.empty()) {
               loginIDs.pop();
            }
         }
      }
   } // logout
   
   public void restartAdminServer(Map<String, Object> parameters) throws AdminException {
      try {
         PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
         operations.stopAdminServer();
         // Waits 35 seconds between stopping and starting; an interrupt during the wait becomes an
         // AdminException, and the server is then not started again.
         Thread.sleep(35000);
         operations.startAdminServer();
      } catch (IOException ioe) {
         throw new AdminException(ioe);
      } catch (InterruptedException ie) {
         throw new AdminException(ie);
      }
   } // restartAdminServer
   
   private boolean isStarted() {
      String state = SystemConfigurator.getState();
      // A null or unknown state compares unequal and yields false.
      if ("started".equals(state)) {
         return true;
      } else {
         return false;
      }
   }
   
   private boolean isStartedOrStandby() {
      String state = SystemConfigurator.getState();
      if ("started".equals(state) || "standby".equals(state)) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Only the user name is required; a null or empty value fails, and the password is not checked
    * here.
    */
   private void verifyParameters(Map<String, Object> parameters) throws AdminException {
      String userName = (String)parameters.get(EspAdminFacade.USERNAME_KEY);
      if (null == userName || "".equals(userName)) {
         throw new AdminException("User missing");
      } else {
         return;
      }
   }
   
   public String getUserName(Map<String, Object> parameters) {
      return (String)parameters.get(EspAdminFacade.USERNAME_KEY);
   }

   /**
    * Hashes with the same PasswordUtils.hash as dbLogin, so both login paths handle the password
    * in hashed form.
    */
   public String getHashedPassword(Map<String, Object> parameters) {
      return PasswordUtils.hash((String)parameters.get(EspAdminFacade.PASSWORD_KEY));
   }
   
   private String getSessionId(Map<String, Object> parameters) {
      // Returns null when no remote login is outstanding, and proxy.logout then receives null.
      if (!loginIDs.empty()) {
         return loginIDs.peek();
      } else {
         return null;
      }
   }
   
   
   /**
    * Overwrites any existing default for each key.
    */
   public static void updatePreferences(Map<String, String> preferences) {
      preferences.entrySet().forEach(
              entry -> { 
                 preferencesManager.addDefaultPreference(entry.getKey(), entry.getValue());
              }
      );
   } // updatePreferences


   /**
    * Adds only keys that have no default yet, so existing values win; e.g. if log.level is already
    * set, its new value is ignored.
    */
   public static void addPreferences(Map<String, String> preferences) {
      for (String key: preferences.keySet()) {
         if (preferencesManager.getDefaultPreference(key) == null) {
            preferencesManager.addDefaultPreference(key, preferences.get(key));
         }
      }
   } // addPreferences


   public static void deletePreferences(Set<String> preferences) {
     preferencesManager.removeDefaultPreferences(preferences);
   } // deletePreferences

   /**
    * The raw Map is passed unchanged to SQLRunner, together with the file.
    */
   public static void runSQL(File sqlFile, Map parameters) throws DeployerException, SQLException {
      SQLRunner.execute(parameters, sqlFile);
   }

   /**
    * Builds the path server-home/applications/netpublish using the platform separator.
    */
   private static  String netpublishServerPath() {
      return Manifest.getServerHome().getAbsolutePath() + File.separator + "applications" + File.separator + "netpublish";
   }
   
   /**
    * Unpacks dependencies.jar from the netpublish folder into that same folder.
    */
   public static void expandNetPublishServerDependencies() throws Exception {
      String netpublishServerPath = netpublishServerPath();
      File dependencies = new File(netpublishServerPath + File.separator + "dependencies.jar");
      Utils.unjar(dependencies, new File(netpublishServerPath));
   } // expandNetPublishServerDependencies

   /**
    * Removes node_modules under the netpublish folder recursively; if that folder is missing,
    * walkFileTree throws.
    */
   public static void deleteNetPublishServerDependencies() throws Exception {
      String netpublishServerPath = netpublishServerPath();
      Path node_modules = Paths.get(netpublishServerPath + File.separator + "node_modules");
      Utils.deleteDirectory(node_modules);
   } // deleteNetPublishServerDependencies
} // EspAdminFacade
