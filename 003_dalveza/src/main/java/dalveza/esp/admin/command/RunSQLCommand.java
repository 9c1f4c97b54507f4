/*
 * Runs a SQL file through EspAdminFacade.runSQL, using settings read from a properties file; both
 * paths come from the chain context. Each path must be non-empty, must exist and must be readable,
 * checked in that order. The first failure prints to stderr and returns false without running
 * anything.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class RunSQLCommand implements Command {

    public static final String RUN_SQL_OPTION = "runsql";

    @Override
    public boolean execute(final Context ctxt) throws Exception {

        String file = (String) ctxt.get(RUN_SQL_OPTION);
        String props = (String) ctxt.get("properties");

        if (null == file || "".equals(file)) {
            System.err.println("A SQL file must be specified after the -runsql option.");
            return false;
        }

        if (null == props || "".equals(props)) {
            System.err.println("A SQL properties file must be specified.");
            return false;
        }

        File f = new File(file);

        if (!f.exists()) {
            System.err.println("Cannot find the file: " + f.getAbsolutePath());
            return false;
        }

        if (!f.canRead()) {
            System.err.println("Cannot read the file: " + f.getAbsolutePath());
            return false;
        }

        File pf = new File(props);
        if (!pf.exists()) {
            System.err.println("Cannot find the file: " + pf.getAbsolutePath());
            return false;
        }

        if (!pf.canRead()) {
            System.err.println("Cannot read the file: " + pf.getAbsolutePath());
            return false;
        }

        Properties p = new Properties();
        // Properties are loaded fully before runSQL, so an I/O error here leaves execute before
        // any SQL runs.
        p.load(new FileInputStream(pf));

        try {
            EspAdminFacade.runSQL(f, p);
            // False lets the chain go on to later commands after a successful run.
            return false;
        } catch (Exception ex) {
            // Failures are echoed to stderr, then rethrown wrapped as an unchecked exception.
            System.err.println(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }
}
