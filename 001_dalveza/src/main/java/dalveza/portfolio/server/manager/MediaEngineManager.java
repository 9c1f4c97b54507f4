/*
 * Keeps an in-memory pool of media engines loaded from the database and hands them out to callers
 * one slot at a time. Each engine's slot count comes from querying its hardware.
 * getMediaEngineCache builds the pool lazily under the class lock, filtered by license and enabled
 * state, and passes the summed capacity to AssetProcessingEngine. getAvailableMediaEngine picks
 * the free engine with the best spare-capacity-times-speed score; when every slot is busy it
 * blocks on mediaEngineQueue until releaseMediaEngine posts a token or the wait times out. Each
 * acquired engine must later be passed once to releaseMediaEngine, or its slot stays counted as
 * busy.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.mediaprocessorclient.SharedMediaEngineUtils;
import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaEngineManager {
	private static final Logger log = LoggerFactory.getLogger(MediaEngineManager.class);
	// hacky way to indicate whether or not at least one media server is
	// available. This is used so that we don't wait for all media engines
	// to be available if one is ready.
	private static volatile boolean initialized = false;

	/**
	 * With 4 tries and a 2000 ms pause after each failed try except the last, an engine that never
	 * answers costs 3 pauses, about 6 seconds, before it is given up.
	 */
	private static final int NUMBER_OF_MEDIA_ENGINE_RETRIES = 4;
	private  static final long RETRY_SLEEP_DURATION = 2000;

	/**
	 * Pairs an engine with its live usage count; entries exist only inside meCache and are read
	 * and changed under the class lock.
	 */
	public static class MediaEngineEntry {
		public MediaEngine engine;
		public MediaEngineEntry(MediaEngine me) { engine = me; }
		/**
		 * Slots handed out by getAvailableMediaEngineStatic minus slots returned by
		 * releaseMediaEngine; spare capacity is getCapacity() minus this value.
		 */
		public long queuedUseCount = 0;
	}

	/**
	 * Null means the pool is not loaded yet; it is only ever set to a non-empty array, so a null
	 * here makes the next getMediaEngineCache call query the database again.
	 */
	static MediaEngineEntry[] meCache = null;
	static MediaEngineEntry builtInEngine = null;

	public static final double kDefaultNumberOfProcessors = 2;
	public static final float kDefaultClockSpeedInMegaHertz = 2000;

	/**
	 * Gives "address:port" for log lines, and the word "null" so a missing engine can still be
	 * logged.
	 */
	private static String getMediaEngineLogName(final MediaEngine me) {
		if (me == null) {
			return "null";
		} else {
			return me.getAddress() + ":" + me.getPort();
		}
	}

	/**
	 * Sets the engine's capacity and performance index from its reported hardware, retrying only
	 * until the first engine anywhere has answered. A query that fails on every try leaves both
	 * values as they were.
	 */
	private static void getMediaEngineCapacity(final MediaEngine me) {
		final long systemMemory = SharedMediaEngineUtils.getTotalSystemMemory();
		final String mediaEngineLogName = getMediaEngineLogName(me);
		log.debug("getMediaEngineCapacity: " + mediaEngineLogName);

		int maxTries = NUMBER_OF_MEDIA_ENGINE_RETRIES;
		// Once any engine has answered, later engines get a single try, so one slow or offline
		// engine does not hold up the pool build for the full retry delay.
		if (initialized) {
			maxTries = 1;
		}
		for (int i = 0; i < maxTries; i++) {

			try {
				double nProcessors = kDefaultNumberOfProcessors;
				float mhz = kDefaultClockSpeedInMegaHertz;
				MediaProcessor.HardwareInformation hi = MediaProcessor.getHardwareInformation(me);
				nProcessors = hi.numberOfHardwareThreads;
				mhz = hi.clockSpeedInMegaHertz;

				final boolean isBuiltin = MediaEngine.eType.BuiltIn.toString().equals(me.getType());
				// The shared utility scales the raw thread count using total system memory; the
				// third argument is true for every engine that is not the built-in type.
				nProcessors = SharedMediaEngineUtils.computeNumberOfProcessors((int)nProcessors, systemMemory, !isBuiltin);

				if (isBuiltin) {
					final int maxSimultaneousRequests = GlobalSettingsManager.getMediaEngineRequestLimit();
					// A limit of 0 or less means no cap; for example 8 processors with a limit of
					// 4 gives a capacity of 4, while 2 processors with a limit of 4 stays at 2.
					if (maxSimultaneousRequests > 0 && nProcessors > maxSimultaneousRequests) {
						log.info("Limiting builtin media engine processors to " + maxSimultaneousRequests + " from " + nProcessors + " based on preferences.");
						nProcessors = maxSimultaneousRequests;
					}
				}
				me.setCapacity((int)nProcessors);
				// The score used for ranking engines is the clock speed rounded to the nearest
				// MHz, so 2400.6 MHz gives an index of 2401.
				final int performanceIndex = Math.round(mhz);
				me.setPerformanceIndex(performanceIndex);

				log.info(mediaEngineLogName + ": " + (int)nProcessors + " processors, " + (int)mhz + " MHz, performance index " + performanceIndex);
			} catch (Exception e) {
				log.debug("Unable to query media engine, try #" + (i + 1));
				// No pause after the final failed try, since the loop ends there anyway.
				if (maxTries == i + 1) {
					log.error("Unable to query media engine at " + me.getAddress() + ":" + me.getPort() + " for number of cores", e);
				} else {
					try {
						Thread.sleep(RETRY_SLEEP_DURATION);
					} catch (Exception e2) { }
				}

				continue;
			}

			// Reached only after a successful query, because the catch block always continues past
			// this line.
			initialized = true;
			break;

		}
	}

	/**
	 * Synchronized on the class, like every other accessor of meCache, so a pool build and a slot
	 * change can never interleave.
	 */
	private static synchronized MediaEngineEntry[] getMediaEngineCache() {
		boolean isLicensedForImagePro = false;
		try {
			// The license is checked on every call, but it only affects which engines get added
			// while the pool is being rebuilt.
			isLicensedForImagePro = LicenseUtils.isLicensedForMediaEngine();
		} catch (SerialNumberException se) {
			throw new AssertionError(); // can't happen
		}

		if (meCache == null) {
			int totalCapacity = 0;

			try {
				log.debug("Refreshing media engine cache.");

				List<MediaEngine> mes = null;
				try {
					mes = (new DB()).getMediaEngines();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
 
				ArrayList<MediaEngineEntry> meea = new ArrayList<MediaEngineEntry>();

				if (null != mes) {
					for(MediaEngine me : mes) {
						boolean addIt = me.getEnabled();
						// Without the license only built-in engines qualify, whatever their
						// enabled flag says; with it, every enabled engine does.
						if (false == isLicensedForImagePro) {
							addIt = MediaEngine.eType.BuiltIn.toString().equals(me.getType());
						}

						if (addIt) {
							getMediaEngineCapacity(me);

							// TODO: it doesn't seem right to add it if its capacity is zero?  Shouldn't we redefine "capacity" to include spare?
							if (me.getCapacity() > 0) {
								meea.add(new MediaEngineEntry(me));
								totalCapacity += me.getCapacity();
							}
						}
					}
				
					// If the database call failed or no engine qualified, meCache stays null and
					// the next call tries again.
					if (!meea.isEmpty()) {
						meCache = meea.toArray(new MediaEngineEntry[0]);
					}
				}
			} finally {
				log.debug("Done refreshing media engine cache.");
			}
			// Runs even when nothing qualified, in which case the processing engine is told a
			// capacity of 0.
			AssetProcessingEngine.instance().setCapacity(totalCapacity);
		}

		return meCache;
	}

	/**
	 * Returns a new array of the pooled engines, or null when no engine qualifies.
	 */
	public synchronized static MediaEngine[] getAllMediaEngines() {
		MediaEngineEntry[] entries = getMediaEngineCache();
		if (entries == null) {
			return null;
		}
		MediaEngine[] result = new MediaEngine[entries.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = entries[i].engine;
		}
		return result;
	}

	/**
	 * Reserves one slot on the best engine, or returns null when every engine is full, which tells
	 * the caller to wait. Throws when the pool is empty.
	 */
	private static synchronized MediaEngine getAvailableMediaEngineStatic() throws EspException {
		MediaEngineEntry[] mees = getMediaEngineCache();
		if (mees == null || mees.length == 0) {
			String msg = "No Media Engines are configured to be in use.";
			log.error(msg);
			throw new DamEspException(FaultCode.UnexpectedError, msg);
		}
		MediaEngineEntry bestMediaEngine = null;
		for (MediaEngineEntry mee : mees) {
			final long spareCapacity = mee.engine.getCapacity() - mee.queuedUseCount;
			if (spareCapacity > 0) {
				if (bestMediaEngine == null) {
					bestMediaEngine = mee;
				} else {
					final long bestSpareCapacity = bestMediaEngine.engine.getCapacity() - bestMediaEngine.queuedUseCount;
					// Spare slots are weighted by speed: with 3 spare at index 2000 (6000) against
					// 2 spare at index 3000 (6000) the earlier engine is kept, because a tie is
					// not strictly greater.
					if (spareCapacity * mee.engine.getPerformanceIndex() > bestSpareCapacity * bestMediaEngine.engine.getPerformanceIndex()) {
						bestMediaEngine = mee;
					}
				}
			}
		}
		if (bestMediaEngine != null) {
			// Increment inside the class lock so two callers cannot both take the last free slot.
			bestMediaEngine.queuedUseCount++;

			// consume the message added by releaseMediaEngine because we
			// are going to return to the top of the stack anyway and it
			// can cause us to loop in getAvailableMediaEngine
			mediaEngineQueue.poll();

			log.debug("using media engine " + getMediaEngineLogName(bestMediaEngine.engine));
			return bestMediaEngine.engine;
		}
		return null;
	}

	/**
	 * Each string is a wake-up token for a waiting caller; the content is never read.
	 */
	private static LinkedBlockingQueue<String> mediaEngineQueue = new LinkedBlockingQueue<String>();

	/**
	 * Returns one slot to the pooled entry whose address and port match, then posts a wake-up
	 * token. The token is posted even if no entry matched.
	 */
	public synchronized static void releaseMediaEngine(MediaEngine me) throws EspException {
		if (me == null) {
			return; 
		}

		if (log.isTraceEnabled()) {
			log.trace("releasing media engine " + me.getAddress());
		}
		MediaEngineEntry[] mees = getMediaEngineCache();
		// With no pool there is nothing to decrement, and no token is posted either.
		if (mees == null) {
			return;
		}

		for(MediaEngineEntry mee : mees) {
			// Matching by address and port rather than by object identity lets a release still
			// find the entry after the pool has been rebuilt with new MediaEngine objects.
			if (mee.engine.getAddress().equals(me.getAddress()) && mee.engine.getPort() == me.getPort()) {
				if (log.isTraceEnabled()) {
					log.trace("decrementing used count for media engine " + me.getAddress());
				}

				mee.queuedUseCount--;
				break;
			}
		}

		// if a request is waiting for a media engine this will allow it
		// to progress. putting an empty string as a message is probably
		// bad form but since the messages aren't really used anyway it
		// probably doesn't matter
		mediaEngineQueue.add("");;
	}

	// max time to wait for available media engine
	// todo: make this configurable via database setting
	private static int MEDIA_ENGINE_WAIT_TIME = 5 * 60; // 5 minutes in seconds

	/**
	 * Not synchronized, so a caller blocked on the queue does not hold the class lock that
	 * releaseMediaEngine needs. Returns null after a full wait with no token, or on interrupt.
	 */
	public static MediaEngine getAvailableMediaEngine(final String clientInformation) throws EspException {
		while (true) {
			MediaEngine me = getAvailableMediaEngineStatic();
			if (me != null) {
				log.trace("got ME from cache");
				return me;
			}

			log.trace("no capacity available - queueing");
			try {
				// The timeout restarts on every loop, so a caller that keeps waking to find a full
				// pool again can wait longer than MEDIA_ENGINE_WAIT_TIME in total.
				String s = mediaEngineQueue.poll(MEDIA_ENGINE_WAIT_TIME, TimeUnit.SECONDS);
				if (s == null) {
					log.error("No media engine available after " + MEDIA_ENGINE_WAIT_TIME + " seconds.");
					break;
				}
			} catch (InterruptedException ie) {
				log.info("interrupted waiting for available media engine", ie);
				break;
			}
		}

		return null;
	}

	private static synchronized void invalidateMediaEngineCacheInternal() {
		meCache = null;
		builtInEngine = null;
	}

	/**
	 * The old entries' usage counts are discarded; the rebuilt entries start at zero.
	 */
	public static void invalidateMediaEngineCache() {
		invalidateMediaEngineCacheInternal();
		// Eagerly repopulate the cache
		getAllMediaEngines();
	}
}
