/*
 * Turns a user row into a JSON object for output. The id, shortName and type keys are always
 * present, while fullName, email and hasAccess are added only when they are set.
 */
package dalveza.portfolio.server.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserJSONMapper implements ResultSetMapper<JSONObject> {

    /**
     * Set once by the constructor for each query. When it is false the hasAccess column is never
     * read, so the mapper works on queries that lack that column.
     */
    private boolean resultSetContainsAccess = false;

    public UserJSONMapper(boolean resultSetContainsAccess) {
        this.resultSetContainsAccess = resultSetContainsAccess;
    }

    public JSONObject map(int index, ResultSet r, StatementContext ctx) throws SQLException {

        String userId = r.getString("guid");
        String shortName = r.getString("shortname");
        String fullName = r.getString("fullname");
        String email = r.getString("email");
        boolean hasAccess = false;
        if (resultSetContainsAccess) {
            // Only an integer 1 counts as access; 0, 2 or NULL do not.
            hasAccess = 1 == r.getInt("hasAccess");
        }
        boolean isDsUser = r.getBoolean("from_directory_services");

        JSONObject result = new JSONObject();
        try {
            result.put("id", userId);
            result.put("shortName", shortName);
            if (fullName != null) {
                result.put("fullName", fullName);
            }
            if (hasAccess) {
                result.put("hasAccess", true);
            }
            // Users from directory services are typed DS, and all others are typed Portfolio.
            result.put("type", isDsUser ? "DS" : "Portfolio");
            if (email != null) {
                result.put("email", email);
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }

        return result;
    }
}
