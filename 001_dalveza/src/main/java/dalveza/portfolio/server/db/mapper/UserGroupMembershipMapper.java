/*
 * Builds a UserGroupMembership from one row by assigning its public fields directly. The group
 * uuid comes from the catalogGuid column and the role uuid from roleGuid, next to the user name.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.directoryservices.UserGroupMembership;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserGroupMembershipMapper implements ResultSetMapper<UserGroupMembership> {
    public UserGroupMembership map(int i, ResultSet rs, StatementContext context) throws SQLException {
        UserGroupMembership info = new UserGroupMembership();

        info.userAccountName = rs.getString("userName");
        info.groupUuid = rs.getString("catalogGuid");
        info.roleUuid = rs.getString("roleGuid");

        return info;
    }
}
