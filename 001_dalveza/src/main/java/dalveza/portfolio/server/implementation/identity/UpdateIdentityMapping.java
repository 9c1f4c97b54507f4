/*
 * Replaces the entries of an existing identity mapping for an admin caller. The mapping is
 * validated and its identity service must exist. Its target group must also name an existing
 * catalog, unless it is one of two fixed GUIDs. The replacement deletes all entries for the
 * mapping's UUID and creates the new ones within one transaction, and the static helper lets the
 * same delete-then-create run on any DB passed in.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.IdentityMapping;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes all existing identity entries for the provided identity mapping and
 * adds a set of identity entries for the mapping.
 *
 */
public class UpdateIdentityMapping implements Invocable<Void> {

    private static final Logger log = LoggerFactory.getLogger(UpdateIdentityMapping.class);
    private String sessionId;
    private IdentityMapping mappingToUpdate;

    public UpdateIdentityMapping(String sessionId, IdentityMapping
                    mappingToUpdate) {

            this.sessionId = sessionId;
            this.mappingToUpdate = mappingToUpdate;
    }

    @Override
    public Void invoke() throws DamEspException {
            ImplementationUtils.checkIfAdmin(sessionId, true);
            try {
                    // Validation faults from IdentityMapping come back as InvalidParameters
                    // carrying the same message.
                    IdentityMapping.validateForUpdate(mappingToUpdate);
            } catch (EspException e) {
                    throw new DamEspException(FaultCode.InvalidParameters, e.getMessage());
            }
            DirectoryServiceDescription desc =
                    new DB().getDirectoryServiceForUuid(mappingToUpdate.getIdentityServiceUuid());
            if (null == desc) {
                    log.error("Unable to find identity service description.");
                    throw new DamEspException(FaultCode.InvalidParameters, "UnknownIdentityService");
            }
            // the two special target group guids do not refer to a real catalog
            if (! "9ED0794C-5DA9-4dd4-8D9C-7BF6D954E8B0".equals(mappingToUpdate.
                    getTargetGroupGuid()) && !
                            "8B63F84B-5139-4a33-841B-5CAA6052743E".equals(mappingToUpdate.
                                            getTargetGroupGuid())) {
                    // Only target groups other than the two fixed GUIDs above are looked up as
                    // catalogs; those two skip this check entirely.
                    Catalog cat =
                            new DB().getCatalogForGuid(mappingToUpdate.getTargetGroupGuid());
                    if (null == cat) {
                            log.error("Unable to find catalog.");
                            throw new DamEspException(FaultCode.InvalidParameters, "UnknownEntityException");
                    }
            }
            try {
                    new UpdateIdentityMappingTransaction(mappingToUpdate).execute();
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
            return null;
    }

    public static class UpdateIdentityMappingTransaction extends DB.Transaction<Void> {

            private IdentityMapping mapping;

            public UpdateIdentityMappingTransaction(IdentityMapping mapping) {
                    super(new DB());
                    this.mapping = mapping;
            }

            @Override
            public Void runDatabaseCommands() throws Exception {

                    return updateIdentityMapping(db, mapping);

            }

            /**
             * Being static with the DB passed in, it can run against any DB instance, not only
             * this transaction's.
             */
            public static Void updateIdentityMapping(DB db, IdentityMapping mapping) throws Exception {
                    // Deleting before creating makes the stored entries exactly the given list,
                    // not a merge with the old ones.
                    db.deleteEntriesForIdentityMapping(mapping.getUuid());
                    // The entries are copied into a new ArrayList before being passed on.
                    db.createEntriesForIdentityMapping(mapping.getUuid(), new
                            ArrayList<>(mapping.getEntries()));
                    return null;
            }

    }

}
