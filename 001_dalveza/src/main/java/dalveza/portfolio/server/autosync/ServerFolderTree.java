/*
 * Keeps an in-memory tree of folders and files, each kept in name order by a filesystem collator.
 * Each folder node holds a modification time per file, its child nodes, a flag word and three
 * counters. When a counter goes from 0 to 1 it sets a sync-status bit, and when it drops back to 0
 * it clears that bit; each such flip bumps the status change number on the tree's Root. Root adds
 * operations on slash-separated relative paths that walk or create intermediate folders under its
 * read or write lock, and it keeps the change numbers. Root can also merge flags from another tree
 * and prune folders that another tree lacks, and a static helper compares two trees recursively
 * into add, delete and modify changes.
 */
package dalveza.portfolio.server.autosync;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.util.PortfolioPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each node's rootTree points at the Root whose status change number and logger it uses; nodes
 * made by addSubtree get their parent's rootTree.
 */
public class ServerFolderTree
{
	/**
	 * Only the modification time is kept, and it is compared by equality to decide whether a file
	 * changed.
	 */
	public static class FileInfo
	{
		public long modified;		
	}
	
	public static final char kSeparator = '/';
	
    /**
     * Created lazily by addFile, so it stays null until the first file is added and the getters
     * below return null rather than an empty set.
     */
    protected Map<String, FileInfo> files;

	/**
	 * Also created lazily; because it is a TreeMap built on FILESYSTEM_COLLATOR, lookups, removals
	 * and iteration order follow that collator rather than plain String equality.
	 */
	protected Map<String, ServerFolderTree> subfolders;
	/**
	 * Folder.kFlag_* bits; three of them mirror the syncStats counters, while the others arrive
	 * through setFlags or a flag merge.
	 */
	private long flags = 0;
	/**
	 * Reference counts indexed by the kStats_* constants: pending adds, files missing on disk, and
	 * modified files.
	 */
	protected int[] syncStats = new int[] { 0, 0, 0 };
	
	private static final int kStats_FilesToAdd = 0;
	private static final int kStats_FilesToDelete = 1;
	private static final int kStats_FilesToUpdate = 2;	
	
	protected Root rootTree;
	
	public ServerFolderTree(Root rootTree)
	{
	    super();
	    this.rootTree = rootTree;
	}

	/**
	 * A non-null subtree replaces any child already stored under that name. A null subtree reuses
	 * the existing child, or else creates an empty node sharing this node's rootTree. The returned
	 * node is the one now stored, and a passed-in subtree keeps its own rootTree.
	 */
	public ServerFolderTree addSubtree(String name, ServerFolderTree subtree)
	{
		ServerFolderTree result = subtree;
		if (subfolders == null)
		{
			subfolders = new TreeMap<String, ServerFolderTree>(FileUtils.FILESYSTEM_COLLATOR);
		}
		ServerFolderTree existingSubtree = subfolders.get(name);
		if (result == null) result = existingSubtree;
		if (result == null)
		{
			result = new ServerFolderTree(this.rootTree);
		}
		subfolders.put(name, result);
		return result;
	}
	
	/**
	 * Acts as a reference count per bit: index 1 maps to FilesMissingOnDisk, index 2 to
	 * FilesModified, and otherwise FilesToAdd. For example, two increments take the count 0→1→2,
	 * and only the first sets the bit; two decrements take it 2→1→0, and only the last clears it.
	 * The method synchronizes on this node only, while the change number lives on the root.
	 */
	private synchronized void updateSyncStats(int index, boolean increment, String logToken)
	{
		int flag = Folder.kFlag_FilesToAdd;
		if (index == kStats_FilesToDelete)
		{
			flag = Folder.kFlag_FilesMissingOnDisk;
		}
		else if (index == kStats_FilesToUpdate)
		{
			flag = Folder.kFlag_FilesModified;
		}
		long oldFlags = this.flags;
		if (increment)
		{
			++syncStats[index];
			if (syncStats[index] == 1) 
			{ 
				flags |= flag; 
				incrementStatusChangeNumber();
				log(1, "status increment " + oldFlags + "-->" + flags + " for " + logToken);
			}
		}
		else
		{
			// A decrement at zero is ignored, so the count never goes negative and the bit is not
			// cleared twice.
			if (syncStats[index] > 0)
			{
				--syncStats[index];
				if (syncStats[index] == 0)
				{
					flags &= ~flag;
					incrementStatusChangeNumber();
					log(1, "status decrement " + oldFlags + "-->" + flags + " for " + logToken);
				}
					
			}
		}
	}		

