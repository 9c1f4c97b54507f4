package dalveza.portfolio.util;

import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
   MultiQueue: a multithreaded queue with multiple subqueues.

   <p>It can handle multiple subqueues and retrieve elements from them,
   preferring subqueues that are least utilized. Subqueue names are
   arbitrary strings.

   <p>MultiQueue supports low priority queues. These low priority queues
   will process items with the normal priority mechanism used elsewhere
   in this class, except that subqueues designated as low priority will
   ignore requests for work when more than maxLowPriorityThreadPercent_
   are executing work in low priority queues.
*/
public class MultiQueue
{

   private static final Logger log = LoggerFactory.getLogger(MultiQueue.class);

   // a MultiQueue object is just a container for Subqueue objects.
   protected Map<String, Subqueue> subqueues_ = new HashMap<>();

   protected List<String> subqueueNames_ = new ArrayList<>();
   
   protected Set<String> lowPrioritySubqueueNames_ = new HashSet<>();

   protected int lastSubqueue_ = -1;

   protected int maxThreads_ = 0;

   protected int currentThreads_ = 0;

   protected long size_ = 0L;

   protected int maxLowPriorityThreadPercent_ = 50;
   
   protected int lowPriorityThreads_ = 0;

   /** MultiQueue.checkState: a sanity check. */
   synchronized public boolean checkState ()
   {
      boolean result = currentThreads_ <= maxThreads_ ;
      if ( result )
         result = currentThreads_ >= 0 ;
      if ( result )
         result = size_ >= 0L ;
      return result ;
   }

   protected ReducibleSemaphore sem_ ;

   public static class Subqueue
   {
      long size_ = 0;

      Set<String> preventDupes_ = new HashSet<>();
      Map<String, Long> sizeByType_ = new HashMap<>();
      LinkedList<QueueItem> list_ = new LinkedList<>();

      private void updateSizeForAddedQueueItem(QueueItem qi) {
         size_ += 1;
         Long i = sizeByType_.get(qi.type());
         if (null == i) 
            i = new Long(1);
         else 
            i = new Long(i.longValue()+1);
         sizeByType_.put( qi.type(), i );
      }

      public boolean add( QueueItem qi )
      {
         boolean result = false ;
         if ( qi != null &&
              true == preventDupes_.add(qi.hashId()) &&
              list_.add(qi) )
         {
            result = true ;
            updateSizeForAddedQueueItem(qi);
         }
         return result ;
      }

      public boolean addToFront( QueueItem qi )
      {
         boolean result = false ;

         if ( qi != null ) {
            list_.addFirst(qi);
            result = true ;
            updateSizeForAddedQueueItem(qi);
         }
         return result ;
      }

      public QueueItem getNext()
      {
         QueueItem result = list_.remove();
         size_ -= 1 ;
         Long i = sizeByType_.get(result.type());
         if( null != i ) {
            i = new Long(i.longValue() - 1);
            sizeByType_.put( result.type(), i );
         }
         return result ;
      }

      public QueueItem unsafeGetNext()
      {
         QueueItem result = null;
         try 
         {
            result = list_.remove();
         }
         catch (NoSuchElementException e)
         {
            result = null;
         }
         return result ;
      }

         
      public void finalizeItem(QueueItem qi)
      {
         preventDupes_.remove( qi.hashId() );
      }

      public long getSize( String type )
      {
         if( null == type ) {
            return size_ ;
         }
         Long i = sizeByType_.get(type);
         if( null == i ) 
            return 0L;
         return i.longValue() ;
      }

   }

   /** QueueItem: the abstract class used by client programs to
       describe a task.

       Subclasses MUST IMPLEMENT the following:

       execute (public abstract void execute())
             - the actual function to execute

       type (public abstract String type())
             - an identifier which can be used to identify this id. 
               just return classname in most cases

       hashId (public abstract String hashId())
             - a string identifying the item which is used to prevent duplicates from
               entering the queue
    */
   public static abstract class QueueItem
   {
      private int retryPeriod = 0;
      public QueueItem () { }

