/*
 * Returns the identity mappings stored for one directory service, identified by UUID, after
 * checkIfAdmin accepts the session. invoke wraps the single db.getIdentityMappingsForService query
 * in a DB transaction and runs it with execute. Any exception from the transaction is converted by
 * damEspExceptionForException before it reaches the caller.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

public class GetIdentityMappingsForService
  implements Invocable<List<IdentityMapping>> {
    private String sessionId;
    private String directoryServiceUuid;

    public GetIdentityMappingsForService(String sessionId, String directoryServiceUuid) {
        this.sessionId = sessionId;
        this.directoryServiceUuid = directoryServiceUuid;
    }

    @Override
    public List<IdentityMapping> invoke()
      throws DamEspException {

        ImplementationUtils.checkIfAdmin(sessionId, true);

        try {
            return (new GetIdentityMappingsForServiceTransaction(directoryServiceUuid)).execute();
        }

        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Each execute uses the fresh DB created in this constructor, and the UUID is passed to the
     * query as given, without validation here.
     */
    private static class GetIdentityMappingsForServiceTransaction extends DB.Transaction<List<IdentityMapping>> {

        private String directoryServiceUuid;

        GetIdentityMappingsForServiceTransaction(String directoryServiceUuid) {
            super(new DB());
            this.directoryServiceUuid = directoryServiceUuid;
        }

        @Override
        public List<IdentityMapping> runDatabaseCommands()
          throws Exception {
            return db.getIdentityMappingsForService(directoryServiceUuid);
        }
    }
}