	public void updateFilesToAdd(boolean increment, String logToken)
	{
		updateSyncStats(kStats_FilesToAdd, increment, logToken);
	}
	
	public void updateFilesToDelete(boolean increment, String logToken)
	{
		updateSyncStats(kStats_FilesToDelete, increment, logToken);
	}
	
	public void updateFilesToUpdate(boolean increment, String logToken)
	{
		updateSyncStats(kStats_FilesToUpdate, increment, logToken);
	}

	/**
	 * Non-root nodes forward the call to their Root, which overrides it to do the counting; a node
	 * with no rootTree counts nothing.
	 */
	public void incrementStatusChangeNumber()
	{
		if (rootTree != null)
		{
			rootTree.incrementStatusChangeNumber();
		}
	}
	
	public ServerFolderTree addSubfolder(String name)
	{
		return addSubtree(name, null);
	}
	
	public long getFlags() { return flags; }
	public void setFlags(long f)
	{
	    flags = f;
	}
	public boolean isCompletelyScanned()
	{
		// A clear IncompletelyScanned bit means the folder was fully scanned.
		return (flags & Folder.kFlag_IncompletelyScanned) == 0;
	}
	public boolean isAvailable()
	{
		// Either the Unavailable bit or the Error bit makes the folder count as unavailable.
		return (flags & (Folder.kFlag_Unavailable | Folder.kFlag_Error)) == 0;
	}

	
	/**
	 * Like the getters below, this returns a live view of the backing TreeMap, so changes through
	 * it change the tree; it returns null if the map was never created.
	 */
	public Set<String> getFoldernames()
	{
		if (subfolders != null)
		{
			return subfolders.keySet();
		}
		return null;
	}
	
    public Set<Map.Entry<String, ServerFolderTree>> getSubfolders()
    {
        if (subfolders != null)
        {
            return subfolders.entrySet();
        }
        return null;
    }
	
	public Set<String> getFilenames()
	{
		if (files != null)
		{
			return files.keySet();
		}
		return null;
	}
	
	public FileInfo getFileInfo(String filename)
	{
		if (files != null)
		{
			return files.get(filename);
		}
		return null;
	}
	
	public Set<Map.Entry<String, FileInfo>> getFiles()
	{
		if (files != null)
		{
			return files.entrySet();
		}
		return null;
	}


	
	public void removeSubfolder(String name)
	{
		if (subfolders != null)
		{
			subfolders.remove(name);
		}
	}

	public ServerFolderTree getSubfolder(String name)
	{
		if (subfolders == null) return null;
		return subfolders.get(name);
	}
	
	public void addFile(String name, FileInfo info)
	{
		if (files == null)
		{
			files = new TreeMap<String, FileInfo>(FileUtils.FILESYSTEM_COLLATOR);
		}
		files.put(name, info);
	}
	
	/**
	 * The result is judged by the value remove returns, so a file stored with a null FileInfo is
	 * removed but reports false.
	 */
	public boolean removeFile(String name)
	{
		if (files != null)
		{
			return null != files.remove(name);
		}
		return false;
	}
	
	public FileInfo getFile(String name)
	{
		if (files == null) return null;
		return files.get(name);
	}
	
