/*
 * Registers a batch of custom XMP namespace definitions for admins or catalog admins. The class is
 * both the request and its own transaction. invoke checks the caller, then execute runs
 * runDatabaseCommands. That method validates the batch against the stored definitions, inserts
 * each definition, records its new id and registers it with the metadata embedder.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCustomXmpNamespaceDefinitions
        extends DB.Transaction<List<NamespaceDefinition>> implements Invocable<List<NamespaceDefinition>> {

    private static final Logger log = LoggerFactory.getLogger(AddCustomXmpNamespaceDefinitions.class);

    private String sessionId;
    private List<NamespaceDefinition> defs;

    public AddCustomXmpNamespaceDefinitions(String sessionId, List<NamespaceDefinition> defs) {
        super(new DB());
        this.sessionId = sessionId;
        this.defs = defs;
    }

    @Override
    public List<NamespaceDefinition> invoke() throws DamEspException {
        log.debug("AddCustomXmpNamespaceDefinitions invoked");

        // admin check
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        try {
            // Any failure, validation included, reaches the caller as a DamEspException.
            return execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    @Override
    public List<NamespaceDefinition> runDatabaseCommands() throws Exception {
        // Validation sees the whole batch and the existing definitions before the loop, so a
        // rejected batch reaches no insert.
        NamespaceDefinition.validateForAdd(defs, db.getCustomXmpNamespaceDefinitions());

        try {
            for (NamespaceDefinition def : defs) {
                // The id returned by the insert is stored on the definition, so the returned list
                // carries database ids; registration follows each insert in turn.
                def.setId(db.addCustomXmpNamespaceDefinition(def));
                MetadataEmbedder.registerCustomNamespace(def);
            }
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        return defs;
    }
}