      /** exec */
      abstract public void execute();

      /** returns a string id to be used to prevent duplicates from entering the queue */
      abstract public String hashId();

      /** returns a string surrogate which is used to tally the number of items
        * of a single type in a subqueue. */
      abstract public String type();

      /** the number of milliseconds to wait before the thread executing this QueueItem can
          execute the next item. */
      public int retryPeriod() { return retryPeriod; }

      /** sets retryPeriod */
      public void setRetryPeriod( int v ) { retryPeriod = v; }

      /** Returns the item to use for a retry; by default this item itself. */
      public QueueItem retryItem () { return this; }

      /** Subclasses may override to receive notification when the item
       * is added to the queue. Called while the MultiQueue is locked.
       */
      public void onAddToQueue() {}

      /** For remembering which subqueue this was from. Called by MultiQueue. */
      public QueueItem setSubqueue (String queueName)
      {
         subqueue_ = queueName;
         return this;
      }

      /** For retrieving which subqueue this was from. */
      public String getSubqueue ()
      {
         return subqueue_;
      }
      
      /** Subclasses may override to be notified when the item is
       * discarded without being executed.
       */
      public void onCancel() {}


      String subqueue_ = null;
   }

   public MultiQueue ( int maxThreads )
   {
      maxThreads_ = maxThreads ;
      sem_ = new ReducibleSemaphore( 0/*initalpermits*/, false/*fair*/);
   }

   synchronized public int getMaxThreads ()
   {
      return maxThreads_;
   }
   
   /**
    * @return the number of threads currently processing low priority requests.
    */
   synchronized public int getLowPriorityThreads ()
   {
      return lowPriorityThreads_;
   }

   synchronized public void setMaxThreads ( final int maxThreads )
   {
      if ( maxThreads < 0 || maxThreads == maxThreads_ )
         return ;
      int n = maxThreads - maxThreads_ ;
      if( n > 0 ) {
        if( n > size_-currentThreads_ ) {
            n = (int)(size_ - currentThreads_) ;
        }
        if( n > 0 ) {
            sem_.release(n);
            currentThreads_ += n;
        }
      } else if( n<0 && currentThreads_>maxThreads ) {
        currentThreads_ = maxThreads ;        
      }
      maxThreads_ = maxThreads;
   }
   
   synchronized public int getNumberOfSubqueues ()
   {
    return subqueueNames_.size();
   }
   
   /**
    * Set the max percentage of threads that can be used for low priority queues.
    * @param value percent (1 to 100) inclusive
    */
   synchronized public void setMaxLowPriorityThreadPercent_(int value) {
       log.debug("MultiQueue.setMaxLowPriorityThreadPercent: " + value);
       if (value > 0 && value <= 100) {
                maxLowPriorityThreadPercent_ = value;
       } else {
           log.error("Invalid value specified for maxLowPriorityThreadPercent_. Value must be between 1 and 100.");
       }
   }
   /** MultiQueue.createSubqueue: create a new subqueue. Shouldn't ever
       need to be called: if you need to add things to a subqueue which
       doesn't exist, MultiQueue will create it. Call this if you need
       to make sure that the queue exists. */
   public boolean createSubqueue (final String queueName ) throws EspException
   {
       return createSubqueue(queueName, false);
   }
   
   /** MultiQueue.createSubqueue: create a new subqueue, optionally low
       priority. Shouldn't ever need to be called: if you need to add things
       to a subqueue which doesn't exist, MultiQueue will create it. Call this
       if you need to make sure that the queue exists. */
   public boolean createSubqueue ( final String queueName, boolean lowPriority ) throws EspException
   {
      log.debug("MultiQueue.createSubqueue queueName: " + queueName+", lowPriority: " + lowPriority);
      checkQueueName (queueName);
      boolean result = false ;
      synchronized (this) {
        Subqueue sq = subqueues_.get( queueName );
        if ( sq==null )
        {
           result = true ;
           subqueueNames_.add( queueName );
           subqueues_.put( queueName, new Subqueue() );
           if (lowPriority) {
               lowPrioritySubqueueNames_.add(queueName);
           }
        }
      }
      return result ;
   }