	/**
	 * Uses the root's logger and stays silent until a logger has been set.
	 */
	private void log(int flags, String msg)
	{
	    if (rootTree.logger != null)
	    {
	        rootTree.logger.log(flags, msg);
	    }
	}
	
	//
	// Flags marking a folder as incompletely scanned or unavailable
	//
	public static final int kNativeAgentFlagsMask = (Folder.kFlag_IncompletelyScanned | Folder.kFlag_Unavailable);
	
	//
	// Flags that are used to mark the sync status of the folder (files to add, missing on disk, modified).
	//
	public static final int kAddDeleteModifyFlagsMask = Folder.kFlag_FilesToAdd | Folder.kFlag_FilesMissingOnDisk | Folder.kFlag_FilesModified;	
	
	//
	// Special version of ServerFolderTree for root of tree, also keeps track of change numbers.
	// Adds convenience routines for tree traversal.
	//
	public static class Root extends ServerFolderTree
	{
	    /**
	     * Opaque string that is only stored and returned here.
	     */
	    private String versionGuid;
	    /**
	     * Set at construction, by its setter, or by copyChangeNumbersFrom; nothing in this class
	     * increments it.
	     */
	    private int changeNumber;
	    private int structureChangeNumber;
	    /**
	     * Bumped whenever a sync bit flips anywhere under this root, and by clearSubfolderStatus
	     * when it changes any flags.
	     */
	    private int statusChangeNumber = 0;
		
		private AutoSyncLogger logger = null;
		
		/**
		 * Guards the path-based operations below; lockForReading and unlockForReading let callers
		 * hold the read lock while they traverse the tree themselves.
		 */
		private ReadWriteLock rwlock = new ReentrantReadWriteLock();
		
		/**
		 * super(null) leaves rootTree unset, so it is pointed at this node right away, which lets
		 * log and status counting resolve to this root.
		 */
		public Root(int changeNumber)
		{
			super(null);
			this.rootTree = this;
			this.changeNumber = changeNumber;
		}

		/**
		 * A non-Root node is wrapped in a new Root that shares, rather than copies, its files map,
		 * subfolders map and syncStats array, so edits through either object show in both. Flags,
		 * change numbers and the lock start fresh, and the shared children keep their old
		 * rootTree.
		 */
		public static Root serverFolderTreeToRoot(ServerFolderTree tree)
		{
		    Root result = null;
		    if (tree instanceof Root)
		    {
		        result = (Root)tree;
		    }
		    else
		    {
		        result = new Root(0);
		        result.rootTree      = tree.rootTree;
		        result.files         = tree.files;
		        result.subfolders    = tree.subfolders;
		        result.syncStats     = tree.syncStats;
		    }
		    return result;
		}
		
		protected void setLogger(AutoSyncLogger logger)
		{
			this.logger = logger;
		}
		
		public int getChangeNumber()
		{
		    return changeNumber;
		}
		public void setChangeNumber(int cn)
		{
		    changeNumber = cn;
		}
	    public int getStructureChangeNumber()
	    {
	        return structureChangeNumber;
	    }
	    public void setStructureChangeNumber(int cn)
	    {
	        structureChangeNumber = cn;
	    }
	    
	    public void incrementStructureChangeNumber()
	    {
	        ++structureChangeNumber;
	    }
	    
	    public int getStatusChangeNumber()
	    {
	        return statusChangeNumber;
	    }
	    
	    /**
	     * Adds the two counters, so a change of either kind raises the value; for example,
	     * structure 3 plus status 5 gives 8.
	     */
	    public int getChangeNumberForClient()
	    {
	        return structureChangeNumber + statusChangeNumber;
	    }
	    
	    /**
	     * Copies only the three counters; versionGuid and the tree contents are left alone.
	     */
	    public void copyChangeNumbersFrom(Root source)
	    {
	        structureChangeNumber = source.getStructureChangeNumber();
	        statusChangeNumber    = source.getStatusChangeNumber();
	        changeNumber          = source.getChangeNumber();
	    }
	    
