/*
 * Prepares a database for upgrade using connection settings from the properties file named by the
 * properties option. execute is overridden to call exec directly, so the base class's setup never
 * runs and no credentials or force flag are read. If the changelog does not show change set 17, it
 * deletes view settings for catalog 1 and drops two user_site indexes.
 */
package dalveza.esp.admin.command;

import dalveza.esp.db.sql.SQLRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.chain.Context;

public class Prepare3_5_UpgradeCommand extends AbstractFacadeCommand {
	/**
	 * @see dalveza.esp.admin.command.AbstractFacadeCommand#execute(org.apache.commons.chain.Context)
	 */
	@Override
	public boolean execute(Context context) throws Exception {
		return exec(context);
	}
	
	@Override
	boolean exec(Context context) throws Exception {
		String props = (String) context.get("properties");
		if (null != props && !"".equals(props)) {
			File propsFile = new File(props);
			if (!propsFile.exists()) {
				System.err.println("Cannot find the file: "
						+ propsFile.getAbsolutePath());
				return false;
			} else if (!propsFile.canRead()) {
				System.err.println("Cannot read the file: "
						+ propsFile.getAbsolutePath());
				return false;
			}
			Properties sqlProps = new Properties();
			// The stream opened here is not wrapped in try-with-resources, and a load failure
			// propagates out of exec.
			sqlProps.load(new FileInputStream(propsFile));
			// The raw Map cast passes the Properties object as SQLRunner's settings. Only a count
			// of exactly 1 counts as present; 0 or 2 both trigger the cleanup below.
			final boolean hasChangeSet17 = 1 == SQLRunner.executeQueryReturnInt((Map) sqlProps, "SELECT COUNT(*) FROM databasechangelog WHERE id = '17';");
            if (!hasChangeSet17) {
				// remove transient view settings
				SQLRunner.execute((Map) sqlProps, "DELETE FROM view_settings WHERE dam_catalog_id = 1;", true, true);
				// drop the unique key indexes from the user_site table
				SQLRunner.execute((Map) sqlProps, "DROP INDEX ix_user_site_site_user;", true, false);
				SQLRunner.execute((Map) sqlProps, "DROP INDEX ix_user_site_user_site;", true, false);
			}
			return true;
		} else {
			System.err.println("A SQL properties file must be specified.");
			return false;
		}
	}
}
