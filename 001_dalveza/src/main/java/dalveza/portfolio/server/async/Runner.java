/*
 * Worker loop run by threads sharing a MultiQueue until the asset processing engine sets its
 * shutdown flag. For each item taken, the thread records its progress in a ThreadStatus registered
 * under its thread id. It executes the item and hands it to the engine's retry queue when its
 * retry period is positive. It then finalizes the item with the queue and clears the database
 * handle. getStatus gives monitors copies of these records.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.MultiQueue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Runner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(Runner.class);

    MultiQueue mq_;
	
	static AtomicInteger totalThreads = new AtomicInteger(); 
    static AtomicInteger executingThreads = new AtomicInteger();
	static AtomicInteger finalizingThreads = new AtomicInteger();
	/**
	 * Written by each worker at the start of run, and read or filled with a fresh entry by
	 * getStatus.
	 */
	static Map<Long, ThreadStatus> threadIdMapStatus = new HashMap<Long, ThreadStatus>();
	
	public Runner(MultiQueue mq) {
		mq_ = mq;
	}
	
	/**
	 * Returns a copy, so callers see a snapshot that later state changes do not alter. An unknown
	 * id gets a new waiting entry registered.
	 */
	public static synchronized ThreadStatus getStatus(Long id) {
		ThreadStatus ts = threadIdMapStatus.get(id);
		if (ts == null) {
			ts = new ThreadStatus();
			threadIdMapStatus.put(id, ts);
		}
		
		ts = ts.clone();
		return ts;
	}

	@Override
	public void run() {
		ThreadStatus status = new ThreadStatus();
		long threadId = Thread.currentThread().getId();
		threadIdMapStatus.put(threadId, status);
		
		while (false == AssetProcessingEngine.instance().shouldShutdown_) {
			status.state = ThreadStatus.State.waiting;
			try {
				MultiQueue.QueueItem qi = mq_.getNext();
				// Rechecked after getNext so an item taken during shutdown is not executed.
				if (true == AssetProcessingEngine.instance().shouldShutdown_)
					return;
				
				if (qi != null) {
					try {
						status.startOfCurrentOperation = new Date().getTime();
						status.qi = qi;
						status.state = ThreadStatus.State.executing;
						
						mq_.utilizationStatistics.onItemExecute(qi);
						qi.execute();
						if(qi.retryPeriod() > 0)
						{
							AssetProcessingEngine.instance().addToRetryQueue(qi);
						}

					} finally {
						// Nested finally blocks make sure statistics and the status reset still
						// run if finalizeItem throws.
						try {
							status.state = ThreadStatus.State.finalizing;
							mq_.finalizeItem(qi.getSubqueue(), qi);
						} finally {
							mq_.utilizationStatistics.onItemFinalize(qi);
							if(UtilityServlet.log_mediaProcessing_elapsedTime)
							{
								log.info("Thread id " + threadId + ", [" + qi.hashId() + "], elapsed time: " + (new Date().getTime() - status.startOfCurrentOperation));
							}
							status.state = ThreadStatus.State.waiting;
							status.startOfCurrentOperation = 0;
							status.qi = null;
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop. The outer finally still clears the database handle.
				break;
			} finally {
				// Runs after every pass, including the early return on shutdown.
				DB.clearHandle();
			}
		}
	}
}
