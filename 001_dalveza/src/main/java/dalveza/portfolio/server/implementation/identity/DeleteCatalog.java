package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.CharacterEncodingUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteCatalog implements Invocable<Void> {
    private static final Logger log = LoggerFactory.getLogger(DeleteCatalog.class);
    
    private String sessionId;
    private String catalogName;

    public DeleteCatalog(String sessionId, String catalogName) {
        this.sessionId = sessionId;
        this.catalogName = CharacterEncodingUtils.normalizeForPersistence(catalogName);
    }
    
    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        try {
            Cache.CatalogInfo catalog = Cache.getCachedCatalogInfoByName(catalogName);
            if (null != catalog) {
                new DeleteCatalogTransaction(catalog.internalId).execute();

                if(catalog.isFilesystem()) {
                    WatchFolderManager.instance().removeCatalog(catalog.catalogGuid);
                } else {
                    VaultFolderTree.removeTreeForCatalog(catalog.catalogGuid);
                }
				ElasticSearchServer.deleteIndex(ElasticSearchServer.indexNameFromCatalogId(catalog.internalId));
                
                // if the deleted catalog was set to be the target for mobile uploads
                // remove the setting for the target catalog
                String uploadsGuid = GlobalSettingsManager.getMobileUploadsCatalog();
                if ((null != catalog.catalogGuid) && catalog.catalogGuid.equals(uploadsGuid)) {
                    GlobalSettingsManager.setMobileUploadsCatalog("");
                }

                // now that the catalog is deleted, wipe out the cached catalog info
                // and invalidate the cached catalog data of sessions
                // so that they no longer see the deleted catalog in lists, etc.
                Set<String> catalogSet = new HashSet<>();
                catalogSet.add(catalog.catalogGuid);
                Cache.onDeleteCatalog(catalog.catalogGuid);
                SessionFactory.getInstance().invalidateCatalogDataCache(catalogSet, null);
            }
            
            // if the catalog wasn't found (it wasn't cached)
            // still report success
            return null;
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    public static class DeleteCatalogTransaction extends DB.Transaction<Void> {
        private long catalogId;
        
        public DeleteCatalogTransaction(long catalogId) {
            super(new DB());
            this.catalogId = catalogId;
        }
        
        @Override
        public Void runDatabaseCommands() throws Exception {
            db.deleteCatalogById(catalogId);
            return null;
        }
    }
}
