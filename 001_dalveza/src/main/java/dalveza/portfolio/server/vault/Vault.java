/*
 * Contract for storing binary asset content and thumbnails, where content is addressed by an asset
 * id together with a content id and an asset can have several versions. Reads write into a
 * caller-supplied OutputStream, either whole or bounded by first and last positions. Other methods
 * rename an asset id, list or collapse its versions, erase an asset entirely and enumerate all
 * stored asset ids, and every method may throw a checked Exception.
 */
package dalveza.portfolio.server.vault;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public interface Vault {
   public String addAssetContent(InputStream content, String assetId, long contentLength) throws Exception;
   public void removeAssetContent(String assetId, String contentId) throws Exception;
   public void getAssetContent(String assetId, String contentId, OutputStream outputStream) throws Exception;
   public void getAssetContent(String assetId, String contentId, long first, long last, OutputStream outputStream) throws Exception;
   public long getAssetContentLength(String assetId, String contentId) throws Exception;
   public void addAssetThumbnail(byte[] thumbnail, String assetId, String contentId) throws Exception;
   public void updateAssetThumbnailContent(byte[] thumbnail, String contentId) throws Exception;
   public byte[] getAssetThumbnail(String assetId, String contentId) throws Exception;
   public void removeAssetThumbnail(String assetId, String contentId) throws Exception;
   public void updateAssetId(String oldAssetId, String newAssetId) throws Exception;
   public String updateAssetContent(InputStream content, String assetId, boolean replaceLatest) throws Exception;
   public String[] getAssetVersions(String assetId) throws Exception;
   public String getLatestAssetVersion(String assetId) throws Exception;
   public void flattenAssetVersions(String assetId) throws Exception;
   public void eradicateAssetById(String assetId) throws Exception;
   public Set<String> getAllAssetIds() throws Exception;
}
