/*
 * Chooses the Vault implementation for a catalog: S3 storage gets an S3Vault, and every other
 * storage type gets the default MongoVault. Named MongoVaults can also be created or destroyed
 * directly. The class also holds a content-id and timestamp pair, an extra vault interface for
 * version listing, and the thumbnail suffix shared within the package.
 */
package dalveza.portfolio.server.vault;

import dalveza.portfolio.server.dto.CatalogStorageType;
import dalveza.portfolio.server.manager.Cache;

import java.util.Set;

public class VaultFactory {

   public static Vault createForCatalog(String catalogId) throws Exception {
      if (Cache.getCachedCatalogInfo(catalogId).getStorageType() == CatalogStorageType.S3) {
         return new S3Vault();
      } else {
         return new MongoVault(null);
      }
   }
   
   protected static Vault create(String vaultName) throws Exception {
      return new MongoVault(vaultName);
   }

   public static void deleteVault(String vaultName) throws Exception {
      MongoVault vault = new MongoVault(vaultName);
      vault.destroy();
   }

   /**
    * Prints every asset id in the default MongoVault to standard output.
    */
   public static void main (String[] args) throws Exception {
      MongoVault vault = new MongoVault(null);
      Set<String> assetIds = vault.getAllAssetIds();
      for (String id : assetIds) {
         System.out.println(id);
      }
   }

   public static class ContentVersion {
      public String contentId;
      public long timestamp;

      public ContentVersion(String cid, long ts) {
         contentId = cid;
         timestamp = ts;
      }
   }

   public interface Vault_uncommon {
      public ContentVersion[] getContentVersions(String assetId) throws Exception;
   }

   static final String ASSET_THUMBNAIL_SUFFIX = "_thumbnail";
 }
