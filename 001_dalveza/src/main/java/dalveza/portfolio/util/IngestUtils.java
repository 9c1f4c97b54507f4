/*
 * Checks the ingest field values sent with an upload against the catalog's ingest configuration,
 * and writes such values onto an asset as field changes. setupIngestFields loads the configuration
 * through IdentityApiProxy. It parses the JSON into a map from field id to values, then rejects
 * the request with status 400 when a required field is absent or a predefined-only field has a
 * value outside its list. setupIngestChanges takes a map of the same shape and turns each known
 * field id into a change. It sends all of them in a single update aimed at one asset id.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.AssetSEI;
import dalveza.portfolio.server.service.FileTransferUtils;
import dalveza.portfolio.server.service.TransferStatusException;
import dalveza.portfolio.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestUtils
{
    private static final Logger log = LoggerFactory.getLogger(IngestUtils.class);

    /**
     * If loading the configuration throws, the error is only logged and the method returns null
     * without validating anything, so callers must allow for a null map.
     */
    public static Map<String, List<String>> setupIngestFields(String sessionId, String catalogId, String ingestJson) throws TransferStatusException
    {

        Map<String, List<String>> incomingIngestFields = null;
        IngestConfig ingestConfig = null;

        try
        {
            final IdentityApiProxy identityApiProxy = new IdentityApiProxy();
            ingestConfig = identityApiProxy.getIngestConfig(sessionId, catalogId, true);
        }
        catch (Exception e)
        {
            log.error("Unable to get Ingest Config for catalog id " + catalogId);
        }

        if (null != ingestConfig)
        {
            //validate required fields
            String jsonSource = ingestJson != null ? ingestJson : "[]";
            // A null ingestJson is parsed as an empty JSON array, so only the required-field check
            // can then fail.
            incomingIngestFields = FileTransferUtils.getIngestFieldMap(jsonSource);
            // Each required field id with no incoming entry lands in this set, and the exception
            // message lists them all.
            Set<String> missingRequiredFields = FileTransferUtils.getMissingRequiredIngestFieldIds(incomingIngestFields, ingestConfig);
            if (!missingRequiredFields.isEmpty())
            {
                //require incoming values for ingest fields that are required
                throw new TransferStatusException(400, "Upload request was missing required ingest fields :" + missingRequiredFields.toString());
            }

            //validate values for predefined list fields
            for (IngestField ingestField : ingestConfig.getFields())
            {
                FieldDefinition fd = ingestField.getFieldDefinition();
                // Only fields present in the request that have predefined values and allow nothing
                // else are validated; other incoming fields pass through unchecked.
                if (incomingIngestFields.containsKey(fd.getId()) && fd.getHasPredefinedValues() && fd.getUsePredefinedOnly())
                {
                    List<String> incomingValues = incomingIngestFields.get(fd.getId());
                    try
                    {
                        UpdateAssetFieldValues.validateValues(incomingValues.toArray(new String[incomingValues.size()]), fd);
                    }
                    catch (DamEspException e)
                    {
                        // A validation failure becomes a 400 whose message does not name the field
                        // or the values.
                        throw new TransferStatusException(400, "Invalid values provided for an incoming field");
                    }
                }
            }
        }
        return incomingIngestFields;
    }

    /**
     * ingestProperties must not be null, since its key set is iterated directly. Ids with no field
     * definition are skipped silently, so unknown fields never stop the update.
     */
    public static void setupIngestChanges(Map<String, List<String>> ingestProperties, String assetId, Cataloger cataloger, SessionFactory.Session session, String catalogId) throws AssetFault
    {
        List<FieldValuesChange> changes = new ArrayList<FieldValuesChange>();
        for (String key : ingestProperties.keySet())
        {
            // Look up the field def
            FieldDefinition fieldDef = cataloger.getFieldDefinitionForId(key);
            if (fieldDef == null)
            {
                // field not found, don't setup change for it
                continue;
            }
            FieldValuesChange change = new FieldValuesChange();
            // The change is addressed by the field's system name, not by the incoming id.
            change.setFieldName(fieldDef.getSystemName());
            // Multivalued fields get their new values added to the existing ones, while
            // single-valued fields have all their values replaced.
            change.setAction(fieldDef.isMultivalued() ? FieldValuesChangeAction.add : FieldValuesChangeAction.replaceAllValues);
            change.setNewValues(ingestProperties.get(key).toArray(new String[0]));
            changes.add(change);
        }
        // When no key resolved to a field, no update request is sent at all.
        if (!changes.isEmpty())
        {
            AssetQuery assetQuery = new AssetQuery();

            AssetQueryTerm term = new AssetQueryTerm();
            assetQuery.setQueryTerm(term);

            // The query selects only the asset whose id is given, so the changes cannot reach
            // other assets.
            term.setOperator(QueryOperator.assetsById);
            term.setValues(new String[] { assetId });

            // All changes are applied in one UpdateAssetFieldValues call run through the AssetSEI
            // wrapper.
            new AssetSEI.ImplementationMethodWrapper<Void>("").execute(new UpdateAssetFieldValues(session.getSessionId(), catalogId, assetQuery, changes
                            .toArray(new FieldValuesChange[0]), true));
        }
    }

}
