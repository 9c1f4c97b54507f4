/*
 * Looks up the JDBC DataSource bound in JNDI, using a fresh InitialContext for each lookup that is
 * closed before the found object is returned.
 */
package dalveza.esp.core.util;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ServiceLocator {
	private static final String DATA_SOURCE_JNDI_KEY = "java:comp/env/jdbc/postgres";

	public static DataSource getDataSource() throws Exception {
		DataSource ds = null;
		try {
			ds = (DataSource) lookup(DATA_SOURCE_JNDI_KEY);
		} catch (Exception e) {
			throw e;
		}
		return ds;
	}

	/**
	 * The context is closed in finally, even when lookup throws; ctx stays null only if the
	 * InitialContext constructor itself failed.
	 */
	private static Object lookup(String key) throws NamingException {
		Object obj = null;
        Context ctx = null; 
        try {
			ctx = new InitialContext();
			obj = ctx.lookup(key);
		} finally {
			if (ctx != null)
    			ctx.close();
		}
		return obj;
	}
}