   /** MultiQueue.destroySubqueue:  removes a subqueue. Returns true if
       the subqueue existed. */
   public boolean destroySubqueue ( final String queueName ) throws Exception
   {
      return null != removeSubqueue(queueName);
   }
   
   /** MultiQueue.removeSubqueue:  removes a subqueue. The
       removed subqueue is returned, or null if there is no such subqueue. */
   public Subqueue removeSubqueue ( final String queueName ) throws Exception
   {
      checkQueueName (queueName);
      Subqueue sq = null ;
      synchronized (this) {
         sq = subqueues_.remove( queueName );
         if ( sq != null )
            size_ -= sq.size_;
         subqueueNames_.remove( queueName );
         if (lowPrioritySubqueueNames_.contains(queueName)) {
             lowPrioritySubqueueNames_.remove( queueName );
         }
      }
      return sq ;
   }

   /** MultiQueue.addToSubqueue:  adds the specified QueueItems to the
       specified subqueue. If the subqueue does not exist, addToSubqueue
       creates a default subqueue object, and adds the items to that.
       Returns the actual number of items added. */
   public int addToSubqueue ( final String queueName,
                              final Collection<QueueItem> items
                              )
      throws EspException
   {
      return addToSubqueue(queueName, items, false/*lowPriorityQueue*/);
   }

   private int addToSubqueue ( final String queueName,
                               final Collection<QueueItem> items,
                               final boolean lowPriorityQueue,
                               final boolean addToFront
                               )
      throws EspException
   {
      checkQueueName (queueName);
      if ( items == null )
         throw new EspException( "items may not be null" );
      log.debug("MultiQueue.addToSubqueue queueName: " + queueName+", count: " + items.size() + ", lowPriorityQueue: " + lowPriorityQueue); 
      Subqueue sq;
      long subqueueSize = 0;
      int itemsAdded = 0;
      synchronized (this) {
         sq = subqueues_.get(queueName);
         if ( sq==null ) {
            createSubqueue(queueName, lowPriorityQueue);
            sq = subqueues_.get( queueName );
         }
         subqueueSize = sq.getSize(null);
      
         boolean didAdd;
         for ( QueueItem qi : items ) {
            if (log.isDebugEnabled()) {
                log.debug("adding " + qi.hashId());
            }
            didAdd = addToFront ? sq.addToFront(qi) : sq.add(qi);
            if (didAdd) {
               if (log.isDebugEnabled()) {
                   log.debug("item " + qi.hashId() + " added");
               }
               itemsAdded ++;
               qi.onAddToQueue();
            }
         }

         size_ += (long)itemsAdded;

         int n = (currentThreads_+itemsAdded);
         if (n>maxThreads_)
            n = maxThreads_ ;
         if (n>currentThreads_) {
            sem_.release(n-currentThreads_);
            currentThreads_ = n;
         }
      }
      log.debug( "MultiQueue.addToSubqueue: sem="+sem_.availablePermits()
                +",currentThreads="+currentThreads_
                +",maxThreads="+maxThreads_+", size="+size_
                 +", subqueue size="+subqueueSize);
      return itemsAdded ;
   }

   /** MultiQueue.addToSubqueue:  adds the specified QueueItems to the
       specified subqueue. If the subqueue does not exist, addToSubqueue
       creates a default subqueue object, and adds the items to that.
       Returns the actual number of items added. */
   public int addToSubqueue ( final String queueName,
                              final Collection<QueueItem> items,
                              final boolean lowPriorityQueue
                              )
      throws EspException
   {
      return addToSubqueue(queueName, items, lowPriorityQueue, false);
   }

   public int addToFrontOfSubqueue ( final String queueName,
                                     final Collection<QueueItem> items,
                                     final boolean lowPriorityQueue
                                    )
      throws EspException
   {
      return addToSubqueue(queueName, items, lowPriorityQueue, true);
   }


