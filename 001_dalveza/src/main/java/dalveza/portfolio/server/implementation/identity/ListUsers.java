/*
 * Lists users from the database with only the requested data fields, for admins or catalog admins.
 * The requested field names are turned into User.UserData values by userDataFromStrings, and that
 * array is passed to db.listUsers.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class ListUsers
  implements Invocable<List<User>> {
    private String sessionId;
    private String catalogName;
    private List<String> userDataToReturn;

    public ListUsers(String sessionId, String catalogName, List<String> userDataToReturn) {
        this.sessionId = sessionId;
        this.catalogName = catalogName;
        this.userDataToReturn = userDataToReturn;
    }

    @Override
    public List<User> invoke()
      throws DamEspException {

        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        // The field names are converted only after the permission check has passed.
        User.UserData[] fields = User.userDataFromStrings(userDataToReturn);
        DB db = new DB();
        return db.listUsers(fields);
    }
}
