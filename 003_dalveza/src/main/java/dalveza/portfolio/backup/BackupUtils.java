/*
 * Helpers used by backup and restore work. They stop or start the server and poll its reported
 * state until it matches, read text from XML elements, and collect the catalogs whose previews are
 * stored on disk. getCatalogDataForCustomPreviews starts a native agent and retries until it
 * answers, then queries catalog settings from the database. It parses each row's XML and fills two
 * caller-supplied maps keyed by catalog guid, and once the probe succeeds the agent and database
 * connection are torn down in a finally block. Stop waits use a fixed limit, while start waits
 * come from a preference clamped to a range.
 */
package dalveza.portfolio.backup;

import dalveza.esp.db.DbManager;
import dalveza.esp.dto.Port;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.admin.server.PortfolioAdminFacade;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.NativeAgentManager;
import dalveza.portfolio.util.PortfolioPath;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BackupUtils {

    private static final Logger log = LoggerFactory.getLogger(BackupUtils.class);

    /**
     * A restart wait taken from preferences must lie between 300 and 1200 seconds; any value
     * outside that range falls back to 300.
     */
    private static final int RESTART_MAX_WAIT_SECONDS = 1200;
    private static final int RESTART_DEFAULT_WAIT_SECONDS = 300;
    
    /**
     * Stopping waits 90 seconds, polled every 5 seconds.
     */
    private static final int MAX_WAIT_SECONDS = 90;
    private static final int POLLING_INTERVAL_SECONDS = 5;

    /**
     * Always stops the server. It then blocks until the reported state is Stopped, or throws once
     * the wait runs out.
     */
    public static void shutdownServerIfNeeded() throws AdminException, EspException, InterruptedException {
        PortfolioAdminFacade admin = new PortfolioAdminFacade();
        admin.stopServer();
        waitForStateChange(State.Stopped);

        // Wait a further 10 seconds after the server reports it has stopped
        Thread.sleep(1000 * 10);
    }

    public static void startupServerIfNeeded() throws AdminException, EspException, InterruptedException {
        PortfolioAdminFacade admin = new PortfolioAdminFacade();
        admin.startServer();
        waitForStateChange(State.Started);
    }

    /**
     * i counts elapsed seconds in steps of the polling interval and compares state.toString() with
     * the reported string. For the 90-second limit, the checks happen at i = 0, 5, …, 85, which
     * makes 18 checks with a 5-second sleep after each miss, so failure comes after roughly 90
     * seconds. Interruption during a sleep propagates.
     */
    private static void waitForStateChange(State state) throws EspException, InterruptedException {
        boolean success = false;
        int waitTime;
        String currentState = null;
        
        if (State.Started == state) {
            waitTime = getWaitTimeForStartedStateChange();
        } else {
            waitTime = MAX_WAIT_SECONDS;
        }
        
		for (int i = 0; i < waitTime; i += POLLING_INTERVAL_SECONDS) {
            currentState = StateManager.getInstance().getServerState();
            log.debug("\tcurrent:" + currentState + ", waiting on:" + state + ", " + i);
            if (state.toString().equals(currentState)) {
                success = true;
                break;
            } else {
                Thread.sleep(1000 * POLLING_INTERVAL_SECONDS);
            }
        }

        if (!success) {
            String msg = "BackupScheduler failed to set server state to: " + state;
            log.error(msg);
            throw new EspException(msg);
        }
    }

    /**
     * getElementsByTagName searches all descendants, so the first matching element at any depth is
     * used. Only its first direct TEXT_NODE child is returned. The result is null when no element
     * matches or that element has no direct text node; for example, content held only in CDATA
     * yields null.
     */
    public static String getValueForTag(Element parent, String tag) {

        NodeList list = parent.getElementsByTagName(tag);
        int len = list.getLength();

        if (len == 0) {
            return null;
        }

        Element el = (Element) list.item(0);
        NodeList list2 = el.getChildNodes();

        for (int i = 0; i < list2.getLength(); i++) {
            Node n = list2.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                return n.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Gets all custom preview locations that should be backed up.
     *
     * @param catGuidToPreviews
     * A Map to hold a catalog guid to it's preview path.
     * @param catGuidToNumber
     * A Map to hold a catalog guid to it's catalog id.
     * @param formatVersion
     * The backup format version whose custom preview query is used.
	 * 
     * @throws Exception
     */
    public static void getCatalogDataForCustomPreviews(Map<String, String> catGuidToPreviews, Map<String, String> catGuidToNumber,
            BackupFormatVersion formatVersion) throws Exception {
        // init the native agent
        NativeAgentManager.getInstance().initialize(Port.randomAvailable());
        // This is up to three probes, each preceded by a 2-second sleep. tries goes 0, 1, 2, and a
        // failure on the third attempt is rethrown.
        int MAX_TRIES = 3;
        int tries = 0;
        // sleep up to three times with a 2 second wait in between
        while (tries < MAX_TRIES) {
            try {
                Thread.sleep(2000);
                // use the native agent as a test that it has started
                NativeAgent.getVolumeDiskspace("/");
                break;
            } catch (Exception e) {
                if (tries == (MAX_TRIES - 1)) {
                    throw e;
                } else {
                    // increment the tries...
                    tries++;
                    // try again...
                    continue;
                }
            }
        }
        DbManager dbManager = null;
        try {
            dbManager = new DbManager();
            // The query takes no parameters, and each row is read through its "guid", "id" and
            // "value" columns. A row missing any of the three is skipped.
            List<Map<String, String>> dbResults = dbManager.executeQuery(formatVersion.getCustomPreviewQuery(), new int[0], new String[0]);

            for (Map<String, String> row : dbResults) {
                String guid = row.get("guid");
                String id = row.get("id");
                String xml = row.get("value");

                if (guid != null && id != null && xml != null) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setValidating(false);
                    // do not resolve external entities or DTDs
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                    // Only an exact, case-sensitive "true" in diskPreviewsEnabled counts. Anything
                    // else, including a missing tag, skips the catalog.
                    if (Boolean.TRUE.toString().equals(getValueForTag(document.getDocumentElement(), "diskPreviewsEnabled"))) {
                        String previewPath = BackupUtils.getValueForTag(document.getDocumentElement(), "diskPreviewPath");
                        if (previewPath != null && !previewPath.isEmpty()) {
                            // The path type is taken from the unresolved path. For Invalid and
                            // Internal_Network types the raw path is kept and still added to both
                            // maps; for every other type the resolved form replaces it.
                            PortfolioPath ppath = new PortfolioPath(NativeAgent.resolvePath(previewPath));
                            switch (new PortfolioPath(previewPath).getType()) {
                                case Invalid:
                                case Internal_Network:
                                    log.warn("Unable to resolve preview path '" + previewPath);
                                    break;
                                default:
                                    previewPath = ppath.toString();
                                    break;
                            }
                            catGuidToPreviews.put(guid, previewPath);
                            catGuidToNumber.put(guid, id);
                        }
                    }

                }
            }
        } finally {
            // kill the native agent
            NativeAgentManager.getInstance().destroy();
            // dbManager stays null if its constructor threw, so cleanup runs only on a connection
            // that was actually created. A cleanup failure is logged, not thrown.
            if (null != dbManager) {
                try {
                    dbManager.cleanup();
                } catch (SQLException e) {
                    log.error("Error closing database connection: ", e);
                }
            }
        }
    }
    
    /**
     * Uses the version 1.1 custom preview query.
     */
    public static void getCatalogDataForCustomPreviews(Map<String, String> catGuidToPreviews, Map<String, String> catGuidToNumber) throws Exception {
        // Default to format version 1.1.
        BackupUtils.getCatalogDataForCustomPreviews(catGuidToPreviews, catGuidToNumber, BackupFormatVersion.v1_1);
    }
    
    /**
     * The fallback passed for a missing preference is 90, which is below the 300 minimum, so an
     * unset preference yields 300 rather than 90. A non-numeric value is logged and also yields
     * 300.
     */
    private static final int getWaitTimeForStartedStateChange() {
        PreferencesManager manager = new PreferencesManager();
        String value = manager.getDefaultPreference("portfolio.backup.restart.wait-time", Integer.toString(MAX_WAIT_SECONDS));
        int result;
        try {
            result = Integer.parseInt(value);
            if (RESTART_DEFAULT_WAIT_SECONDS > result || RESTART_MAX_WAIT_SECONDS < result) {
                result = RESTART_DEFAULT_WAIT_SECONDS;
            }
        } catch (NumberFormatException nfe) {
            log.info("Unable to parse value for preference portfolio.backup.restart.wait-time: " + value, nfe);
            result = RESTART_DEFAULT_WAIT_SECONDS;
        }
        return result;
    }
}
