/*
 * Decides per message whether to write an info-level log line for one watched folder: each flag
 * bit set in the message is checked against a per-id setting from UtilityServlet, and the line
 * carries a prefix built from the path and logging id.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.service.UtilityServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSyncLogger {
	private static final Logger log = LoggerFactory.getLogger(AutoSyncLogger.class);

	public final static int kLog_basic = 0x0001;
	public final static int kLog_data  = 0x0002;

	private final String loggingId;
	private final String prefix;

	public AutoSyncLogger(String loggingId, String path) {
		super();
		this.loggingId = loggingId;
		this.prefix = "AutoSync "+path+"/"+loggingId+" ";
	}

	public void log(int flags, String msg) {
		boolean logIt = false;
		if (0 != (flags & kLog_basic)) {
			logIt = UtilityServlet.isWatchFolderBasicLoggingEnabled(loggingId);
		}
		// The data setting is checked only when the basic check has not already allowed the
		// message.
		if (false == logIt && 0 != (flags & kLog_data)) {
			logIt = UtilityServlet.isWatchFolderDataLoggingEnabled(loggingId);
		}
		if (logIt) {
			log.info(prefix+msg);
		}
	}
}
