package dalveza.esp.cli;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.chain.Command;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the command a command line asks for.
 * <p>
 * The command map is the XML resource named by the system property {@value #CONFIG_FILE_PROPERTY}
 * (a class path resource, e.g. {@code /dalveza/esp/admin/cli/esp-admin-cli-config.xml}). It lists the
 * options of the command line:
 * <pre>
 * &lt;cli-config name="esp-admin"&gt;
 *   &lt;option name="username" hasArg="true" description="..."/&gt;
 *   &lt;command name="setport" hasArg="true" class="dalveza.esp.admin.command.SetPortCommand" description="..."/&gt;
 * &lt;/cli-config&gt;
 * </pre>
 * An {@code option} is a plain option; a {@code command} is an option that runs a commons-chain
 * {@link Command}. The first command of the map whose option is on the command line runs with the
 * context; without one, the usage is printed.
 */
public class CommonsCLICommandDispatcher {

	public static final String CONFIG_FILE_PROPERTY = "estensis.esp.cli.config-file";

	private final Config config = Config.load();

	public void dispatch(CommonsCLIContext context) throws Exception {
		for (Map.Entry<String, String> command : config.commands.entrySet()) {
			if (context.containsKey(command.getKey())) {
				Command c = (Command) Class.forName(command.getValue()).getDeclaredConstructor().newInstance();
				c.execute(context);
				return;
			}
		}
		new HelpFormatter().printHelp(config.name, config.options);
	}

	/**
	 * The command map: the options to parse, and the command class of each command option in the
	 * map's order.
	 */
	static final class Config {

		final String name;

		final Options options = new Options();

		final Map<String, String> commands = new LinkedHashMap<String, String>();

		private Config(String name) {
			this.name = name;
		}

		static Config load() {
			String resource = System.getProperty(CONFIG_FILE_PROPERTY);
			if (null == resource) {
				throw new IllegalStateException("The system property " + CONFIG_FILE_PROPERTY + " names no command map.");
			}
			Document doc;
			try (InputStream in = CommonsCLICommandDispatcher.class.getResourceAsStream(resource)) {
				if (null == in) {
					throw new IllegalStateException("The command map " + resource + " is not on the class path.");
				}
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} catch (IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("The command map " + resource + " cannot be read: " + e.getMessage(), e);
			}
			Element root = doc.getDocumentElement();
			Config config = new Config(root.getAttribute("name"));
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (!(children.item(i) instanceof Element)) {
					continue;
				}
				Element e = (Element) children.item(i);
				String option = e.getAttribute("name");
				config.options.addOption(Option.builder(option)
						.hasArg(Boolean.parseBoolean(e.getAttribute("hasArg")))
						.desc(e.getAttribute("description"))
						.build());
				if ("command".equals(e.getTagName())) {
					config.commands.put(option, e.getAttribute("class"));
				}
			}
			return config;
		}
	}
}
