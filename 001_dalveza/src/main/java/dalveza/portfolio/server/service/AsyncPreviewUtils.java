/*
 * Runs background preview generation for catalog assets and tracks each request in a static,
 * synchronized map keyed by asset id. Callers reserve an entry with getOrCreatePreviewRequest,
 * then submit a GeneratePreviewTask or a PrimeAssetPreviewsTask to one of two fixed thread pools.
 * A task removes the entry on success and otherwise stores an AssetFault on it.
 * checkForPreviewErrors rethrows that fault for five minutes after it was set. A request entry
 * older than five minutes counts as timed out: its future is cancelled and a timeout fault is
 * recorded and thrown.
 */
package dalveza.portfolio.server.service;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PreviewUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so requestedPreviews and both executors are shared by all callers and
 * task threads.
 */
public class AsyncPreviewUtils extends PreviewUtils
{

	private static final Logger log = LoggerFactory.getLogger(AsyncPreviewUtils.class);

	/**
	 * Works through a batch of asset ids from one catalog, skipping any id that already has an
	 * entry. It regenerates stale still previews and queues video previews. A failure on one asset
	 * is stored on that asset's PreviewRequest and does not stop the rest of the batch.
	 */
	public static class PrimeAssetPreviewsTask implements Callable<String>
	{

		private String catalogId = null;
		private String sessionId = null;
		private String[] rids;

		public PrimeAssetPreviewsTask(String catalogId, String[] rids, String sessionId)
			throws AssetFault
		{
			this.catalogId = catalogId;
			this.rids = rids;
			this.sessionId = sessionId;
		}

