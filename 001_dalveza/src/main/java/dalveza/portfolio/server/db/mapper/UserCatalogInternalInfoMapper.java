/*
 * Builds a UserCatalogInternalInfo from a row of guids, copying the user, catalog and role guids
 * into the matching uuid fields. The column names are camel case, so queries must alias them that
 * way.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.UserCatalogInternalInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserCatalogInternalInfoMapper implements ResultSetMapper<UserCatalogInternalInfo> {
    public UserCatalogInternalInfo map(int i, ResultSet rs, StatementContext context) throws SQLException {
        UserCatalogInternalInfo info = new UserCatalogInternalInfo();

        info.setUserUuid(rs.getString("userGuid"));
        info.setCatalogUuid(rs.getString("catalogGuid"));
        info.setRoleUuid(rs.getString("roleGuid"));

        return info;
    }
}
