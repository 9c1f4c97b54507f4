/*
 * Adds metadata definitions, keyed by tag, for callers with catalog administration permission.
 * invoke rejects invalid entries and any tag or display name repeated in the request. The nested
 * transaction then compares each definition with the stored one of the same tag: new tags are
 * inserted, compatible existing ones are skipped, and an incompatible one fails the call. The
 * returned set holds only the definitions actually inserted.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddMetadataDefinitions
        implements Invocable<Set<MetadataDefinition>> {
	private static final Logger log = LoggerFactory.getLogger(AddMetadataDefinitions.class);

    private String sessionId;
    private MetadataDefinition[] newDefinitions;

    public AddMetadataDefinitions(String sessionId, MetadataDefinition[] newDefinitions) {
        this.sessionId = sessionId;
        this.newDefinitions = newDefinitions;
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not, and otherwise equals decides.
     */
    private static boolean areEqual(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return o1 == o2;
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * A definition may restate an existing tag only if data type, display name and metadata type
     * match exactly. The multi-value type may change, except from Ordered or Unordered to
     * NotMultiValued. For example, old Ordered with new NotMultiValued is incompatible, while old
     * NotMultiValued with new Unordered passes.
     */
    private static boolean isCompatible(MetadataDefinition oldDef, MetadataDefinition newDef) {
        boolean result = true;
        if (false == areEqual(oldDef.getDataType(), newDef.getDataType())) {
            result = false;
        }
        if (result && false == areEqual(oldDef.getDisplayName(), newDef.getDisplayName())) {
            result = false;
        }
        if (result && false == areEqual(oldDef.getMetadataType(), newDef.getMetadataType())) {
            result = false;
        }
        if (result && (oldDef.getMultiValueType().equals(MultiValueType.Ordered)
                || oldDef.getMultiValueType().equals(MultiValueType.Unordered))
                && newDef.getMultiValueType().equals(MultiValueType.NotMultiValued)) {
            result = false;
        }
        return result;
    }

    public static class AddMetadataDefinitionsTransaction extends DB.Transaction<Set<MetadataDefinition>> {

        MetadataDefinition[] newDefinitions;

        public AddMetadataDefinitionsTransaction(MetadataDefinition[] newDefinitions) {
            super(new DB());
            this.newDefinitions = newDefinitions;
        }

        @Override
        public Set<MetadataDefinition> runDatabaseCommands() throws Exception {
            // Indexing the stored definitions by tag lets each new definition be matched with one
            // lookup; invoke has already rejected duplicate tags in the request.
            Map<String, MetadataDefinition> tagToDef = new HashMap<>();
            List<MetadataDefinition> defs = db.getMetadataDefinitions();
            for (MetadataDefinition md : defs) {
                tagToDef.put(md.getTag(), md);
            }

            Set<MetadataDefinition> addedDefs = new HashSet<MetadataDefinition>();
            for (MetadataDefinition newDef : newDefinitions) {
                MetadataDefinition oldDef = tagToDef.get(newDef.getTag());

                // A compatible match is neither inserted nor returned, so resubmitting a known
                // definition changes nothing.
                if (oldDef != null) {
                    if (false == isCompatible(oldDef, newDef)) {
                        // The DuplicateFile fault code reports a tag that already exists with
                        // incompatible settings.
                        throw new DamEspException(FaultCode.DuplicateFile, "incompatible metadata definition with tag '"
                                + oldDef.getTag()
                                + "' already exists");
                    }
                } else {
                    db.insertMetadataDefinition(newDef);
                    addedDefs.add(newDef);
                }
            }
            return addedDefs;
        }

    }

    @Override
    public Set<MetadataDefinition> invoke() throws DamEspException {
        log.debug("AddMetadataDefinitions.invoke");

        final SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
        // Both checks pass a null catalog, since no catalog id is part of this request.
        ImplementationUtils.checkPermission(session, null, UserPermission.canAdministerCatalog);

        Set<String> tags = new HashSet<>();
        Set<String> displayNames = new HashSet<>();
        // Request-level checks run before the transaction, so one invalid or repeated entry fails
        // the whole request before the stored definitions are read.
        for (MetadataDefinition md : newDefinitions) {
            if (!md.isValid()) {
                throw new DamEspException(FaultCode.InvalidParameters, "invalid metadata definition: " + md.getTag());
            }
            if (false == tags.add(md.getTag())) {
                throw new DamEspException(FaultCode.InvalidParameters, "list of metadata definitions contains duplicate tag: " + md.getTag());
            }
            if (false == displayNames.add(md.getDisplayName())) {
                throw new DamEspException(FaultCode.InvalidParameters, "list of metadata definitions contains duplicate displayName: " + md.getDisplayName());
            }
        }

        try {
            return new AddMetadataDefinitionsTransaction(newDefinitions).execute();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
