package dalveza.portfolio.server.service;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.manager.Cache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferUtils {

    private final static Logger log = LoggerFactory.getLogger(FileTransferUtils.class);
    public static final String JSON_FIELD_ID = "fieldId";
    public static final String JSON_FIELD_VALUES = "values";

    /**
     * Returns the 'use constrained ingest' flag for the catalog specified by the
     * given catalogId string. Unexpected errors are logged and yield false.<br><br>
     *
     * @param catalogId The catalog id string.
     *
     * @return The retrieved 'use constrained ingest' flag.
     */
    public static boolean isConstrainedIngest(String catalogId) throws RemoteException {
        boolean isConstrainedIngest = false;

        try {
            DB db = new DB();
            CatalogingOptions catOpts = db.getCatalogingOptions(Cache.getCachedCatalogInfo(catalogId).internalId);

            if (catOpts != null) {
                isConstrainedIngest = catOpts.getUseConstrainedIngest();
            }
        } catch (Exception e) {
            log.error("unexpected error retrieving cataloging options", e);
        } finally {
            DB.clearHandle();
        }

        return isConstrainedIngest;
    }


    /**
     * Retrieve the ids of the required ingest fields that a user is able to fill in.
     *
     * @param config
     * @return
     */
    public static Set<String> getRequiredIngestFieldIds(IngestConfig config) {
        Set<String> requiredFieldIds = new HashSet<>();

        for (IngestField ingestField : config.getFields()) {
            if (ingestField.isRequired()) {
                FieldDefinition fieldDef = ingestField.getFieldDefinition();
                // check to see if this is predefined values only and if the predefined
                // value list is empty
                if (fieldDef.getUsePredefinedOnly()) {
                    // this could either be a hierarchical or a flat predefined field
                    if (fieldDef.isHierarchical() && fieldDef.getNestedPredefinedValues().isEmpty()) {
                        // if there are no predefined values defined, then there is no way a
                        // user could enter one, so user should not be required to enter anything
                        continue;
                    } else if (!fieldDef.isHierarchical()) {
                        // this is a flat, predefined only field, that is empty
                        if (fieldDef.getPredefinedValues().isEmpty()) {
                            // if there are no predefined values defined, then there is no way a
                            // user could enter one, so user should not be required to enter anything
                            continue;
                        }
                    }
                }
                requiredFieldIds.add(fieldDef.getId());
            }
        }

        return requiredFieldIds;
    }

    /**
     * Retrieve Map of ingest fieldIds to String collections of field values
     *
     * @param jsonSource
     * @return
     */
    public static Map<String, List<String>> getIngestFieldMap(String jsonSource) {
        Map<String, List<String>> result = new HashMap<>();

        JSONArray jsonIn = FileTransferUtils.getIngestFieldsFromRequestPart(jsonSource);

        for (int i = 0; i < jsonIn.length(); i++) {
            JSONObject obj = jsonIn.optJSONObject(i);
            if (null != obj) {
                String id = obj.optString(FileTransferUtils.JSON_FIELD_ID);
                JSONArray valueArr = obj.optJSONArray(FileTransferUtils.JSON_FIELD_VALUES);
                List<String> valueList = new ArrayList<>();
                for (int j = 0; j < valueArr.length(); j++) {
                    String value = valueArr.optString(j);
                    if (null != value) {
                        valueList.add(value);
                    }
                }
                result.put(id, valueList);
            }
        }
        return result;
    }

    /**
     * The ingest parameter passed back fromt he client is an array of objects
     * containing an id and an array of values. We need to parse that back
     * into objects or maps so that we can validate on server all required
     * field objects were included.
     *
     * @param sourceString Payload from client
     * @return JSONArrary of Ingest Field objects
     *
     */
    public static JSONArray getIngestFieldsFromRequestPart(String sourceString) {
        JSONArray jsonFields = null;
        try {
            jsonFields = new JSONArray(sourceString);
        } catch (JSONException e) {
            log.error("Could not parse JSON from source string " + sourceString);
        }
        return jsonFields;
    }

    /**
     * Creates a naive collection of ingest fields that are missing
     *
     * @param incomingIngestFields
     * @param config
     * @return
     */
    public static Set<String> getMissingRequiredIngestFieldIds(Map<String, List<String>> incomingIngestFields,
                                                               IngestConfig config) {

        Set<String> missingFieldIds = new HashSet<>();

        // get the required fields from the config object.
        // only care about field ids at this point
        Set<String> requiredFieldIds = getRequiredIngestFieldIds(config);
        // null our would be means assume we're gonna null out all fields. Off chance client
        // doesn't send any back but has required fields
        if (null == incomingIngestFields) {
            incomingIngestFields = new HashMap<>();
        }

        // iterate the required field ids, if this doesn't have a matching incoming field id
        // then move along, this is missing
        // if this has a matching incoming field id, but the list of values is empty, still
        // missing
        for (String fieldId : requiredFieldIds) {
            if (!incomingIngestFields.containsKey(fieldId)) {
                missingFieldIds.add(fieldId);
            } else {
                List<String> fieldValues = incomingIngestFields.get(fieldId);
                if (null == fieldValues || fieldValues.isEmpty()) {
                    missingFieldIds.add(fieldId);
                }
            }
        }
        return missingFieldIds;
    }

}
