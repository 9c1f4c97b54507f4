/*
 * Folds permission rows into one CatalogPermissions per catalog guid, each row enabling the single
 * permission named in its perm column, so a catalog's rows add up to its full set of enabled
 * permissions.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.UserPermission;

import java.sql.SQLException;
import java.util.Map;

import org.skife.jdbi.v2.FoldController;
import org.skife.jdbi.v2.Folder3;
import org.skife.jdbi.v2.StatementContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogPermissionsFolder implements Folder3<Map<String, CatalogPermissions>, Map<String, Object>>
{
	private static final Logger log = LoggerFactory.getLogger(RoleFolder.class);

	@Override public Map<String, CatalogPermissions> fold(Map<String, CatalogPermissions> acc, Map<String, Object> row, FoldController foldController, StatementContext statementContext) throws SQLException {

		Object tmp = row.get("catalog_guid");
		// A row without catalog_guid is logged as an error and adds nothing.
		if(null == tmp)
		{
			log.error("Catalog permission query row was returned with no guid.");
			return acc;
		}

		String guid 		= tmp.toString();
		CatalogPermissions cp = acc.get(guid);

		// The first row for a guid creates the entry; later rows only add permissions.
		if(null == cp)
		{ // new one
			cp = new CatalogPermissions();
			cp.setCatalogId(guid);
			acc.put(guid, cp);
		}

		cp.enablePermission(UserPermission.fromString((String)row.get("perm")));

		return acc;
	}

}