		@Override
		public String call()
		{
			DiskPreviewInfo dpi = null;
			boolean isPreviewFolderVerified = true;
			String username = null;
			try
			{
				// The user name is looked up once and set on every cataloger the loop borrows; any
				// exception in this block logs and ends the whole batch without recording
				// per-asset faults.
				username = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
				dpi = ImplementationUtils.getDiskPreviewInfo(catalogId);
				if(dpi.isDiskPreviewsEnabled())
				{
					ImplementationUtils.verifyFolder(dpi.getDiskPreviewPath(), false, false);
				}
			}
			catch(Exception e)
			{
				log.error("unable to retrieve disk preview info", e);
				return null;
			}
			for(String rid : rids)
			{
				PreviewRequest pr = null;
				boolean success = false;
				try
				{
					Asset asset = getAssetForRid(catalogId, rid);
					// The lookup and the insert share the map lock, so two threads cannot both
					// claim the same rid.
					synchronized(requestedPreviews)
					{

						pr = requestedPreviews.get(rid);
						if(null != pr)
						{
							// expiredRequest always throws, so an expired entry goes to the
							// AssetFault handler with its timeout fault, and only a live entry
							// reaches the continue.
							if(isRequestExpired(rid))
							{
								expiredRequest(rid);
							}
							//user is already requesting this preview
							continue;
						}
						// Placeholder with no future marks the rid as owned by this batch; finally
						// removes it only on success.
						pr = new PreviewRequest(null);
						requestedPreviews.put(rid, pr);
					}
					checkForPreviewErrors(rid);
					//if the preview folder is inaccessible the preview can't be stored
					if(false == isPreviewFolderVerified)
					{
						throw new AssetFault(FaultCode.FileNotFound, "Preview folder inaccessible");
					}
					String path = asset.getSingleValueForName("Path");
					String fileExt = asset.getSingleValueForName("Extension Win");
					boolean isJpgPreviewUpToDate = ServerPreviewUtils.isPreviewUpToDate(catalogId, asset, ServerPreviewUtils.PreviewType.still);
					// check the type first to not waste processing time on the video preview check for
					// non video types
					boolean isVideo = MediaTypes.isExtensionSupportedForTranscode(fileExt);
					boolean isVideoUpToDate = false;
					if(isVideo)
					{
						isVideoUpToDate = ServerPreviewUtils.isPreviewUpToDate(catalogId, asset, ServerPreviewUtils.PreviewType.video);
					}
					// Example: a current still preview on a non-transcodable extension needs no
					// work, and success makes finally drop the entry.
					if(isJpgPreviewUpToDate && (!isVideo || isVideoUpToDate))
					{
						success = true;
						continue;
					}

					if(success)
					{
						continue;
					}
					// An empty extension is let through; a non-empty one must be a supported type.
					if(!"".equals(fileExt) && !MediaTypes.isExtensionSupported(fileExt))
					{
						throw new AssetFault(FaultCode.UnsupportedType, "File type is not supported for previewing");
					}
					if(!isJpgPreviewUpToDate)
					{
						Cataloger cataloger = null;
						try
						{
							cataloger = CatalogerPool.catalogerForCatalog(catalogId);
							cataloger.setUsername(username);
							// Re-cataloging the asset in place regenerates its still preview, with
							// the same flags GeneratePreviewTask passes.
							cataloger.updateAssetById(rid, path, path, false, true, true, true, false, true);
						}
						catch(Exception e)
						{
							throw new DamEspException(FaultCode.UnexpectedError, "unable to process asset at path " + path, e);
						}
						finally
						{
							CatalogerPool.returnCataloger(cataloger);
						}
						// Rechecking confirms that the update actually left a current still
						// preview.
						if(ServerPreviewUtils.isPreviewUpToDate(catalogId, asset, ServerPreviewUtils.PreviewType.still) == false)
						{
							throw new AssetFault(FaultCode.ImageGenerationError, "Error retrieving preview from the portfolio server");
						}
					}
					// Video previews are only queued on the processing engine, and only when the
					// catalog enables audio/video previews; success is still set, so the entry is
					// gone before the queued item runs.
					if(dpi.isAudioVideoPreviewsEnabled())
					{
						if(isVideo && !isVideoUpToDate)
						{
							AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem(catalogId, rid));
						}
					}
					success = true;
				}
				catch(AssetFault pf)
				{
					// A fault raised before the rid was reserved, such as from the asset lookup,
					// gets a fresh entry so the fault can still be reported.
					if(null == pr)
						{
							pr = getPreviewRequestForRid(rid);
						}
					pr.setFault(pf);
				}
				catch(Exception e)
				{
					// The conversion keeps the fault code carried by the exception.
					DamEspException dee = DamEspException.damEspExceptionForException(e);
					pr.setFault(new AssetFault(dee.getFaultCode(), dee.getMessage()));
				}
				finally
				{
					// Failed entries stay in the map so checkForPreviewErrors can report them
					// until the fault expires.
					if(success)
					{
						requestedPreviews.remove(rid);
					}
				}

			}
			return null;
		}

	}

	/**
	 * Pool of 25 threads used by submitTask.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(25);

	/**
	 * Separate 10-thread pool used by submitPrimeAssetsTask, so batch work and single-asset work
	 * queue independently.
	 */
	private static ExecutorService primeAssetsExecutor = Executors.newFixedThreadPool(10);
	/**
	 * Single calls are atomic, and compound get-then-put sequences lock on the map itself, which
	 * is the same monitor synchronizedMap uses internally.
	 */
	private static Map<String, PreviewRequest> requestedPreviews = Collections.synchronizedMap(new HashMap<String, PreviewRequest>());

	private static final long PREVIEW_REQUEST_EXPIRATION = 5l * 60l * 1000l; //5 minutes

	/**
	 * Fetches only the five fields the preview code reads; a DamEspException is logged and
	 * rethrown as an AssetFault with the same code and message.
	 */
	public static Asset getAssetForRid(String catalogId, String assetId)
		throws AssetFault
	{
		Set<String> fieldNames = new HashSet<String>();
		fieldNames.add("com.dalveza.portfolio.Preview");
		fieldNames.add("Filename");
		fieldNames.add("Path");
		fieldNames.add("Last Modified");
		fieldNames.add("Extension Win");
		try
		{
			return ImplementationUtils.getAssetById(catalogId, assetId, fieldNames);
		}
		catch(DamEspException e)
		{
			log.error(e.getMessage(), e);
			throw new AssetFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * With no entry or no fault this returns normally. Once a stored fault is older than five
	 * minutes its entry is removed, so the next request starts fresh.
	 */
	public static void checkForPreviewErrors(String rid)
		throws AssetFault
	{
		synchronized(requestedPreviews)
		{
			PreviewRequest pr = requestedPreviews.get(rid);
			if(null != pr)
			{
				AssetFault fault = pr.getFault();
				if(null != fault)
				{
					if(false == pr.isFaultExpired())
					{
						throw fault;
					}
					requestedPreviews.remove(rid);
				}
			}
		}
	}

	/**
	 * Always throws the timeout fault. A running future is cancelled with interruption, and if
	 * there is no entry one is created so the fault has somewhere to be stored.
	 */
	private static void expiredRequest(String rid)
		throws AssetFault
	{
		AssetFault pf = new AssetFault(FaultCode.UnexpectedError, "The preview request has timed out.");
		PreviewRequest pr = null;
		synchronized(requestedPreviews)
		{
			pr = requestedPreviews.get(rid);
			if(null != pr)
			{
				if(null != pr.getFuture())
				{
					pr.getFuture().cancel(true);
				}
			}
			else
			{
				pr = new PreviewRequest(null);
				requestedPreviews.put(rid, pr);
			}
		}
		pr.setFault(pf);
		throw pf;
	}

	/**
	 * get or create a PreviewRequest for a given rid
	 * @param rid
	 * @return the existing or newly created PreviewRequest
	 */
	private static PreviewRequest getPreviewRequestForRid(String rid)
	{
		PreviewRequest pr = null;
		synchronized(requestedPreviews)
		{
			// Used only from the fault handler, so the returned entry exists whether or not the
			// rid was reserved earlier.
			pr = requestedPreviews.get(rid);
			if(null == pr)
			{
				pr = new PreviewRequest(null);
				requestedPreviews.put(rid, pr);
			}
		}
		return pr;
	}

	private static boolean isRequestExpired(String rid)
	{
		// No lock is taken here; the callers in this class already hold the map lock.
		PreviewRequest pr = requestedPreviews.get(rid);
		if(null != pr)
		{
			if(pr.isRequestExpired())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Regenerates one asset's preview, then requires a non-empty preview field. The fault handlers
	 * call setFault on the map entry directly, so an entry for the id must already exist, as from
	 * getOrCreatePreviewRequest.
	 */
	public static class GeneratePreviewTask implements Callable<String>
	{

		private String catalogGuid = null;
		private String userName = null;
		private String assetPath = null;
		private String assetId;

		public GeneratePreviewTask(String catalogGuid, String rid, String userName, String assetPath)
			throws AssetFault
		{
			this.catalogGuid = catalogGuid;
			this.userName = userName;
			this.assetId = rid;
			this.assetPath = assetPath;
		}

		@Override
		public String call()
		{
			boolean success = false;
			Cataloger cataloger = null;
			try
			{
				cataloger = CatalogerPool.catalogerForCatalog(catalogGuid);
				// Unlike the batch task, no user name is set on the cataloger.
				cataloger.updateAssetById(assetId, assetPath, assetPath, false, true, true, true, false, true);
				Asset asset = getAssetForRid(catalogGuid, assetId);
				String preview = asset.getSingleValueForName("com.dalveza.portfolio.Preview");
				if(preview == null || "".equals(preview))
				{
					throw new AssetFault(FaultCode.ImageGenerationError, "Error retrieving preview from the portfolio server");
				}
				success = true;
			}
			catch(AssetFault pf)
			{
				PreviewRequest pr = requestedPreviews.get(assetId);
				pr.setFault(pf);
			}
			catch(Exception e)
			{
				PreviewRequest pr = requestedPreviews.get(assetId);
				pr.setFault(new AssetFault(FaultCode.UnexpectedError, e.getMessage()));
			}
			finally
			{
				// The cataloger goes back to the pool whether or not the update succeeded.
				if(cataloger != null)
				{
					CatalogerPool.returnCataloger(cataloger);
				}
				if(success)
				{
					requestedPreviews.remove(assetId);
				}
			}
			return null;
		}
	}

	/**
	 * State of one in-flight or failed preview: startTime is set at construction and errorTime at
	 * setFault, and both are measured against the five-minute limit.
	 */
	public static class PreviewRequest
	{

		static final long PREVIEW_REQUEST_EXPIRATION = 5l * 60l * 1000l; //5 minutes

		private long startTime = System.currentTimeMillis();
		/**
		 * Stays zero until setFault; isFaultExpired is only consulted once a fault exists.
		 */
		private long errorTime;

		private Future<String> future;
		private AssetFault fault;

		public PreviewRequest(Future<String> future)
		{
			this.future = future;
		}

		public AssetFault getFault()
		{
			return fault;
		}

		public Future<String> getFuture()
		{
			return future;
		}

		/**
		 * has the Fault associated with this
		 * preview request expired?
		 * @return true if the fault is older than the expiration period
		 */
		public boolean isFaultExpired()
		{
			long now = System.currentTimeMillis();
			// Example: a fault set at t is still live at t+300000 ms and expires from t+300001 ms.
			if(errorTime + PREVIEW_REQUEST_EXPIRATION < now)
			{
				return true;
			}
			return false;
		}

		/**
		 * has this PreviewRequest expired
		 * @return true if the request is older than the expiration period
		 */
		public boolean isRequestExpired()
		{
			long now = System.currentTimeMillis();
			if(startTime + PREVIEW_REQUEST_EXPIRATION < now)
			{
				return true;
			}
			return false;
		}

		public void setFault(AssetFault fault)
		{
			errorTime = System.currentTimeMillis();
			this.fault = fault;
		}

		public void setFuture(Future<String> future)
		{
			this.future = future;
		}
	}

	/**
	 * Get or create a PreviewRequest for the specified asset id, check
	 * to see if that PreviewRequest's timeout period has expired
	 * @param assetId
	 * @param requestNotExpired set to true when an existing, unexpired request was found
	 * @return the existing or newly created PreviewRequest
	 * @throws AssetFault if the existing request has expired
	 */
	public static PreviewRequest getOrCreatePreviewRequest(String assetId, boolean[] requestNotExpired)
		throws AssetFault
	{
		// The array needs at least one element; it is reset first so it reads false for a new
		// entry or when an exception is thrown.
		requestNotExpired[0] = false;
		PreviewRequest pr = null;
		synchronized(requestedPreviews)
		{
			pr = requestedPreviews.get(assetId);
			if(null == pr)
			{
				pr = new PreviewRequest(null);
				requestedPreviews.put(assetId, pr);
			}
			else
			{
				if(isRequestExpired(assetId))
				{
					expiredRequest(assetId);
				}
				// Reached only for a live existing request, because the expired branch throws.
				requestNotExpired[0] = true;
			}
		}
		return pr;
	}

	public static void removeRequestedPreview(String assetId)
	{
		// Lets a caller clear an entry directly, whatever its state.
		requestedPreviews.remove(assetId);
	}

	public static Future<String> submitTask(Callable<String> task)
	{
		// The returned future can be stored with setFuture so that expiredRequest is able to
		// cancel it.
		return executor.submit(task);
	}

	public static Future<String> submitPrimeAssetsTask(Callable<String> task)
	{
		return primeAssetsExecutor.submit(task);
	}

}
