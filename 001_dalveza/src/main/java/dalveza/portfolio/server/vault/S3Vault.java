/*
 * Stores each asset as one object in a single S3 bucket, keyed by the asset id, with the bucket
 * name from global settings and credentials from ImplementationUtils. Versions are not tracked:
 * version arguments are ignored, and every asset reports the single version "0".
 */
package dalveza.portfolio.server.vault;

import com.amazonaws.auth.AWSCredentials;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.S3Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

class S3Vault implements Vault {
	/**
	 * Read once when the class loads and shared by every instance.
	 */
	private static final String kBucketName = GlobalSettingsManager.getS3BucketName();
	/**
	 * Fetched when each instance is constructed and passed to every S3Util call.
	 */
	AWSCredentials s3credentials = ImplementationUtils.getAmazonCredentials();
	

	// ------------------------------ Vault implementation --------------------
	
	public String addAssetContent(InputStream in, String assetId, long size, Map<String, String> metadata) throws Exception {
		// Uploads with the caller's byte count and optional metadata; "0" is returned because each
		// id holds one object.
		S3Util.pushToS3(s3credentials, kBucketName, assetId, in, size, metadata);
		return "0";
	}
	
	@Override
	public String addAssetContent(InputStream in, String assetId, long size) throws Exception {
		return addAssetContent (in, assetId, size, null);
	}

	@Override
	public void removeAssetContent(String assetId, String versionId) throws Exception {
		// The version argument is ignored, so the whole object for the id is deleted.
		S3Util.deleteFromS3(s3credentials, kBucketName, assetId);
	}

	@Override
	public void getAssetContent(String assetId, String version, OutputStream out) throws Exception {
		S3Util.getObject(s3credentials, kBucketName, assetId, out);
	}
	
	@Override
	public void getAssetContent (String assetId, String version, long offset, long length, OutputStream out) throws Exception {
		// Unlike MongoVault, offset and length are handed unchanged to S3Util's ranged read.
		S3Util.getObjectWithRange (s3credentials, kBucketName, assetId, offset, length, out);
	}

	@Override
	public long getAssetContentLength (String assetId, String version) throws Exception {
		// The length comes from the stored object itself, whatever version is asked for.
		return S3Util.getObjectLength(s3credentials, kBucketName, assetId);
	}

	@Override
	public void addAssetThumbnail(byte[] data, String assetId, String version) throws Exception {
		
	}

	@Override
	public void updateAssetThumbnailContent(byte[] data, String assetId) throws Exception {
		
	}

	@Override
	public byte[] getAssetThumbnail(String assetId, String version) throws Exception {
		return null;
	}

	@Override
	public void removeAssetThumbnail(String assetId, String version) throws Exception {
		
	}
	
	@Override
	public void updateAssetId(String previousId, String newId) throws Exception {
		throw new Exception("updateAssetId unimplemented for s3 vaults");
	}
	
	@Override
	public String updateAssetContent(InputStream in, String assetId, boolean shouldCreateVersion) throws Exception {
		return null;
	}

	@Override
	public String[] getAssetVersions(String assetId) throws Exception {
		// Matches the "0" returned by addAssetContent, so a version listing shows the one stored
		// object.
		return new String[] {"0"};
	}

	@Override
	public String getLatestAssetVersion(String assetId) throws Exception {
		return "0";
	}

	@Override
	public void flattenAssetVersions(String assetId) throws Exception {
		throw new Exception ("flattenAssetVersions unimplemented for s3 vaults");
	}

	@Override
	public void eradicateAssetById(String assetId) throws Exception {
		// Performs the same deletion as removeAssetContent, since the single object is the whole
		// asset.
		S3Util.deleteFromS3(s3credentials,  kBucketName, assetId);
	}
    @Override
    public Set<String> getAllAssetIds() throws Exception {
        return null;
    }
}
