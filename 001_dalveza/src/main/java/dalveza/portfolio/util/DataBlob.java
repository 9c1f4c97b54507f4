package dalveza.portfolio.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A run of bytes to be written out: either bytes in memory or a range of a file. A response is put
 * together from a list of blobs (e.g. a rewritten movie header followed by the media data of the
 * original file) and written blob by blob, whole or in part.
 */
public class DataBlob {

	private static final int BUFFER_SIZE = 64 * 1024;

	private final byte[] bytes;

	private final RandomAccessFile file;

	private final long offset;

	private final long length;

	public DataBlob(byte[] bytes) {
		this.bytes = bytes;
		this.file = null;
		this.offset = 0;
		this.length = bytes.length;
	}

	/**
	 * @param file the file to read from (it may be shared by several blobs)
	 * @param offset the position of the first byte in the file
	 * @param length the number of bytes
	 */
	public DataBlob(RandomAccessFile file, long offset, long length) {
		if (offset < 0 || length < 0) {
			throw new IllegalArgumentException("negative offset or length: " + offset + ", " + length);
		}
		this.bytes = null;
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * @return the number of bytes of this blob
	 */
	public long byteSize() {
		return length;
	}

	/**
	 * Writes the whole blob.
	 */
	public void write(OutputStream os) throws IOException {
		write(os, 0, length - 1);
	}

	/**
	 * Writes the bytes from index first to index last (both counted from the start of the blob and
	 * included); indexes beyond the blob are cut back to it, so nothing is written if first lies
	 * beyond its end or last before its start.
	 */
	public void write(OutputStream os, long first, long last) throws IOException {
		long from = Math.max(first, 0);
		long to = Math.min(last, length - 1);
		if (from > to) {
			return;
		}
		if (bytes != null) {
			os.write(bytes, (int) from, (int) (to - from + 1));
			return;
		}
		byte[] buffer = new byte[(int) Math.min(BUFFER_SIZE, to - from + 1)];
		long remaining = to - from + 1;
		long position = offset + from;
		synchronized (file) {
			while (remaining > 0) {
				file.seek(position);
				int n = file.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (n < 0) {
					throw new IOException("unexpected end of file at position " + position);
				}
				os.write(buffer, 0, n);
				remaining -= n;
				position += n;
			}
		}
	}

	/**
	 * Closes the file the blob reads from, if any.
	 */
	public void close() throws IOException {
		if (file != null) {
			file.close();
		}
	}
}
