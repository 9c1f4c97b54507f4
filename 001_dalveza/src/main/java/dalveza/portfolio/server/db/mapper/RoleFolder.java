/*
 * Folds the rows of a role query into a map from role guid to Role. Several rows for the same role
 * collapse into one object that collects each row's permission. Rows without a guid are logged and
 * skipped, and the same map is returned for the next row.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UserPermission;

import java.sql.SQLException;
import java.util.Map;

import org.skife.jdbi.v2.FoldController;
import org.skife.jdbi.v2.Folder3;
import org.skife.jdbi.v2.StatementContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleFolder implements Folder3<Map<String, Role>, Map<String, Object>> {

    private final static Logger log = LoggerFactory.getLogger( RoleFolder.class );

    @Override
    public Map<String, Role> fold(Map<String, Role> acc, Map<String, Object> row, FoldController foldController, StatementContext statementContext) throws SQLException {
        Object tmp = row.get( "guid" );
        if ( null == tmp ) {
            log.error( "Role query row was returned with no guid." );
            return acc;
        }
        String guid = tmp.toString();
        Role r = acc.get( guid );

        // The name is taken from the first row seen for a guid. For example, rows (g1, read) and
        // (g1, write) give one Role with both permissions.
        if ( null == r ) {
            r = new Role();
            r.setUuid( guid );
            r.setName( (String) row.get( "role" ) );
            acc.put( guid, r );
        }

        // A row with a NULL perm still leaves its role in the map, just with no permission added.
        Object perm = row.get( "perm" );
        if ( null != perm ) {
            r.enablePermission( UserPermission.fromString((String)perm) );
        }

        return acc;
    }
}
