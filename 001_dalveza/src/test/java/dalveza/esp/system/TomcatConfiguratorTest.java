/*
 * Checks that TomcatConfigurator reads and rewrites the main and admin Tomcat configurations under
 * the server home: ports in the Connector elements of each server.xml, and the log folder and
 * levels in each logging.properties. Each test writes fresh copies of both server.xml files into a
 * temporary home, set through the home system property. It then parses the results back with the
 * DOM parser or java.util.Properties, so the assertions see the files as a reader would. The
 * checks also require that edits touch only the targeted attributes and keys and keep comments and
 * other settings.
 */
package dalveza.esp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.esp.system.TomcatConfigurator.Instance;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatConfiguratorTest {

	private static final String HOME_PROPERTY = "dalveza.esp.server.home";

	/**
	 * Three connectors in document order: HTTP at index 0, AJP at 1 and SSL at 2. The connector
	 * helper relies on that order. The shutdown port 8005 lets the tests show that it is not
	 * mistaken for a connector port.
	 */
	private static final String MAIN_SERVER_XML =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!-- main server -->\n"
			+ "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n"
			+ "  <Service name=\"Catalina\">\n"
			+ "    <!-- plain HTTP -->\n"
			+ "    <Connector port=\"8090\" protocol=\"HTTP/1.1\" connectionTimeout=\"20000\" redirectPort=\"8443\"/>\n"
			+ "    <Connector port=\"8009\" protocol=\"AJP/1.3\" redirectPort=\"8443\"/>\n"
			+ "    <Connector port=\"8443\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\" SSLEnabled=\"true\" scheme=\"https\" secure=\"true\"/>\n"
			+ "    <Engine name=\"Catalina\" defaultHost=\"localhost\"/>\n"
			+ "  </Service>\n"
			+ "</Server>\n";

	/**
	 * There is no SSL connector, so the HTTPS port can only come from the HTTP connector's
	 * redirectPort.
	 */
	private static final String ADMIN_SERVER_XML =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Server port=\"8006\" shutdown=\"SHUTDOWN\">\n"
			+ "  <Service name=\"Catalina\">\n"
			+ "    <Connector port=\"8091\" protocol=\"HTTP/1.1\" redirectPort=\"8444\"/>\n"
			+ "  </Service>\n"
			+ "</Server>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedHome;
	private File mainXml;
	private File adminXml;

	@Before
	public void writeServerHome() throws Exception {
		savedHome = System.getProperty(HOME_PROPERTY);
		// The configurator looks for tomcat/conf and admin-server/conf below this home, which is
		// why the files below are written at those paths.
		System.setProperty(HOME_PROPERTY, tmp.getRoot().getPath());
		mainXml = write("tomcat/conf/server.xml", MAIN_SERVER_XML);
		adminXml = write("admin-server/conf/server.xml", ADMIN_SERVER_XML);
	}

	@After
	public void restoreHome() {
		if (savedHome == null) {
			System.clearProperty(HOME_PROPERTY);
		} else {
			System.setProperty(HOME_PROPERTY, savedHome);
		}
	}

	private File write(String path, String content) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		// Written as ISO-8859-1; the XML is plain ASCII, so the declared UTF-8 encoding reads the
		// same characters.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private static Element connector(File serverXml, int index) throws Exception {
		// Parses the file again on each call, so the assertions see what is on disk after each
		// change.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml);
		NodeList connectors = doc.getElementsByTagName("Connector");
		return (Element) connectors.item(index);
	}

	@Test
	public void portsAreReadFromTheConnectors() throws Exception {
		// For the main instance, the SSL connector's port and the HTTP connector's redirectPort
		// are both 8443, so this assertion alone cannot tell which one was read.
		assertEquals(8090, TomcatConfigurator.getHttpPort(Instance.main));
		assertEquals(8443, TomcatConfigurator.getHttpsPort(Instance.main));
		assertEquals(8091, TomcatConfigurator.getHttpPort(Instance.admin));
		// no SSL connector: the HTTP connector's redirect port
		assertEquals(8444, TomcatConfigurator.getHttpsPort(Instance.admin));
	}

	@Test
	public void portRewriteChangesOnlyTheConnectorsPorts() throws Exception {
		// Setting the HTTPS port to 9443 must rewrite the SSL connector's port and every
		// redirectPort, including the AJP connector's, as the checks below show.
		TomcatConfigurator.setHttpPort(Instance.main, 9090);
		TomcatConfigurator.setHttpsPort(Instance.main, 9443);

		assertEquals("9090", connector(mainXml, 0).getAttribute("port"));
		assertEquals("9443", connector(mainXml, 0).getAttribute("redirectPort"));
		// Unrelated attributes and the AJP port must survive the rewrite.
		assertEquals("20000", connector(mainXml, 0).getAttribute("connectionTimeout"));
		assertEquals("8009", connector(mainXml, 1).getAttribute("port"));
		assertEquals("9443", connector(mainXml, 1).getAttribute("redirectPort"));
		assertEquals("9443", connector(mainXml, 2).getAttribute("port"));
		// Reading the raw text confirms that comments and the shutdown port are kept, which the
		// DOM checks above do not show.
		String text = new String(Files.readAllBytes(mainXml.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("<!-- main server -->"));
		assertTrue(text.contains("<!-- plain HTTP -->"));
		assertTrue(text.contains("port=\"8005\""));

		// The admin HTTPS port lives only in redirectPort. After the change it must read back as
		// 9444, and the other ports must stay as they were.
		TomcatConfigurator.setHttpsPort(Instance.admin, 9444);
		assertEquals(9444, TomcatConfigurator.getHttpsPort(Instance.admin));
		assertEquals(8091, TomcatConfigurator.getHttpPort(Instance.admin));
		assertEquals(9090, TomcatConfigurator.getHttpPort(Instance.main));

		try {
			// 70000 is above 65535, so the setter must throw AdminException and leave the file's
			// port at 8091.
			TomcatConfigurator.setHttpPort(Instance.admin, 70000);
			fail("port out of range accepted");
		} catch (AdminException expected) {
			assertEquals("8091", connector(adminXml, 0).getAttribute("port"));
		}
	}

	@Test
	public void loggingSettingsAreRewrittenInBothInstances() throws Exception {
		// The sample has a comment ending in a backslash, which Properties does not treat as a
		// continuation. It also has a level value continued onto the next line, which must be
		// replaced as one value.
		String logging = "# Tomcat logging\n"
				+ "handlers = 1catalina.org.apache.juli.AsyncFileHandler, java.util.logging.ConsoleHandler\n"
				+ ".level = INFO\n"
				+ "1catalina.org.apache.juli.AsyncFileHandler.level = FINE\n"
				+ "1catalina.org.apache.juli.AsyncFileHandler.directory = ${catalina.base}/logs\n"
				+ "1catalina.org.apache.juli.AsyncFileHandler.prefix = server.log.\n"
				+ "# a comment ending in a backslash \\\n"
				+ "java.util.logging.ConsoleHandler.level = \\\n"
				+ "    FINE\n";
		File mainLogging = write("tomcat/conf/logging.properties", logging);
		File adminLogging = write("admin-server/conf/logging.properties", logging);
		// The space in the folder name checks that the path is written so Properties reads it back
		// unchanged.
		File logDir = new File(tmp.getRoot(), "my logs");

		TomcatConfigurator.setLogDirectory(logDir.getPath());
		// Setting debug and then warn checks that the second call replaces every level the first
		// one wrote. warn is expected to appear as the java.util.logging name WARNING.
		TomcatConfigurator.setLoggingLevel("debug");
		TomcatConfigurator.setLoggingLevel("warn");

		for (File file : new File[] { mainLogging, adminLogging }) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
			assertEquals(logDir.getAbsolutePath(), props.getProperty("1catalina.org.apache.juli.AsyncFileHandler.directory"));
			assertEquals("WARNING", props.getProperty(".level"));
			assertEquals("WARNING", props.getProperty("1catalina.org.apache.juli.AsyncFileHandler.level"));
			assertEquals("WARNING", props.getProperty("java.util.logging.ConsoleHandler.level"));
			// The file prefix is neither a level nor a folder setting and must keep its value.
			assertEquals("server.log.", props.getProperty("1catalina.org.apache.juli.AsyncFileHandler.prefix"));
			// The leading comment must survive, so the file keeps its original text around the
			// changed values.
			assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("# Tomcat logging"));
		}

		try {
			// A level name the configurator does not know must be refused with AdminException.
			TomcatConfigurator.setLoggingLevel("loud");
			fail("unknown level accepted");
		} catch (AdminException expected) {
		}
	}
}
