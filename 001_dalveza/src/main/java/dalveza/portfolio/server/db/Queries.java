package dalveza.portfolio.server.db;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retrieving database queries from the properties XML file.
 * See queries.xml.
 *
 */
public class Queries {
    final private static Logger log = LoggerFactory.getLogger(Queries.class);

	private static final Map<String, String> SIMPLE_QUERIES;
	private static final String SIMPLE_QUERY_XML_FILE = "queries.xml";
	
	static {
		Map<String, String> m = new HashMap<String,String>();

		// Read the simple queries in from the xml file and populate the SIMPLE_QUERIES map
		try {
			Properties p = new Properties();
			p.loadFromXML(Queries.class.getResourceAsStream(SIMPLE_QUERY_XML_FILE));
			
			for(String name : p.stringPropertyNames()) {
				m.put(name, p.getProperty(name));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		
		SIMPLE_QUERIES = Collections.unmodifiableMap(m);
	}
	
	/**
	 * Look up a database query in the Queries XML file. If not found, throw
	 * an exception.
	 */
	public static String simpleQuery(NamedQuery name) throws DamEspException {
		if (null == name) {
			log.error("NamedQuery parameter cannot be null.");
			throw new DamEspException(FaultCode.UnexpectedError, "Internal error executing query.");
		}

		String sql = null;

		if (SIMPLE_QUERIES.containsKey(name.name())) {
			sql = SIMPLE_QUERIES.get(name.name());
		}

		if (null == sql) {
			log.error("An empty entry was found for: " + name.name() + " in the " + SIMPLE_QUERY_XML_FILE + " file.");
			throw new DamEspException(FaultCode.UnexpectedError, "Internal error executing query.");
		}

		return sql;
	}

	/**
	 * Checks the mapping between the NamedQuery values and the queries.xml file
	 * and prints missing and orphaned entries.
	 */
	public static void main(String[] args) {
		Set<String> missingEntries = new HashSet<String>();
		Set<String> orphanedQueries = new HashSet<String>();

		// check for enum values with no entry in the xml file
		for(NamedQuery q : NamedQuery.values()) {
			if (SIMPLE_QUERIES.containsKey(q.name())) {
				String entry = SIMPLE_QUERIES.get(q.name());
				if (null == entry || "".equals(entry.trim())) {
					missingEntries.add(q.name());
				}
			}
			else {
				missingEntries.add(q.name());
			}
		}
		
		// check for queries with no associated enum value
		for (String key : SIMPLE_QUERIES.keySet()) {
			if (!NamedQuery.hasKey(key)) {
				orphanedQueries.add(key);
			}
		}
		
		if (0 == missingEntries.size() && 0 == orphanedQueries.size()) {
			System.out.println("There are no missing entries or orphaned files.");
		}
		
		if (0 < missingEntries.size()) {
			System.out.println("Missing named queries in the " + SIMPLE_QUERY_XML_FILE + ": ");
			for (String e : missingEntries) {
				System.out.println(e);
			}
			System.out.println("");
		}
		
		if (0 < orphanedQueries.size()) {
			System.out.println("Orphaned queries in the " + SIMPLE_QUERY_XML_FILE + ": ");
			for (String o : orphanedQueries) {
				System.out.println(o);
			}
			System.out.println("");
		}
	}

	private Queries() {}
}
