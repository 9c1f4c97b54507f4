/*
 * Builds a UserCatalogInfo from a row that joins a user, a catalog and a role, reading only their
 * names from the user_name, catalog_name and role_name columns.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.UserCatalogInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserCatalogInfoMapper implements ResultSetMapper<UserCatalogInfo> {
    public UserCatalogInfo map(int i, ResultSet rs, StatementContext context) throws SQLException {
        UserCatalogInfo info = new UserCatalogInfo();

        info.setAccountName(rs.getString("user_name"));
        info.setCatalogName(rs.getString("catalog_name"));
        info.setRoleName(rs.getString("role_name"));

        return info;
    }
}