   /** MultiQueue.checkQueueName: A subqueue name has to be a non-null,
       non-empty string. */
   protected void checkQueueName ( final String queueName )
      throws EspException
   {
      if ( queueName == null || queueName.length() == 0 )
         throw new EspException( "queueName can't be null or empty." );
   }

   /** Allows subclasses to inject delay after semaphore acquisition
       and before object retrieval. This method is only here for
       method overrides in subclasses.
    */
   protected void pauseAfterAcquire()
   {}

   public QueueItem getNext( ) throws InterruptedException
   {
      QueueItem result = null;
      sem_.acquire();
      boolean skippedLowPriorityQueueItem = false;
      boolean itemIsFromLowPriorityQueue = false;
      pauseAfterAcquire();

      synchronized (this)
      {
         log.debug("MultiQueue.getNext maxThreads_: " + maxThreads_ + ", currentThreads_: " + currentThreads_ + ", lowPriorityThreads_: " + lowPriorityThreads_);
         float currentLowPriorityPercent = (float) lowPriorityThreads_ / maxThreads_;
         boolean ignoreLowPriorityQueue = false;
         if (maxThreads_ > 1 && currentLowPriorityPercent >= maxLowPriorityThreadPercent_ / 100f) {
            log.debug("Ignore low priority queue because too many threads are in use.");
            ignoreLowPriorityQueue = true;
         }

         // unused subqueues first, then used ones from least to most busy
         List<String> subqueueUtilization = utilizationStatistics.getUtilizationList();
         List<String> allSubqueues = new LinkedList<>();
         allSubqueues.addAll(subqueues_.keySet());
         allSubqueues.removeAll(subqueueUtilization);
         allSubqueues.addAll(subqueueUtilization);

         String resultSubqueueName = null;
         Subqueue resultSubqueue = null;
         for (String queueName : allSubqueues) {
            Subqueue subqueue = subqueues_.get(queueName);
            if (subqueue == null) {
               continue;
            }
            if (subqueue.size_ == 0) {
               continue;
            }
            if (ignoreLowPriorityQueue && lowPrioritySubqueueNames_.contains(queueName)) {
               skippedLowPriorityQueueItem = true;
               continue;
            }

            // NOTE: item is going to be removed from the queue in subsequent code.
            resultSubqueueName = queueName; 
            resultSubqueue = subqueue; 
            break;
         }
         if (resultSubqueue != null) {
             itemIsFromLowPriorityQueue = lowPrioritySubqueueNames_.contains(resultSubqueueName);
             try {
                 result = resultSubqueue.getNext();
                 result.setSubqueue(resultSubqueueName);
             }
             catch (NoSuchElementException e) {
                 log.error("MultiQueue.getNext: subqueue was empty.");
             }
         } else {
             log.debug("MultiQueue.getNext: no items available.");
         }
         if (result != null){
            size_ -= 1;
            if (itemIsFromLowPriorityQueue) {
                lowPriorityThreads_ ++;
            }
         }
         else {
            if (!skippedLowPriorityQueueItem && currentThreads_> 0) {
               currentThreads_ -= 1;
            }
            log.debug( "MultiQueue.getNext: no item retrieved" );
         }
	 
      }

      // hack to prevent busy wait where no items are available for execution.
      if (null == result && skippedLowPriorityQueueItem) {
          Thread.sleep(500);
          sem_.release();
      }

      log.debug( "MultiQueue.getNext: sem="+sem_.availablePermits()
                 +",currentThreads="+currentThreads_
                 +", size="+size_ +", lowPriorityThreads_: " + lowPriorityThreads_);
      return result ;
   }

    //================================================================================
    //================================================================================
    //================================================================================
    //================================================================================
    /*
       TYPICAL USAGE:
       qi = multiqueue.getNext();
       try {
           qi.execute();
       }
       finally {
           multiqueue.finalizeItem( subqueue, qi );
       }
    */
    //================================================================================
    //================================================================================
    //================================================================================
    //================================================================================

