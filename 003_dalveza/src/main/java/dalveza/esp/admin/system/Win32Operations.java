/*
 * Controls the product's Windows services by running the `sc` and `net` command-line tools as
 * child processes and reading their text output. Start and stop requests for the main server,
 * admin server, vault, Elasticsearch and RTI services all go through startService, which runs `net
 * start|stop` and passes the process's error stream to handleProcessOutput. That method turns
 * known "System error" lines into an AdminException or an admin-log entry. RTI is the one service
 * whose start type is also switched, to auto before starting and to demand after stopping. Service
 * state and start type are read back by parsing `sc qc` and `sc query` output line by line.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32Operations implements PlatformOperationsIF
{
    private static final Logger log = LoggerFactory.getLogger(Win32Operations.class);

    static final String KEY = "win32";
    private static final String WIN32_STRINGS_NAME = "win32strings.properties";

    /**
     * Filled once by the static block below; handleProcessOutput looks up its log messages here by
     * key.
     */
    private static Properties STRINGS = new Properties();

    private final static String ERROR_INVALID_SERVER_CREDS = "ERROR_INVALID_SERVER_CREDS";
    private final static String ERROR_UNKNOWN_STARTUP_ERROR = "ERROR_UNKNOWN_STARTUP_ERROR";

    private static final String SERVICE_SETTING_START_DEMAND = "demand";
    private static final String SERVICE_SETTING_START_AUTO = "auto";

    static final String VULCAN_SERVICE_NAME = "espdamsvc";

    static final String ADMIN_SERVICE_NAME = "espdamadmsvc";

    static final String RTI_SERVICE_NAME = "PortfolioRTI";
    private static final String MONGO_SERVICE_NAME = "PortfolioVault";
    private static final String ERR_MONGO_SERVICE_NOT_FOUND =  "Error locating binary used to start and stop the vault.";

    private static final String ES_SERVICE_NAME = "PortfolioES";
    private static final String ERR_ES_SERVICE_NOT_FOUND = "Error starting elasticsearch.";

    private static final String ERR_RTI_SERVICE_NOT_FOUND_START = "Error starting RTI";
    private static final String ERR_RTI_SERVICE_NOT_FOUND_STOP = "Error stopping RTI";

    private static final String ERR_RTI_SERVICE_CONFIG_START_AUTO = "Error configuring RTI service to start= auto";
    private static final String ERR_RTI_SERVICE_CONFIG_START_DEMAND = "Error configuring RTI service to start= demand";

    static {
        // Any failure while loading the bundled resource, including a missing file that yields a
        // null stream, becomes a RuntimeException, so the class then fails to initialise.
        try {
            STRINGS.load(Win32Operations.class.getResourceAsStream(
                WIN32_STRINGS_NAME));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String vulcanServiceName() {
        return VULCAN_SERVICE_NAME;
    }
    
    private static String adminServiceName() {
        return ADMIN_SERVICE_NAME;
    }

    @Override
    public void startServer() throws IOException, AdminException
    {
        // Called for its check rather than its value: it throws AdminException when `sc` reports
        // that the server service cannot be opened, which stops the start before `net start` runs.
        getAutostart();
        
        startService(vulcanServiceName(), true, 
            "The espsvc binary used to start and stop the server cannot be found.");
    }
    
    @Override
    public void stopServer() throws IOException, AdminException
    {
        // Same installation check as in startServer, done before stopping.
        getAutostart();
        
        startService(vulcanServiceName(), false, 
            "The espsvc binary used to start and stop the server cannot be found.");
    }

    @Override
    public void setAutostart(EspAdminFacade.AutostartValue autoStart) throws IOException
    {
        // Only `enabled` maps to the `auto` start type; every other AutostartValue sets `demand`.
        // The `sc` output is not read here, so a failed reconfiguration raises no error.
        if(autoStart.equals(EspAdminFacade.AutostartValue.enabled)){
            new ProcessBuilder("sc", 
                                "\\\\127.0.0.1", 
                                "config", 
                                vulcanServiceName(), 
                                "start=", 
                                 SERVICE_SETTING_START_AUTO).start();
        }
        else{
            new ProcessBuilder("sc", 
                                "\\\\127.0.0.1", 
                                "config", 
                                vulcanServiceName(), 
                                "start=", 
                                 SERVICE_SETTING_START_DEMAND).start();
        }
        
    }
    
    @Override
    public String getAutostart() throws IOException, AdminException
    {
    	 // Reads the service configuration through `sc qc` against the local machine and scans
    	 // each output line for the start type or an open failure.
    	 Process process = new ProcessBuilder("sc", "\\\\127.0.0.1", "qc", vulcanServiceName(), "512").start();

    	 InputStream in = process.getInputStream();        
         BufferedReader br = new BufferedReader(new InputStreamReader(in));
         
         String line= null;
         
         
         while(null != (line = br.readLine())){
             line = line.trim();

             if(line.startsWith("START_TYPE")){
            	 // The value keeps everything from the colon onward, so a line such as "START_TYPE
            	 // : 2 AUTO_START" yields ": 2 AUTO_START", which contains AUTO_START and gives
            	 // "enabled".
            	 String value = line.substring(line.indexOf(":"));

                 // Any other start type, such as DEMAND_START or DISABLED, reports "disabled".
                 if (value.contains( "AUTO_START"))
                     return "enabled";
                 
                 return "disabled";
             } else if(line.contains("[SC] OpenService FAILED 1060:")) {
             	throw new AdminException("The espsvc used to start and stop the server is not installed.");
             }
         }
         // Output with neither a START_TYPE line nor the failure line is treated as disabled
         // rather than as an error.
         return "disabled";
    }
    
    @Override
    public void startAdminServer() throws IOException, AdminException
    {
        startService(adminServiceName(), true,
            "The binary used to start and stop the admin server cannot be found.");
    }
    
    @Override
    public void stopAdminServer() throws IOException, AdminException
    {
        startService(adminServiceName(), false, 
            "The binary used to start and stop the admin server cannot be found.");
    }

    public void startService(String serviceName, boolean start, String errorString)
        throws IOException, AdminException
    {
        // `net start <name>` or `net stop <name>`; the boolean picks the verb, and errorString is
        // only used when the service binary cannot be found.
        Process process = new ProcessBuilder("net", start ? "start" : "stop", serviceName)
            .start();

        handleProcessOutput(process, errorString);
    }

    private void handleProcessOutput(Process process, String errorString)
            throws IOException, AdminException
        {
        // Only the error stream is scanned, and the first line starting with "System error" ends
        // the scan. With no such line, the method returns normally.
        InputStream in = process.getErrorStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String line = null;

        while (null != (line = br.readLine())) {
            line = line.trim();

            // System error 2 is the one case that throws, carrying the caller's message, for
            // example ERR_MONGO_SERVICE_NOT_FOUND for the vault.
            if (line.startsWith("System error 2 has occurred")) {
                throw new AdminException(errorString);
            }
            else if (line.startsWith("System error 1069")) {
                logToAdminLog((String)STRINGS.get(ERROR_INVALID_SERVER_CREDS));

                return;
            }
            else if (line.startsWith("System error")) {
                logToAdminLog((String)STRINGS.get(ERROR_UNKNOWN_STARTUP_ERROR));

                return;
            }
        }
    }
    
    private void configServiceStart(String serviceName, String setting, String errorString)
        throws IOException, AdminException
    {
        // Sets a service's start type with `sc config ... start= <setting>`, where `start=` and
        // the value are separate arguments. Its error output is checked the same way as for `net`.
        Process process = new ProcessBuilder("sc", 
                            "\\\\127.0.0.1", 
                            "config", 
                            serviceName, 
                            "start=", 
                            setting)
                        .start();
                            
        handleProcessOutput(process, errorString);
    }

    private void logToAdminLog(String message) throws AdminException
    {
        log.error(message);
    }
    
    @Override
    public void restartAdminServer() throws IOException, AdminException
    {
        // Relaunches the admin server through `esp-admin.bat` in the `applications` folder under
        // the `server.home` preference. The path is quoted so that a home directory with spaces
        // survives `cmd /C`, and the script runs with that folder as its working directory.
        PreferencesManager prefs = new PreferencesManager();
        File appHomeDir = new File(prefs.getDefaultPreference("server.home"), "applications");
        File adminBatFile = new File(appHomeDir, "esp-admin.bat");
        ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/C", "\"" + adminBatFile.getAbsolutePath() + "\"", "-restartadminserver");
        processBuilder.directory(appHomeDir);
        processBuilder.start();
        
        try
        {
            // The launched process is not waited on. The method returns after a fixed two-second
            // pause, and an interrupt during that pause becomes an AdminException.
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            throw new AdminException(e);
        }
    }

    @Override
    public void startMongo() throws IOException, AdminException {
        startService( MONGO_SERVICE_NAME, true, 
                      ERR_MONGO_SERVICE_NOT_FOUND );
    }

    @Override
    public void stopMongo() throws IOException, AdminException {
        startService( MONGO_SERVICE_NAME, false, 
                      ERR_MONGO_SERVICE_NOT_FOUND );
    }

    @Override
    public void startElasticsearch() throws IOException, AdminException {
        startService( ES_SERVICE_NAME, true,
                      ERR_ES_SERVICE_NOT_FOUND );
    }

    @Override
    public void stopElasticsearch() throws IOException, AdminException {
        startService( ES_SERVICE_NAME, false,
                      ERR_ES_SERVICE_NOT_FOUND );
    }

    @Override
    public void startRTI() throws IOException, AdminException {
        // The start type is set to auto before the start, so RTI is configured to start
        // automatically once it has been started here.
        configServiceStart( RTI_SERVICE_NAME, SERVICE_SETTING_START_AUTO,
                            ERR_RTI_SERVICE_CONFIG_START_AUTO );
        startService( RTI_SERVICE_NAME, true,
                      ERR_RTI_SERVICE_NOT_FOUND_START );
    }

    @Override
    public void stopRTI() throws IOException, AdminException {
        // The reverse order of startRTI: the service is stopped first, then left on demand start.
        startService( RTI_SERVICE_NAME, false,
                      ERR_RTI_SERVICE_NOT_FOUND_STOP );
        configServiceStart( RTI_SERVICE_NAME, SERVICE_SETTING_START_DEMAND,
                            ERR_RTI_SERVICE_CONFIG_START_DEMAND );
    }

    /**
     * Matches a state line such as "        STATE              : 4  RUNNING" and captures "4". The
     * whitespace after the digits is required, so a number ending the line does not match.
     */
    private static final Pattern reProcessState = Pattern.compile( "\\s*STATE\\s*:\\s*(\\d+)\\s+" );  
    
    private static String getServiceStateFromQuery( String query ) throws IOException {
        BufferedReader reader = new BufferedReader( new StringReader( query ) );
        // Returns the first state code found, or null when no line matches. A null state makes
        // isRtiRunning report false.
        while( true ) {
            String line = reader.readLine();
            if( line == null )
                return null;
            
            Matcher matcher = reProcessState.matcher( line );
            if( matcher.find() )
                return matcher.group( 1 );
        }
    }

    @Override
    public boolean isRtiRunning() throws IOException, AdminException {
        String serviceName = RTI_SERVICE_NAME;
        List<String> command = new ArrayList<String>();
        command.add( "sc" );
        
        command.add( "query" );
        
        command.add( RTI_SERVICE_NAME );
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A non-zero exit code from `sc query` is turned into a generic Exception, which the
            // second catch below wraps in an AdminException.
            int result = ProcessUtilities.invokeProcessAndReadOutputToStream( command, baos, 0 );
            if( result != 0 )
                throw new Exception( "sc command returned " + result );
            
            // state 4 is RUNNING
            String state = getServiceStateFromQuery( baos.toString( "UTF-8" ) );
            return "4".equals( state );
        } catch( IOException | AdminException e) {
            log.error( e.getMessage(), e );
            throw e;
        } catch( Exception e) {
            log.error( e.getMessage() );
            throw new AdminException(e);
        }
    }

}
