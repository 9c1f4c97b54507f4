/*
 * Deletes a set of metadata mappings from one catalog, then refreshes the cached field-definition
 * name maps and bumps the catalog's change counter for metadata mappings. Before any deletion,
 * invoke checks the catalog id, the session and catalog-administration permission. It then runs
 * the inner transaction on a new DB and turns any failure into a DamEspException. The inner
 * transaction class reads the outer instance's catalogGuid and mappings fields directly, so they
 * must be set before invoke runs.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveMetadataMappings implements Invocable<Void>
{
    private static final Logger log = LoggerFactory.getLogger(RemoveMetadataMappings.class);

    String sessionId;
    String catalogGuid;
    MetadataMapping[] mappings;

    public RemoveMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings)
    {
        this.sessionId = sessionId;
        this.catalogGuid = catalogId;
        this.mappings = mappings;
    }

    @Override
    public Void invoke() throws DamEspException
    {
        log.debug("RemoveMetadataMappings.invoke");

        ValidationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogGuid);
        ValidationUtils.checkNullParameter(mappings, "mappings");
        ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.canAdministerCatalog);

        try
        {
            new RemoveMetadataMappingsTransaction().execute();
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
        // These cache updates run only after the transaction returns normally, because any
        // exception leaves invoke at the rethrow above.
        Cache.updateFieldDefinitionNameMaps(catalogGuid);
        Cache.incrementChangeStatusNumber(catalogGuid, ChangeStatusType.metadataMappingsModified);

        return null;
    }

    private class RemoveMetadataMappingsTransaction extends DB.Transaction<Void>
    {
        public RemoveMetadataMappingsTransaction()
        {
            super(new DB());
        }

        @Override
        public Void runDatabaseCommands() throws Exception
        {
            // With an empty array the loop deletes nothing, yet the cache refresh and counter
            // increment in invoke still run.
            for (MetadataMapping mapping : mappings)
            {
                // The catalog's internal id is read from the cache on every iteration, not once
                // before the loop.
                db.deleteMetadataMapping(
                        Cache.getCachedCatalogInfo(catalogGuid).internalId,
                        mapping);
            }
            return null;
        }

    }
}
