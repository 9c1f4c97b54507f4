/*
 * Abstract store for one catalog's folder tree as a JSON document, with get, save and remove
 * operations. getHandlerForCatalog picks the handler from the catalog's cached storage type: Vault
 * gives a MongoHandler, S3 gives an RdbHandler, and any other type throws.
 */
package dalveza.portfolio.server.vault;

import dalveza.portfolio.server.manager.Cache;

public abstract class TreePersistenceHandler {
   protected String catalogId;

   public abstract String getTree() throws Exception;
   public abstract void saveTree(String jsonDocument) throws Exception;
   public abstract void removeTree() throws Exception;

   public static TreePersistenceHandler getHandlerForCatalog(String catalogId) throws Exception {
      Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);
      switch (catInfo.getStorageType()) {
      case Vault:
         return new MongoHandler(catalogId);
      case S3:
         return new RdbHandler(catalogId);
      default:
         throw new Exception("unknown storage type");
      }
   }

   protected TreePersistenceHandler(String catalogId) {
      this.catalogId = catalogId;
   }
}
