/*
 * Ingests every non-hidden file beneath a folder into the catalog as a background job.
 * initializeGlobalState starts a daemon thread that walks the folder lazily, creates vault
 * subdirectories for folders, and hands files to AddAssets in batches of up to 1000 on a newly
 * named subqueue. doFinishJob then polls every 500 ms and publishes totals from the thread's file
 * count and the subqueue's remaining size. Polling stops once the scan has ended and the subqueue
 * is empty, or the job is cancelled; after that the subqueue is destroyed and the thread
 * interrupted.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.service.TransferStatusException;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AddAssets;
import dalveza.portfolio.util.IngestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestAssetsJobProcessor extends JobProcessor
{
	private static final 	Logger log = LoggerFactory.getLogger(IngestAssetsJobProcessor.class);
    /**
     * Set by startIngestThread; the polling in doFinishJob reads them, so it relies on
     * initializeGlobalState having run first.
     */
    public Thread ingestThread = null;
    public String runningIngestQueue = null;
	private AddPathsRunnable addPathsRunnable;

    public IngestAssetsJobProcessor(String username, String catalogId, Job job) throws Exception
    {
        super(username, catalogId, null, job, null);
    }

    @Override
    protected void initializeGlobalState() throws Exception
    {
        startIngestThread(destinationTask);
    }

	@Override
    protected void doFinishJob(Task task) throws Exception
    {
        try
        {
            // Polling ends when updateIngestProgress reports nothing left or shouldCancel is set;
            // the finally block also runs if the sleep is interrupted.
            while(updateIngestProgress() && !shouldCancel)
            {
                Thread.sleep(500);
            }
        }
        finally
        {
            AssetProcessingEngine.instance().destroySubqueue(runningIngestQueue);
            ingestThread.interrupt();
        }
    }

    /**
     * When the license cap is already reached, records it as an error and calls cancel(); it does
     * not throw.
     */
    private void assertAssetCapNotReached() throws Exception
    {
		if (LicenseUtils.isAssetCapReached())
		{
			recordAssetCapReached();
			cancel();
        }
    }

	private void recordAssetCapReached()
    {
		addExtendedDetail(JobProcessor.ExtendedDetail.assetCapReached, "");
        incrementFilesWithErrors();
    }

    private void startIngestThread(Task task) throws Exception
    {
        assertAssetCapNotReached();

		String preserve = task.valueForSetting(TaskSetting.preserveIngestPath);
		String path = task.valueForSetting(TaskSetting.ingestPath);
        String destinationPath = task.valueForSetting(TaskSetting.destinationPath);

		if (destinationPath == null)
		{
			destinationPath = ":";
		}
		// rootPath is the ingest path when preserveIngestPath is exactly 'true', and the
		// destination path otherwise. For example, preserving /data/in passes /data/in as the root
		// to AddAssets.
		String rootPath = destinationPath;

		if (preserve != null && preserve.equals("true"))
		{
			rootPath = path;
		}

		String queueName = JobProcessingUtils.generateIngestQueueName();

        addPathsRunnable = new AddPathsRunnable(catalogInfo.catalogGuid, new File(path), destinationPath, rootPath, queueName);
        ingestThread = new Thread(addPathsRunnable);
        // As a daemon, the scan thread does not keep the JVM alive on its own.
        ingestThread.setDaemon(true);
        ingestThread.start();

		runningIngestQueue = queueName;
    }

    private boolean updateIngestProgress() throws EspException
    {
		long subqueueSize = AssetProcessingEngine.instance().subqueueSize(runningIngestQueue, "autosync add");
        // totalFiles counts files queued so far. With 2500 queued and 400 still in the subqueue,
        // 2100 are reported done, and the total keeps growing while scanning continues.
        long completed = (addPathsRunnable.totalFiles - subqueueSize);

        setJobDetail(JobDetailType.totalFiles, Integer.toString(addPathsRunnable.totalFiles));
        setJobDetail(JobDetailType.currentIndex, Long.toString(completed));

        // Returns true while the scan thread runs or the subqueue still holds work.
        return (ingestThread.isAlive() || subqueueSize > 0);
    }

    private class AddPathsRunnable implements Runnable
    {
		private final File directoryToScan;
		private final String cid;
        private final String destinationPath;
        private final String rootPath;
		public String queueName;

        public AddPathsRunnable(String cid, File directoryToScan, String destinationPath, String rootPath, String queueName)
        {
			this.cid = cid;
			this.directoryToScan = directoryToScan;
            this.destinationPath = destinationPath;
            this.rootPath = rootPath;
			this.queueName = queueName;
        }

        /**
         * Written by the scan thread and read by the polling thread in updateIngestProgress.
         */
        public int totalFiles = 0;
        public final int BATCH_SIZE = 1000;

		@Override
		public void run()
        {
            Iterator<File> fileIterator = new LazyFolderIterator(directoryToScan);
            // The interrupt flag is checked between batches, not within one.
            while (!Thread.currentThread().isInterrupted() && fileIterator.hasNext())
            {
                List<String> paths = new ArrayList<>();
                for (int i = 0; fileIterator.hasNext() && i < BATCH_SIZE; ++i)
                {
                   File f = fileIterator.next();
                   // Directories are never added as assets; a failure to create one is logged, and
                   // the iterator still descends into it. Only files are checked for a leading
                   // dot, so dot-named directories are still created and walked.
                   if (f.isDirectory())
                   {
                       try
                       {
                           AddAssets.createVaultSubdirectory(cid, destinationPath, rootPath, f.getAbsolutePath());
                       }
                       catch (Exception e)
                       {
                           log.error("Could not create directory:", e);
                       }
                   }

				   else
				   {
					   if (!f.getName().startsWith(".")) // hidden file, ignore
					   {
						   paths.add(f.getAbsolutePath());
						   totalFiles++;
			           }
		           }
                }

				// A batch holding only directories or hidden files is skipped, and the outer loop
				// re-checks hasNext to continue.
				if (paths.size() == 0)
				{
					continue;
				}

				Map<String, List<String>> ingestMetadata = null;
				// Ingest metadata is rebuilt for every batch from the ingestMetadata setting of
				// each ingestAssets task. If several match, the last one set wins, and a
				// TransferStatusException leaves any earlier result in place.
				for (Task task : job.getTasks())
				{
					if (task.getType() == TaskType.ingestAssets)
					{
						for (Attribute attribute : task.getSettings())
						{
							if (attribute.getName().equals(TaskSetting.ingestMetadata.name()))
							{
								String sessionId = SessionFactory.getInstance().getNonAuthenticatedSession(username);
								try
								{
									ingestMetadata = IngestUtils.setupIngestFields(sessionId, cid, attribute.getValue());
								}
								catch (TransferStatusException e)
								{
									log.error("Exception ingesting asset metadata: ", e);
								}
							}
						}
					}
				}

                try
                {
                    // A failure here loses this batch only; scanning moves on to the next.
                    AddAssets.addAssetsAsynchronously(username, cid, destinationPath, paths.toArray(new String[paths.size()]), rootPath, queueName, ingestMetadata, IngestAssetsJobProcessor.this);
                }
                catch (Exception e)
                {
                    log.error("Could not add assets by path:", e);
                }
                log.info("Added batch of " + paths.size() + " assets.");
            }
            log.info("Done ingesting. Total of " + totalFiles + " found.");
        }
    }

	/**
	 * Walks a folder depth-first, returning each directory before its contents. For a root holding
	 * folder a (containing x) and file b, it yields a, a/x, b, in whatever order listFiles gives.
	 */
	public static class LazyFolderIterator implements Iterator<File>
    {
		private File[] children = null;
        private LazyFolderIterator subfolder = null;
        private int index = -1;

        public LazyFolderIterator(File root)
        {
            // listFiles returns null when root is not a readable directory, which makes the
            // iterator empty.
            children = root.listFiles();
        }

        @Override
        public boolean hasNext()
        {
            boolean result = false;
            if (children != null)
            {
                // An exhausted subfolder is dropped only here, so callers must call hasNext before
                // each next; otherwise next would still delegate to the spent subfolder and throw
                // NoSuchElementException.
                if (subfolder != null)
                {
                    result = subfolder.hasNext();
                    if (!result)
                        subfolder = null;
                }
                if (!result)
                {
                    result = index + 1 < children.length;
                }
            }
            return result;
        }

        @Override
        public File next()
        {
            File result = null;

            if (subfolder != null)
            {
                result = subfolder.next();
            }
            else if (children != null && ++index < children.length)
            {
                result = children[index];
                if (result.isDirectory())
                    subfolder = new LazyFolderIterator(result);
            }
            else
                throw new NoSuchElementException();

            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("can't do this because there is no underlying structure :-)");
        }
    }
}
