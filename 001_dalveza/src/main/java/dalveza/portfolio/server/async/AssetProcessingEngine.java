package dalveza.portfolio.server.async;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.MultiQueue.QueueItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetProcessingEngine {
    
    private static final Logger log = LoggerFactory.getLogger(AssetProcessingEngine.class);

    /**
     * Queue for video previews. 
     */
    public static final String STATIC_VIDEO_PREVIEW_QUEUE_NAME = "Video Preview Queue";

    protected static AssetProcessingEngine singleInstance_ = new AssetProcessingEngine();
    protected MultiQueue mq_ = null;
    protected ThreadGroup tg_ = new ThreadGroup("asset processing thread group");
    protected boolean isStarted_ = false;
    protected int numThreads_hardLimit_;    //max number of threads to have in the pool
    protected int numThreads_newCapacity_;  //used to allow increasing capacity when more media engines are added
    protected Map<String, List<String>> pendingVideoPreviews = Collections.synchronizedMap(new HashMap<String, List<String>>()); //map of the asset ids of video previews pending for each catalog
    protected static final String endOfLine = "\r\n";
	public boolean shouldShutdown_ = false;
    protected Thread watcherThread_ = new WatcherThread(this);

    
    /*
     * An item waiting to be put back at the front of its subqueue
     * once its retry period has elapsed.
     */
    private static class RetryQueueEntry {
        public String subQueueName;
        public long time;  //ms to actually do this task
        public QueueItem item;
    }
    
    protected Set<RetryQueueEntry> retryQueue = new HashSet<RetryQueueEntry>();
    
    /* 
     * service the retry queue (repopulate if the time's right)
     * 
     * Called from the watcher thread
     */
    private synchronized void serviceRetryQueue() {
        List<RetryQueueEntry> itemsToRemove = new ArrayList<RetryQueueEntry>();

        long now = new Date().getTime();
        for (RetryQueueEntry entry : retryQueue) {
            if (entry.time <= now) {
                itemsToRemove.add(entry);
                try {
                    singleInstance_.mq_.addToFrontOfSubqueue(entry.subQueueName, Arrays.asList(entry.item), false);
                } catch (EspException e) {
                    log.error("unable to add item " + entry.item.hashId() + " to subqueue " + entry.subQueueName,e);
                }
            }
        }
        
        retryQueue.removeAll(itemsToRemove);
    }

    protected synchronized void addToRetryQueue(QueueItem qi) {
        RetryQueueEntry retryEntry = new RetryQueueEntry();
        retryEntry.subQueueName = qi.getSubqueue();
        retryEntry.time = qi.retryPeriod() + new Date().getTime();
        retryEntry.item = qi.retryItem();
        retryEntry.item.setRetryPeriod(0); //protect against multiple reentries to the queue handling processes

        if (retryQueue.add(retryEntry))
            retryEntry.item.onAddToQueue();
    }

    protected synchronized void clearRetryQueue() {
        retryQueue.clear();
    }
    
	//Runs continuously until shutdown: each iteration it applies pending capacity changes
    // ("updateCapacity"), sleeps, services the retry queue and optionally logs the
    // state of the processing threads. "setCapacity" interrupts it so changes are applied promptly.
    static class WatcherThread extends Thread {
        AssetProcessingEngine engine_;

        public WatcherThread(AssetProcessingEngine engine) {
            super("AssetProcessingEngine Watcher");
            engine_ = engine;
        }

        @Override
        public void run() {
            while (false == engine_.shouldShutdown_) {
                engine_.updateCapacity();
                try {
                	int timeToSleep = UtilityServlet.log_mediaProcessing_periodic;
                	// if the user hasn't provided this setting or if they specified a value < 1, sleep at least 1000 ms each iteration 
                	if (timeToSleep <= 0)
                		timeToSleep =1000;

                	Thread.sleep(timeToSleep);
                } catch (Exception e) {
                    Thread.interrupted();
                    continue;
                }

                engine_.serviceRetryQueue();

                // if the user has supplied a value > 0, then sleep above with that value and log some information after the sleep
                if (UtilityServlet.log_mediaProcessing_periodic > 0) {
                	long now = new Date().getTime();
                	Thread[] threads = new Thread[engine_.numThreads_hardLimit_];
                	int nThreads = engine_.tg_.enumerate(threads);
	            	int executingThreads = 0;
	            	int finalizingThreads = 0;
                	for (int i = 0;i < nThreads;i++) {
                    	long threadId = threads[i].getId();
                    	ThreadStatus status = Runner.getStatus(threadId);
                    	switch (status.state) {
                    	case executing:
                    		executingThreads++;
                    		break;
                    	case finalizing:
                    		finalizingThreads++;
                    		break;
                    	default:
                    		break;
                    	}
                    	StringBuilder sb = new StringBuilder("Thread id ");
                    	
                    	// log information about the running thread
                    	sb.append(threadId+", "+threads[i].getName());
                    	sb.append(", "+status.state);
                    	if (UtilityServlet.log_mediaProcessing_applicationInfo)
	                    	if (status.qi != null) {
	                    		sb.append(" ["+status.qi.hashId()+"]");
	                    	}
                    	sb.append(endOfLine);
                    	if (UtilityServlet.log_mediaProcessing_callstacks) {
	                        // log the entire callstack for this thread
	                        StackTraceElement[] stack = threads[i].getStackTrace();
	                        for (StackTraceElement e : stack) {
	                        	sb.append(e.toString());
	                        	sb.append(endOfLine);
	                        }
	                    }
                    	if (UtilityServlet.log_mediaProcessing_currentElapsedTime)
                    		if (ThreadStatus.State.executing == status.state || ThreadStatus.State.finalizing == status.state) {
	                    		sb.append("elapsed time of current operation: ");
	                    		sb.append(now-status.startOfCurrentOperation);
	                    		sb.append(endOfLine);
	                    	}
            		    log.info(sb.toString());
                	}
            		if (UtilityServlet.log_mediaProcessing_highLevelStatus)
            			log.info("totalThreads="+nThreads+", executingThreads="+ executingThreads + ", finalizingThread=" + finalizingThreads);
                }
            }
        }
    }

	int getCapacity() {
		int result = 0;
		try {
			MediaEngine[] engines = MediaEngineManager.getAllMediaEngines();
			for (MediaEngine me : engines) {
				result += me.getCapacity();
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return result;
	}
	
	public static void initialize() {
		instance().start(2, 4);
		try {
			MediaProcessor.initializeForServerStartup();
		} catch (Exception e) {
			log.error("Unable to initialize built-in media processor for server startup.", e);
		}
		
	}
	

    //Protected constructor - singleton pattern
    protected AssetProcessingEngine() {
    }

    public static AssetProcessingEngine instance() {
        return singleInstance_;
    }

    protected AtomicInteger threadNumber = new AtomicInteger(0);
    protected void startThread() {
        Thread thread = new Thread(tg_, new Runner(mq_), "Asset Processor " + threadNumber.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void start(int numThreads_softLimit, int hardLimit) {
		if (isStarted_)
			return;

        numThreads_hardLimit_ = hardLimit;
        numThreads_newCapacity_ = hardLimit;
		log.info("Starting AssetProcessingEngine with " + numThreads_softLimit + " initial active threads and " + numThreads_hardLimit_ + " total threads.");
        isStarted_ = true;
        mq_ = new MultiQueue(numThreads_softLimit);
        mq_.setMaxLowPriorityThreadPercent_(GlobalSettingsManager.getVideoPriority());
     
        for (int i = 0; i < numThreads_hardLimit_; i++) {
            startThread();
        }

        watcherThread_.start();
    }

    public synchronized void stop() {
    	shouldShutdown_ = true;
        clearRetryQueue();
        tg_.interrupt();
        watcherThread_.interrupt();
    }

    public synchronized void setCapacity(int capacity) {
        numThreads_newCapacity_ = capacity;
        watcherThread_.interrupt(); //possible capacity decrease, so force a check out of sched
    }

    private synchronized void updateCapacity() {
        //Starts additional threads when the capacity grows beyond the current pool size
        //and sets the queue's max thread count to the current capacity
        if (numThreads_hardLimit_ < numThreads_newCapacity_) {
            int n = numThreads_newCapacity_ - numThreads_hardLimit_;
            for (int i = 0; i < n; i++) {
                startThread();
                numThreads_hardLimit_++;
            }
        }

        if (mq_.getMaxThreads() != numThreads_newCapacity_) {
        	log.info("AssetProcessingEngine.updateCapacity: setting max threads to "+numThreads_newCapacity_);
            mq_.setMaxThreads(numThreads_newCapacity_);
        }
    }

    protected void checkStarted() throws EspException {
        if (false == isStarted_)
            throw new EspException("engine not started");
    }

    /* if this is a video preview, update the list of pendings
       update the list of pending */
    public int addItems(String subqueue, Collection<QueueItem> items) throws EspException {
        checkStarted();
        int itemsAdded = mq_.addToSubqueue(subqueue, items, 
        								   AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue));
        registerPendingVideoPreviews(subqueue, items);
        return itemsAdded;
    }


    /* if this is a video preview, update the list of pendings
       return true if it was added */
    public boolean addItem(String subqueue, QueueItem qi) throws EspException {
        checkStarted();
        int itemsAdded = mq_.addToSubqueue(subqueue, toCollection(qi), 
        								   AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue));

        registerPendingVideoPreview(subqueue, qi);
        return itemsAdded != 0;
    }

    // if this is a video preview, register it as pending.
    private synchronized void registerPendingVideoPreview(String subqueue, QueueItem qi) {
       if(AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue) &&
    	  (qi instanceof QueueItems.CreateVideoPreviewItem)) {
    	  // we must register this as pending
    	  QueueItems.CreateVideoPreviewItem cvpi = (QueueItems.CreateVideoPreviewItem) qi;
    	  List<String> statusesForCatalog = pendingVideoPreviews.get(cvpi.getCatalogId());
    	  // first video preview for this catalog - create a new list for this catalog and register the asset as pending
    	  if (null == statusesForCatalog) {
    		  statusesForCatalog = Collections.synchronizedList(new ArrayList<String>());
    		  pendingVideoPreviews.put(cvpi.getCatalogId(), statusesForCatalog);
    	  }
    	  // register the asset in question as pending unless it is already registered
    	  if (!statusesForCatalog.contains(cvpi.assetId))
         	  statusesForCatalog.add(cvpi.assetId);
       	}
   	}
     
    // for all of the items in the collection that are video previews, just register the assets that they affect as having pending video preview generation
    private void registerPendingVideoPreviews(String subqueue, Collection<QueueItem> items) {
    	if (null != items && items.size() > 0) {
	    	for (QueueItem qi : items)
	    		registerPendingVideoPreview(subqueue, qi);
    	}
    }
    
    // notifies the processing engine that the previously registered video preview request for this asset will not be happening
    synchronized void unregisterPendingVideoPreview(String catalogName, String assetId) {
    	List<String> catalogStatus = pendingVideoPreviews.get(catalogName);
    	if (null != catalogStatus) {
	     	// remove the video preview request that is being unregistered and in the process the asset will no longer be in the list of assets pending video preview generation
    		catalogStatus.remove(assetId);
    	}
	}
    
    /* obtain whether the specified asset is pending video preview operations */
    public synchronized boolean isVideoPreviewPending(String catalog, long rid) {
    	String assetId = String.valueOf(rid);
    	return ((pendingVideoPreviews.get(catalog) == null) ? false : (pendingVideoPreviews.get(catalog).contains(assetId)));
    }


    public synchronized void createSubqueue(String queueName) throws EspException {
        checkStarted();

        if (mq_.createSubqueue(queueName)) {
            int numThreads_softLimit = mq_.getMaxThreads();

            // if we're below the hard limit and the number of subqueues exceeds the soft limit, bump the soft limit
            if (numThreads_hardLimit_ > numThreads_softLimit &&
                    mq_.getNumberOfSubqueues() > numThreads_softLimit) {
                numThreads_softLimit++;
                mq_.setMaxThreads(numThreads_softLimit);
            	log.info("AssetProcessingEngine.createSubqueue: setting max threads to "+numThreads_softLimit);
            }
        }
    }

    public synchronized void destroySubqueue(String queueName) throws Exception {
        checkStarted();

        MultiQueue.Subqueue sq = mq_.removeSubqueue(queueName);

        if (sq != null) {
            int numThreads_softLimit = mq_.getMaxThreads(); //current softLimit
            int capacity = getCapacity();

            //If soft limit is above capacity, decrease capacity by 1
            if (numThreads_softLimit > capacity) {
                numThreads_softLimit--;
                mq_.setMaxThreads(numThreads_softLimit);
            	log.info("AssetProcessingEngine.destroySubqueue: setting max threads to "+numThreads_softLimit);
            }

            QueueItem qi;

            while(true) {
                qi = sq.unsafeGetNext();
                if (null == qi)
                    break;
                qi.onCancel();
            }
        }
    }


    public long size() {
        if (null == mq_)
            return 0; //nothing is queued
        
        return mq_.size();
    }

    public long subqueueSize(String queueName, String type) throws EspException {
        checkStarted();
        return mq_.getSubqueueSize(queueName, type);
    }


    static Collection<QueueItem> toCollection(QueueItem... items) {
        return Arrays.asList(items);
    }



}
