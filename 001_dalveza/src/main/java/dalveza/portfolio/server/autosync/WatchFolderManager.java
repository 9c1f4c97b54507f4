/*
 * Keeps, for each catalog, a set of running WatchFolderProcessor objects in step with the watch
 * folders stored in the database, and routes folder edits and asset events to the processor whose
 * root contains the affected path. The singleton maps catalog ids to CatalogFolderManager
 * instances, created on first use, and each creation reconciles its processor list with the
 * database through update(). Adding, removing or updating a watch folder writes to the database
 * first, then calls update() and bumps the catalog's change status number. Subfolder add, delete
 * and move change the disk first, then the processor's in-memory ServerFolderTree, then asset
 * records where needed. Asset notifications only change the in-memory trees.
 */
package dalveza.portfolio.server.autosync;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton registry with one CatalogFolderManager per catalog; every method that touches the
 * processors map is synchronized on the single instance.
 */
public class WatchFolderManager {
    private final static Logger log = LoggerFactory.getLogger(WatchFolderManager.class);

    private WatchFolderManager() {}

    /**
     * Created eagerly when the class loads, so instance() needs no locking.
     */
    private static WatchFolderManager instance_ = new WatchFolderManager();
    public static WatchFolderManager instance() {return instance_;}

    /**
     * Catalog id to manager; entries are added only by folderManagerForCatalog and removed only by
     * removeCatalog.
     */
    private Map<String, CatalogFolderManager> processors = new HashMap<String, CatalogFolderManager>();

    /**
     * Per-catalog view of the watch folders; its synchronized methods lock on this manager, which
     * guards catProcessors across reconciliation and the asset notifications.
     */
    public static class CatalogFolderManager {
        /**
         * One processor per watch folder id; update() is the only method here that adds or removes
         * entries, and it holds this manager's lock while doing so.
         */
        List<WatchFolderProcessor> catProcessors = new ArrayList<WatchFolderProcessor>();
        String catalogId = null;

        public CatalogFolderManager(String catalogId) {
            this.catalogId = catalogId;
        }

        /**
         * Builds a fresh list from the running processors rather than from the database, so it
         * reflects the state left by the last update().
         */
        public synchronized List<WatchFolder> getFolders() throws Exception {
            List<WatchFolder> result = new ArrayList<WatchFolder>();
            for (WatchFolderProcessor p : catProcessors)
                result.add(p.getWatchFolder());
            return result;
        }

        /**
         * Reads through a new DB handle outside any transaction, keyed by the catalog's internal
         * id from the cache.
         */
        private List<WatchFolder> getWatchFoldersFromDatabase() throws Exception {
            return (new DB()).listWatchFolders(Cache.getCachedCatalogInfo(catalogId).internalId);
        }

        /**
         * Adds a folder inside one database transaction and deletes any stored folders the new
         * path contains, so the insert and the deletes are applied together.
         */
        public class AddWatchFolderTransaction extends DB.Transaction<WatchFolder> {
            private WatchFolder folder;
            private boolean combineChildFolders;

            public AddWatchFolderTransaction(WatchFolder folder, boolean combineChildFolders) {
                super(new DB());
                this.folder = folder;
                this.combineChildFolders = combineChildFolders;
            }
            public WatchFolder runDatabaseCommands() throws Exception {
                Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);
                List<WatchFolder> containedFolders = new ArrayList<WatchFolder>();
                List<WatchFolder> currentFolders = db.listWatchFolders(catalogInfo.internalId);
                for (WatchFolder currentFolder : currentFolders) {
                    // Paths are compared lowercased and ending with a separator, so "/Vol/AB/" is
                    // not treated as under "/Vol/A/", and "/vol/a" matches "/Vol/A/" as a
                    // duplicate.
                    String currentFolderPath = new PortfolioPath(currentFolder.getPath()).pathEndingWithSeparator().toLowerCase();
                    String newFolderPath = new PortfolioPath(folder.getPath()).pathEndingWithSeparator().toLowerCase();

                    // Example: new "/Vol/A" and stored "/Vol/A/B" give "/vol/a/" and "/vol/a/b/";
                    // the stored path is longer and starts with the new one, so it is collected. A
                    // new path nested under a stored one matches neither branch and is allowed.
                    if (currentFolderPath.length() > newFolderPath.length() &&
                            currentFolderPath.startsWith(newFolderPath)) {
                        // New folder contains existing folder
                        containedFolders.add(currentFolder);
                    } else if (currentFolderPath.equals(newFolderPath)) {
                        // New folder is equal to existing folder
                        throw new DamEspException(FaultCode.DuplicateFile, "watchfolder with same path already exists");
                    }
                }
                // Contained folders are rejected unless the caller asked to merge them into the
                // new one.
                if (containedFolders.size() > 0 && !combineChildFolders)
                    throw new DamEspException(FaultCode.ContainsExistingFolder, "The folder path " + folder.getPath() + " contains child folders already being watched by Portfolio Server");

                // The returned folder replaces the argument, so the result is what the database
                // stored for the new row.
                folder = db.addWatchFolder(catalogInfo.internalId, folder);

                // The contained folders are deleted after the insert, inside the same transaction,
                // so they are folded into the new parent.
                for (WatchFolder containedFolder : containedFolders)
                    db.deleteWatchFolder(catalogInfo.internalId, Long.valueOf(containedFolder.getWatchFolderId()));

