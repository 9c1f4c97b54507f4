package dalveza.esp.product;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version properties of the server build ({@value #PRODUCT_VERSION_KEY}: the product version).
 * <p>
 * They are read from the class-path resource {@value #RESOURCE} beside this class. When that does not
 * name the product version, it is taken from the Maven metadata the build packs into the server's
 * classes jar ({@value #MAVEN_POM_PROPERTIES}), or else from the jar manifest's Implementation-Version.
 */
public class ServerVersionProperties {

	private static final String RESOURCE = "server-version.properties";
	private static final String MAVEN_POM_PROPERTIES = "/META-INF/maven/dalveza.portfolio/001_dalveza/pom.properties";
	private static final String PRODUCT_VERSION_KEY = "version.product.esp";

	private static Properties properties;

	private ServerVersionProperties() {
	}

	/** @return a copy of the version properties; without any version information, an empty set */
	public static synchronized Properties getServerProperties() throws IOException {
		if (null == properties) {
			Properties props = new Properties();
			load(props, RESOURCE);
			if (null == props.getProperty(PRODUCT_VERSION_KEY)) {
				Properties pom = new Properties();
				load(pom, MAVEN_POM_PROPERTIES);
				String version = pom.getProperty("version");
				if (null == version) {
					version = ServerVersionProperties.class.getPackage().getImplementationVersion();
				}
				if (null != version) {
					props.setProperty(PRODUCT_VERSION_KEY, version);
				}
			}
			properties = props;
		}
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	private static void load(Properties props, String resource) throws IOException {
		try (InputStream in = ServerVersionProperties.class.getResourceAsStream(resource)) {
			if (null != in) {
				props.load(in);
			}
		}
	}
}
