/*
 * Static helpers for asynchronous jobs. They run an asset update through a pooled cataloger,
 * generate ingest queue names, and choose names that don't collide. Collisions are checked against
 * a caller's set of used names, the local filesystem, or catalog paths via a cache and the search
 * index. getUnusedVaultPath splits a path, has getUniqueFilename pick a free filename, and
 * rebuilds the full path under the same parent.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProcessingUtils
{
    private static final Logger log = LoggerFactory.getLogger(JobProcessingUtils.class);

    private static final String INGEST_QUEUE_PREFIX = "ingest-";

    public static void updateAssetById(String catalogGuid, String username, String assetId, String newPath, String filesystemPath, boolean initialProcessing, boolean scanImage, boolean createTempPreviewIfNeeded, boolean createPreviewOnly, boolean partiallyCatalogUnreadableFiles, boolean dontOverwriteCustomPreview) throws Exception
    {
        Cataloger cataloger = null;
        try
        {
            cataloger = CatalogerPool.catalogerForCatalog(catalogGuid);
            cataloger.setUsername(username);
            cataloger.updateAssetById(assetId, newPath, filesystemPath, initialProcessing, scanImage, createTempPreviewIfNeeded, createPreviewOnly, partiallyCatalogUnreadableFiles, dontOverwriteCustomPreview);
        }
        finally
        {
            // The cataloger is returned to the pool even when the update throws; the null check
            // covers a failure while borrowing it.
            if (cataloger != null) CatalogerPool.returnCataloger(cataloger);
        }
    }

    public static String generateIngestQueueName()
    {
        // Each call yields the prefix followed by the 36-character string of a random UUID.
        return INGEST_QUEUE_PREFIX + UUID.randomUUID();
    }

    public static String getUnusedName(String filename, Set<String> usedNames, String parentFolder)
    {
        String extension = ManagerUtils.getExtension(filename);
        String baseFilename = ManagerUtils.getBaseFilename(filename);

        String name = filename;

        int i = 0;
        while (true)
        {
            // With a set, the lowercased name is looked up, so the set must hold lowercase names
            // to match; without a set, the name is tested as an existing file under parentFolder.
            if (usedNames != null ? usedNames.contains(name.toLowerCase()) : parentFolder == null || new File(parentFolder + File.separator + name).exists())
            {
                i++;
                // For example, if base photo and extension jpg are taken, the candidates become
                // photo-1.jpg, then photo-2.jpg; a name without an extension becomes notes-1.
                name = baseFilename + "-" + i;
                if (extension.length() > 0)
                    name += "." + extension;
            }
            else
                break;
        }
        return name;
    }

    public static String getUnusedVaultPath(String catalogId, String path) throws Exception {
        PortfolioPath pPath = new PortfolioPath(path);
        String filename = pPath.getName();

        String parentPath = pPath.getParent().getPath();
        String newFilename = getUniqueFilename(catalogId, filename, parentPath);
        pPath = new PortfolioPath(parentPath);
        pPath = pPath.appendSingleComponent(newFilename);
        return pPath.getPath();
    }

    public static String getUniqueFilename(String catalogId, String filename, String parentPath) throws DamEspException {
        String extension = ManagerUtils.getExtension(filename);
        String baseFilename = ManagerUtils.getBaseFilename(filename);
        String name = filename;

        // The original filename is tried first, so the counter starts at 1 for the first suffixed
        // candidate.
        int i = 1;
        while (true)
        {
            PortfolioPath ppath = new PortfolioPath(parentPath).appendSingleComponent(name);
            String path = ppath.getPath();
            String lcPath = path.toLowerCase();
            // The lowercase path is reserved in the cache before the index lookup. If the index
            // already has an asset at that path, the reservation is cleared and the next suffix is
            // tried; otherwise the loop ends with the reservation kept.
            if (Cache.isPathUnique(catalogId, lcPath)) {
                Cache.addPathForUniqueCheck(catalogId, lcPath);
                Asset match = null;
                try {
                    match = ElasticSearchServer.getAssetByPath(catalogId, path, new HashSet<>());
                }
                // a failed lookup also ends the search and keeps the current name
                finally {
                    if (match == null) break;
                    Cache.clearPathForUniqueCheck(catalogId, lcPath);
                }
            }
            name = baseFilename + "-" + i;
            if (extension.length() > 0)
                name += "." + extension;
            i++;
        }
        return name;
    }

    /**
     * Duplicate entries collapse into one, and a null array throws a NullPointerException in the
     * loop.
     */
    public static Set<String> arrayToSet(String[] array) {
        Set<String> set = new HashSet<>();
        for (String s : array) {
            set.add(s);
        }
        return set;
    }
}
