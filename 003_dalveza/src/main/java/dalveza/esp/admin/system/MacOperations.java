/*
 * Supplies the macOS versions of two UnixOperations hooks: building the script startup command,
 * optionally run as another user through sudo, and checking whether the usage-info job is listed
 * by launchctl.
 */
package dalveza.esp.admin.system;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.system.AdminException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacOperations extends UnixOperations {

    private final static Logger log = LoggerFactory.getLogger(MacOperations.class);

    /**
     * Matches the literal "mac" key under which PlatformOperationsFactory registers this class.
     */
    static final String KEY = "mac";

    @Override
    protected String[] getStartupCommandAndOptions(String scriptPath) {
        List<String> result = new ArrayList<String>();
        // The sudo prefix, if any, must go in before the script path. A user file holding
        // "portfolio" gives [sudo, -u, portfolio, -H, scriptPath]; without that file, the command
        // is just the script path.
        this.getSudoString(result);
        result.add(scriptPath);
        return result.toArray(new String[]{});
    }

    @Override
    public boolean isRtiRunning() throws IOException, AdminException {
        String kUsageInfoId = "com.dalveza.portfolio.usageinfo";

        List<String> command = new ArrayList<String>();
        command.add("sudo");
        command.add("launchctl");
        command.add("list");
        command.add(kUsageInfoId);

        try {
            // Both output streams go to handleProcessStream before waitFor, and only a zero exit
            // code from launchctl list counts as running.
            Process p = new ProcessBuilder(command).start();
            this.handleProcessStream(p.getInputStream(), false);
            this.handleProcessStream(p.getErrorStream(), true);
            return (0 == p.waitFor());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (InterruptedException ie) {
            log.error(ie.getMessage(), ie);
            // An interrupted wait is reported as AdminException, while I/O failures are logged and
            // rethrown unchanged.
            throw new AdminException("Unable to list " + kUsageInfoId, ie);
        }
    }

    private void getSudoString(List<String> result) {
        File f = Manifest.getAdminServerHome();
        // The user name comes from a file named jbossUser in the admin server home; trim drops
        // surrounding whitespace such as a trailing newline.
        File portfolioUser = new File(f, "jbossUser");

        if (portfolioUser.exists() && portfolioUser.isFile()) {
            try {
                String user = FileUtils.readFileToString(portfolioUser);
                if (!StringUtils.isEmpty(user)) {
                    result.add("sudo");
                    result.add("-u");
                    result.add(user.trim());
                    result.add("-H");
                }
            } catch (IOException ignore) {
                // An unreadable user file means the command runs without sudo.
            }
        }

    }
}
