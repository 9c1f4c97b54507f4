/*
 * Holds a folder hierarchy as nested nodes. Each node maps child names to child nodes in a map
 * ordered and compared by a shared US collator. Paths are names joined by ':'. The inner add and
 * remove methods split a path and walk down from the node they are called on, creating or pruning
 * entries as they go. A tree can be turned into Folder DTO arrays, or written by hand as compact
 * JSON whose objects carry a name under "n" and their children under "sf".
 */
package dalveza.portfolio.server.vault;

import dalveza.portfolio.server.dto.Folder;

import java.text.Collator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Subtree {
   protected static final char kSeparator = ':';
   protected static final String kSeparatorRegex = String.valueOf(kSeparator);
   protected static final String kDoubleSeparator = String.valueOf(kSeparator) + String.valueOf(kSeparator);
   protected static final String kRootFolderName = "";

   protected static final String kJsonKey_name = "n";
   protected static final String kJsonKey_subfolders = "sf";

   /**
    * Every child map is built on this collator through ensureSubfolders, so 'Docs' and 'docs' are
    * the same key at every level; SECONDARY strength still tells accented letters apart.
    */
   protected static Collator collator = Collator.getInstance(Locale.US);

   static {
      // this makes collation ignore case: 
      collator.setStrength(Collator.SECONDARY);
   }

   /**
    * Converts children depth-first into Folder objects in the map's collator order; a node with no
    * children yields null rather than an empty array, so leaves carry null subfolders.
    */
   protected Folder[] getSubfolderArray() {
      Folder[] result = null;
      if (subfolders != null && !subfolders.isEmpty()) {
         result = new Folder[subfolders.size()];
         int i = 0;
         for (Map.Entry<String, Subtree> entry : subfolders.entrySet()) {
            Folder sf = new Folder();
            result[i] = sf;
            sf.setName(entry.getKey());
            sf.setSubfolders(entry.getValue().getSubfolderArray());
            i += 1;
         }
      }
      return result;
   }

   /**
    * Backslash-escapes double quotes and backslashes and turns CR, LF, tab, backspace and form
    * feed into their two-character JSON escapes; every other character is copied unchanged.
    */
   private static String escapeForJson(String s) {
      StringBuilder sb = new StringBuilder();
      for (char c : s.toCharArray()) {
         if (c == '"' || c == '\\') {
            sb.append('\\');
            sb.append(c);
         } else if (c == '\r') {
            sb.append("\\r");
         } else if (c == '\n') {
            sb.append("\\n");
         } else if (c == '\t') {
            sb.append("\\t");
         } else if (c == '\b') {
            sb.append("\\b");
         } else if (c == '\f') {
            sb.append("\\f");
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Appends ',"sf":[...]' only when there are children, so the caller must already have written
    * the name entry. For example, a node whose child a has child b adds
    * ,"sf":[{"n":"a","sf":[{"n":"b"}]}], and leaves get no "sf" key.
    */
   protected void subfoldersToJson(final StringBuilder sb) {
      if (subfolders != null && !subfolders.isEmpty()) {
         sb.append(",");
         addJsonStringValue(sb, kJsonKey_subfolders);
         sb.append(":[");
         String possibleComma = null;
         for (Map.Entry<String, Subtree> entry : subfolders.entrySet()) {
            if (possibleComma != null) {
               sb.append(possibleComma);
            } else {
               possibleComma = ","; 
            }
            sb.append("{");
            addJsonKeyAndStringValue(sb, kJsonKey_name, escapeForJson(entry.getKey()));
            entry.getValue().subfoldersToJson(sb);
            sb.append("}");
         }
         sb.append("]");
      }
   }

   protected void ensureSubfolders() {
      if (subfolders == null) {
         subfolders = new TreeMap<String, Subtree>(collator);
      }
   }

   /**
    * put replaces any existing child whose name compares equal ignoring case, together with that
    * child's whole subtree.
    */
   protected void addSubtree(String name, Subtree tree) {
      ensureSubfolders();
      subfolders.put(name, tree);
   }

   // does not check arguments
   // return true if anything has changed
   protected boolean addSubfoldersInner(String relativePath) {
      boolean result = false;
      Subtree tree = this;
      // Walks one level per component and creates missing nodes. For example, "a:b" on an empty
      // tree creates a and then b and returns true; a second call finds both and returns false.
      String[] pathComponents = relativePath.split(kSeparatorRegex);
      for (String comp : pathComponents) {
         tree.ensureSubfolders();
         Subtree subtree = tree.subfolders.get(comp);
         if (subtree == null) {
            subtree = new Subtree();
            tree.subfolders.put(comp, subtree);
            result = true;
         }
         tree = subtree;
      }
      return result;
   }

   // relativePath does not start or end with ':'
   // must be called with this = root
   // return true if anything changed
   protected boolean removeSubfolderInner(String relativePath, Set<String> excludedPaths) {
      boolean result = false;
      Subtree tree = this;
      // Only the last component is acted on; if an earlier level has no children or lacks its
      // component, the loop stops and false is returned with nothing changed.
      String[] pathComponents = relativePath.split(kSeparatorRegex);
      int i = 0;
      for (String comp : pathComponents) {
         i += 1;
         if (tree.subfolders == null) {
            break;
         } else if (i == pathComponents.length) {
            // With exclusions the named folder itself stays and only descendants off the excluded
            // paths are pruned, with the paths taken relative to that folder: removing "x" with
            // {"y:z"} keeps x, x:y and x:y:z but drops the other children of x and of x:y.
            if (excludedPaths != null && !excludedPaths.isEmpty()) {
               Subtree root = tree.subfolders.get(comp);
               result = root != null && removeNonExcludedSubfolders(root, excludedPaths);
            } else {
               result = tree.subfolders.remove(comp) != null;
            }
         } else {
            Subtree subtree = tree.subfolders.get(comp);
            if (subtree == null) {
               break;
            }
            tree = subtree;
         }
      }
      return result;
   }

   // return true if anything changed in subfolder tree
   private static boolean removeNonExcludedSubfolders(Subtree root, Set<String> excludedPaths) {
      boolean result = false;
      if (root.subfolders == null) {
         return result;
      }
      // using case-insensitive comparisons here.
      Map<Subtree, Set<String>> foldersToRecurse = new HashMap<Subtree, Set<String>>();
      Set<String> foldersToRemove = new HashSet<String>();
      for (Map.Entry<String, Subtree> entry : root.subfolders.entrySet()) {
         boolean matchedExcludedPath = false;
         // Because names are lowercased before equals and startsWith, an excluded path matches
         // only when written in lower case; the later remove by lowercased name still finds the
         // entry because the map ignores case.
         String folderName = entry.getKey().toLowerCase();
         for (String path : excludedPaths) {
            boolean pathEqualsFolderName = path.equals(folderName);
            if (pathEqualsFolderName || path.startsWith(folderName + kSeparatorRegex)) {
               matchedExcludedPath = true;
               Subtree subtree = entry.getValue();
               Set<String> pathsForFolder = foldersToRecurse.get(subtree);
               if (pathsForFolder == null) {
                  pathsForFolder = new HashSet<String>();
                  foldersToRecurse.put(subtree, pathsForFolder);
               }
               pathsForFolder.add(pathEqualsFolderName ? path : path.substring(folderName.length() + 1));
            }
         }
         if (!matchedExcludedPath) {
            foldersToRemove.add(folderName);
         }
      }
      for (String folderName : foldersToRemove) {
         result |= root.subfolders.remove(folderName) != null;
      }
      for (Map.Entry<Subtree, Set<String>> entry : foldersToRecurse.entrySet()) {
         result |= removeNonExcludedSubfolders(entry.getKey(), entry.getValue());
      }
      return result;
   }

   protected Map<String, Subtree> subfolders;

   protected static void addJsonStringValue(StringBuilder sb, String escapedValue) {
      sb.append("\"");
      sb.append(escapedValue);
      sb.append("\"");
   }

   protected static void addJsonKeyAndStringValue(StringBuilder sb, String key, String escapedValue) {
      addJsonStringValue(sb, key);
      sb.append(":");
      addJsonStringValue(sb, escapedValue);
   }
}