   /** 
    * This signals to the MultiQueue that a QueueItem executed by an external
    * worker thread is completed.  The item is pulled back out of the internal
    * duplicate detection set, freeing the same for another attempt to add it. 
    * 
    * NOTE!! If this is not called for a QueueItem that is successfully obtained
    * from getNext(), and that QueueItem is re-added with the same hashId, it
    * will NOT be executed!!!
    * 
    */
   synchronized public void finalizeItem (final String subqueue, QueueItem qi)
   {
      try
      {
        if ( subqueue==null || qi==null )
        {
           String msg = "MultiQueue.finalizeItem called with ";
           if(subqueue == null) msg += "subqueue=null ";
           if(qi == null) msg += "qi=null";
           msg += " very bad";
           log.error(msg);
           throw new NullPointerException(msg);
        }
        else
        {
            Subqueue sq = subqueues_.get( subqueue );
            if ( sq != null )
            {
                sq.finalizeItem(qi);
                if (lowPrioritySubqueueNames_.contains(subqueue)) {
                    lowPriorityThreads_ --;
                }
            }
        }
      }
      catch (RuntimeException e)
      {
         log.error("exception thrown in finalizeItem",e);
         throw e;
      }
      finally
      {
        sem_.release();
      }
      log.debug( "MultiQueue.finalizeItem: sem="+sem_.availablePermits()
                       +",currentThreads="+currentThreads_
                       +", size="+size_ );

   }
    //================================================================================

   synchronized public long size ()
   {
      return size_ ;
   }

   /** 
    * Return the size for the queue specified.
    *
    * @param  queueName  The queue name to retrieve the size for.
    * @param  type       The type of item in the queue to find the count for.
    *
    * @return            The current count of items in the queue of the 
    *                    specified type of the queue specified.
    */
   synchronized public long getSubqueueSize ( final String queueName, final String type )
      throws EspException
   {
      checkQueueName (queueName);
      long result = 0 ;
      Subqueue sq = subqueues_.get( queueName );
      if ( sq != null )
         result = sq.getSize( type );
      return result ;
   }

   /** Return the size for the queue specified.
    *
    * @param queueName  The queue name to retrieve the overall size for.
    *
    * @return           The current total count of items in the queue specified.
    */
   public long getSubqueueSize ( final String queueName ) throws EspException
   {
      return getSubqueueSize( queueName, null );
   }


    /** MultiQueue.QueueUtilizationStatistics: tracks utilization of
    * subqueues to allow prioritization of lightly used subqueues
    * over heavily used subqueues.
    */
   public class QueueUtilizationStatistics {
       private final Map<String,Integer> stats = new HashMap<String,Integer>();
       synchronized public void onItemExecute(QueueItem item) {
           String queueName = item.getSubqueue();
           if (queueName != null) {
               Integer n = stats.get(queueName);
               if (n == null) {
                   n = new Integer(1);
               }
               else {
                   n = n.intValue()+1;
               }
               stats.put(queueName, n);
           }
       }
       synchronized public void onItemFinalize(QueueItem item) {
           String queueName = item.getSubqueue();
           if (queueName != null) {
               Integer n = stats.get(queueName);
               if (n != null) {
                   if (n.intValue()>0) {
                       n = n.intValue()-1;
                   }
                   if (n.intValue()==0) {
                      stats.remove(queueName);
                   }
                   else {
                      stats.put(queueName, n);
                   }
               }
           }
       }
       synchronized public List<String> getUtilizationList() {
           List<Map.Entry<String,Integer>> sortedEntries = new ArrayList<Map.Entry<String,Integer>>();
           sortedEntries.addAll(stats.entrySet());
           Collections.sort(sortedEntries, new Comparator<Map.Entry<String,Integer>> (){
               public int compare(Map.Entry<String,Integer> o1, Map.Entry<String,Integer> o2) {
                   return o1.getValue().compareTo(o2.getValue());
               }
           });
           List<String> result = new ArrayList<String>();
           for (Map.Entry<String,Integer> entry: sortedEntries) {
               result.add(entry.getKey());
           }
           return result;
       }
   }
   public final QueueUtilizationStatistics utilizationStatistics = new QueueUtilizationStatistics();

}
