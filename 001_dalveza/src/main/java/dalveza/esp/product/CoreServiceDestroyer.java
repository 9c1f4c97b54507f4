/*
 * Stops the product's background services at shutdown by asking each subsystem in turn to stop,
 * then holds the calling thread for two seconds before returning. Calls run strictly in the listed
 * order, and an exception from any one of them ends the sequence, so the services after it in the
 * list are not stopped.
 */
package dalveza.esp.product;

import dalveza.esp.core.servlet.CoreServiceLifecycleServlet;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.directoryservices.DirectoryServicesScheduler;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.NetPublishServerManager;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.scripting.ScriptManager;
import dalveza.portfolio.server.trigger.event.QuartzEventHandler;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.util.NativeAgentManager;

public class CoreServiceDestroyer implements CoreServiceLifecycleServlet.CoreServiceDestroyerIF {
	/**
	 * The exception from a failed stop call, or InterruptedException from the final sleep,
	 * propagates to the lifecycle servlet that invoked this.
	 */
	public void destroyProduct() throws Exception {
	    // The watch-folder processors are only signalled here, not waited on; the closing sleep
	    // gives this and the other requested stops time to take effect.
	    WatchFolderManager.instance().signalProcessorsToStop();
	    ScriptManager.shutdown();
	    DirectoryServicesScheduler.shutdown();
	    NetPublishServerManager.shutdown();
	    SiteManager.shutdown();
	    VaultFolderTree.stopTreePersistor();
	    GlobalSettingsManager.shutdownWorkFolderCheckerThread();
	    AssetProcessingEngine.instance().stop();
	    NativeAgentManager.getInstance().destroy();
	    QuartzEventHandler.shutdown();
	    Cache.deactivate();
	    ElasticSearchServer.shutdownRecentlyAddedAssetsManager(); 	
	    ImplementationUtils.shutdownIgnoreListManager();
	    // pause to let the previously requested shutdowns settle
		Thread.sleep(2000); 	
	}
}
