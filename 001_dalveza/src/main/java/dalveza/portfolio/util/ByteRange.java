package dalveza.portfolio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents byte range while transferring data.
 */
public class ByteRange {
	
	private long first;

	long last;
	
	long total;

	public ByteRange(long firstByteIndex, long lastByteIndex, long totalBytes) {
		this.first = firstByteIndex;
		this.last = lastByteIndex;
		this.total = totalBytes;
	}
	
	/**
	 * Returns index of first byte to return.
	 */
	public long first() {
		return this.first;
	}

	/**
	 * Index of last byte to return
	 */
	public long last() {
		return this.last;
	}
	
	/**
	 * Total number of bytes.
	 */
	public long total() {
		return this.total;
	}
	
	/**
	 * @return number of bytes represented by this range
	 */
	public long length() {
		return 1 + (this.last - this.first);
	}
	
	private static void throwInvalidRangesSpecifier(String spec) throws Exception {
		throw new Exception("invalid ranges specifier " + spec);
	}
	
	/**
	 * Parses Range: header, returning array of ByteRange objects.
	 * @param header Range: header
	 * @param totalBytes total bytes
	 * @return will be length zero if totalBytes <= 0, or ranges dont overlap input stream
	 */
	public static ByteRange[] parseRangeHeader(String header, long totalBytes) throws Exception {
		return parseRangeHeader(header, totalBytes, true);
	}
	
	/**
	 * Parses Range: header, returning array of ByteRange objects.
	 * @param header the Range: header
	 * @param totalBytes the number of bytes
	 * @param fixOutOfBounds if true and end index exceeds totalBytes range will be corrected to
	 * return all remaining bytes
	 * @return will be length zero if totalBytes <= 0, or ranges dont overlap input stream
	 */
	public static ByteRange[] parseRangeHeader(String header, long totalBytes, boolean fixOutOfBounds) throws Exception {

		// ranges that start beyond the end of the byte stream are skipped
		// rather than rejected

		if (totalBytes <= 0) {
			return new ByteRange[0];
		}

		List<ByteRange> result = new ArrayList<ByteRange>();
		final String kPrefix = "bytes=";

		if (!header.startsWith(kPrefix)) {
			throw new Exception("not a byte range");
		}
		
		header = header.substring(kPrefix.length()).trim();
		while (header.length() > 0) {
			
			int pos = header.indexOf(',');
			String spec = header;
			
			if (pos != -1) {	// if comma separator found
				spec = header.substring(0, pos).trim();
				header = header.substring(pos + 1).trim();
			} else {			// just one range specifier
				header = "";
			}
			
			pos = spec.indexOf('-');
			if (pos == -1) {
				throwInvalidRangesSpecifier(spec);
			}
			
			String startText = spec.substring(0, pos);
			String endText = spec.substring(pos + 1);
			
			long startByte = 0;
			long endByte = totalBytes - 1;
			
			if (startText.length() > 0) {
				startByte = Long.parseLong(startText);
				if (startByte < 0) {
					throwInvalidRangesSpecifier(spec);
				}
			}
			
			if (endText.length() > 0) {
				endByte = Long.parseLong(endText);
				if (endByte < 0) {
					throwInvalidRangesSpecifier(spec);
				}
			}
			
			if (startText.length() > 0 && endText.length() > 0) {	// if both start and end were specified
				
				if (startByte > endByte) {
					throwInvalidRangesSpecifier(spec);
				}
				
				if (startByte < totalBytes) {
					endByte = ((endByte >= totalBytes) && fixOutOfBounds ? totalBytes - 1 : endByte);
					result.add(new ByteRange(startByte, endByte, totalBytes));
				} else {
					// ignore that one range
				}
			} else if (startText.length() > 0) {	// if only the start of the range was specified
				
				if (startByte < totalBytes) {
					result.add(new ByteRange(startByte, endByte, totalBytes));
				} else {
					// ignore that one range
				}
			} else if (endText.length() > 0) {	// if only the end of the range was specified
				
				startByte = totalBytes - endByte;
				
				if (startByte < 0) {
					startByte = 0;
				}
				result.add(new ByteRange(startByte, totalBytes - 1, totalBytes));
			} else {
				throwInvalidRangesSpecifier(spec);
			}
		}
		return result.toArray(new ByteRange[0]);
	}
}
