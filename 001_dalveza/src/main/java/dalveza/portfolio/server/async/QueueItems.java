/*
 * Defines the queue items a MultiQueue runs for background work: autosync add, update, remove and
 * scan, job-item processing, video previews, vault content updates and keyword suggestions. Each
 * execute() does its work and logs failures instead of throwing, and each hashId() joins the type,
 * the catalog and a key with tabs. The add and update items share MediaEngineItem. It runs the
 * cataloger and saves the cataloger's file and modified time in a finally block. On a
 * Cataloger.RetryException it sets a two-minute retry period, so retryItem() can build a RetryItem
 * or UpdatePartiallyCatalogedItem from that saved state. Items given a ServerFolderTree mark their
 * path pending in onAddToQueue and clear it on success.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.autosync.ServerFolderTree;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.dto.SortOptions;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.util.KeywordSuggester;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.server.vault.VaultDiskCache;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.IngestUtils;
import dalveza.portfolio.util.MediaUtils;
import dalveza.portfolio.util.MultiQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueItems
{
	/**
	 * Attribute key whose value AddItem casts to a map of field names to value lists and applies
	 * to the new asset through IngestUtils.
	 */
	public static String kIngestMetadata = "ingest-metadata";

	final private static Logger log = LoggerFactory.getLogger(QueueItems.class);

	/**
	 * Attribute keys read by AddItem. A vault tree location becomes the path to catalog, and the
	 * item's own path is then passed as the content file. A username is set on the cataloger and
	 * also opens the session used for ingest metadata.
	 */
	final public static String kVaultTreeLocation = "vaultTreeLocation";
	final public static String kUsername = "username";

	public static class ProcessJobItem extends MultiQueue.QueueItem 
	{
		final private static Logger log = LoggerFactory.getLogger(ProcessJobItem.class);
		final public static String type_ = "job item";
		public String type() { return type_; }

		/**
		 * Shared by all ProcessJobItem instances, so each one gets a distinct id_, starting at 1.
		 */
		private static AtomicLong counter_ = new AtomicLong(0L);
		String catalog_;
		JobProcessor.JobItemState itemState_;
		final long id_;

		/**
		 * Runs the job's remaining consecutive tasks for one asset. The finally block hands the
		 * state to the completed queue even when processing throws, so the job can reconcile every
		 * item it dispatched.
		 */
		public void execute()
		{
			try
			{
				log.info("ProcessJobItem: processing rid " + itemState_.assetId + " in catalog [" + catalog_ + "]");
				itemState_.pjob.processConsecutiveTasks(itemState_, true);
			}
			catch(Exception e)
			{
				log.error("error in ProcessJobItem.", e);
			}
			finally
			{
				//Add the current jobItemState to the completed async item queue for reconciliation 
				itemState_.pjob.addToCompletedAsyncItemQueue(itemState_);
			}
		}

		public ProcessJobItem(String catalog, JobProcessor.JobItemState state)
		{
			catalog_ = catalog;
			itemState_ = state;
			id_ = counter_.incrementAndGet();
		}

		/**
		 * The id_ term makes the hash differ between two items for the same catalog and asset.
		 */
		public String hashId() { return type() + "\t" + catalog_ + "\t" + itemState_.assetId +"\t" +id_; }
	}

	/**
	 * Base for items that run the cataloger. Subclasses put the cataloging work in executeInternal
	 * and fill in assetId, fileToProcess and startingFileModifiedTime, so a failed run can be
	 * retried against the same file.
	 */
	public static abstract class MediaEngineItem extends MultiQueue.QueueItem
	{
		final private static Logger log = LoggerFactory.getLogger(MediaEngineItem.class);
		protected Map<String,Object> attributes_ = null;
		protected String assetId = null;
		protected File fileToProcess = null;
		protected long startingFileModifiedTime = 0L;
		protected Cataloger.RetryException.ExceptionType retryType = null;
		
		protected abstract void executeInternal() throws Exception;
		
		/**
		 * Runs executeInternal and calls onSuccess when it returns. On a RetryException, an add or
		 * update item takes the asset id from the exception, sets a 120000 ms retry period, keeps
		 * the exception type for createRetryItem and still calls onSuccess; for other types the
		 * exception is only logged. Any other exception is logged, and onSuccess is not called.
		 */
		protected void executeWithMediaEngine(String operationName)
		{
			try
			{
				// Callers may pass null attributes; an empty map keeps the later lookups and the
				// retry copies from seeing null.
				if (attributes_ == null) {
					attributes_ = new HashMap<String, Object>();
				}
			
				executeInternal();
				
				onSuccess();
			}
			catch (Cataloger.RetryException e)
			{
				log.info(e.getMessage(), e);

				if(UpdateItem.type_.equals(this.type()) || AddItem.type_.equals(this.type())) 
				{
					assetId = e.getAssetId();
					
					// default retry period is two minutes
					this.setRetryPeriod(2 * 60000);

					retryType = e.getExceptionType();	

					onSuccess();
				}
			}
			catch (Exception e)
			{
				log.error(operationName + ":", e);
			}
		}
		
		// Invoked after the operation succeeds or a retry has been scheduled
		public void onSuccess()
		{
			
		}

		/**
		 * Returns null unless both the asset id and the cataloger's file are known. A
		 * processingError builds an UpdatePartiallyCatalogedItem, which checks FullyCataloged
		 * first; every other exception type builds a plain RetryItem. Both carry the saved file
		 * and modified time.
		 */
		protected MultiQueue.QueueItem createRetryItem(String catalogId, String path, ServerFolderTree tree)
		{
			MultiQueue.QueueItem result = null;
			
			if (assetId != null && fileToProcess != null) {
				result = ( (retryType == Cataloger.RetryException.ExceptionType.processingError)
						? UpdatePartiallyCatalogedItem.create(catalogId, assetId, path, attributes_, tree, startingFileModifiedTime, fileToProcess)
						: RetryItem.create(catalogId, assetId, path, attributes_, tree, startingFileModifiedTime, fileToProcess));
			}
			return result;
		 }
	}
	
	/**
	 * Recatalogs a file for autosync, by asset id when the id is known and by path otherwise.
	 */
	public static class UpdateItem extends MediaEngineItem
	{
		final private static Logger log = LoggerFactory.getLogger(UpdateItem.class);
		public static String type_ = "autosync update";
		public String type() { return type_; }
		String catalog_;
		String newPath_;

		ServerFolderTree tree;

		public void execute()
		{
			String logSnippet = (assetId != null) ? "assetId " + assetId : "path " + newPath_;

			log.info("UpdateItem: updating " + logSnippet + " in catalog [" + catalog_ + "]");
			
			executeWithMediaEngine("UpdateItem.execute");
		}
		
		/**
		 * With an asset id, the existing record is updated from newPath_. Without one, the path is
		 * cataloged with alwaysUpdate, so an existing record is refreshed rather than skipped.
		 */
		protected void executeInternal() throws Exception
		{
				Cataloger cataloger = CatalogerPool.catalogerForCatalog(catalog_);
				
				try 
				{
					if (assetId != null) {
						cataloger.updateAssetById(assetId, newPath_, newPath_, false, true, false, false, true, true);
					} else {
						cataloger.catalogAsset(newPath_, null, Cataloger.EHandleExistence.alwaysUpdate, true);
						}
						
						if (MediaTypes.isExtensionSupportedForTranscode(ManagerUtils.getExtension(newPath_))) {
							// Without an asset id, the preview is queued for id "0".
							String id = (assetId == null ? "0" : assetId);
							AssetProcessingEngine.instance().addItem("Video Preview Queue", new CreateVideoPreviewItem(catalog_, id));
						}
					} finally {
						// save for error handling
						startingFileModifiedTime = cataloger.getOriginalModifiedTime();
						fileToProcess = cataloger.getFileToProcess();
	
					// Returning the cataloger inside the finally block gives it back to the pool
					// even when cataloging throws.
					CatalogerPool.returnCataloger(cataloger);
				}
		}
		
		public UpdateItem(String catalog, String assetId, String newPath, Map<String,Object> attributes, ServerFolderTree tree)
		{
			catalog_ = catalog;
			this.assetId = assetId;
			newPath_ = newPath;
			if ("".equals(newPath_))
			{
				newPath = null;
			}
			attributes_ = attributes;
			this.tree = tree;
		}

		public String hashId() { return type() + "\t" + catalog_ + "\t" + assetId + "\t" + newPath_; }
		
		/**
		 * The tree key joins the path and the asset id, e.g. "/in/a.jpg/42" for path "/in/a.jpg"
		 * and id 42; onSuccess clears the same key.
		 */
		public void onAddToQueue() {
			if (tree != null) {
				tree.updateFilesToUpdate(true, newPath_ + "/" + assetId);
			}
		}

		public void onSuccess() {
			if (tree != null) {
				tree.updateFilesToUpdate(false, newPath_  + "/" + assetId);
			}
		}

		/**
		 * May return null when the failed run left no asset id or no file.
		 */
		public MultiQueue.QueueItem retryItem()
		{
			return createRetryItem(catalog_, newPath_, tree);		
		}
	}
	
	/**
	 * A delayed second attempt at an update. It is built only through create, so the saved file
	 * and modified time are always set.
	 */
	public static class RetryItem extends UpdateItem
	{
		static
		{
			type_ = "retry";
		}
		
		protected long originalModifiedTime;
		protected File file;
		
		public static MultiQueue.QueueItem create(String catalog, String assetId, String newPath, Map<String, Object> attributes,
				ServerFolderTree tree, 
				long originalModifiedTime, File fileToProcess) {
			
			RetryItem result = new RetryItem(catalog, assetId, newPath, attributes, tree);
			
			result.file = fileToProcess;
			result.originalModifiedTime = originalModifiedTime;
			
			return result;
		}
		
		private RetryItem(String catalog, String assetId, String newPath,
				Map<String, Object> attributes,
				ServerFolderTree tree) {
			
			super(catalog, assetId, newPath, attributes, tree);
		}

		/**
		 * Skips the update when the file no longer exists. Either way, it clears the tree entry
		 * keyed by the asset id alone.
		 */
		protected void executeInternal() throws Exception {
			try {
				if (file.exists()) {
					super.executeInternal();
				}
			} finally {
				if (tree != null) {
					tree.updateFilesToUpdate(false, assetId);
				}
			}
			
		}
	}
	
	/**
	 * Retries an asset whose earlier cataloging hit a processing error, and marks the asset
	 * corrupt when the retry fails on an unchanged file.
	 */
	public static class UpdatePartiallyCatalogedItem extends RetryItem
	{
		static
		{
			type_ = "update partially cataloged";
		}
		
		private UpdatePartiallyCatalogedItem(String catalog, String assetId, String newPath, Map<String, Object> attributes, ServerFolderTree tree) {
			super(catalog, assetId, newPath, attributes, tree);
		}
		
		public static MultiQueue.QueueItem create(String catalog, String assetId, String newPath, Map<String, Object> attributes,
				ServerFolderTree tree, 
				long originalModifiedTime, File fileToProcess) {
			
			UpdatePartiallyCatalogedItem result = new UpdatePartiallyCatalogedItem(catalog, assetId, newPath, attributes, tree);
			
			result.file = fileToProcess;
			result.originalModifiedTime = originalModifiedTime;
			
			return result;
		}
		
		protected void executeInternal() throws Exception
		{
			// determine if a previous cataloging error had been found
			Set<String> fields = new HashSet<String>();
			fields.add("FullyCataloged");
			// Only the FullyCataloged field is requested from the search index for this check.
			Asset asset = ElasticSearchServer.getAssetById(catalog_, assetId, fields, null);
			String sPartiallyCataloged = asset.getSingleValueForName("FullyCataloged");
			
			// FullyCataloged = 0 means there is nothing left to retry
			if ("0".equals(sPartiallyCataloged))
			{
				return;
			}
			
			// now delegate to the retry
			try {
				super.executeInternal();
			} catch (Exception e) {
				// if the original file has changed, that will fix this error and will be marked for the next pass
				// if the original hasn't changed, save off the error we are storing in the original asset
				if (file.lastModified() == originalModifiedTime) {
					// Reached only when the file's modified time still equals the one saved before
					// the first attempt. The exception is not rethrown: the marks are written and
					// the retry period is set to 0.
					Map<String, String>nvps = new HashMap<String, String>();
					nvps.put("CorruptFile", "1");
					nvps.put("FullyCataloged", "0");

					ElasticSearchServer.updateAsset(catalog_, String.valueOf(assetId), nvps);
					this.setRetryPeriod(0);
				}
			}
		}
		
	}
	
	/**
	 * Catalogs a new file for autosync or for a job, skipping the work once the license asset cap
	 * is reached.
	 */
	public static class AddItem extends MediaEngineItem
	{
		final private static Logger log = LoggerFactory.getLogger(AddItem.class);
		public static final String type_ = "autosync add";
		public String type() { return type_; }
		String catalog_;
		String path_;

		ServerFolderTree tree;
		protected JobProcessor job;

		public AddItem(String catalog, String path, Map<String,Object> attributes, ServerFolderTree tree, JobProcessor job)
		{
			catalog_ = catalog;
			path_ = path;
			attributes_ = attributes;
			this.tree = tree;
			this.job = job;
		}
		
		/**
		 * If the cap check throws, the error is logged and assetCapReached keeps its previous
		 * value, which is false for a new item. When the cap is reached, the job (if any) records
		 * the path as an assetCapReached detail and counts a file error. onSuccess is not called
		 * in that case, so the tree entry set in onAddToQueue stays.
		 */
		public void execute()
		{
			log.debug("AddItem: adding item at path [" + path_ + "] to catalog [" + catalog_ + "]");
			
			// Skip this item if the asset cap has been reached
			try {
				assetCapReached = LicenseUtils.isAssetCapReached();
				} catch (Exception e) {
					log.error("error checking isAssetCapReached", e);
				}

				if (assetCapReached) {
	    			log.warn("Items can no longer be added because the maximum number of total assets has been reached.");
					if (job != null) {
						job.addExtendedDetail(JobProcessor.ExtendedDetail.assetCapReached, path_);
						job.incrementFilesWithErrors();
						}
				} else {
					this.executeWithMediaEngine("AddItem.execute");
				}
		}

		protected void executeInternal() throws Exception
		{	
						// internalPath is the path the cataloger records. It starts as the queued
						// path and is replaced by the vault tree location when one is given.
						String internalPath = path_;
						File vaultContent = null;

						Cataloger cataloger = CatalogerPool.catalogerForCatalog(catalog_);
						
						Map<String, List<String>> ingestMetadata = null;
						String username = null;
						
						if (attributes_ != null) {
							Object o = attributes_.get(kUsername);
							if (o != null) {
							  username = o.toString();
							  cataloger.setUsername(username);
							}
							
							o = attributes_.get((kVaultTreeLocation));
							if (o != null) {
								internalPath = o.toString();
								vaultContent = new File(path_);
							}	
							
							o = attributes_.get(kIngestMetadata);
							if (o != null) {
								ingestMetadata = (Map<String, List<String>>) o;
							}
						}
						
						try {
							// neverUpdate leaves an existing record for the path untouched; the
							// resulting DuplicateFile fault is logged only at debug level.
							assetId = cataloger.catalogAsset(internalPath, vaultContent, Cataloger.EHandleExistence.neverUpdate, true);
							
							if (ingestMetadata != null) {
								// Ingest changes are applied under a non-authenticated session for
								// the username attribute, which stays null when no username was
								// given.
								String sessionId = SessionFactory.getInstance().getNonAuthenticatedSession(username);
								SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
								IngestUtils.setupIngestChanges(ingestMetadata, assetId, cataloger, session, catalog_);
							}
							
						} catch (DamEspException e) {
						  // DuplicateFile, ItemNotFound and ItemExcluded end the add quietly. In
						  // those cases assetId keeps its earlier value (null for a new item), so
						  // no preview is queued. Other fault codes are rethrown to
						  // executeWithMediaEngine.
						  if (FaultCode.DuplicateFile.equals(e.getFaultCode())) {
								log.debug("AddItem: asset at path [" + path_ + "] already cataloged. Details: " + e.getMessage());
							} else if (FaultCode.ItemNotFound.equals(e.getFaultCode())) {
								log.debug("AddItem: file at path [" + path_ + "] not found.");
							} else if (FaultCode.ItemExcluded.equals(e.getFaultCode())) {
								//Do Nothing. 
							} else {
							  log.error("AddItem: unexpected fault code: " + e.getFaultCode(), e);
							  throw e;
							}
						} catch (Exception e) {
						  log.error("AddItem: unexpected exception", e);
						  // rethrow to drop through and retry if configured
						  throw e;
						} finally {
							// save for error handling
							startingFileModifiedTime = cataloger.getOriginalModifiedTime();
							fileToProcess = cataloger.getFileToProcess();						

							// Returned in the finally block, so the pool gets the cataloger back
							// on every path out of the try.
							CatalogerPool.returnCataloger(cataloger);
							
							// remove the item from the filesToIgnore list if it still exists
							ImplementationUtils.updateIgnoreListForFile(path_, false);
						}
						
						// Queues a preview only when cataloging produced an id and the path's
						// extension can be transcoded.
						if (assetId != null && MediaTypes.isExtensionSupportedForTranscode(ManagerUtils.getExtension(path_))) {
							AssetProcessingEngine.instance().addItem("Video Preview Queue", new CreateVideoPreviewItem(catalog_, assetId));
						}

		}

		public String hashId() { return type() + "\t" + catalog_ + "\t" + path_; }

		/**
		 * Marks path_ as pending in the tree's add set; onSuccess clears it unless the cap was
		 * reached.
		 */
		public void onAddToQueue() {
			if (tree != null) {
				tree.updateFilesToAdd(true, path_);
			}
		}
		
		public void onSuccess() {
			// don't update if the asset cap has been reached
			if (tree != null && !assetCapReached) {
				tree.updateFilesToAdd(false, path_);
			}
		}
		
		public MultiQueue.QueueItem retryItem()
		{
			return createRetryItem(catalog_, path_, tree);		
		}
		
		/**
		 * Set by execute and read by onSuccess.
		 */
		boolean assetCapReached = false;
	}

	/**
	 * Deletes every catalog asset whose Path equals the queued path, then clears the path from the
	 * tree's delete set.
	 */
	public static class RemoveItem extends MultiQueue.QueueItem
	{
		final private static Logger log = LoggerFactory.getLogger(RemoveItem.class);
		public static final String type_ = "autosync remove";
		public String type() { return type_; }
		String catalog_;
		String path_;

		ServerFolderTree tree;

		public void execute()
		{
			log.debug("RemoveItem: removing item with path [" + path_ + "] from catalog [" + catalog_ + "]");
			
			// Construct query to locate assets with matching path.
			AssetQuery query = new AssetQuery();
			AssetQueryTerm qt = new AssetQueryTerm();
			query.setQueryTerm(qt);
			qt.setOperator(QueryOperator.equalValue);
			qt.setValues(new String[] {path_});
			qt.setFieldName("Path");
			SortOptions so = new SortOptions(); 
			query.setSortOptions(so);
			so.setSortFieldName("Path");
			so.setSortOrderAscending(true);

			// Remove catalog items matching query.
			try
			{
				// The call is given no session, so its session check is turned off before
				// invoking. The tree entry is cleared only if invoke returns normally.
				RemoveAssetsFromCatalog methodImp = new RemoveAssetsFromCatalog(null, catalog_, query, false);
				methodImp.setCheckSession(false);
				methodImp.invoke();
				if (tree != null) {
					tree.updateFilesToDelete(false, path_);
				}
			}
			catch(Exception e)
			{ 
				log.error("unable to remove asset " + this.hashId(), e); 
			}
		}

		public RemoveItem(String catalog, String path, ServerFolderTree tree)
		{
			catalog_ = catalog;
			path_ = path;
			this.tree = tree;
		}

		public String hashId() { return type() + "\t" + catalog_ + "\t" + path_; }
		public void onAddToQueue() {
			if (tree != null) {
				tree.updateFilesToDelete(true, path_);
			}
		}
	}

	/**
	 * Its execute only waits delay_ seconds, when delay_ is positive, and does no other work.
	 */
	public static class ScanItem extends MultiQueue.QueueItem
	{
		final private static Logger log = LoggerFactory.getLogger(ScanItem.class);
		public static final String type_ = "autosync scan";
		public String type() { return type_; }
		String catalog_;
		String path_;
		int delay_;

		public void execute()
		{
			log.debug("ScanItem: requesting scan for path [" + path_ + "] in catalog [" + catalog_ + "]");
			try
			{
				if(delay_ > 0) {
					// delay_ is in seconds, so 5 gives a 5000 ms sleep. An interrupt during the
					// sleep is caught and logged.
					Thread.sleep(delay_ * 1000);
				}
			}
			catch(Exception e)
			{ 
				log.error("ScanItem: legacy server reported error.", e);
			}
		}

		public ScanItem(String catalog, String path, int delay)
		{
			catalog_ = catalog;
			path_ = path;
			delay_ = delay;
		}

		public String hashId() { return type() + "\t" + catalog_ + "\t" + path_; }
	}

	/**
	 * Builds an audio/video preview clip for one asset.
	 */
	public static class CreateVideoPreviewItem extends MultiQueue.QueueItem
	{
		final private static Logger log = LoggerFactory.getLogger(CreateVideoPreviewItem.class);
		public static final String type_ = "create video preview";
		public String type() { return type_; }

		String catalogId_;
		String assetId;

		public void execute()
		{
			log.debug("CreateVideoPreviewItem: requesting video preview creation for rid [" + assetId + "] in catalog [" + catalogId_ + "]");

			String path = null;
			Cache.CatalogInfo catalogInfo = null;

			try
			{
				catalogInfo = Cache.getCachedCatalogInfo(catalogId_);
				Set<String> fields = new HashSet<String>();
				fields.add("Path");
				fields.add("Filename");
				Asset asset = ImplementationUtils.getAssetById(catalogId_, assetId, fields);
				// acquirePathForAsset yields a path to the stored file. The finally block releases
				// that path only if it was acquired, and always unregisters the pending preview,
				// even on failure.
				path = StorageUtil.acquirePathForAsset(asset, catalogInfo, false);
				// The asset id must parse as a long; a non-numeric id throws
				// NumberFormatException, which is logged.
				MediaUtils.generateAvClip(catalogId_, path, Long.valueOf(assetId));
			}
			catch(Exception e)
			{ 
				log.error("CreateVideoPreviewItem: error in video preview create: ", e);
			}
			finally
			{
				AssetProcessingEngine.instance().unregisterPendingVideoPreview(catalogId_, assetId);
				if (path != null)
					StorageUtil.releasePath(path, catalogInfo);
			}
		}
		
		public CreateVideoPreviewItem(String catalogId, String assetId)
		{
			catalogId_ = catalogId;
			this.assetId = assetId;
		}

		public String hashId() { return type() + "\t" + catalogId_ + "\t" + assetId; }
		
		public String getCatalogId() { return catalogId_; }
	}
	
	/**
	 * Writes a file's bytes into the catalog's vault as the asset's new content.
	 */
	public static class UpdateVaultContentItem extends MultiQueue.QueueItem
	{
		private String catalogId;
		private String assetId;
		private File file;
		public static final String type_ = "update vault content";
		public String type() { return type_; }
		
		public UpdateVaultContentItem(String catalogId, String assetId, File file)
		{
			this.catalogId = catalogId;
			this.assetId = assetId;
			this.file = file;
		}

		public String hashId() { return type() + "\t" + catalogId + "\t" + assetId; }

		@Override
		public void execute()
		{
			try
			{
				// try-with-resources closes the stream before the database flag is changed.
				try(InputStream in = new FileInputStream(file))
				{
					VaultFactory.createForCatalog(catalogId).updateAssetContent(in, assetId, false);
				}
				DB db = new DB();
				// Cleared only after the vault update returns, so a failed write leaves the flag
				// set.
				db.setHasUnembeddedMetadataChanges(Long.valueOf(assetId), false);
			}
			catch (Exception e)
			{
				log.error("unable to update asset contents", e);
			}
			finally
			{
				// The cached file is released and the DB handle cleared even when the update
				// fails.
				VaultDiskCache.releaseCachedFile(file);
				DB.clearHandle();
			}
		}
	}
	
	/**
	 * Adds suggested keywords to one asset; failures are logged with the outer QueueItems logger.
	 */
	public static class SuggestKeywordsItem extends MultiQueue.QueueItem {
		private String catalogId;
		private String assetId;
		private SmartKeywordsSettings keywordSettings;
		private String username;
		private String fileExtension;
		public static final String type_ = "suggest keywords";
		public String type() { return type_; }

		public SuggestKeywordsItem(String catalogId, String assetId, SmartKeywordsSettings keywordSettings, String username, String fileExtension) {
			this.catalogId = catalogId;
			this.assetId = assetId;
			this.keywordSettings = keywordSettings;
			this.username = username;
			this.fileExtension = fileExtension;
		}

		public String hashId() { return type() + "\t" + catalogId + "\t" + assetId; }

		@Override
		public void execute() {
			try {
				KeywordSuggester.addSuggestedKeywords(catalogId, assetId, keywordSettings, username, fileExtension);
			} catch (Exception e) {
				log.error("Unable to add suggested keywords for asset " + assetId + " in catalog " + catalogId, e);
			} 
		}
	}
}
