/*
 * Collects server health warnings as localizable messages for display to all users. invoke checks
 * the work folder against a minimum of 5 GB free space. On systems other than Linux it warns when
 * the native agent is not running. It also compares total system memory with the recommended 16 GB
 * and an implausibility limit. An exception is logged rather than thrown, and the messages
 * gathered before it are returned.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.LocalizableMessage;
import dalveza.esp.util.MathUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.mediaprocessorclient.SharedMediaEngineUtils;
import dalveza.portfolio.util.FolderUtils;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.LocalizableMessageUtils;
import dalveza.portfolio.util.NativeAgentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetServerErrors implements Invocable<List<LocalizableMessage>> {

    private static final Logger log = LoggerFactory.getLogger(GetServerErrors.class);

    static final long MIN_FREE_SPACE_IN_GB = 5;
    /**
     * 5 GB in bytes: 5 × 1024 × 1024 × 1024 = 5,368,709,120, computed in long arithmetic because
     * it exceeds the int range.
     */
    static final long MIN_FREE_SPACE = MIN_FREE_SPACE_IN_GB * 1024L * 1024L * 1024L;
    static final long RECOMMENDED_MEMORY_IN_GB = 16;
    /**
     * Memory is measured once and kept in this static field for all later calls; null means it has
     * not been measured yet.
     */
    private static Long systemMemoryInGB = null;

    public GetServerErrors() {
    }

    /**
     * @return A list of errors that should be visible to all users.
     */
    public List<LocalizableMessage> invoke() {
        List<LocalizableMessage> result = new ArrayList<LocalizableMessage>();

        try {
            String workFolder = GlobalSettingsManager.getWorkFolder(false);

            List<FolderUtils.WorkFolderError> workFolderErrors = FolderUtils.checkWorkFolder(new File(workFolder), MIN_FREE_SPACE);

            result.addAll(LocalizableMessageUtils.workFolderErrorsToLocalizedMessages(workFolderErrors, MIN_FREE_SPACE_IN_GB));

            if (!SystemUtils.IS_OS_LINUX && !NativeAgentManager.getInstance().isNativeAgentRunning()) {
                result.add(new LocalizableMessage("STATUS_MSG_NATIVE_AGENT_NOT_RUNNING"));
            }

            if (systemMemoryInGB == null) {
                // The gigabyte figure is rounded: a value of 15.6 becomes 16, which does not
                // trigger the below-requirements message, while 15.4 becomes 15 and does.
                systemMemoryInGB = Math.round(MathUtils.asGigaBytes(SharedMediaEngineUtils.getTotalSystemMemory()));
            }

            if (systemMemoryInGB < RECOMMENDED_MEMORY_IN_GB) {
                result.add(new LocalizableMessage(
                    "STATUS_MSG_SYSTEM_MEMORY_BELOW_REQUIREMENTS",
                    new Attribute[]{new Attribute("value", String.valueOf(systemMemoryInGB)),
                        new Attribute("minGB", String.valueOf(RECOMMENDED_MEMORY_IN_GB))}
                ));
            }
            // Implausibly large values indicate the reported system memory may be wrong.
            if (systemMemoryInGB > 100000) {
                result.add(new LocalizableMessage(
                    "STATUS_MSG_SYSTEM_MEMORY_POSSIBLY_INACCURATE",
                    new Attribute("value", String.valueOf(systemMemoryInGB))
                ));
            }

        } catch (Exception e) {
            log.error("Exception getting server errors", e);
        }

        return (result);
    }

}
