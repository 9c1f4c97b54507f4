/*
 * Static entry points that send preview operations for a catalog to a handler chosen from that
 * catalog's cached storage type, disk or s3. Each call builds a fresh handler, so no handler state
 * carries over between calls. copyPreview reads files from one catalog's handler and writes them
 * through another's. writeStaticVideoPreview uploads a bundled placeholder video and keeps its
 * byte count in a static field.
 */
package dalveza.portfolio.server.util;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPreviewUtils extends PreviewUtils
{
	public enum PreviewType            { still, video }
	public enum PreviewStatus          { none, pending, created }

	/**
	 * Byte count of the bundled placeholder video, where -1 means not yet measured. It is only
	 * touched under the class lock in writeStaticVideoPreview.
	 */
	private static long staticPreviewSize = -1;
	private static final String kStaticPreviewSource = "Movie-Not-Playable_720x480.mp4";

	private static final Logger log = LoggerFactory.getLogger( ServerPreviewUtils.class );


	public ServerPreviewUtils()
	{
	}

	/**
	 * Looks up the catalog info in Cache on every call and returns null for any storage type other
	 * than disk or s3. copyPreview treats that null as nothing to copy.
	 */
	private static PreviewHandler getPreviewHandlerForCatalog ( String catalogId ) throws Exception
	{
		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo( catalogId );
		switch ( catInfo.dpi.getStorageType() )
		{
			case disk:
			{
				return new PreviewHander_Disk( catInfo );
			}

			case s3:
			{
				return new PreviewHandler_S3( catInfo );
			}

			default:
			{
				return null;
			}
		}
	}


	/**
	 * The file may be null when the handler could not fetch it. Pass it to releasePreviewFile
	 * afterwards so a handler that made a temporary copy can remove it.
	 */
	public static File getStillPreviewFile ( String catalogId, String assetId ) throws Exception
	{
		return getPreviewHandlerForCatalog( catalogId ).getPreviewFile( assetId, PreviewType.still );
	}

	public static File getVideoPreviewFile ( String catalogId, String assetId ) throws Exception
	{
		return getPreviewHandlerForCatalog( catalogId ).getPreviewFile( assetId, PreviewType.video );
	}

	/**
	 * Never throws. A null file is only logged, and any failure from the catalog lookup or the
	 * handler is logged and swallowed.
	 */
	public static void releasePreviewFile ( String catalogId, String assetId, File f )
	{
		if (f == null)
		{
			log.warn("releasing null preview file");
			return;
		}

		try
		{
			getPreviewHandlerForCatalog( catalogId ).releasePreviewFile( assetId, f );
		}
		catch ( Exception ex )
		{
			log.error("unable to release preview file " + f.getAbsolutePath(), ex);
		}
	}

	public static PreviewStatus getPreviewStatus ( String catalogId, String assetId, PreviewType type ) throws Exception
	{
		return getPreviewHandlerForCatalog( catalogId ).getPreviewStatus( assetId, type );
	}

	public static boolean isPreviewUpToDate ( String catalogId, Asset asset, PreviewType type ) throws Exception
	{
		return getPreviewHandlerForCatalog( catalogId ).isPreviewUpToDate( asset, type );
	}

	public static void createStillPreview ( String catalogId, String assetId, InputStream content, long size ) throws Exception
	{
		getPreviewHandlerForCatalog( catalogId ).createPreview( assetId, content, size, PreviewType.still );
	}

	public static void createVideoPreview ( String catalogId, String assetId, InputStream content, long size ) throws Exception
	{
		getPreviewHandlerForCatalog( catalogId ).createPreview( assetId, content, size, PreviewType.video );
	}

	/**
	 * Delegates to the handler's deletePreview, which for S3 removes both the still and the video
	 * object.
	 */
	public static void deleteDiskPreview ( String catalogId, String assetId ) throws Exception
	{
		getPreviewHandlerForCatalog( catalogId ).deletePreview( assetId );
	}

	public static void copyPreview ( String sourceCatalogId, String sourceAssetId, String targetCatalogId, String targetAssetId ) throws Exception
	{
		PreviewHandler sourceHandler = getPreviewHandlerForCatalog( sourceCatalogId );
		PreviewHandler targetHandler = getPreviewHandlerForCatalog( targetCatalogId );

		// Returns silently, before anything is fetched, when either catalog has no handler or has
		// previews turned off.
		if (sourceHandler == null ||
			! sourceHandler.arePreviewsEnabled() ||
			targetHandler == null ||
			! targetHandler.arePreviewsEnabled())
			return;

		File stillPreview = sourceHandler.getPreviewFile( sourceAssetId, PreviewType.still );

		// A null or missing still preview is skipped rather than failing, so the video step still
		// runs.
		if ( stillPreview != null && stillPreview.exists() )
		{
			try (InputStream content = new FileInputStream( stillPreview ))
			{
    			targetHandler.createPreview( targetAssetId, content, stillPreview.length(), PreviewType.still );
			}
		}

		// Video previews need the audio/video setting on both sides, in addition to the general
		// preview setting checked above.
		if ( ! sourceHandler.areVideoPreviewsEnabled() ||
			 ! targetHandler.areVideoPreviewsEnabled() )
			return;

		File videoPreview = sourceHandler.getPreviewFile( sourceAssetId, PreviewType.video );
		if ( videoPreview != null && videoPreview.exists() )
		{
			try (InputStream content = new FileInputStream( videoPreview ))
			{
				targetHandler.createPreview( targetAssetId, content, videoPreview.length(), PreviewType.video );
			}
		}
	}

	public static void writeStaticVideoPreview ( String catalogId, String assetId ) throws Exception
	{
		// The class lock serialises the one-time size measurement with the upload, so concurrent
		// calls never measure twice or read a half-set size. Placeholder uploads therefore run one
		// at a time.
		synchronized ( ServerPreviewUtils.class )
		{
			// the resource size is measured once and reused for later uploads
			if ( staticPreviewSize < 0 )
			{
				// Measuring consumes the stream, so the resource is opened again below to supply
				// the bytes for the upload.
				try (InputStream content = PreviewUtils.class.getResourceAsStream( kStaticPreviewSource ))
				{
					staticPreviewSize = readSizeOfInputStream( content );
				}
			}

			try (InputStream content = PreviewUtils.class.getResourceAsStream( kStaticPreviewSource ))
			{
				// The handler for the target catalog decides where the placeholder is stored.
				createVideoPreview( catalogId, assetId, content, staticPreviewSize );
			}
		}
	}

	/**
	 * Counts bytes by draining the stream in 64 KiB reads until read returns 0 or -1. For example,
	 * a 150000-byte stream gives reads of 65536, 65536 and 18928, for a total of 150000. The
	 * stream is left at its end.
	 */
	private static long readSizeOfInputStream( InputStream in ) throws IOException
	{
		byte[] buffer = new byte[65536];
		int read;
		long total = 0L;

		while ( (read = in.read(buffer)) > 0)
		{
			total += read;
		}

		return total;
	}

}