                return folder;
            }

        }

        /**
         * Default form that always wraps the work in its own transaction.
         */
        public WatchFolder addWatchFolder(WatchFolder folder, boolean combineChildFolders) throws Exception {
            return addWatchFolder(folder, combineChildFolders, true);
        }

        /**
         * With withTransaction false the commands run on the transaction's own DB handle without
         * calling execute().
         */
        public WatchFolder addWatchFolder(WatchFolder folder, boolean combineChildFolders, boolean withTransaction) throws Exception {
            AddWatchFolderTransaction tran = new AddWatchFolderTransaction( folder, combineChildFolders );
            // Either way the duplicate and containment checks run before anything is written; a
            // thrown DamEspException skips update() and the change number bump below.
            WatchFolder result = withTransaction ? (WatchFolder) tran.execute() : (WatchFolder) tran.runDatabaseCommands();

            // Reconciles processors with the database, so the new folder gets a started processor
            // and any merged child folders lose theirs.
            update();
            Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.rootfoldersAdded);
            return result;
        }

        /**
         * The id string must parse as a long, or Long.valueOf throws before any database work;
         * after the delete, update() shuts down the matching processor.
         */
        public void removeWatchFolder(String folderId) throws Exception {
            (new DB()).new DeleteWatchFolderTransaction(Cache.getCachedCatalogInfo(catalogId).internalId, Long.valueOf(folderId)).execute();
            update();
            Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.rootfoldersDeleted);
        }

        /**
         * update() passes the stored settings to the existing processor instead of replacing it.
         */
        public void updateWatchFolder(WatchFolder folder) throws Exception {
            (new DB()).new UpdateWatchFolderTransaction( Cache.getCachedCatalogInfo(catalogId).internalId, folder ).execute();
            update();
            Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.rootfoldersModified);
        }

        /**
         * Queues a manual sync request on the processor; the path is passed on unchanged and the
         * work happens on the processor's side.
         */
        public void synchronizeWatchFolder(String watchFolderId, String relativePath) throws Exception {
            WatchFolderProcessor processor = getProcessor( watchFolderId );
            if (processor == null)
                throw new DamEspException(FaultCode.ItemNotFound, "no watch folder found for id " + watchFolderId);
            processor.addRequest(WatchFolderProcessor.Request.manualSync(relativePath));
        }

        /**
         * Swaps every c1 with c2 and every c2 with c1 in one pass, e.g. with '\\' and '/' the
         * string "a\\b/c" becomes "a/b\\c".
         */
        private String switchCharacters(String s, char c1, char c2) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<s.length(); ++i) {
                char c = s.charAt(i);
                if (c == c1)
                    c = c2;
                else if (c==c2)
                    c = c1;
                sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Splits the absolute paths by the watch folder that contains them and hands each
         * processor the paths relative to its root, using '/' as separator. Matched paths are
         * removed from the caller's set, so a path goes to the first matching folder only and
         * paths under no folder stay in the set.
         */
        public void queueDeletedItemPaths(Set<String> paths) throws Exception {
            List<WatchFolder> watchFolders = getFolders();
            for (WatchFolder wf : watchFolders) {
                PortfolioPath temp = new PortfolioPath(wf.getPath());
                String folderPath = temp.pathEndingWithSeparator().toLowerCase();

                List<String> pathsInFolder = new ArrayList<String>();
                List<String> relativePathsInFolder = new ArrayList<String>();
                for (String path : paths) {
                    // Only the path is lowercased here; folderPath is already lowercased, making
                    // the prefix test case-insensitive.
                    if (path.toLowerCase().startsWith(folderPath)) {
                        // Example: folder "C:\\Photos" gives folderPath "c:\\photos\\";
                        // "C:\\Photos\\Trips\\a.jpg" yields "Trips\\a.jpg", then "Trips/a.jpg"
                        // after the swap below.
                        String relativePath = path.substring(folderPath.length());
                        if (temp.getSeparator() != '/')
                            relativePath = switchCharacters(relativePath, temp.getSeparator(), '/');
                        relativePathsInFolder.add(relativePath);
                        pathsInFolder.add(path);
                    }
                }
                // Removed even when no processor is found below, so those paths are dropped rather
                // than offered to a later folder.
                paths.removeAll(pathsInFolder);
                if (!relativePathsInFolder.isEmpty()) {
                    WatchFolderProcessor processor = getProcessor(wf.getWatchFolderId());
                    if (processor!=null)
                        processor.addDeletedItems(relativePathsInFolder);
                }
            }
        }

        /**
         * Reconciles catProcessors with the stored watch folders: processors whose id is no longer
         * stored are shut down and dropped, stored folders without a processor get a new started
         * one, and the rest receive the stored settings.
         */
        private synchronized void update() throws Exception {
            Map<String, WatchFolderProcessor> managerFolders = new HashMap<String, WatchFolderProcessor>();
            Map<String, WatchFolder>    dbFolders       = new HashMap<String, WatchFolder>();

            // read back watch folders from db and where they match, only copy the data in the cached WatchFolder
            List<WatchFolder> watchFolderList = null;
            try {
                // A DamEspException here is logged, leaving the list null; dbFolders then stays
                // empty and every running processor of this catalog is shut down below. Other
                // exceptions propagate and nothing changes.
                watchFolderList = getWatchFoldersFromDatabase();
            } catch (DamEspException e) {
                log.warn("Unable to retrieve watch folders for catalog " + catalogId + ". Catalog may need to be migrated.", e);
            }
            // Keyed by watch folder id, so a duplicate id in the stored list keeps only the last
            // folder.
            if (watchFolderList != null) {
                for (WatchFolder folder : watchFolderList) {
                    dbFolders.put(folder.getWatchFolderId(), folder);
                }
            }

            // Removal is deferred until the loop ends, because removing from catProcessors while
            // iterating it would throw ConcurrentModificationException.
            List<WatchFolderProcessor> processorsToRemove = new ArrayList<WatchFolderProcessor>();
            for (WatchFolderProcessor p : catProcessors) {
                WatchFolder processorWatchFolder = p.getWatchFolder();
                if (dbFolders.get(processorWatchFolder.getWatchFolderId()) == null) {
                    if (UtilityServlet.isWatchFolderBasicLoggingEnabled(processorWatchFolder.getWatchFolderId()))
                        log.info("removing watch folder from catalog " + catalogId + ": " + processorWatchFolder.getPath() + "/" + processorWatchFolder.getWatchFolderId());
                    p.shutdown();
                    processorsToRemove.add(p);
                }
                else {
                    managerFolders.put(processorWatchFolder.getWatchFolderId(), p);
                }
            }

            // Processors were already shut down above; this only drops them from the list.
            for (WatchFolderProcessor p : processorsToRemove)
                catProcessors.remove(p);

            // managerFolders holds only processors that survived, so a missing entry means the
            // folder is new to this manager.
            for (WatchFolder wf : dbFolders.values()) {
                WatchFolderProcessor p = managerFolders.get(wf.getWatchFolderId());
                if ((p) == null) {
                    UtilityServlet.newWatchFolder(wf.getWatchFolderId());
                    if (UtilityServlet.isWatchFolderBasicLoggingEnabled(wf.getWatchFolderId()))
                        log.info("adding watch folder to catalog " + catalogId + ": " + wf.getPath() + "/" + wf.getWatchFolderId());
                    // Each processor starts as soon as it is built, before it is added to the
                    // list.
                    WatchFolderProcessor processor = new WatchFolderProcessor(catalogId, wf, null, null);
                    processor.start();
                    catProcessors.add(processor);
                }
                else {
                    // Keeps the running processor and its folder tree, only passing on the stored
                    // settings.
                    p.updateFolderSettings(wf);
                }
            }
        }

        // find watch folder object with the given ID
        public WatchFolder getWatchFolder(String folderId) throws Exception {
            // A null id is an invalid parameter, while an id that matches no running processor
            // returns null.
            if (folderId == null)
                throw new DamEspException(FaultCode.InvalidParameters, null);
            List<WatchFolder> folders = getFolders();
            for (WatchFolder folder : folders) {
                if (folderId.equals(folder.getWatchFolderId()))
                    return folder;
            }
            return null;
        }

        /**
         * The folder passed on is null when the id matches no processor.
         */
        public String getWatchFolderQueueName(String watchFolderId) throws Exception {
            return WatchFolderProcessor.getQueueName(catalogId, getWatchFolder(watchFolderId));
        }

        /**
         * Copies the tree depth-first, giving each Folder its entry's name and flags and recursing
         * into its children; a node whose getSubfolders() returns null gets no subfolder array at
         * all.
         */
        private static void monitorTreeToFolder_inner(ServerFolderTree mf, Folder f) {
            Set<Map.Entry<String, ServerFolderTree>> subfolders = mf.getSubfolders();
            if (subfolders != null) {
                List<Folder> subs = new ArrayList<Folder>();
                for (Map.Entry<String, ServerFolderTree> entry : subfolders) {
                    Folder sub = new Folder();
                    sub.setName(entry.getKey());
                    sub.setFlags((int)entry.getValue().getFlags());
                    subs.add(sub);
                    monitorTreeToFolder_inner(entry.getValue(), sub);
                }
                f.setSubfolders(subs.toArray(new Folder[0]));
            }
        }

        /**
         * The root Folder is named with the full watch folder path, and deeper Folders by their
         * entry keys.
         */
        private static Folder monitorTreeToFolder(WatchFolder wf, ServerFolderTree.Root mf) {
            Folder result = new Folder();

            result.setName(wf.getPath());
            // Without a tree the result carries only the name and the unavailable flag, with no
            // change number or subfolders.
            if (mf != null) {
                result.setFlags((int)mf.getFlags());
                result.setChangeNumber(mf.getChangeNumberForClient());
                    monitorTreeToFolder_inner(mf, result);
            } else
                result.setFlags(Folder.kFlag_Unavailable);
            return result;
        }

        /**
         * Linear scan matching by string equality on the watch folder id; null when none matches.
         */
        private synchronized WatchFolderProcessor getProcessor(String folderId) {
            for (WatchFolderProcessor p : catProcessors)
                if (p.getWatchFolder().getWatchFolderId().equals(folderId))
                    return p;
            return null;
        }

        // returns null if main folder doesn't exist
        public Folder getFolderTree(String folderId) {
            // The read lock is held while the whole tree is copied so the copy is taken from one
            // consistent state; it is released in finally even if conversion throws. Returns null
            // only when no processor has this id.
            WatchFolderProcessor p = getProcessor(folderId);
            if (p != null) {
                ServerFolderTree.Root monitorTree = p.getFolderTree();

                if (monitorTree!=null)
                    monitorTree.lockForReading();
                try {
                    return monitorTreeToFolder(p.getWatchFolder(), monitorTree);
                }
                finally {
                    if (monitorTree!=null)
                        monitorTree.unlockForReading();
                }
            }
            return null;
        }

        /**
         * Creates a directory on disk under the watch folder and records it in the processor's
         * tree, in that order; each check below throws before anything on disk changes.
         */
        public void addSubfolder(String folderId, String relativePath) throws DamEspException {
            log.debug("Adding subfolder '" + relativePath + "' to folderId " + folderId);
            WatchFolderProcessor processor = getProcessor(folderId);

            if (processor==null)
                throw new DamEspException( FaultCode.ItemNotFound, "no processor for folderId " + folderId);

            PortfolioPath path = new PortfolioPath(processor.getWatchFolder().getPath());

            // A relative path beginning with the watch folder's separator would act as an absolute
            // path once appended.
            if (relativePath == null || relativePath.isEmpty() || relativePath.charAt(0) == path.getSeparator())
                throw new DamEspException(FaultCode.InvalidParameters, "relativePath is null or empty or starts with separator: '" + relativePath + "'");

            // Turns the watch folder's separator into the platform's, e.g. "Sub\\Dir" with
            // separator '\\' becomes "Sub/Dir" where File.separatorChar is '/'.
            String nativeRelativePath = getNativeRelativePathEncoding(path, relativePath);

            PortfolioPath nativePath = null;
            try {
                // The stored watch folder path is resolved to a platform path before any
                // filesystem call.
                nativePath = new PortfolioPath(NativeAgent.resolvePath(path.toString()));
            }
            catch (Exception e) {
                throw new DamEspException( FaultCode.UnexpectedError, "error converting to native path", e);
            }

            java.io.File nativeRoot = new java.io.File(nativePath.toString());
            // The root must already exist; this method only creates folders beneath it.
            if (!nativeRoot.exists())
                throw new DamEspException(FaultCode.FileNotFound, "native root path does not exist: '" + nativePath.toString() + "'");

            // Appending happens after the root check so the root can be compared with the full
            // path below.
            nativePath = nativePath.append( nativeRelativePath );
            if (nativePath.getType() == PortfolioPath.PathType.Invalid)
                throw new DamEspException(FaultCode.InvalidParameters, "relativePath is invalid: '" + nativePath.toString() + "'");

            java.io.File f = new java.io.File(nativePath.toString());

            // Normalization turns input such as "../x" into a path outside the root, which is
            // rejected here; "." normalizes to the root itself and is rejected too.
            if (!isInsideFolder(nativeRoot, f))
                throw new DamEspException(FaultCode.InvalidParameters, "relativePath is outside of the watch folder: '" + relativePath + "'");

            // An existing directory passes this check, and createDirectories below then succeeds
            // without error.
            if (f.exists() && f.isFile())
                throw new DamEspException(FaultCode.DuplicateFile, "path is to an existing file: '" + f.toString() + "'");

            try {
                // Creates any missing parents as well, so "A/B/C" works when only the root exists.
                java.nio.file.Files.createDirectories(f.toPath());
            } catch (java.io.IOException | java.nio.file.InvalidPathException e) {
                log.error("Error creating subdirectory: ", e);
                throw new DamEspException(FaultCode.UnexpectedError, "unable to create directory", e);
            }

            // Any exception in this block, including one from a missing tree, is reported as an
            // unexpected error; the directory created above stays on disk.
            ServerFolderTree.Root monitorTree = processor.getFolderTree();
            try {
                // switch slashes from window to unix, if necessary
                relativePath = convertToServerFolderTreeRelativePath(path, relativePath);

                monitorTree.addFolderWithRelativePath(relativePath);
                Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.rootfolderStructure);
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new DamEspException(FaultCode.UnexpectedError, "unable to add relative path to monitorTree", e);
            }
        }

        /**
         * Deletes a subfolder from disk, then from the processor's tree, then removes every
         * catalog asset whose Path lies under it; each step runs only if the earlier ones did not
         * throw.
         */
        public void deleteSubfolder(String folderId, String relativePath, String username) throws DamEspException {
            WatchFolderProcessor processor = getProcessor(folderId);

            if (processor==null)
                throw new DamEspException( FaultCode.ItemNotFound, "no processor for folderId " + folderId);

            PortfolioPath path = new PortfolioPath(processor.getWatchFolder().getPath());
            PortfolioPath dbPath = path.append(relativePath);

            // A leading separator or a combined path that parses as invalid is rejected before any
            // native path work.
            if ( (relativePath.indexOf(path.getSeparator()) == 0) || (dbPath.getType() == PortfolioPath.PathType.Invalid))
                throw new DamEspException(FaultCode.InvalidParameters, "invalid relative path " + relativePath);

            // convert the relative path for the file system
            String nativeRelativePath = getNativeRelativePathEncoding(dbPath, relativePath);

            PortfolioPath nativePath = null;
            try {
                nativePath = new PortfolioPath(NativeAgent.resolvePath(path.toString()));
            }
            catch (Exception e) {
                throw new DamEspException( FaultCode.UnexpectedError, "error converting to native path", e);
            }
            java.io.File nativeRoot = new java.io.File(nativePath.toString());
            if (!nativeRoot.exists())
                throw new DamEspException(FaultCode.FileNotFound, "native root path does not exist");

            nativePath = nativePath.append( nativeRelativePath );
            // now create File with the subfolder to be deleted.
            java.io.File subfolder = new java.io.File(nativePath.toString());

            if (!isInsideFolder(nativeRoot, subfolder))
                throw new DamEspException(FaultCode.InvalidParameters, "invalid relative path " + relativePath);

            if (subfolder.exists() && subfolder.isFile())
                throw new DamEspException(FaultCode.InvalidOperation, "path is to an existing file");

            // Runs after the containment check, which rejects the watch folder root itself, so
            // this cannot remove the root.
            FileUtils.deleteFolderStructure(subfolder);

            ServerFolderTree.Root monitorTree = processor.getFolderTree();
            try {
                // switch slashes from window to unix, if necessary
                relativePath = convertToServerFolderTreeRelativePath(path, relativePath);
                monitorTree.removeFolderWithRelativePath( relativePath );
                Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.rootfolderStructure);
            }
            catch (Exception e) {
                throw new DamEspException( FaultCode.UnexpectedError, "unable to remove relative path to monitorTree" );
            }

            // Query term: Path starts with the subfolder path plus a separator, so "/Vol/A/Sub"
            // matches "/Vol/A/Sub/x.jpg" but not "/Vol/A/Subway/y.jpg".
            AssetQuery query = new AssetQuery();
            AssetQueryTerm term = new AssetQueryTerm();
            query.setQueryTerm( term );
            term.setFieldName("Path");
            term.setValues(new String[]{dbPath.pathEndingWithSeparator()});
            term.setOperator(QueryOperator.startsWithValue);

            // The asset removal is passed the acting username.
            RemoveAssetsFromCatalog.removeAssetsByQuery(catalogId, query, false, null, username );
        }

        /**
         * Compares absolute normalized paths with Path.startsWith, which works on whole name
         * elements, so "/a/bc" is not inside "/a/b". The root itself counts as outside, and an
         * unparsable path also gives false.
         */
        private static boolean isInsideFolder(File root, File f) {
            try {
                java.nio.file.Path rootPath = root.toPath().toAbsolutePath().normalize();
                java.nio.file.Path filePath = f.toPath().toAbsolutePath().normalize();
                return !filePath.equals(rootPath) && filePath.startsWith(rootPath);
            } catch (java.nio.file.InvalidPathException e) {
                return false;
            }
        }

        /**
         * Swaps the stored separator with the platform's; when they are equal the string is
         * returned unchanged.
         */
        public static String getNativeRelativePathEncoding( PortfolioPath originalPath, String relativePath ) {
            return WatchFolderManager.switchCharacters( originalPath.getSeparator(), File.separatorChar, relativePath);
        }

        /**
         * Same swap with '/' as target, giving the form ServerFolderTree expects.
         */
        public static String convertToServerFolderTreeRelativePath( PortfolioPath originalPath, String relativePath ) {
            return WatchFolderManager.switchCharacters( originalPath.getSeparator(), '/', relativePath);
        }

        /**
         * Moves a directory between two locations, possibly in different watch folders of this
         * catalog, by renaming it on disk, then rewriting asset paths, then moving the node
         * between folder trees. All validation runs before the rename.
         */
        public void moveSubfolder(String sourceWatchFolderId, String sourceRelativeFolderPath, String destinationWatchFolderId, String destinationRelativeFolderPath) throws DamEspException {
            WatchFolderProcessor sourceProcessor = getProcessor(sourceWatchFolderId);
            WatchFolderProcessor destinationProcessor = getProcessor(destinationWatchFolderId);

            if (null == sourceProcessor) throw new DamEspException( FaultCode.ItemNotFound, "no processor for sourceWatchFolderId " + sourceWatchFolderId);
            if (null == destinationProcessor) throw new DamEspException( FaultCode.ItemNotFound, "no processor for destinationWatchFolderId " + destinationWatchFolderId);

            PortfolioPath dbSourcePath = new PortfolioPath(sourceProcessor.getWatchFolder().getPath());
            if (sourceRelativeFolderPath.indexOf(dbSourcePath.getSeparator()) == 0)
                throw new DamEspException(FaultCode.InvalidParameters, "folder may not start with separator character: " + sourceRelativeFolderPath);
            dbSourcePath = dbSourcePath.append(sourceRelativeFolderPath);

            PortfolioPath dbDestinationPath = new PortfolioPath(destinationProcessor.getWatchFolder().getPath());
            if (destinationRelativeFolderPath.indexOf(dbDestinationPath.getSeparator()) == 0)
                throw new DamEspException(FaultCode.InvalidParameters, "folder may not start with separator character: " + destinationRelativeFolderPath);
            dbDestinationPath = dbDestinationPath.append(destinationRelativeFolderPath);

            PortfolioPath nativeSourcePath = null;
            PortfolioPath nativeDestinationPath = null;

            String nativeSourceRelativeFolderPath = getNativeRelativePathEncoding(dbSourcePath, sourceRelativeFolderPath);
            nativeSourcePath = new PortfolioPath(sourceProcessor.getNativeBasePath()).append(nativeSourceRelativeFolderPath);
            String nativeDestinationRelativeFolderPath = getNativeRelativePathEncoding(dbDestinationPath, destinationRelativeFolderPath);
            nativeDestinationPath = new PortfolioPath(destinationProcessor.getNativeBasePath()).append(nativeDestinationRelativeFolderPath);

            File source = new File(nativeSourcePath.toString());
            // Rejects the native path unless File reports the same string as its absolute form, so
            // relative or otherwise reformatted paths stop here.
            if (!source.getAbsolutePath().equals(nativeSourcePath.toString()))
                throw new DamEspException(FaultCode.InvalidParameters, "bad source relative path " + sourceRelativeFolderPath);
            File destination = new File(nativeDestinationPath.toString());
            if (!destination.getAbsolutePath().equals(nativeDestinationPath.toString()))
                throw new DamEspException(FaultCode.InvalidParameters, "bad destination relative path " + destinationRelativeFolderPath);

            // Blocks "..", and the watch folder root itself, as source or destination, on each
            // side's own native base path.
            if (!isInsideFolder(new File(new PortfolioPath(sourceProcessor.getNativeBasePath()).toString()), source))
                throw new DamEspException(FaultCode.InvalidParameters, "bad source relative path " + sourceRelativeFolderPath);
            if (!isInsideFolder(new File(new PortfolioPath(destinationProcessor.getNativeBasePath()).toString()), destination))
                throw new DamEspException(FaultCode.InvalidParameters, "bad destination relative path " + destinationRelativeFolderPath);

            // Only existing directories may be moved, and only to a path that does not exist yet.
            if (!source.exists() || (!source.isDirectory()) )
                throw new DamEspException(FaultCode.InvalidOperation, "source folder does not exist or is not a directory");
            if (destination.exists())
                throw new DamEspException(FaultCode.InvalidOperation, "destination folder already exists");

            // Both paths are put on the ignore list for the whole move and taken off again in the
            // finally block, whether the move succeeds or throws.
            ImplementationUtils.updateIgnoreListForFolder(source.getAbsolutePath(), true);
            ImplementationUtils.updateIgnoreListForFolder(destination.getAbsolutePath(), true);

            try {
                // File.renameTo reports failure only by returning false, which becomes an
                // exception here before any asset or tree change.
                if (false==source.renameTo(destination))
                    throw new DamEspException(FaultCode.UnexpectedError, "unable to move source folder " + source.getPath() + " to " + destination.getPath());

                try {
                    // Both prefixes end with a separator so only assets under the moved folder
                    // match, e.g. "/Vol/A/Old/" and not "/Vol/A/Older/".
                    String dbSourcePathWithSeparator = PortfolioPath.appendSeparator(dbSourcePath.toString(), dbSourcePath.getSeparator());
                    String destinationPathWithSeparator = PortfolioPath.appendSeparator(dbDestinationPath.toString(), dbDestinationPath.getSeparator());

                    // The reader rewrites each matching asset path by replacing the source prefix
                    // with the destination prefix.
                    AssetFieldsReader reader = new ElasticSearchServer.UpdatePathsReader( catalogId, /* pathToReplace*/ dbSourcePathWithSeparator, /* pathToSubstitute*/ destinationPathWithSeparator );

                    ImplementationUtils.updateAssetPaths(catalogId, dbSourcePath.toString(), reader);
                }
                catch (Exception e) {
                    throw DamEspException.damEspExceptionForException( e );
                }
                try {
                    String serverSourceRelativePath = convertToServerFolderTreeRelativePath(dbSourcePath, sourceRelativeFolderPath);
                    String serverDestinationRelativePath = convertToServerFolderTreeRelativePath(dbDestinationPath, destinationRelativeFolderPath);
                    // Identity check: both ids led to the same processor object, so one tree can
                    // move the node itself.
                    if (sourceProcessor == destinationProcessor) {
                        // source and destination contained in the same folder tree
                        sourceProcessor.getFolderTree().moveSubfolderWithRelativePath(serverSourceRelativePath, serverDestinationRelativePath);
                    } else {
                        // source and destination contained in separate folder trees
                        ServerFolderTree.Root rootSourceTree = sourceProcessor.getFolderTree();
                        // Across trees, the subtree taken from the source tree is grafted into the
                        // destination tree unchanged.
                        ServerFolderTree subtree = rootSourceTree.removeFolderWithRelativePath( serverSourceRelativePath );
                        destinationProcessor.getFolderTree().addSubtreeWithRelativePath(serverDestinationRelativePath, subtree);
                    }
                } catch (Exception e) {
                    throw DamEspException.damEspExceptionForException( e );
                }
            } finally {
                // Runs even when rename or an update throws, so these paths do not stay on the
                // ignore list.
                ImplementationUtils.updateIgnoreListForFolder(source.getAbsolutePath(), false);
                ImplementationUtils.updateIgnoreListForFolder(destination.getAbsolutePath(), false);
            }
        }

        // returns 0 if main folder doesn't exist
        public int getFolderChangeNumber(String folderId) {
            // Gives 0 both for an unknown id and for a processor that has no tree.
            WatchFolderProcessor p = getProcessor(folderId);
            if (p != null) {
                ServerFolderTree.Root tree = p.getFolderTree();
                if (tree != null)
                    return tree.getChangeNumberForClient();
            }
            return 0;
        }

        /**
         * Records a new asset in the tree of every processor whose root contains its Path; a
         * failure for one processor is logged and the loop goes on with the next.
         */
        private synchronized void notifyAssetAdded(Asset asset) {
            String path = asset.getSingleValueForName("Path");
            if (path==null) {
                log.error("WatchFolderManager.notifyAssetAdded: no path found for asset id " + asset.getAssetId());
                return;
            }
            for (WatchFolderProcessor p : catProcessors) {
                WatchFolder watchFolder = p.getWatchFolder();
                PortfolioPath watchFolderPath = new PortfolioPath(watchFolder.getPath());

                if (watchFolderPath.isContainingFolderOf(path)) {
                    ServerFolderTree.FileInfo info = new ServerFolderTree.FileInfo();
                    // With no "Last Modified" value the file is recorded with a modification time
                    // of 0.
                    info.modified = 0;
                    // Stored dates are parsed, then cut to whole seconds, so the same instant with
                    // different milliseconds compares equal.
                    String modified = asset.getSingleValueForName("Last Modified");
                    if (modified != null)
                        info.modified = DateUtils.truncateMilliseconds(DateUtils.stringToDate2(modified).getTime());

                    String relativePath = null;
                    try {
                        relativePath = p.internalToRelativePath(new PortfolioPath(path));
                        ServerFolderTree.Root folder = p.getFolderTree();

                        if (null != folder) {
                            folder.addFileWithRelativePath(relativePath, info);
                        } else {
                            log.debug("Unable to add file because folder is null.");
                        }
                    } catch (Exception e) {
                        log.error("unable to add relative path " + relativePath + " to root " + watchFolder.getPath(), e);
                    }
                }
            }
        }

        /**
         * Same routing as notifyAssetAdded, but the file info is built only once a containing
         * folder is found, and then shared by every containing processor.
         */
        public synchronized void notifyAssetModified(Asset asset) {
            ServerFolderTree.FileInfo info = null;
            String path = asset.getSingleValueForName("Path");
            if (path==null) {
                log.error("WatchFolderManager.notifyAssetModified: no path found for asset id " + asset.getAssetId());
                return;
            }

            for (WatchFolderProcessor p : catProcessors) {
                WatchFolder watchFolder = p.getWatchFolder();
                PortfolioPath watchFolderPath = new PortfolioPath(watchFolder.getPath());
                if (watchFolderPath.isContainingFolderOf(path)) {
                    // A missing modified date ends the whole method, so no tree is updated for
                    // this asset.
                    if (null == info) {
                        String modifiedStr = asset.getSingleValueForName("Last Modified");
                        if (null == modifiedStr) {
                            log.error("WatchFolderManager.notifyAssetModified: no modified date found for asset id " + asset.getAssetId());
                            return;
                        }
                        info = new ServerFolderTree.FileInfo();
                        info.modified = DateUtils.truncateMilliseconds(DateUtils.stringToDate2(modifiedStr).getTime());
                    }

                    String relativePath = null;
                    try {
                        relativePath = p.internalToRelativePath(new PortfolioPath(path));
                        ServerFolderTree.Root folder = p.getFolderTree();
                        if (null != folder) {
                            folder.addFileWithRelativePath(relativePath, info);
                        } else {
                            log.debug("Unable to modify file because folder is null.");
                        }
                    } catch (Exception e) {
                        log.error("unable to modify relative path " + relativePath + " to root " + watchFolder.getPath(), e);
                    }
                }
            }
        }

        /**
         * Removes the file from each containing tree that lists it; a missing tree or an unknown
         * file is skipped and logged only when basic logging is on for that folder.
         */
        public synchronized void notifyAssetDeleted(String path) throws Exception {
            for (WatchFolderProcessor p : catProcessors) {
                WatchFolder watchFolder = p.getWatchFolder();
                PortfolioPath watchFolderPath = new PortfolioPath(watchFolder.getPath());
                if (watchFolderPath.isContainingFolderOf(path)) {
                    ServerFolderTree.Root tree = p.getFolderTree();
                    // Failures from path conversion propagate to the caller, unlike the add and
                    // modify notifications.
                    if (tree == null) {
                        if (UtilityServlet.isWatchFolderBasicLoggingEnabled(watchFolder.getWatchFolderId()))
                            log.info("Unable to notify asset (" + path + ") deleted because folder tree is null.");
                        continue;
                    }

                    String relativePath = p.internalToRelativePath(new PortfolioPath(path));
                    // Checked first so that removal is attempted only for files the tree already
                    // lists.
                    if (tree.getFileInfoWithRelativePath(relativePath) == null) {
                        if (UtilityServlet.isWatchFolderBasicLoggingEnabled(watchFolder.getWatchFolderId()))
                            log.info("Unable to notify asset (" + path + ") delete because it does not exist in folder tree.");
                        continue;
                    }
                    tree.removeFileWithRelativePath(relativePath);
                }
            }
        }

        /**
         * Moves a file's entry, with its existing info, from the tree containing oldPath to the
         * tree containing newPath; the two can be the same tree.
         */
        public synchronized void notifyAssetMoved(String oldPath, String newPath) throws Exception {
            ServerFolderTree.Root   sourceTree          = null;
            WatchFolderProcessor    sourceProcessor     = null;
            ServerFolderTree.Root   destinationTree     = null;
            WatchFolderProcessor    destinationProcessor= null;

            for (WatchFolderProcessor p : catProcessors) {
                WatchFolder watchFolder = p.getWatchFolder();
                PortfolioPath watchFolderPath = new PortfolioPath(watchFolder.getPath());

                if (watchFolderPath.isContainingFolderOf(oldPath)) {
                    sourceProcessor = p;
                    sourceTree = p.getFolderTree();
                    if (sourceTree == null)
                        log.warn("notifyAssetMoved: Found null folder tree for source path '" + oldPath + "'");
                }

                if (watchFolderPath.isContainingFolderOf(newPath)) {
                    destinationProcessor = p;
                    destinationTree = p.getFolderTree();
                    if (destinationTree == null)
                        log.warn("notifyAssetMoved: Found null folder tree for destination path '" + newPath + "'");
                }

                // Stops once both trees are found; until then a later containing processor
                // replaces an earlier match.
                if (sourceTree != null && destinationTree != null)
                    break;
            }

            ServerFolderTree.FileInfo info = null;
            // The entry is removed only when the source tree knows the file, and info stays null
            // otherwise, so nothing is added below.
            if (sourceTree != null) {
                String oldRelativePath = sourceProcessor.internalToRelativePath(new PortfolioPath(oldPath));
                info = sourceTree.getFileInfoWithRelativePath(oldRelativePath);
                if (info != null)
                    sourceTree.removeFileWithRelativePath(oldRelativePath);
                else if (UtilityServlet.isWatchFolderBasicLoggingEnabled(sourceProcessor.getWatchFolder().getWatchFolderId()))
                    log.info("Unable to notify asset (" + oldPath + ") moved because it does not exist in folder tree.");
            }

            // An entry already present at the destination is left untouched and not overwritten.
            if (info != null && destinationTree != null) {
                String newRelativePath = destinationProcessor.internalToRelativePath(new PortfolioPath(newPath));
                ServerFolderTree.FileInfo destinationInfo = destinationTree.getFileInfoWithRelativePath(newRelativePath);
                if (destinationInfo == null)
                    destinationTree.addFileWithRelativePath(newRelativePath, info);
            }
        }
    }

    /**
     * Starts the scheduler, then builds a manager, and its processors, for every stored catalog; a
     * failure is logged and the catalogs not yet reached get no manager until first asked for.
     */
    public void initialize() {
        DB db = new DB();
        try {
            WatchFolderScheduler.initialize();
            List<Catalog> catalogs = db.listCatalogs();
            for (Catalog cat : catalogs)
                folderManagerForCatalog(cat.getCatalogId());
        }
        catch (Exception e)
        {
            log.error("initialization of WatchFolderManager failed", e);
        }
        // Runs after the try block whether or not initialization failed.
        DB.clearHandle();
    }

    /**
     * Creates the manager on first request and reconciles it once, all under the singleton lock,
     * so two callers cannot build two managers for one catalog.
     */
    public synchronized CatalogFolderManager folderManagerForCatalog(String catalogId) throws Exception {
        CatalogFolderManager catManager = processors.get(catalogId);
        if (catManager == null) {
            catManager = new CatalogFolderManager(catalogId);
            // Stored before update() runs, so later calls return this manager even if that first
            // update throws.
            processors.put(catalogId, catManager);
            catManager.update();
        }
        return catManager;
    }

    /**
     * Drops the catalog's manager and shuts down each of its processors; an unknown id does
     * nothing.
     */
    public synchronized void removeCatalog(String catalogId) {
        CatalogFolderManager catalogManager = processors.remove(catalogId);
        if (catalogManager != null) {
            for (WatchFolderProcessor p : catalogManager.catProcessors)
                p.shutdown();
        }
    }

    /**
     * Asks every processor of every catalog to stop its thread, without removing anything from the
     * maps.
     */
    public synchronized void signalProcessorsToStop() {
        // The static flag is set before the threads are told to stop.
        WatchFolderProcessor.isServerShuttingDown = true;
        for (Map.Entry<String, CatalogFolderManager> entry : processors.entrySet()) {
            for (WatchFolderProcessor p : entry.getValue().catProcessors) {
                p.stopThread();
            }
        }
    }

    /**
     * Creates the catalog's manager first if none exists, then routes the asset to it.
     */
    public void notifyAssetAdded(String catalogId, Asset asset) throws Exception {
        CatalogFolderManager catManager = folderManagerForCatalog(catalogId);
        if (catManager != null)
            catManager.notifyAssetAdded(asset);
     }


    /**
     * Reconciles the catalog's processors with the database, creating its manager first when
     * needed.
     */
    public void updateForCatalog(String catalogId) throws Exception {
        folderManagerForCatalog(catalogId).update();
    }

    /**
     * Swaps every c1 with c2 and every c2 with c1, e.g. ('\\', '/', "a\\b/c") gives "a/b\\c".
     */
    public static String switchCharacters(char c1, char c2, String s) {
        // Equal characters would swap to themselves, so the input is returned as is.
        if (c1 == c2)
            return s;
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<s.length(); ++i) {

            char c = s.charAt(i);
            if (c == c1)
                c = c2;
            else if (c==c2)
                c = c1;
            sb.append(c);
        }
        return sb.toString();
    }


}