	    @Override
	    public synchronized void incrementStatusChangeNumber()
	    {
	        ++statusChangeNumber;
	    }
	    
	    public String getVersionGuid()
	    {
	        return versionGuid;
	    }
	    public void setVersionGuid(String versionGuid)
	    {
	        this.versionGuid = versionGuid;
	    }
	    
	    public void lockForReading()
	    {
	        rwlock.readLock().lock();
	    }
	    public void unlockForReading()
	    {
	        rwlock.readLock().unlock();
	    }
	    
		// path is relative; a single leading slash is skipped
		private ServerFolderTree getParentFolderWithRelativePath(String path, boolean create, boolean[] didCreate)
		{
		    // Walks every segment except the last and returns the folder that would contain it.
		    // For example, "a/b/c.txt" takes "a", then "b", then finds no slash in "c.txt" and
		    // returns node b; a single segment like "x" returns this root. It returns null for a
		    // null path, for an empty path after one leading slash is stripped, for an empty
		    // segment, or for a missing folder when create is false. When create is true, missing
		    // folders are added and didCreate[0] is set.
		    if (didCreate != null)
		        didCreate[0] = false;
		    
			if (path == null) return null;
			ServerFolderTree tree = this;
			if (path.startsWith("/"))
			{
				path = path.substring(1);
			}
			if (path.length() == 0) return null;
			while (true)
			{
				int pos = path.indexOf(kSeparator);
				// A slash at position 0 means an empty segment, as in "a//b" after "a" is
				// consumed.
				if (pos == 0)
				{
					return null;
				}
				if (pos == -1)
				{
					// we've found the parent folder of path
					return tree;
				}
				// get name of subfolder
				String name = path.substring(0, pos);
				path = path.substring(pos + 1);
				// see if it exists in tree
				ServerFolderTree sub = tree.getSubfolder(name);
				if (sub == null)
				{
					if (create)
					{
					    if (null != didCreate)
					        didCreate[0] = true;
					    
						sub = tree.addSubfolder(name);
					}
					else
					{
						return null;
					}
				}
				tree = sub;
			}
		}
		
		// remove a leading slash, throw exception if a leading, trailing or double slash remains
		private String normalizeRelativePath(String path) throws Exception
		{
			// "/" and "" both normalize to "", which getFolderWithRelativePath maps to the root
			// itself; "//a", "a//b" and "a/" all throw.
			if (path == null) throw new Exception("null relative path");
			if (path.startsWith("/")) path = path.substring(1);
			if (path.startsWith("/") || path.contains("//") || path.endsWith("/"))
			{
				throw new Exception("bad relative path " + path);
			}
			return path;
		}
		
		/**
		 * Returns the text after the last slash, or the whole path when there is no slash.
		 */
		private String filenameFromRelativePath(String path)
		{
			String name = path;
			int pos = name.lastIndexOf('/');
			if (pos != -1)
			{
				name = name.substring(pos + 1);
			}
			return name;		
		}
		
		/**
		 * Does no normalizing and takes no lock, so callers here normalize the path and hold
		 * rwlock first.
		 */
		public ServerFolderTree getFolderWithRelativePath(String path)
		{
			if (path.isEmpty()) return this;
			ServerFolderTree subtree = getParentFolderWithRelativePath(path, false, null);
			if (subtree != null)
			{
				String name = filenameFromRelativePath(path);
				subtree  = subtree.getSubfolder(name);
			}
			// Re-points only the found node, not its descendants, at this root, so a node grafted
			// in from elsewhere then reports status here.
			if (subtree != null)
			    subtree.rootTree = this.rootTree;
			
			return subtree;
		}	    		
		
