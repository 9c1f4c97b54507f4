package dalveza.portfolio.admin.server;

import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.state.State;
import dalveza.esp.system.AdminException;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the main server when the admin server starts, if the main server was running when the admin
 * server was restarted on purpose (PortfolioAdminFacade.setPorts leaves a marker file for that,
 * {@link #getAutostartPath()}). Loaded at the admin server's start; it serves no requests.
 */
public class AutostartServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(AutostartServlet.class);

    private static final String AUTOSTART_FILE_NAME = ".autostart";

    /**
     * @return the marker file that asks for the main server to be started with the admin server
     */
    public static String getAutostartPath() {
        return new File(Manifest.getDataDirectory(), AUTOSTART_FILE_NAME).getAbsolutePath();
    }

    @Override
    public void init() throws ServletException {
        File marker = new File(getAutostartPath());
        if (!marker.exists()) {
            return;
        }
        if (!marker.delete()) {
            log.warn("Unable to delete " + marker);
        }
        log.info("Starting the main server, which was running when the admin server was restarted.");
        try {
            SystemConfigurator.setState(State.Started);
        } catch (AdminException e) {
            log.error("Unable to start the main server.", e);
        }
    }
}
