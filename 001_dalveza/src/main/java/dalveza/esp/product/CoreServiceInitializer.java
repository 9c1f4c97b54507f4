/*
 * Brings up the product services at server start in a fixed order and records whether startup
 * succeeded. initProduct wraps the ordered setup in initProduct_inner. On success it deletes a
 * startupFailure.data file in the default logging directory. On failure it logs the exception,
 * writes its message to that file and rethrows. The static wasInitialized flag is set only after
 * the last step finishes, so isAvailable reports true only once every service and the Quartz jobs
 * are in place.
 */
package dalveza.esp.product;

import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.servlet.CoreServiceLifecycleServlet;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.state.State;
import dalveza.portfolio.domain.DefaultFoldersManager;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.directoryservices.DirectoryServicesScheduler;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.NetPublishServerManager;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.scripting.ScriptManager;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.server.trigger.event.QuartzEventHandler;
import dalveza.portfolio.util.NativeAgentManager;
import dalveza.portfolio.util.PKEUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServiceInitializer implements CoreServiceLifecycleServlet.CoreServiceInitializerIF {
	private static final Logger log = LoggerFactory.getLogger(CoreServiceInitializer.class);
	/**
	 * Set only at the end of initProduct_inner and never reset in this class; it stays false if
	 * any step throws.
	 */
	private static boolean wasInitialized = false; 
	
	public static boolean isAvailable() {
		return wasInitialized;
	}

	/**
	 * The exception is rethrown unchanged after the failure file is written, so the lifecycle
	 * caller still sees the startup failure.
	 */
	public void initProduct() throws Exception {
		try {
			initProduct_inner();
			// nothing went wrong so we can now delete the startupFailure.data file - it's no longer applicable
			File startupFailureReasonFile = getStartupFailureReasonFile();
			// A missing file is the normal case after a good previous start; a failed delete is
			// only logged and does not fail startup.
			if (startupFailureReasonFile.exists()) {
				if (!startupFailureReasonFile.delete())
					log.error("Unable to delete " + startupFailureReasonFile.getAbsolutePath());
			}
		} catch (Exception e) {
			log.error("Portfolio server startup failed", e);
			// write out the reason for failure to the startupFailure.data file
			try (Writer writer = new FileWriter(getStartupFailureReasonFile())) {
				// A null message is replaced with fixed text so the file always holds something
				// readable.
				String m = e.getMessage();
				if (m == null) {
					m = "Unexpected error - no message provided - check the server.log";
				}
				writer.write(m);
			} catch (IOException e2) {
				log.error("Unable to write to startupFailure.data", e2);
			}
			throw e;
		}
	}

	private File getStartupFailureReasonFile() {
		return new File(Manifest.getDefaultLoggingDirectory(), "startupFailure.data");
	}

	/**
	 * Steps run strictly in sequence and the first exception aborts the rest, leaving later
	 * services uninitialized and wasInitialized false.
	 */
	public void initProduct_inner() throws Exception {
		log.info("Initializing services...");

		PortfolioPreferencesInitializer.init();
		PKEUtils.init();

		// mark the server as Starting while the core is being initialized
		CoreServiceLifecycleServlet.setServerTransitionalState(State.Starting);
		// The scheduler is started while the Starting state is set, before the later
		// QuartzEventHandler and QuartzManager steps run.
		CoreServiceLifecycleServlet.startQuartzScheduler();
		// clear the transitional state before continuing with the service initialization
		CoreServiceLifecycleServlet.clearTransitionalStartupState();
		// cache the server ports that are currently bound
		CoreServiceLifecycleServlet.cacheCurrentlyBoundServerPorts();

		log.info("  UtilityServlet.initialize");
		UtilityServlet.initialize();

		// Skipped on Linux; SystemUtils derives the OS from the os.name system property.
		if (!SystemUtils.IS_OS_LINUX) {
			log.info("  NativeAgentManager.getInstance().initialize");
			NativeAgentManager.getInstance().initialize();
		}
		
		log.info("  GlobalSettingsManager.cleanupWorkFolder");
		GlobalSettingsManager.cleanupWorkFolder();
		
		log.info("  IdentityManager.initializeCatalogSettingsConfiguration");
		IdentityManager.initializeCatalogSettingsConfiguration();

		log.info("  DefaultFoldersManager.initializeDefaultFolders");
		DefaultFoldersManager.initializeDefaultFolders();
		// the work folder cleanup above runs before GlobalSettingsManager.initialize
		log.info("  GlobalSettingsManager.startWorkFolderCheckerThread");
        // The matching stop is GlobalSettingsManager.shutdownWorkFolderCheckerThread, called from
        // CoreServiceDestroyer.
        GlobalSettingsManager.initialize();

		log.info("  ManagerUtils.readSystemFieldTranslations");
        ManagerUtils.readSystemFieldTranslations();
        
        log.info("  QuartzEventHandler.initialize");
        QuartzEventHandler.initialize();
        
        log.info("  AssetProcessingEngine.initialize");
        AssetProcessingEngine.initialize();

        log.info("  IdentityManager.initializeGlobalData");
        IdentityManager.initializeGlobalData();
        
        log.info("  WatchFolderManager.instance().initialize");
        WatchFolderManager.instance().initialize();

        log.info("  MetadataEmbedder.initializeCustomNamespaces");
        MetadataEmbedder.initializeCustomNamespaces();
        
        log.info("  Cache.initialize");
        Cache.initialize();

        log.info("  ElasticSearchServer.upgradeSchema");
        ElasticSearchServer.upgradeSchema();
        
        log.info("  DirectoryServicesScheduler.init");
        DirectoryServicesScheduler.init();

        log.info("  NetPublishServerManager.initialize");
        NetPublishServerManager.initialize();
        
        log.info("  SiteManager.initialize");
        SiteManager.initialize();

        log.info("  ScriptManager.initialize");
        ScriptManager.initialize();
 
        log.info("  QuartzManager.addJobs");
		// Jobs are registered last, after every service above is up, so scheduling starts only
		// once startup has otherwise succeeded.
		QuartzManager.getInstance().addJobs();

		// Reached only if no earlier step threw; from here isAvailable returns true.
		wasInitialized = true;
        
        log.info("service initialization complete");
	
	}

}
