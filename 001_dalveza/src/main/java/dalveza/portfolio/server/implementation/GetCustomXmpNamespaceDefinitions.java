/*
 * Returns the custom XMP namespace definitions, and only to administrators or catalog
 * administrators. The class is both the Invocable and its own DB transaction. invoke checks the
 * caller's rights and then calls execute. runDatabaseCommands supplies the work, reading the
 * definitions through the inherited db field.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCustomXmpNamespaceDefinitions extends DB.Transaction <List<NamespaceDefinition>> implements Invocable<List<NamespaceDefinition>> {
    private static final Logger log = LoggerFactory.getLogger(GetCustomXmpNamespaceDefinitions.class);

    private String sessionId;

    public GetCustomXmpNamespaceDefinitions(String sessionId) {
        // Each instance creates its own DB and hands it to the transaction superclass.
        super(new DB());
        this.sessionId = sessionId;
        }


    public List<NamespaceDefinition> invoke() throws DamEspException {
        log.debug("GetCustomXmpNamespaceDefinitions invoked");
        // The rights check runs before any database work and is not wrapped by the catch below.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        try {
            // Any failure during the transaction is rethrown as a DamEspException.
            return (List<NamespaceDefinition>) execute();
            }
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
            }
        }

	public List<NamespaceDefinition> runDatabaseCommands() throws Exception
        {
         return db.getCustomXmpNamespaceDefinitions();
        }

    }