        /**
         * Keeps every bit except Error, Unavailable and the three sync-status bits, so
         * IncompletelyScanned, for one, survives a clear.
         */
        private static final int kClearFlagsMask = ~(Folder.kFlag_Error |
                Folder.kFlag_FilesMissingOnDisk |
                Folder.kFlag_FilesModified |
                Folder.kFlag_FilesToAdd |
                Folder.kFlag_Unavailable);

        /**
         * Zeroes the counters and clears the masked bits on this node and every descendant. It
         * returns true only if some node's flags actually changed, since zeroing counters whose
         * bits were already clear does not count. The caller bumps the change number once for the
         * whole subtree.
         */
        private static boolean recursivelyClearStatus(ServerFolderTree tree)
        {
            boolean result = false;
            for (int i = 0; i < tree.syncStats.length; ++i)
            {
                tree.syncStats[i] = 0;
            }
            long oldFlags = tree.flags;
            tree.flags &= kClearFlagsMask;
            if (oldFlags != tree.flags)
            	result = true;
            if (tree.subfolders != null)
            {
                for (Map.Entry<String,ServerFolderTree> entry : tree.subfolders.entrySet())
                {
                    if (recursivelyClearStatus(entry.getValue()))
                    {
                    	result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Takes only the read lock because the folder structure does not change. It synchronizes
         * on the root, which is the monitor Root.incrementStatusChangeNumber uses. A path that
         * resolves to no folder throws, and "" clears the whole tree.
         */
        public boolean clearSubfolderStatus(String path) throws Exception
        {
        	boolean result = false;
            rwlock.readLock().lock();
            try
            {
                path = normalizeRelativePath(path);
                ServerFolderTree tree = getFolderWithRelativePath(path);
                if (tree == null)
                {
                    throw new Exception("ServerFolderTree.clearSubfolderStatus: bad path " + path);
                }
                synchronized (this)
                {
                    if (recursivelyClearStatus(tree))
                    {
                    	result = true;
                    	incrementStatusChangeNumber();
                    }
                }
            }
            finally
            {
                rwlock.readLock().unlock();
            }
            return result;
        }

		/**
		 * Holds the write lock even though it only reads. It returns null when any folder on the
		 * path or the file itself is missing.
		 */
		public FileInfo getFileInfoWithRelativePath(String path) throws Exception
		{
			FileInfo fileInfo = null;
			rwlock.writeLock().lock();
			try
			{
    			path = normalizeRelativePath(path);
    			ServerFolderTree tree = getParentFolderWithRelativePath(path, false, null);
    			if (tree != null)
    			{
    				String name = path;
    				int pos = name.lastIndexOf(kSeparator);
    				if (pos != -1)
    				{
    					name = name.substring(pos + 1);
    				}
    				fileInfo = tree.getFile(name);
    			}
			}
			finally
			{
			    rwlock.writeLock().unlock();
			}
			return fileInfo;
		}
		
		/**
		 * Creates any missing intermediate folders and always stores info, overwriting an existing
		 * entry. It returns false when the file already existed and info is null or has the same
		 * time; for example, an existing 100 replaced by 100 gives false, while 200 gives true, as
		 * does a new name.
		 */
		public boolean addFileWithRelativePath(String path, FileInfo info) throws Exception
		{
			boolean result = true;
			rwlock.writeLock().lock();
			try
			{
				path = normalizeRelativePath(path);
				ServerFolderTree tree = getParentFolderWithRelativePath(path, true, null);
				// A null parent here means the path was empty after normalizing.
				if (tree == null)
				{
					throw new Exception("ServerFolderTree.addFileWithRelativePath: bad path " + path);
				}
				String name = path;
				int pos = name.lastIndexOf(kSeparator);
				if (pos != -1)
				{
					name = name.substring(pos + 1);
				}
				FileInfo oldinfo = tree.getFile(name);

				if ((oldinfo != null) && ((info == null) || (oldinfo.modified == info.modified)))
				{
					result = false;
				}
				tree.addFile(name,info);
			}
			finally
			{
			    rwlock.writeLock().unlock();
			}
			return result;
		}
		
		/**
		 * Unlike the add methods, this never creates folders; a missing parent chain simply yields
		 * false.
		 */
		public boolean removeFileWithRelativePath(String path) throws Exception
		{
            rwlock.writeLock().lock();
            try
            {
				path = normalizeRelativePath(path);
				ServerFolderTree tree = getParentFolderWithRelativePath(path, false, null);
				if (tree == null)
				{
					return false;
				}
				return tree.removeFile(filenameFromRelativePath(path));
            }
            finally
            {
                rwlock.writeLock().unlock();
            }
		}
		
		/**
		 * Creates intermediate folders as needed and returns false when the final folder already
		 * existed.
		 */
		public boolean addFolderWithRelativePath(String path) throws Exception
		{
			boolean result = true;
            rwlock.writeLock().lock();
            try
            {
            	path = normalizeRelativePath(path);
    			ServerFolderTree tree = getParentFolderWithRelativePath(path, true, null);
    			if (tree != null)
    			{
    				String name = filenameFromRelativePath(path);
    				if (tree.getSubfolder(name) != null)
    				{
    					result = false;
    				}
    				else
    				{    	
    					tree.addSubfolder(filenameFromRelativePath(path));
    				}
    			}
            }
            finally
            {
                rwlock.writeLock().unlock();
            }
			return result;
		}
		
		/**
		 * Expects the caller to hold the write lock. It returns the detached subtree with its
		 * contents intact, or null when there is nothing at that path.
		 */
		private ServerFolderTree removeFolderWithRelativePathNoLock(String path) throws Exception
		{
			ServerFolderTree result = null;
			path = normalizeRelativePath(path);
				ServerFolderTree parent = getParentFolderWithRelativePath(path, false, null);
				if (parent != null)
				{
					String name = filenameFromRelativePath(path);
					result = parent.getSubfolder(name);
					if (result != null)
					{
						parent.removeSubfolder(name);
					}
				}
			return result;
		}
		
		/**
		 * Expects the caller to hold the write lock; whatever already sits at the destination name
		 * is replaced by subtree.
		 */
		private void addSubtreeWithRelativePathNoLock(String path, ServerFolderTree subtree) throws Exception
		{
			path = normalizeRelativePath(path);
			ServerFolderTree tree = getParentFolderWithRelativePath(path, true, null);
			if (tree != null)
			{
				String name = filenameFromRelativePath(path);
				tree.addSubtree(name, subtree);
			}
		}
		
		public void addSubtreeWithRelativePath(String path, ServerFolderTree subtree) throws Exception
		{
            rwlock.writeLock().lock();
            try
            {
            	addSubtreeWithRelativePathNoLock(path, subtree);
            }
            finally
            {
                rwlock.writeLock().unlock();
            }
		}
		
		/**
		 * Detaching and re-attaching under one write lock means no reader sees the folder in both
		 * places or in neither. If the source is missing, nothing happens, and the moved node
		 * keeps its files, flags and counters.
		 */
		public void moveSubfolderWithRelativePath(String sourcePath, String destinationPath) throws Exception
		{
            rwlock.writeLock().lock();
            try
            {
				ServerFolderTree subtree = removeFolderWithRelativePathNoLock(sourcePath);
				if (subtree != null)
				{
					addSubtreeWithRelativePathNoLock(destinationPath, subtree);
				}
            }
            finally
            {
                rwlock.writeLock().unlock();
            }			
		}
		
		public ServerFolderTree removeFolderWithRelativePath(String path) throws Exception
		{
            rwlock.writeLock().lock();
            try
            {
            	return removeFolderWithRelativePathNoLock(path);
            }
            finally
            {
                rwlock.writeLock().unlock();
            }			
		}
		
		/**
		 * Finds the folder at the given path under the read lock and merges the source tree's
		 * masked flags into it. When any folder's flags changed, the structure change number is
		 * raised so clients can see the difference.
		 */
		public boolean mergeFlags(String relativePathToSourceTree, ServerFolderTree sourceSubTree, long mask)
		{
			boolean result = false;
			rwlock.readLock().lock();
			try
			{
				ServerFolderTree destinationTree = getFolderWithRelativePath(relativePathToSourceTree);
				if (destinationTree != null)
				{
					result = mergeFlagsRecursively(sourceSubTree, destinationTree, mask);
				}
				if (result)
				{
					incrementStructureChangeNumber();
				}
			}
			finally
			{
				rwlock.readLock().unlock();
			}
			if (result)
			{
				// update the structure change number under the write lock
				rwlock.writeLock().lock();
				incrementStructureChangeNumber();
				rwlock.writeLock().unlock();
			}
			return result;
		}
		
		/**
		 * Only ORs source bits into the destination and never clears any. For example, with a mask
		 * of Unavailable|IncompletelyScanned, a source with Unavailable and a destination with
		 * IncompletelyScanned leave the destination with both bits and a result of true. Only
		 * subfolders present in both trees are visited.
		 */
		private static boolean mergeFlagsRecursively(ServerFolderTree src, ServerFolderTree dest, long mask)
		{
			boolean result = false;
			
			long sourceFlags = src.getFlags() & mask;
			long destFlags   = dest.getFlags() & mask;
			
			if (sourceFlags != destFlags)
			{
				dest.setFlags(dest.getFlags() | sourceFlags);
				result = true;
			}
			
			Set<Map.Entry<String,ServerFolderTree>> subfolders = src.getSubfolders();
			if (null != subfolders)
			{
				for (Map.Entry<String,ServerFolderTree> entry : subfolders)
				{
					String srcSubfolderName = entry.getKey();
					ServerFolderTree nextSrcTree  = entry.getValue();
					ServerFolderTree nextDestTree = dest.getSubfolder(srcSubfolderName);
					if (null != nextDestTree)
					{
						if (mergeFlagsRecursively(nextSrcTree, nextDestTree, mask))
						{
							result = true;
						}
					}
				}
			}	
			return result;
		}
		
		/**
		 * Resolves the destination folder under the write lock, since pruning removes nodes; an
		 * unknown path returns false.
		 */
		public boolean pruneFoldersWithTree(String relativePathToSourceTree, ServerFolderTree sourceSubTree)
		{
			boolean result = false;
			rwlock.writeLock().lock();
			try
			{
				ServerFolderTree destinationTree = getFolderWithRelativePath(relativePathToSourceTree);
				if (destinationTree != null)
				{
					result = destinationTree.pruneFoldersWithTree(sourceSubTree);
				}
			}
			finally
			{
				rwlock.writeLock().unlock();
			}
			return result;
		}
		
	}
	
	/**
	 * Returns the names in possiblyMissing that authority lacks, tested with authority's own key
	 * lookup. A null authority yields null rather than an empty set, and callers treat that as
	 * "all missing".
	 */
	private static Set<String> getMissingFolders(Map<String, ServerFolderTree> possiblyMissing, Map<String, ServerFolderTree> authority)
	{
		Set<String> result = null;
		if (authority != null)
		{
			result = new HashSet<String>();
			for (String key : possiblyMissing.keySet())
			{
				if (!authority.containsKey(key))
				{
					result.add(key);
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes child folders that the other tree lacks, or all of them when it has no subfolder
	 * map, then recurses into the survivors with their counterparts. For example, children {a,b,c}
	 * against {a,c} drop b and recurse into a and c. The result is true if any folder at any depth
	 * was removed.
	 */
	protected boolean pruneFoldersWithTree(ServerFolderTree tree)
	{
		boolean result = false;
		if ((null != subfolders) && (!subfolders.isEmpty()))
		{
			Set<String> missing = getMissingFolders(subfolders, tree.subfolders);
			result = ((missing == null) || !missing.isEmpty());
			if (missing != null)
			{
				for (String s : missing)
				{
					subfolders.remove(s);
				}
			}
			else
			{
				subfolders.clear();
			}
			// Every survivor was found in tree.subfolders, so the get below is non-null; after a
			// clear, the loop has nothing to visit.
			for (Map.Entry<String,ServerFolderTree> entry : subfolders.entrySet())
			{
				if (entry.getValue().pruneFoldersWithTree(tree.subfolders.get(entry.getKey())))
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Compares old tree1 with new tree2 under basePath, and either tree may be null. Files are
	 * handled first: modify entries in iteration order, then deletes, then adds. Folders follow:
	 * changes inside folders common to both trees are appended recursively, then folder deletes,
	 * then folder adds. For example, old {a:1,b:2} against new {b:3,c:4} gives modify b, delete a,
	 * add c.
	 */
	private static List<FileSystemMonitor.FileSystemChange> getChanges(PortfolioPath basePath, ServerFolderTree tree1, ServerFolderTree tree2)
	{
		List<FileSystemMonitor.FileSystemChange> result = new ArrayList<FileSystemMonitor.FileSystemChange>();
		
		Set<String> deletedFiles = new HashSet<String>();
		Set<String> newFiles = new HashSet<String>();
		
		if (tree2 != null)
		{
			Set<String> filenames = tree2.getFilenames();
			if (filenames != null)
			{
				newFiles.addAll(filenames);
			}
		}
		if (tree1 != null)
		{
			Set<String> filenames = tree1.getFilenames();
			if (filenames != null)
			{
				for (String f : filenames)
				{
					FileInfo fi2 = (tree2 == null) ? null : tree2.getFileInfo(f);
					if (fi2 == null)
					{
						deletedFiles.add(f);					
					}
					else
					{
						newFiles.remove(f);
						FileInfo fi1 = tree1.getFileInfo(f);
						if (fi2.modified != fi1.modified)
						{
							result.add(new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.modifyFile, basePath.append(f).toString(), null, fi2));
						}
					}
					
				}
			}
		}
		
		// Deletes and adds come from HashSets, so their order within each group is not fixed.
		for (String f : deletedFiles)
		{
			result.add(new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.deleteFile, basePath.append(f).toString(), null, null));
		}
		
		for (String f : newFiles)
		{
			FileInfo info = null;
			if (tree2 != null) info = tree2.getFileInfo(f);
			result.add(new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.addFile, basePath.append(f).toString(), null, info));
		}
		
		// The two sets are reused for folder names; clearing them keeps file names out of the
		// folder pass.
		deletedFiles.clear();
		newFiles.clear();
		
		if (tree2 != null)
		{
			Set<String> foldernames = tree2.getFoldernames();
			if (foldernames != null)
			{
				newFiles.addAll(foldernames);
			}
		}
		if (tree1 != null)
		{
			Set<String> tree1folders = tree1.getFoldernames();
			if (tree1folders != null)
			{
				for (String f : tree1folders)
				{
					ServerFolderTree t2 = (tree2 == null) ? null : tree2.getSubfolder(f);
					if (t2 == null)
					{
						deletedFiles.add(f);					
					}
					else
					{
						newFiles.remove(f);
						result.addAll(getChanges(basePath.append(f), tree1.getSubfolder(f), t2));
					}
					
				}
			}
		}
		
		// A deleted or added folder yields a single entry; its contents are not listed one by one.
		for (String f : deletedFiles)
		{
			result.add(new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.deleteFolder, basePath.append(f).toString(), null, null));
		}
		
		for (String f : newFiles)
		{
			result.add(new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.addFolder, basePath.append(f).toString(), null, null));
		}

		return result;
	}
	
}
