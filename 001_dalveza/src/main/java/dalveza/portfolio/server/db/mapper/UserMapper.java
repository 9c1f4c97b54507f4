/*
 * Builds a User from a row, setting only the properties whose UserData flags were passed to the
 * constructor, so the same mapper serves queries that select different column subsets. Each flag
 * reads its own column, and a flag whose column is missing from the result set makes the JDBC read
 * throw. Timestamps are turned into strings by the private date helper.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.dto.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.EnumSet;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * When using this mapper you must indicate which fields of a result set it is to fill as a User
 * using one of the User.UserData enum values.
 * This allows you to reference and dereference them without requiring modifications to queries,
 * and allows the keys to overlap with other queries elsewhere.
 */
public class UserMapper implements ResultSetMapper<User> {

    /**
     * Starts empty. A null array passed to the constructor leaves it empty, and map then returns a
     * User with nothing set.
     */
    private EnumSet<User.UserData> fields = EnumSet.noneOf( User.UserData.class );

    public UserMapper( User.UserData[] fields ) {
        if ( null != fields )  {
            this.fields.addAll( Arrays.asList( fields ) );
        }
    }

    public User map(int i, ResultSet rs, StatementContext statementContext) throws SQLException {
        User u = new User();
        if ( fields.contains( User.UserData.UUID ) ) u.setUuid( rs.getString("guid") );
        if ( fields.contains( User.UserData.CreatedBy ) ) u.setCreatedBy( rs.getString("created_by") );
        if ( fields.contains( User.UserData.CreationDate ) ) {
            String creationDate = getDateString( rs.getTimestamp( "creation_date" ) );
            u.setCreationDate( creationDate );
        }
        if ( fields.contains( User.UserData.Email ) ) u.setEmail( rs.getString("email") );
        if ( fields.contains( User.UserData.FromLdap ) ) u.setFromLDAP( rs.getBoolean( "from_directory_services" ) );
        if ( fields.contains( User.UserData.LdapSourceDN ) ) u.setLdapSourceDN( rs.getString( "source_dn" ) );
        if ( fields.contains( User.UserData.LastModifiedDate ) ) {
            String modificationDate = getDateString(rs.getTimestamp( "modification_date" ) );
            u.setLastModifiedDate( modificationDate );
        }
        if ( fields.contains( User.UserData.LongName ) ) u.setLongName( rs.getString( "fullname" ) );
        if ( fields.contains( User.UserData.Name ) ) u.setName( rs.getString( "shortname" ) );
        if ( fields.contains( User.UserData.ModifiedBy ) ) u.setModifiedBy( rs.getString( "modified_by" ) );
        if ( fields.contains( User.UserData.Notes ) ) u.setNotes( rs.getString( "notes" ) );
        if ( fields.contains( User.UserData.Token ) ) u.setToken( rs.getString( "api_token") );
        // This flag reads no column; it checks the token, which this method fills above only when
        // Token is also requested.
        if ( fields.contains( User.UserData.IsToken ) && null != u.getToken() ) u.setIsToken( true );
        if ( fields.contains( User.UserData.IdentSvcUuid ) ) u.setIdentSvcUuid( rs.getString( "directory_service_guid" ) );
        return u;
    }

    /**
     * Returns null for a NULL timestamp so that null is never passed to ISO8601.dateToString; any
     * other timestamp is formatted by that helper.
     */
    private String getDateString( Timestamp pgTimestamp ) {
        if ( null == pgTimestamp ) {
            return null;
        }
        return ISO8601.dateToString( pgTimestamp );
    }
}
