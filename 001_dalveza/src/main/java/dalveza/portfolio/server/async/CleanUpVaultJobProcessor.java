/*
 * Deletes vault assets whose IDs the database no longer lists, doing the deletions on a background
 * thread. initializeGlobalState claims a JVM-wide in-progress flag, so only one cleanup runs at a
 * time. It then builds the set of orphan IDs: every vault ID minus each ID the database exports to
 * a temporary file. Those orphan IDs go to a CleanupVaultThread, which reports progress through
 * the totalFiles and currentIndex job details. doFinishJob polls until that thread marks itself
 * done or the job is cancelled, then interrupts the thread and releases the flag.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.util.DamEspException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanUpVaultJobProcessor extends JobProcessor {

    private static final Logger log = LoggerFactory.getLogger( IngestAssetsJobProcessor.class);

    /**
     * Assigned in startThread and read by doFinishJob, so it stays null until
     * initializeGlobalState has run.
     */
    public CleanupVaultThread cleanupVaultThread = null;

    /**
     * Static, so the flag is shared by every instance in the JVM; it is only touched through the
     * synchronized helpers at the end of the class.
     */
    private static boolean operationInProgress = false;

    public CleanUpVaultJobProcessor( String username, Job job) throws Exception {
	super( username, null, null, job, null);
    }

    @Override
    protected void initializeGlobalState() throws Exception {
	startThread( destinationTask);	
    }

    @Override
    protected void doFinishJob( Task task) throws Exception {
	try {
	    // Checks every 500 ms and returns once the worker sets done or the job is flagged for
	    // cancellation.
	    while( false == cleanupVaultThread.done && false == shouldCancel) {
		Thread.sleep( 500);
	    }
	} finally {
	    // Runs in the finally block, so a cancel or an interrupted sleep still stops the worker
	    // and releases the flag; if the flag stayed set, later cleanup jobs would be refused with
	    // FileInUse.
	    cleanupVaultThread.interrupt();
	    resetOperationInProgress();
	}
    }

    private void startThread( Task task) throws Exception {
	// Sits outside the try, so a second concurrent start throws straight out; the flag is released
	// later in doFinishJob.
	setOperationInProgress();
	try {
	    // A random UUID name keeps this export file apart from other files in the work folder.
	    File file = new File(GlobalSettingsManager.getWorkFolder(true) +File.separator+(UUID.randomUUID().toString()));

	    // collect all vault asset IDs, then drop those still known to the database
	    Vault vault = VaultFactory.createForCatalog( null);
	    Set<String> vaultIds = vault.getAllAssetIds();
	    new DB().writeAssetIdsToFile(file);
	    // Releases the DB handle right after the export; the finally block repeats this for
	    // failure paths.
	    DB.clearHandle();

	    try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
		for(String id; (id = reader.readLine()) != null;) {
		    if(!id.isEmpty()) {
			// Example: vault IDs {a, b, c} with a and c in the file leaves {b}, the only ID the
			// worker will eradicate.
			vaultIds.remove(id);
		    }
		}
	    }

	    file.delete();

	    cleanupVaultThread = new CleanupVaultThread( vaultIds);

	    // totalFiles is the orphan count, fixed when the thread is constructed.
	    setJobDetail( JobDetailType.totalFiles, Integer.toString( cleanupVaultThread.totalIds));
	    updateProgress( 0);
	    cleanupVaultThread.start();
	} catch( Exception e) {
	    throw DamEspException.damEspExceptionForException( e);	    
	} finally {
	    DB.clearHandle();
	}
    }

    private void updateProgress( int currentIndex) throws EspException {
	setJobDetail( JobDetailType.currentIndex, Long.toString( currentIndex));
    }

    /**
     * Eradicates the given IDs one at a time and shares its counters and its done flag with the
     * outer class through public fields.
     */
    private class CleanupVaultThread extends Thread {
	private final Collection<String> assetIds;
	public int idsProcessed = 0;
	public final int totalIds;
	public boolean done = false;

	public CleanupVaultThread( Collection<String> assetIds) {
	    this.assetIds = assetIds;
	    this.totalIds = assetIds.size();
	}

	@Override
	public void run() {
	    try {
		Vault vault = VaultFactory.createForCatalog( null);

		// The first failed eradication is logged and ends the whole loop; the interrupt check
		// comes after each deletion, so a deletion already started always finishes.
		for(final String id : assetIds) {
		    try {
			vault.eradicateAssetById( id);
		    } catch( Exception e) {
			log.error( "unable to clean up vault for id " + id, e);
			break;
		    }
		    if( isInterrupted()) { break; }
		    // The report happens before the increment, so reports come at 0, 10, 20 and so on; for
		    // example, deleting the 11th ID reports 10.
		    if( 0 == idsProcessed % 10) {
			updateProgress( idsProcessed);
		    }
		    idsProcessed++;
		}

		// Final report with the exact count, for example 23 when 23 IDs were handled.
		updateProgress( idsProcessed);
	    } catch (Exception e) {
		CleanUpVaultJobProcessor.log.error("Aborting cleanup vault operation.", e);
	    } finally {
		// Set in finally so the polling loop in doFinishJob ends even when the loop aborts with an
		// exception.
		done = true;
	    }

	    CleanUpVaultJobProcessor.log.info("Done with vault cleanup. Total of "+idsProcessed+" / "+totalIds+" processed.");
	}
    }

    /**
     * Being static synchronized makes the check and the set atomic across all threads and
     * instances.
     */
    private static synchronized void setOperationInProgress() throws DamEspException { 
	if( operationInProgress) {
	    throw new DamEspException(FaultCode.FileInUse, "The operation is already in progress");
	}
	operationInProgress = true; 
    }

    private static synchronized void resetOperationInProgress() { operationInProgress = false; }

}
