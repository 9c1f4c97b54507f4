/*
 * Keeps one in-memory folder tree per catalog, loaded lazily from its persisted JSON document and
 * shared through a static map. Tree reads and writes take the root's read-write lock. Each change
 * that alters a tree bumps its change counter and queues the catalog id. A background thread,
 * started when the class initializes, drains that queue every three seconds and saves each queued
 * tree's JSON through the catalog's persistence handler. Paths are ':'-separated names, checked by
 * checkRelativePath before the inherited add and remove walks.
 */
package dalveza.portfolio.server.vault;

import dalveza.portfolio.server.dto.Folder;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaultFolderTree extends Subtree {
   private static final Logger log = LoggerFactory.getLogger(VaultFolderTree.class);

   private static Map<String, VaultFolderTree> catalogMapTree = new HashMap<String, VaultFolderTree>();
   private static Set<String> catalogsToBePersisted = new HashSet<String>();

   /**
    * The new tree is registered before loading, so a missing or unreadable document still leaves
    * an empty tree cached for the catalog, and load failures are only logged. The lock is attached
    * here, the sole place a VaultFolderTree is constructed.
    */
   public static synchronized VaultFolderTree getTreeForCatalog(String catalogId) {
      VaultFolderTree tree = catalogMapTree.get(catalogId);
      if (tree == null) {
         tree = new VaultFolderTree(catalogId);
         tree.rwlock = new ReentrantReadWriteLock();
         catalogMapTree.put(catalogId, tree);
         try {
            String treeDoc = TreePersistenceHandler.getHandlerForCatalog(catalogId).getTree();
            if (treeDoc != null) {
               tree.importTreeFromJson(treeDoc);
            }
         } catch (Exception e) {
            log.error("Exception trying to retrieve tree document for catalog " + catalogId);
         }
      }
      return tree;
   }

   /**
    * The cached tree is dropped from the map even when deleting the stored document fails; that
    * failure is only logged.
    */
   public static synchronized void removeTreeForCatalog(String catalogId) {
      catalogMapTree.remove(catalogId);
      try {
         TreePersistenceHandler.getHandlerForCatalog(catalogId).removeTree();
      } catch (Exception e) {
         log.error("unable to remove tree document for catalog " + catalogId, e);
      }
   }

   private VaultFolderTree(String catalogId) {
      this.catalogId = catalogId;
   }

   /**
    * Rises by one with each change that altered the tree, so comparing two readings tells a caller
    * whether the tree was modified in between.
    */
   public int getChangeNumber() {
      return changeNumber.get();
   }

   private String catalogId;
   private ReadWriteLock rwlock = null;
   private AtomicInteger changeNumber = new AtomicInteger(0);


   private static void flagCatalogToBePersisted(String catalogId) {
      synchronized (catalogsToBePersisted) {
         catalogsToBePersisted.add(catalogId);
      }
   }

   /**
    * Rebuilds a tree from json-simple's streaming events using three parallel stacks: nodes being
    * filled, the key of each open array, and the name of each open object. For
    * {"n":"","sf":[{"n":"a"}]}, the outer object pushes root. The inner object pushes a new
    * Subtree because its array was opened under "sf", and "n":"a" names it. Its endObject then
    * pops it and adds it to root as a.
    */
   static class FolderTreeContentHandler implements ContentHandler {
      List<Subtree> folderStack = new ArrayList<Subtree>();
      String key = null;
      VaultFolderTree root = null;
      List<String> arrayKeyStack = new ArrayList<String>();
      List<String> folderNameStack = new ArrayList<String>();

      private int lastIndex(List<?> l) {
         return l.size() - 1;
      }

      private <T> T removeLast(List<T> l) {
         return l.remove(lastIndex(l));
      }

      private <T> T last(List<T> l) {
         int size = l.size();
         if (size > 0) {
            return l.get(size - 1);
         } else {
            return null;
         }
      }

      public void startJSON() throws ParseException, IOException {
      }

      public void endJSON() throws ParseException, IOException {
      }

      /**
       * Only values under "n" are used; they overwrite the placeholder name of the innermost open
       * object, and a non-string value would fail the cast.
       */
      public boolean primitive(Object value) throws ParseException, IOException {
         if (kJsonKey_name.equals(key)) {
            folderNameStack.set(lastIndex(folderNameStack), (String) value);
         }
         return true;
      }

      public boolean startArray() throws ParseException, IOException {
         arrayKeyStack.add(key);
         return true;
      }

      /**
       * key is null only for the outermost object, because it keeps the last entry name and is
       * never cleared. A placeholder name is pushed for every object so that endObject always has
       * one to pop.
       */
      public boolean startObject() throws ParseException, IOException {
         folderNameStack.add("");
         if (key == null) {
            folderStack.add(root);
         } else if (kJsonKey_subfolders.equals(last(arrayKeyStack))) {
            folderStack.add(new Subtree());
         }
         return true;
      }

      public boolean startObjectEntry(String key) throws ParseException, IOException {
         this.key = key;
         if ("error".equals(key)) {
            return false;
         } else {
            return true;
         }
      }
      
      public boolean endArray() throws ParseException, IOException {
         arrayKeyStack.remove(lastIndex(arrayKeyStack));
         return true;
      }

      public boolean endObject() throws ParseException, IOException {
         // The size check keeps root on the stack; only objects directly inside an "sf" array are
         // attached, under their collected name, to the node below them.
         if (kJsonKey_subfolders.equals(last(arrayKeyStack)) && folderStack.size() >= 2) {
            Subtree newTree = removeLast(folderStack); // get rid of the subtree we
            // just created
            Subtree parent = last(folderStack);
            parent.addSubtree(last(folderNameStack), newTree);
         }
         removeLast(folderNameStack);
         return true;
      }

      public boolean endObjectEntry() throws ParseException, IOException {
         return true;
      }
   };

   // this is to be called when copying a tree from one place to another;
   // existing structure is not merged.
   public void importTreeFromJson(String jsonDocument) throws Exception {
      // The write lock is held for the whole parse. Children read from the document go into this
      // tree's maps, replacing entries with equal names, and a parse error propagates after the
      // lock is released.
      JSONParser parser = new JSONParser();
      FolderTreeContentHandler handler = new FolderTreeContentHandler();
      handler.root = this;
      lockForWriting();
      try {
         parser.parse(jsonDocument, handler);
      } finally {
         unlockForWriting();
      }
   }

   public Folder getFolderTree() {
      Folder result = new Folder();
      result.setName(kRootFolderName);
      lockForReading();
      try {
         result.setSubfolders(getSubfolderArray());
      } finally {
         unlockForReading();
      }
      return result;
   }

   public String getJsonRepresentation() {
      StringBuilder sb = new StringBuilder();
      lockForReading();
      try {
         // Produces, for example, {"n":"","sf":[{"n":"a"}]}; the root name constant is written
         // without escaping.
         sb.append("{");
         addJsonKeyAndStringValue(sb, kJsonKey_name, kRootFolderName);
         subfoldersToJson(sb);
         sb.append("}");
      } finally {
         unlockForReading();
      }
      return sb.toString();
   }

   private static void checkRelativePath(String relativePath) throws Exception {
      // Rejects null, empty, a leading or trailing ':' and "::", so split yields only non-empty
      // names: "a:b" passes, while ":a", "a:" and "a::b" throw.
      if ((relativePath == null) || relativePath.isEmpty() ||
            relativePath.indexOf(kSeparator) == 0 ||
            relativePath.lastIndexOf(kSeparator) == relativePath.length() - 1 ||
            relativePath.indexOf(kDoubleSeparator) >= 0) {
         throw new Exception("invalid argument: " + relativePath);
      }
   }

   private void flagChange() {
      changeNumber.incrementAndGet();
      flagCatalogToBePersisted(catalogId);
   }

   public boolean addSubfolders(String relativePath) throws Exception {
      checkRelativePath(relativePath);
      boolean result = false;
      lockForWriting();
      try {
         result = addSubfoldersInner(relativePath);
         if (result) {
            flagChange();
         }
      } finally {
         unlockForWriting();
      }
      return result;
   }

   public boolean removeSubfolder(String relativePath) throws Exception {
      return removeSubfolder(relativePath, null); 
   }

   /**
    * excludedPaths are relative to the folder named by relativePath; when non-empty, that folder
    * stays and only its descendants off those paths go, while null or empty removes the whole
    * folder.
    */
   public boolean removeSubfolder(String relativePath, Set<String> excludedPaths) throws Exception {
      checkRelativePath(relativePath);
      boolean result = false;
      lockForWriting();
      try {
         result = removeSubfolderInner(relativePath, excludedPaths);
         if (result) {
            flagChange();
         }
      } finally {
         unlockForWriting();
      }
      return result;
   }

   private void checkRWLockNotNull() {
      if (rwlock == null) {
         throw new RuntimeException("lock() must be called on root level folder");
      }
   }

   private void lockForReading() {
      checkRWLockNotNull();
      rwlock.readLock().lock();
   }

   private void lockForWriting() {
      checkRWLockNotNull();
      rwlock.writeLock().lock();
   }

   private void unlockForReading() {
      rwlock.readLock().unlock();
   }

   private void unlockForWriting() {
      rwlock.writeLock().unlock();
   }

   static class TreePersistor extends Thread {
      protected static boolean keepGoing = true;

      @Override
      public void run() {
         // A failed save is logged and the id is not queued again, so that catalog is written
         // again only after its next change.
         while (keepGoing) {
            List<String> catalogs = new ArrayList<String>();
            synchronized (catalogsToBePersisted) {
               catalogs.addAll(catalogsToBePersisted);
               catalogsToBePersisted.clear();
            }
            for (String catalogId : catalogs) {
               VaultFolderTree tree = null;
               synchronized (catalogMapTree) {
                  tree = catalogMapTree.get(catalogId);
               }
               if (tree != null) {
                  try {
                     TreePersistenceHandler.getHandlerForCatalog(catalogId).saveTree(tree.getJsonRepresentation());
                  } catch (Exception e) {
                     log.error("unable to save tree for catalog " + catalogId);
                  }
               }
            }
            try {
               Thread.sleep(3 * 1000);
            } catch (Exception e1) {}
         }
      }
   }

   private static TreePersistor treePersistor = new TreePersistor();

   static {
      treePersistor.start();
   }

   /**
    * The loop tests the flag only between sleeps, so the thread may finish one more pass, up to
    * about three seconds after this call.
    */
   public static void stopTreePersistor() {
      TreePersistor.keepGoing = false;
   }

   /**
    * The write lock is reentrant, so the nested addSubfolders and removeSubfolder calls reacquire
    * it while it is held here. Moving "a:b" to "c:b" first looks up a:b, throwing if it is absent.
    * It then creates c and c:b, replaces the new empty c:b with the original node, and detaches
    * a:b. If the destination already existed, nothing moves and false is returned; otherwise the
    * result is that of the removal step.
    */
   public boolean moveSubfolder(String sourceRelativeFolderPath, String destinationRelativeFolderPath) throws Exception {

      String[] sourceComponents = sourceRelativeFolderPath.split(kSeparatorRegex);
      String[] destinationComponents = destinationRelativeFolderPath.split(kSeparatorRegex);
      lockForWriting();
      boolean result = false;

      try {
         Subtree tailSubtree = getTailSubtree(sourceComponents, this);

         result = addSubfolders(destinationRelativeFolderPath);
         if (result) {
            result = addTailSubtree(destinationComponents, this, tailSubtree);
            if (result)
            {
               flagChange();
            }

            result = removeSubfolder(sourceRelativeFolderPath);
            if (!result) {
               log.error("Unable to remove folder " + sourceRelativeFolderPath + " as part of moving a folder.");
            }
         }
      } finally {
         unlockForWriting();
      }
      return result;
   }

   /**
    * Descends by exact-case key comparison, then adds the node under the last component, replacing
    * what is there; a component that is not found gives a null destination, and the next call
    * throws InvalidParameterException.
    */
   private static boolean addTailSubtree(String[] path, Subtree destinationSubtree, Subtree subtreeToBeAdded) throws Exception {
      path = path.clone();
      if (path.length < 1 || destinationSubtree == null || subtreeToBeAdded == null) {
         throw new InvalidParameterException();
      }
      if (path.length == 1) {
         destinationSubtree.addSubtree(path[0], subtreeToBeAdded);
         return true;
      }
      String rootPathComponent = path[0];
      path = Arrays.copyOfRange(path, 1, path.length);

      Subtree newDestination = null;
      for (Map.Entry<String, Subtree> subfolder : destinationSubtree.subfolders.entrySet()) {
         if (subfolder.getKey().equals(rootPathComponent)) {
            newDestination = subfolder.getValue();
         }
      }
      return addTailSubtree(path, newDestination, subtreeToBeAdded);
   }

   /**
    * Follows the path by exact-case key comparison and returns the node at its end, throwing if a
    * level has no children or lacks the component; an empty path returns subtree itself, provided
    * it has children.
    */
   private static Subtree getTailSubtree(String[] path, Subtree subtree) throws Exception {
      if (subtree.subfolders.size() < 1) {
         throw new Exception("Canot find path in folder structure.");
      }
      if (path.length < 1) {
         return subtree;
      }
      for (Map.Entry<String, Subtree> subfolder : subtree.subfolders.entrySet()) {
         if (subfolder.getKey().equals(path[0])) {
            Subtree newSubtree = subfolder.getValue();
            if (path.length == 1) {
               return newSubtree;
            } else {
               return getTailSubtree(Arrays.copyOfRange(path, 1, path.length), newSubtree);
            }
         }
      }
      throw new Exception("Cannot find path in folder structure.");
  }
}
