/*
 * Streams a catalog asset's video as an MP4 HTTP response with byte-range support. invoke
 * validates parameters and session and picks the file: the disk preview or the asset's original
 * path. processRequest has StreamVideo turn that file into data blobs starting at the requested
 * time. innerProcessRequest sums their sizes, parses the Range header against that total and picks
 * a 200, 206 or 416 reply. A StreamingOutput writes the blobs when the body is sent and closes
 * them when that write ends.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.SourceImage;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.util.ByteRange;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DataBlob;
import dalveza.portfolio.util.HttpUtils;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.StreamVideo;
import dalveza.portfolio.util.ValidationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetVideo implements Invocable<Response>
{
	private static final Logger log = LoggerFactory.getLogger(GetVideo.class);

	private String sessionId;
	private String catalogId;
	private String assetId;
	private String source; // image source string of the requested video (either filename or 'preview')
	private String start; // Time to start the video at, in seconds, expected as double
	/**
	 * Raw HTTP Range header value; null means the whole movie is sent.
	 */
	private String rangeHeader;
	
	/**
	 * Used for whole and single-range replies, and through makePartHeaders for each multipart
	 * part.
	 */
	private static final String kContentType = "video/mp4";
	
	public GetVideo(String session, String catalogId, String assetId, String source, String start, String rangeHeader)
	{
		this.sessionId = session;
		this.catalogId = catalogId;
		this.assetId = assetId;
		this.source = source;
		this.start = start;
		this.rangeHeader = rangeHeader;
	}
	
	@Override
	public Response invoke() throws DamEspException 
	{
	  double startTime;

	  // A validation or session failure returns an empty response whose status is mapped from the
	  // fault code, instead of throwing.
	  try
	  {
			ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		  ImplementationUtils.checkSessionId(sessionId, catalogId);  

		  ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
			ValidationUtils.checkNullOrEmptyParameter(assetId, "assetId");
			// A missing start plays from 0 seconds; a present value must parse as a double.
			startTime = null != start ? ValidationUtils.checkDoubleParameter(start, "start") : 0;
	  }
	  catch (DamEspException e)
	  {
	  	// Fail immediately if the parameters or sessionId are invalid
	    return Response.status(HttpUtils.faultCodeToHttpStatus(e.getFaultCode())).build();
	  }
	  
	  // When SourceImage.fromString gives null, the disk preview is played.
	  SourceImage src = SourceImage.fromString(source);
	  if (null == src)
	  {
	  	src = SourceImage.preview;
	  }

	  File sourceFile = null;
	  try
		{
	  	// Previews are served only when disk previews are enabled for the catalog; otherwise the
	  	// reply is 403 Forbidden.
	  	if (SourceImage.preview == src)
	  	{
				DiskPreviewInfo dpi = ImplementationUtils.getDiskPreviewInfo(catalogId);
				if (!dpi.isDiskPreviewsEnabled())
				{
					log.debug("Disk previews are not enableb so this operation is forbidden.");
					return Response.status(Response.Status.FORBIDDEN).build();
				}
				
				try
				{
					sourceFile = ServerPreviewUtils.getVideoPreviewFile(catalogId, assetId);
				} catch (Exception e) {}
	  	}
	  	else
	  	{
		    // For other sources only the asset's Path field is fetched, and that path is resolved
		    // to a local file.
		    Set <String> fieldNames = new HashSet<String>();
				fieldNames.add("Path");
		    Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, fieldNames);
				String path = asset.getSingleValueForName("Path");
				path = ImplementationUtils.resolvePath(path);
				sourceFile = new File(path);
	  	}
		}
	  catch (DamEspException e)
	  {
			// Lookup faults map to a status from their fault code, while a RemoteException becomes
			// 500.
			log.debug(e.getMessage(), e);
			return Response.status(HttpUtils.faultCodeToHttpStatus(e.getFaultCode())).build();
	  }
	  catch (RemoteException e)
	  {
	  	log.error(e.getMessage(), e);
	  	return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	  }
	  
	  return processRequest(sourceFile, startTime, rangeHeader);
	}

	private Response processRequest(File sourceFile, double startTime, String rangeHeader)
	{
		List<DataBlob> blobs = null;
		try
		{
			// If the movie cannot be turned into blobs, the reply is 500 with no body.
			blobs = StreamVideo.getMovieAsBlobs(sourceFile.getAbsolutePath(), startTime);
		}
		catch (Exception e)
		{
			log.error("Unable to produce streamable video", e);
	  	return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		return innerProcessRequest(blobs);
	}

	private Response innerProcessRequest(final List<DataBlob> blobs)
	{
		// A random UUID serves as the multipart boundary, used only when more than one range is
		// requested.
		final String partSeparator = UUID.randomUUID().toString();

		// first get movie data length
		long dataLength = 0;
		// The summed length is the resource size the Range header is checked against; for example,
		// blobs of 400 and 600 bytes give 1000.
		for (DataBlob blob : blobs)
		{
			dataLength += blob.byteSize();
		}

	  // now process the range header
		ByteRange[] ranges = null;
		if(null != rangeHeader)
		{
			try 
			{
				ranges = ByteRange.parseRangeHeader(rangeHeader, dataLength);
			}
			catch (Exception e) 
			{
				// disregard invalid range header, just return whole file as OK
				log.error("invalid range header [" + rangeHeader + "], returning all content");
				ranges = null;
			}
		}

		Response.ResponseBuilder builder;
		
		if(null != ranges) 
		{
			// at least one byte range has been requested and parsed
			// range request must return 206 Partial Content response
			builder = Response.status(206);

			if(1 == ranges.length) 
			{
				// if only one range the client wants, don't wrap content in multipart envelope
				// just return the content for the one particular range the client wants
				builder.type(kContentType);
				builder.header("Accept-Ranges", "bytes");
				// For a parsed range with first 0, last 499 and total 1000, the header reads bytes
				// 0-499/1000.
				builder.header("Content-Range", "bytes " + ranges[0].first() + "-" + ranges[0].last() + "/" + ranges[0].total());
			}
			else if(1 < ranges.length) 
			{
				// if multiple ranges, wrap each returned content range parts in multipart/byteranges envelope
				builder.type("multipart/byteranges; boundary=" + partSeparator);
			}
			else 
			{
				// ranges set with no items invalid range; throw range not satisfiable (416)
				return Response.status(416).build();
			}
		} 
		else 
		{
			// content range was not requested, so status is 200 OK
			builder = Response.status(Response.Status.OK);
			builder.type(kContentType);
			builder.header("Accept-Ranges", "bytes");
		}
		
		final ByteRange[] byteRanges = ranges;

		// Define a StreamingOutput that can write out just range of blob data
		StreamingOutput stream = new StreamingOutput()
		{
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException
			{
				try (OutputStream out = new BufferedOutputStream(os))
				{
					if(null == byteRanges)
					{
						for (DataBlob blob : blobs)
						{
							blob.write(out);
						}
					} 
					else if(byteRanges.length == 1)
					{
						writeByteRange(byteRanges[0], blobs, out);
					}
					else if(byteRanges.length > 1)
					{
						for(ByteRange range : byteRanges) 
						{
							// Each part is preceded by its own header block, and after the last
							// part the closing delimiter --boundary-- ends the body.
							String headers = ImplementationUtils.makePartHeaders(range, partSeparator, kContentType);

							out.write(headers.getBytes("UTF-8"));

							writeByteRange(range, blobs, out);
						}

						String closer = "--" + partSeparator + "--";
						out.write(closer.getBytes("UTF-8"));
					}

					out.flush();
				}
				catch (IOException e)
				{
					String msg = "IOException returning video content in innerProcessRequest: ";
					// The abort exception is matched by class name, so a client disconnect is
					// logged at debug and other I/O errors at error; both are rethrown.
					if (e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException"))
					{
						log.debug(msg, e);
					}
					else
					{
						log.error(msg, e);
					}

					throw e;
				}
				catch(Exception e) 
				{
					log.error("Exception returning video content: ", e);
					// Other failures, such as the no-bytes-to-write exception from writeByteRange,
					// are wrapped in a RuntimeException.
					throw new RuntimeException(e);
				}
				finally
				{
					// Blobs are closed whether the write succeeds or fails, so they live only as
					// long as this one write. A close failure is logged and the remaining blobs
					// are still closed.
					for (DataBlob blob : blobs)
					{
						try
						{
							blob.close();
						} catch (IOException ioe)
						{
							log.debug("Unable to close blob.", ioe);
						}
					}
				}
			}
		};
		
		return builder.entity(stream).build();
	}
	
	/**
	 * Writes bytes first..last of the concatenated blobs. It finds the blob holding first, then
	 * writes on through later blobs until last, passing offsets relative to each blob's start. For
	 * example, take blobs of 100, 100 and 100 bytes and range 150-249. The second blob is found at
	 * offset 100 and written from 50 to 149, then the third from 0 to 49.
	 */
	private static void writeByteRange(ByteRange range, List<DataBlob> blobs, OutputStream os) throws Exception
	{
		// first determine where to start writing data blobs
		long byteOffset = 0;
		int blobIndex;
		
		DataBlob firstBlob = null;
		for (blobIndex = 0; blobIndex < blobs.size(); blobIndex++)
		{
			DataBlob blob = blobs.get(blobIndex);
			if(byteOffset <= range.first() && (blob.byteSize() + byteOffset) > range.first())
			{
				firstBlob = blob;
				break;
			}
			byteOffset += blob.byteSize();
		}

		// A first offset at or past the total length matches no blob.
		if(firstBlob == null)
			throw new Exception("no bytes to write");

		firstBlob.write(os, (range.first() - byteOffset), (range.last() - byteOffset));
		byteOffset += firstBlob.byteSize();

		while(byteOffset <= range.last())
		{
			blobIndex += 1;
			// Running out of blobs ends the write even if range.last has not been reached.
			if(blobIndex >= blobs.size())
				break;

			DataBlob blob = blobs.get(blobIndex);
			blob.write(os, 0, range.last() - byteOffset);
			byteOffset += blob.byteSize();
		}
	}
}
