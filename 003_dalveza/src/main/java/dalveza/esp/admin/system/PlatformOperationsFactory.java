/*
 * Chooses the PlatformOperationsIF for the running OS by substring match on the os.name system
 * property.
 */
package dalveza.esp.admin.system;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PlatformOperationsFactory {

    private static Map<String, PlatformOperationsIF> operations  = new HashMap<String, PlatformOperationsIF>();

    static {
        // One instance per platform is built at class load and kept in an unmodifiable map, so
        // every call for the same platform returns the same shared object.
        Map<String, PlatformOperationsIF> m = new HashMap<String, PlatformOperationsIF>();
        m.put("win32", new Win32Operations());
        m.put("mac", new MacOperations());
        m.put("linux", new LinuxOperations());

        operations = Collections.unmodifiableMap(m);
    }

    public static PlatformOperationsIF makeOperations(String osName) {

        PlatformOperationsIF result;

        if (null == osName) {
            throw new IllegalArgumentException("osName cannot be null.");
        }

        // Matching is case-sensitive and checked in the order Win, Mac, Linux: "Windows 10" gives
        // win32, "Mac OS X" gives mac, and anything else throws.
        if (osName.contains("Win")) {
            result = operations.get("win32");
        } else if (osName.contains("Mac")) {
            result = operations.get("mac");
        } else if (osName.contains("Linux")) {
            result = operations.get("linux");
        } else {
            throw new IllegalArgumentException("The os name passed in is not a supported platform.");
        }

        return result;
    }

    public static PlatformOperationsIF makeOperations() {
        String osName = System.getProperty("os.name");
        return makeOperations(osName);
    }
}
