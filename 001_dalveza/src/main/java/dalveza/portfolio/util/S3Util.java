package dalveza.portfolio.util;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

/**
 * Objects in Amazon S3 (or a server that speaks its protocol): the content of S3 catalogs, their
 * previews and the diagnostics uploads. The service is AWS itself unless the system property
 * {@value #ENDPOINT_PROPERTY} or the preference {@value #ENDPOINT_PREFERENCE} names another endpoint
 * (its objects are then addressed by path); the region is the system property {@value #REGION_PROPERTY}
 * or the preference {@value #REGION_PREFERENCE}, by default {@value #DEFAULT_REGION}.
 */
public class S3Util {

	private static final String ENDPOINT_PROPERTY = "dalveza.s3.endpoint";
	private static final String ENDPOINT_PREFERENCE = "s3.endpoint";
	private static final String REGION_PROPERTY = "dalveza.s3.region";
	private static final String REGION_PREFERENCE = "s3.region";
	private static final String DEFAULT_REGION = "us-east-1";

	private S3Util() {
	}

	private static String setting(String property, String preference, String defaultValue) {
		String value = System.getProperty(property);
		if (value == null || value.trim().isEmpty()) {
			value = new PreferencesManager().getDefaultPreference(preference);
		}
		return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
	}

	private static AmazonS3 client(AWSCredentialsProvider credentials) {
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials);
		String region = setting(REGION_PROPERTY, REGION_PREFERENCE, DEFAULT_REGION);
		String endpoint = setting(ENDPOINT_PROPERTY, ENDPOINT_PREFERENCE, null);
		if (endpoint != null) {
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
					.withPathStyleAccessEnabled(Boolean.TRUE);
		} else {
			builder.withRegion(region);
		}
		return builder.build();
	}

	private static AmazonS3 client(AWSCredentials credentials) {
		return client(new AWSStaticCredentialsProvider(credentials));
	}

	/**
	 * Stores an object.
	 *
	 * @param size the number of bytes the stream holds
	 * @param metadata the object's user metadata, or null
	 */
	public static void pushToS3(AWSCredentials credentials, String bucketName, String key, InputStream content, long size,
			Map<String, String> metadata) {
		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.setContentLength(size);
		if (metadata != null) {
			objectMetadata.setUserMetadata(metadata);
		}
		AmazonS3 s3 = client(credentials);
		try {
			s3.putObject(bucketName, key, content, objectMetadata);
		} finally {
			s3.shutdown();
		}
	}

	/**
	 * Stores a file as an object, with the credentials the AWS SDK finds (environment, system
	 * properties, profile).
	 */
	public static void pushToS3(String bucketName, String key, String filePath) {
		AmazonS3 s3 = client(DefaultAWSCredentialsProviderChain.getInstance());
		try {
			s3.putObject(bucketName, key, new File(filePath));
		} finally {
			s3.shutdown();
		}
	}

	/**
	 * Copies an object's content to the stream.
	 */
	public static void getObject(AWSCredentials credentials, String bucketName, String key, OutputStream out) throws Exception {
		copyObject(credentials, new GetObjectRequest(bucketName, key), out);
	}

	/**
	 * Copies length bytes of an object's content, from offset on, to the stream.
	 */
	public static void getObjectWithRange(AWSCredentials credentials, String bucketName, String key, long offset, long length,
			OutputStream out) throws Exception {
		copyObject(credentials, new GetObjectRequest(bucketName, key).withRange(offset, offset + length - 1), out);
	}

	private static void copyObject(AWSCredentials credentials, GetObjectRequest request, OutputStream out) throws Exception {
		AmazonS3 s3 = client(credentials);
		try (S3Object object = s3.getObject(request); InputStream in = object.getObjectContent()) {
			IOUtils.copyLarge(in, out);
		} finally {
			s3.shutdown();
		}
	}

	/**
	 * @return the size of an object's content in bytes
	 */
	public static long getObjectLength(AWSCredentials credentials, String bucketName, String key) {
		AmazonS3 s3 = client(credentials);
		try {
			return s3.getObjectMetadata(bucketName, key).getContentLength();
		} finally {
			s3.shutdown();
		}
	}

	/**
	 * Deletes an object; deleting a missing object is no error.
	 */
	public static void deleteFromS3(AWSCredentials credentials, String bucketName, String key) {
		AmazonS3 s3 = client(credentials);
		try {
			s3.deleteObject(bucketName, key);
		} finally {
			s3.shutdown();
		}
	}
}
