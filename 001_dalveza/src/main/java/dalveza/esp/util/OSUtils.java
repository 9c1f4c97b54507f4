package dalveza.esp.util;

import java.util.Locale;

/**
 * Facts about the operating system the server runs on.
 */
public class OSUtils {

	private static final boolean IS_WINDOWS =
			System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

	private OSUtils() {
	}

	/**
	 * @return true on Windows
	 */
	public static boolean isWin() {
		return IS_WINDOWS;
	}
}
