package dalveza.esp.admin.system;

import dalveza.esp.system.AdminException;

import java.io.IOException;

public class LinuxOperations extends UnixOperations {

    static final String KEY = "linux";

    @Override
    protected String[] getStartupCommandAndOptions(String scriptPath) {
        return new String[]{scriptPath};
    }

    @Override
    public boolean isRtiRunning() throws IOException, AdminException {
        // The RTI check is only implemented for the Mac platform.
        return false;
    }
}
