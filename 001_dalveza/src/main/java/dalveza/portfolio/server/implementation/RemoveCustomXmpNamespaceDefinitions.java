/*
 * Deletes custom XMP namespace definitions by id for an administrator or catalog administrator.
 * invoke rejects a null or empty id list, then calls the inherited execute(), whose work is the
 * per-id removal in runDatabaseCommands. Any failure, including an id that is not a number, is
 * rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveCustomXmpNamespaceDefinitions extends DB.Transaction<Void> implements Invocable<Void>
{
    private static final Logger log = LoggerFactory.getLogger(RemoveCustomXmpNamespaceDefinitions.class);

    private String sessionId;
    private List<String> ids;

    public RemoveCustomXmpNamespaceDefinitions(String sessionId, List<String> ids)
    {
        super(new DB());
        this.sessionId = sessionId;
        this.ids = ids;
    }

    public Void invoke() throws DamEspException
    {
        log.debug("RemoveCustomXmpNamespaceDefinitions invoked");
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        // The empty check comes before execute(), so an empty request never opens a transaction.
        if (null == ids || 0 == ids.size())
        {
            throw new DamEspException(FaultCode.InvalidParameters, FaultCode.InvalidParameters.name());
        }

        try
        {
            execute();
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }

    public Void runDatabaseCommands() throws Exception
    {
        try
        {
            if (null != ids)
            {
                for (String id : ids)
                    db.removeCustomXmpNamespaceDefinition(Long.valueOf(id));
            }

            return null;
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
