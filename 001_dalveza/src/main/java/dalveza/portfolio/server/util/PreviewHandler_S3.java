/*
 * Stores previews as objects in the S3 bucket named in the global settings, one object per asset
 * id and preview type, using the credentials from ImplementationUtils. A read downloads the object
 * into a temporary file in the work folder, and releasePreviewFile deletes that file, so each
 * fetched file must be released after use.
 */
package dalveza.portfolio.server.util;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.util.ServerPreviewUtils.PreviewStatus;
import dalveza.portfolio.server.util.ServerPreviewUtils.PreviewType;
import dalveza.portfolio.util.S3Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class PreviewHandler_S3 extends PreviewHandler
{
	/**
	 * Read once when the class loads, so this handler does not pick up a bucket name changed in
	 * settings later.
	 */
	private static final String kBucketName = GlobalSettingsManager.getS3BucketName();

	public PreviewHandler_S3 ( Cache.CatalogInfo catInfo ) throws Exception
	{
		super( catInfo );
	}

	private String getPreviewKey ( String assetId, PreviewType type )
	{
		// The type name sits between fixed parts, e.g. asset 42 with type still gives
		// preview_still_42. Creating, fetching and deleting all build keys here, so they find the
		// same object.
		return "preview_" + type.toString() + "_" + assetId;
	}

	public File getPreviewFile ( String assetId, PreviewType type ) throws Exception
	{
		String key = getPreviewKey( assetId, type );

		File workfolder = new File( GlobalSettingsManager.getWorkFolder(true) );
		File outputFile = new File( workfolder, FileUtils.makeTempFilename("preview_") );

		try
		{
			try (OutputStream out = new FileOutputStream( outputFile ))
			{
				S3Util.getObject( ImplementationUtils.getAmazonCredentials(), kBucketName, key, out );
			}
		}
		catch ( Exception e )
		{
			outputFile.delete();
			outputFile = null;
		}

		return outputFile;
	}

	public void releasePreviewFile ( String assetId, File f ) throws Exception
	{
		// Deletes the temporary download made by getPreviewFile.
		// ServerPreviewUtils.releasePreviewFile checks f for null before it gets here.
		f.delete();
	}
	

	public PreviewStatus getPreviewStatus ( String assetId, PreviewType type ) throws Exception
	{
		// A still preview reports created without looking in the bucket. A video reports pending
		// only while the processing engine has one queued for this catalog and asset. The asset id
		// must parse as a long, or Long.valueOf throws.
		switch ( type )
		{
			case still:
			{
				return PreviewStatus.created;
			}

			case video:
			{
				if ( AssetProcessingEngine.instance().isVideoPreviewPending(catInfo.catalogGuid, Long.valueOf(assetId)) )
					return PreviewStatus.pending;

				return PreviewStatus.created;
			}

			default:
			{
				throw new Exception( "unknown preview type: " + type );
			}
		}
	}

	public boolean isPreviewUpToDate ( Asset asset, PreviewType type ) throws Exception
	{
		// No freshness check is made, so this handler never reports a stored preview as needing a
		// rebuild.
		return true;
	}

	public void createPreview ( String assetId, InputStream content, long contentSize, PreviewType type ) throws Exception
	{
		String key = getPreviewKey( assetId, type );

		S3Util.pushToS3( ImplementationUtils.getAmazonCredentials(), kBucketName, key, content, contentSize, null );
	}

	public void deletePreview ( String assetId ) throws Exception
	{
		// Removes both the still and the video object for the asset.
		S3Util.deleteFromS3( ImplementationUtils.getAmazonCredentials(), kBucketName, getPreviewKey( assetId, PreviewType.still ) );
		S3Util.deleteFromS3( ImplementationUtils.getAmazonCredentials(), kBucketName, getPreviewKey( assetId, PreviewType.video ) );
	}
}
