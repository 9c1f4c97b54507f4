package dalveza.esp.util;

/**
 * Number conversions for reports and health checks.
 */
public class MathUtils {

	private static final double BYTES_PER_GIGABYTE = 1024.0 * 1024.0 * 1024.0;

	private MathUtils() {
	}

	/**
	 * @return the number of bytes in gigabytes (GiB, 1024^3 bytes)
	 */
	public static double asGigaBytes(long bytes) {
		return bytes / BYTES_PER_GIGABYTE;
	}
}
