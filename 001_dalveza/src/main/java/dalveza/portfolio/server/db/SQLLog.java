/*
 * Sends JDBI's formatted SQL log lines to SLF4J at info level, each wrapped in a one-key JSON
 * object, only while the servlet's SQL logging flag is set.
 */
package dalveza.portfolio.server.db;

import dalveza.portfolio.server.service.UtilityServlet;

import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.logging.FormattedLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLLog extends FormattedLog {
    final private static Logger log = LoggerFactory.getLogger(SQLLog.class);

    @Override
    protected final boolean isEnabled() {
        return UtilityServlet.log_sqlCommands;
    }

    @Override
    protected final void log(String msg) {
        try {
            // log as json
            JSONObject o = new JSONObject();
            o.put("jdbi-sql-logging", msg);
            msg = o.toString();
        } catch (Exception x) {
            // If building the JSON fails, msg keeps its raw text and is still logged below.
            ;
        }
        log.info(msg);
    }
}
