package dalveza.esp.core.servlet;

import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.CoreServiceDestroyer;
import dalveza.esp.product.CoreServiceInitializer;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.state.State;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServiceLifecycleListener implements ServletContextListener {
	private static final Logger log = LoggerFactory.getLogger(CoreServiceLifecycleListener.class);

	/**
	 * Runs at server startup
	 */
	@Override public void contextInitialized(ServletContextEvent sce) {
		log.info("contextInitialized called");
		CoreServiceLifecycleServlet.CoreServiceInitializerIF initializer =
				new CoreServiceInitializer();
		try {
			// Pass on startup event to the current product, which will do its thing
			initializer.initProduct();
		} catch (Exception ex) {
			// Error in product-specific startup logic. We don't know the details,
			// so logging this generically.
			log.error("Exception from product-defined core service initialization", ex);
			try {
				// clean up boot transitional state
				CoreServiceLifecycleServlet.clearTransitionalStartupState();
			} finally {
				// This is bad. Die now.
				Runtime.getRuntime().halt(1);
			}
		}

		try {
			LicenseManagerIF lm = LicenseManagerImpl.getInstance();
			if (lm.isDemoMode(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT)) {
				int daysRemaining = lm.getDaysRemaining(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
				log.info("running in demo mode: " + daysRemaining + " days remaining.");
			}
		} catch (SerialNumberException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs at server shutdown
	 */
	@Override public void contextDestroyed(ServletContextEvent sce) {
		log.info("contextDestroyed called");
		CoreServiceLifecycleServlet.setServerTransitionalState(State.Stopping);
		QuartzManager.getInstance().stopSchedulerService();

		// Pass on shutdown event to the current product, which will do its thing
		CoreServiceLifecycleServlet.CoreServiceDestroyerIF destroyer =
				new CoreServiceDestroyer();
		try {
			destroyer.destroyProduct();
		} catch (Exception ex) {
			// Can't do much here. Just log and move along.
			log.error("Exception from product-defined core service destruction", ex);
		}

		//
		// Deregister any registered JDBC drivers on shutdown.
		//
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = null;
			try {
				driver = drivers.nextElement();
				DriverManager.deregisterDriver(driver);
			} catch (SQLException ex) {
				log.warn("Error de-registering JDBC driver: ", ex);
			}

		}
	}
}
