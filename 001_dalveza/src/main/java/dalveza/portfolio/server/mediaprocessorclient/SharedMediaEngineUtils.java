package dalveza.portfolio.server.mediaprocessorclient;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Sizing of the media engines, shared by the server's parts that ask about the machine.
 */
public class SharedMediaEngineUtils {

    /** memory the server itself keeps when the built-in engine runs beside it */
    private static final long kMemoryReservedForServer = 2L * 1024 * 1024 * 1024;

    /** memory one request of the built-in engine may need (large images are decoded in memory) */
    private static final long kMemoryPerProcessor = 1L * 1024 * 1024 * 1024;

    /**
     * @return the physical memory of this machine in bytes, or 0 if the JVM does not tell
     */
    public static long getTotalSystemMemory() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
        }
        return 0;
    }

    /**
     * The number of requests an engine is given at a time. An external engine runs on a machine of its
     * own and gets one per hardware thread it reports. The built-in engine shares this machine, whose
     * memory is given: it gets no more than the memory left beside the server allows (at least one).
     *
     * @param numberOfProcessors the hardware threads the engine reports
     * @param systemMemory this machine's memory in bytes (0 if unknown: no limit)
     * @param isExternalMediaEngine whether the engine runs elsewhere
     */
    public static double computeNumberOfProcessors(int numberOfProcessors, long systemMemory, boolean isExternalMediaEngine) {
        double result = Math.max(1, numberOfProcessors);
        if (!isExternalMediaEngine && systemMemory > 0) {
            long byMemory = (systemMemory - kMemoryReservedForServer) / kMemoryPerProcessor;
            result = Math.min(result, Math.max(1, byMemory));
        }
        return result;
    }
}
