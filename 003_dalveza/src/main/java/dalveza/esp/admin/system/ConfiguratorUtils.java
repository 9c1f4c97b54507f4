/*
 * Reads and writes YAML config files as nested maps with SnakeYAML, and renders a map as JSON text
 * for error messages.
 */
package dalveza.esp.admin.system;

import dalveza.esp.system.AdminException;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ConfiguratorUtils {

    private final static Logger log = LoggerFactory.getLogger(ConfiguratorUtils.class);

    public static String configToString(Map<String, Object> config) {
        JSONObject json = new JSONObject(config);
        return json.toString();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getConfig(Path path) throws AdminException {
        Yaml yaml = new Yaml();
        Map<String, Object> config = null;
        try (FileInputStream in = new FileInputStream(path.toFile())) {
            // SnakeYAML returns null for an empty document, so callers may get a null map; a
            // top-level list or scalar fails this cast.
            config = (Map<String, Object>) yaml.load(in);
        } catch (IOException e) {
            log.error("Error loading config file: ", e);
            AdminException.internalError("Error loading config file: " + path);
        }
        return config;
    }

    public static void setConfig(Map<String, Object> config, Path path) throws AdminException {
        // FileWriter truncates the file on open, so its previous contents are gone as soon as
        // writing starts.
        try (FileWriter w = new FileWriter(path.toFile())) {
            DumperOptions options = new DumperOptions();
            // Block style writes nested maps as indented lines rather than inline braces.
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Yaml yaml = new Yaml(options);
            yaml.dump(config, w);
        } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
            // The error text embeds the whole config as JSON, built by configToString.
            AdminException.internalError("Error writing config: " + configToString(config) + " to path: " + path);
        }
    }
}
