package dalveza.portfolio.server.util;

import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.vault.VaultFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FixContentVersions {

        /*
         * supplies the timestamp of a content version, given its id
         */
        public abstract static class ContentTimestampProvider {
                public abstract long getTimestamp(String contentVersion) throws Exception;
        }

        /*
         * matches asset versions to content versions by timestamp, walking backwards from the newest ones,
         * and returns the asset versions whose stored content id differs from the matched content version.
         * asset versions below index 9 are not examined.
         */
        public static List<AssetVersionSummary> getAssetVersionsWithCorrectContentVersions(List<AssetVersionSummary> assetVersions,
                        VaultFactory.ContentVersion[] contentVersions)
                        throws Exception {
                AssetVersionSummary lastAssetVersion = assetVersions.get(assetVersions.size() - 1);

                // the newest asset version belongs to the newest content version; only report it if it differs
                String lastContentVersion = contentVersions[contentVersions.length - 1].contentId;
                List<AssetVersionSummary> result = new ArrayList<AssetVersionSummary>();
                if (!lastContentVersion.equals(lastAssetVersion.getContentId()))
                        result.add(makeAssetVersion(lastAssetVersion.getVersionId(), lastContentVersion));

                int contentVersionIndex = contentVersions.length - 1;
                for (int assetVersionIndex = assetVersions.size() - 2; assetVersionIndex >= 9; assetVersionIndex--) {
                        AssetVersionSummary assetVersion = assetVersions.get(assetVersionIndex);
                        long versionTime = assetVersion.getTimestamp().getTime();

                        contentVersionIndex = getContentVersionForAssetVersion(contentVersionIndex,
                                        contentVersions,
                                        versionTime,
                                        assetVersions.get(assetVersionIndex+1).getTimestamp().getTime(),
                                        new ContentTimestampProvider() {

                                               @Override
                                               public long getTimestamp(String contentVersion) throws Exception {
                                                        for (VaultFactory.ContentVersion cv : contentVersions)
                                                                if (contentVersion.equals(cv.contentId))
                                                                        return cv.timestamp;
                                                        throw new Exception("contentVersion " + contentVersion + " not found.");
                                               }
                                        });
                        String contentVersion = contentVersions[contentVersionIndex].contentId;
                        if (!assetVersion.getContentId().equals(contentVersion))
                                result.add(makeAssetVersion(assetVersion.getVersionId(), contentVersion));
                }

                return result;
        }

        /*
         * returns the content version index for an asset version: the given index, or the one before it
         * if the content version at the given index is too new for this asset version.
         */
        private static int getContentVersionForAssetVersion(int contentVersionIndex,
                        VaultFactory.ContentVersion[] contentVersions,
                        long assetVersionTimestamp,
                        long nextAssetVersionTimestamp,
                        ContentTimestampProvider timestampProvider) throws Exception {

                int result = contentVersionIndex;

                long contentTime = timestampProvider.getTimestamp(contentVersions[contentVersionIndex].contentId);
                if (contentTime >= assetVersionTimestamp) {
                        if (contentTime >= nextAssetVersionTimestamp)
                                result--;
                        else {
                                // the content version falls between this and the next asset version; step back only if the previous one does too
                                contentTime = timestampProvider.getTimestamp(contentVersions[contentVersionIndex - 1].contentId);
                                if (contentTime >= assetVersionTimestamp)
                                        result--;
                        }
                }
                return result;
        }

        public static AssetVersionSummary makeAssetVersion(String id, String contentId) {
                AssetVersionSummary result = new AssetVersionSummary();
                result.setVersionId(id);
                result.setContentId(contentId);
                return result;
        }

        public static AssetVersionSummary makeAssetVersion(String id, String contentVersionId, long timestamp) {
                AssetVersionSummary result = makeAssetVersion(id, contentVersionId);
                result.setTimestamp(new Date(timestamp));
                return result;
        }

}
