package dalveza.portfolio.server.elasticsearch;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.AssetVersionDiff;
import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetToJsonObject;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.ElasticSearch;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchServer extends ElasticSearch
{

	// logger
	private static final Logger log = LoggerFactory.getLogger(ElasticSearchServer.class);
	
    private static JSONObject QUERIES = null;

	public static Asset getAssetFromVersionMetadata(String catalogId, String assetId, String versionId, Map<String, FieldDefinition> fieldDefinitionsWhiteList, List<String> fieldDefinitionsBlackList) throws Exception {
		String json = getAssetMetadata(catalogId, assetId, versionId);
		if (json == null) {
			throw new DamEspException(FaultCode.InvalidParameters, "metadata for asset " + assetId + " and version " + versionId + " not found");
		}
		Asset asset = new Asset();
		asset.setAssetId(assetId);
		org.codehaus.jettison.json.JSONObject obj = new org.codehaus.jettison.json.JSONObject(json);
		
		Map<String, String> internalToSystemName = Cache.getCachedCatalogInfo(catalogId).internalToSystemName;

		Iterator<?> keys = obj.keys();
		while(keys.hasNext())
		{
			String key = keys.next().toString();
			String fieldName = internalToSystemName.get(key);
			if (fieldName == null) {
				continue;
			}

			if (fieldDefinitionsWhiteList != null)
			{
				FieldDefinition fieldDef = fieldDefinitionsWhiteList.get(fieldName);
				if (fieldDef == null) {
					continue;
				}
			}
			if (fieldDefinitionsBlackList != null && fieldDefinitionsBlackList.contains(fieldName))
			{
				continue; // skip blacklisted fields
			}
			ElasticSearchServer.setValuesForFieldName(obj, key, fieldName, asset);
		}
		return asset;
	}

	public static void setValuesForFieldName(org.codehaus.jettison.json.JSONObject json, String jsonKey, String fieldName, Asset asset) throws Exception {
		String[] values;
		org.codehaus.jettison.json.JSONArray array = json.optJSONArray(jsonKey);
		if (array != null)
		{
			values = new String[array.length()];
			for (int i=0; i<array.length(); i++) {
				values[i] = array.get(i).toString();
			}
		}
		else {
			values = new String[] { json.get(jsonKey).toString() };
		}
		asset.setValuesForName(fieldName, values);
	}
	

    public static String getQuery(String key, String ... params)
    {
        String result;
        try
        {
            result = QUERIES.get(key).toString();
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        for (int i = 0; i < params.length; i+=2)
        {
            result = addParam(params[i], params[i+1], result);
        }
        return result;
    }

    public static String addParam(String paramKey, String paramValue, String query)
    {
        return (paramValue == null) ? query : query.replace("%%" + paramKey + "%%", paramValue);
    }

    private static String jsonStringContent(String value)
    {
        if (value == null)
        {
            return null;
        }
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }


    public static boolean isCheckedOutByUser(String catalogGuid, String assetId, String username) throws DamEspException {

		boolean result = false;
        try
        {
            String payload =
                    addParam("username", jsonStringContent(username),
                    addParam("assetId", jsonStringContent(assetId),
                    getQuery( IS_VERSION_5 ? "isCheckedOutByUser" : "isCheckedOutByUser_1_7")));

            JSONObject esResults = new JSONObject(sendToElasticSearch("POST", makeUriForType(catalogGuid, "asset") + "_search", payload));

            JSONObject hits = esResults.getJSONObject("hits");

            // if there are hits, this asset is checked out by the given user.
            JSONArray hitsArray = hits.optJSONArray("hits");
            result = (hitsArray != null) && hitsArray.length() > 0;

        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "Error getting asset info: " + e);

        }
		

		return result;
	}


    public static boolean isCheckedOutByAnother(String catalogGuid, String assetId, String username) throws Exception
    {
        boolean isCheckedOut = isCheckedOut(catalogGuid, assetId);
        if (username == null)
        {
            return isCheckedOut;
        }
		
        return (isCheckedOut && !isCheckedOutByUser(catalogGuid, assetId, username));
    }

    public static boolean isCheckedOut(String catalogGuid, String assetId) throws Exception
    {
        String uri = makeUriForType(catalogGuid, "checkout") + "_search";
        String json = makeQueryForChildren(assetId).toString();
		
        org.codehaus.jettison.json.JSONObject response = new org.codehaus.jettison.json.JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));
        org.codehaus.jettison.json.JSONObject hits = response.getJSONObject("hits");
        int i = hits.getInt("total");
        if (0 < i)
        {
            return true;
        }
		
        return false;
    }

    public static String getUsernameForCheckedOutBy(String catalogGuid, String assetId) throws Exception
    {
        String result = null;

        org.codehaus.jettison.json.JSONObject checkout = getCheckout(catalogGuid, assetId);
        if (checkout != null)
        {
            result = checkout.optString("user_name", null);
        }
		
        return result;
    }
	
	public static void saveOriginalFileMetadataInCheckout(String catalogGuid, Asset fileMetadata, Map<String, FieldDefinition> nameMapFieldDefinition) throws Exception {

		org.codehaus.jettison.json.JSONObject checkout = getCheckout(catalogGuid, fileMetadata.getAssetId());
		if (checkout != null) {
			String uri = makeUriForType(catalogGuid, "checkout") + checkout.getString("_id") + "/_update?parent=" + fileMetadata.getAssetId();
            String json = assetToJson(fileMetadata, nameMapFieldDefinition, new ArrayList<>(), catalogGuid);
            String updateContent = "{\"doc\":{\"file_metadata\":" + org.codehaus.jettison.json.JSONObject.quote(json) + "}}";
			ElasticSearch.sendToElasticSearch("POST", uri, updateContent);
		}
	}

	public static Asset getOriginalFileMetadataFromCheckout(String catalogGuid, String assetId) throws Exception {
		org.codehaus.jettison.json.JSONObject checkout = getCheckout(catalogGuid, assetId);
		
		String checkoutFileMetadata = null;
		if (checkout != null)
		{
			checkoutFileMetadata = checkout.optString("file_metadata", null);
		}
		
		Asset fileMetadata = null;

		if (checkoutFileMetadata != null)
		{
			Map<String, String> internalToSystemName = Cache.getCachedCatalogInfo(catalogGuid).internalToSystemName;

			org.codehaus.jettison.json.JSONObject jsonCheckoutMetadata = new org.codehaus.jettison.json.JSONObject(checkoutFileMetadata);
			
			fileMetadata = new Asset();
			fileMetadata.setAssetId(assetId);
			Iterator<?> keys = jsonCheckoutMetadata.keys();
			while(keys.hasNext())
			{
				String key = keys.next().toString();
				String fieldName = internalToSystemName.get(key);
				if (fieldName != null)
				{
					ElasticSearchServer.setValuesForFieldName(jsonCheckoutMetadata, key, fieldName, fileMetadata);
				}
			}
		}
		return fileMetadata;
	}

    public static org.codehaus.jettison.json.JSONObject getCheckout(String catalogGuid, String assetId) throws Exception
    {
        String uri = makeUriForType(catalogGuid, "checkout") + "_search";
        String json = makeQueryForChildren(assetId).toString();
        org.codehaus.jettison.json.JSONObject response = new org.codehaus.jettison.json.JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));

        org.codehaus.jettison.json.JSONObject result = null;

        org.codehaus.jettison.json.JSONObject hits = response.getJSONObject("hits");

        if (hits != null)
        {
            org.codehaus.jettison.json.JSONArray hitsArray = hits.getJSONArray("hits");
            if (hitsArray != null && hitsArray.length() > 0)
            {
                org.codehaus.jettison.json.JSONObject hit0 = hitsArray.optJSONObject(0);
                if (hit0 != null)
                {
                    result = hit0.optJSONObject("_source");
                    result.put("_id", hit0.getString("_id"));
                }
            }
        }
		
        return result;
    }

    /**
     * make a structure like this:
     {
     "sort": [
         { "field1":  { "order": "desc" }},
         { "field2":  { "order": "asc"  }}
     ]
     }
     */
    private static org.codehaus.jettison.json.JSONArray makeSortObject(String[] fields, Boolean[] ascending) throws Exception
    {
        org.codehaus.jettison.json.JSONArray result = new org.codehaus.jettison.json.JSONArray();

        for (int i = 0; i < fields.length; i++)
        {
            org.codehaus.jettison.json.JSONObject field = new org.codehaus.jettison.json.JSONObject();
            org.codehaus.jettison.json.JSONObject order = new org.codehaus.jettison.json.JSONObject();
            field.put(fields[i], order);
            order.put("order", ascending[i] ? "asc" : "desc");
            result.put(field);
        }

        return result;
    }

    public static String assetVersionToContentVersion(String catalogId, String assetId, String versionId) throws Exception
    {
        String result = null;

        if (StorageUtil.isVaultCatalog(catalogId))
        {
            org.codehaus.jettison.json.JSONObject query = makeQueryForChildren(assetId, versionId, false);
            query.put("sort", makeSortObject(new String[]{"date"}, new Boolean[]{true}));
            org.codehaus.jettison.json.JSONArray versions = getAssetVersions(makeUriForType(catalogId, "version") + "_search", query);

            if (versions != null && versions.length() > 0)
            {
                // sorted ascending by date, so just grab the last one
                org.codehaus.jettison.json.JSONObject version = versions.optJSONObject(versions.length() - 1);
                if (version != null)
                {
                    org.codehaus.jettison.json.JSONObject source = version.optJSONObject("_source");
                    if (source != null)
                    {
                        result = source.optString("content_version", null);
                    }
                }
            }
        }
		
        return result;
    }

    private static org.codehaus.jettison.json.JSONObject makeQueryForChildren(String assetId)
    {
        return makeQueryForChildren(assetId, null, false);
    }

    private static org.codehaus.jettison.json.JSONObject makeQueryForChildren(String assetId, String versionId, boolean includeMetadata)
    {
        java.util.Map<String,Object> matchObj = new java.util.HashMap<String,Object>();
        matchObj.put("_id", assetId);

        java.util.Map<String,Object> match = new java.util.HashMap<String,Object>();
        match.put("match", matchObj);

        java.util.Map<String,Object> hasParentObj = new java.util.HashMap<String,Object>();
        hasParentObj.put("type", "asset");
        hasParentObj.put("query", match);

        java.util.Map<String,Object> hasParent = new java.util.HashMap<String,Object>();
        hasParent.put("has_parent", hasParentObj);

        java.util.Map<String,Object> query = new java.util.HashMap<String,Object>();

        if (versionId == null)
        {
            query.put("query", hasParent);
        }
        else
        {

            // only return the version we want
            java.util.List<String> idList = new java.util.ArrayList<String>();
            idList.add(versionId);

            java.util.Map<String,Object> idsObj = new java.util.HashMap<String,Object>();
            idsObj.put("values", idList);

            java.util.Map<String,Object> ids = new java.util.HashMap<String,Object>();
            ids.put("ids", idsObj);

            java.util.List<Object> mustTerms = new java.util.ArrayList<Object>();
            mustTerms.add(hasParent);
            mustTerms.add(ids);

            java.util.Map<String,Object> must = new java.util.HashMap<String,Object>();
            must.put("must", mustTerms);

            java.util.Map<String,Object> bool = new java.util.HashMap<String,Object>();
            bool.put("bool", must);

            query.put("query", bool);
        }

        query.put("size", 10000); // up to 10, 000 versions should be plenty

        if (!includeMetadata)
        {
            java.util.Map<String,Object> excludes = new java.util.HashMap<String,Object>();
            excludes.put("exclude", "metadata");
            query.put("_source", excludes);
        }

        return new org.codehaus.jettison.json.JSONObject(query);
    }

    private static org.codehaus.jettison.json.JSONArray getAssetVersions(String uri, org.codehaus.jettison.json.JSONObject query) throws Exception
    {
        String json = query.toString();
        org.codehaus.jettison.json.JSONObject response = new org.codehaus.jettison.json.JSONObject(ElasticSearch.sendToElasticSearch("POST", uri, json));
        org.codehaus.jettison.json.JSONObject hits = response.getJSONObject("hits");
        return hits.getJSONArray("hits");
    }
	
	public static List<AssetVersionSummary> getAssetVersionSummaries(String catalogId, String assetId, boolean includeDiffs) throws Exception {
		List<AssetVersionSummary> ret = new ArrayList<AssetVersionSummary>();
		if (StorageUtil.isVaultCatalog(catalogId))
		{
			org.codehaus.jettison.json.JSONObject query = makeQueryForChildren(assetId);
			query.put("sort", makeSortObject(new String[]{"date"}, new Boolean[]{true}));
			org.codehaus.jettison.json.JSONArray array = getAssetVersions(makeUriForType(catalogId, "version") + "_search", query);

			ret = parseVersionSummariesFromJson(array);

			if (includeDiffs) {
				for (AssetVersionSummary summary : ret) {
					AssetVersionDiff diff = getDiffForAssetVersions(catalogId, assetId, summary.getVersionId(), null);
					if (diff != null) {
						Set<String> fields = diff.getEditedFieldDefs();
						summary.setEditedFields(fields);
					}
				}
			}
		}
		
		return ret;
	}

	public static String getPreviousVersionId(String catalogId, String assetId, String assetVersionId) throws DamEspException {
		List<AssetVersionSummary> summaries = null;
		try
		{
			summaries = getAssetVersionSummaries(catalogId, assetId, false);
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		Collections.sort(summaries);
		
		for (int ix=0; ix<summaries.size(); ix++) {
			if (summaries.get(ix).getVersionId().equals(assetVersionId)) {
				if (ix > 0) {
					return summaries.get(ix-1).getVersionId();
				}
			}
		}
		return null;
	}

	public static AssetVersionDiff getDiffForAssetVersions(String catalogId, String assetId, String versionIdLeft, String versionIdRight) throws Exception {

		AssetVersionDiff diff = null;

		List<String> blackList = new ArrayList<String>();
		blackList.add("Created");
		blackList.add("Cataloged");
		blackList.add("Last Modified");
		blackList.add("Last Updated");
		blackList.add("Updated By");
		blackList.add("Flags");

		if (versionIdRight == null) {
			versionIdRight = getPreviousVersionId(catalogId, assetId, versionIdLeft);
		}

		if (versionIdRight != null) {
			Asset assetLeft = getAssetFromVersionMetadata(catalogId, assetId, versionIdLeft, null, blackList);
			Asset assetRight = getAssetFromVersionMetadata(catalogId, assetId, versionIdRight, null, blackList);

			DB db = new DB();
			Map<String, FieldDefinition> fieldDefs = db.getFieldDefinitionMap(Cache.getCachedCatalogInfo(catalogId).internalId);
			
			Map<String, Object> assetMapLeft = assetToMap(assetLeft, fieldDefs);
			Map<String, Object> assetMapRight = assetToMap(assetRight, fieldDefs);

			diff = diffMaps(assetMapLeft, assetMapRight, fieldDefs);
		}
		return diff;
	}

	private static DateTime dateDiffValueToDateTime(
		final Object value, final DateTimeFormatter parser) throws Exception
	{
		DateTime result = null;
		List<String> l = (List<String>)value;
		if (null != l && 0 < l.size())
		{
			result = parser.parseDateTime(l.get(0));
		}
		return result;
	}

	private static AssetVersionDiff diffMaps(Map<String, Object> assetLeft, Map<String,Object> assetRight, Map<String, FieldDefinition> fieldDefs) {
		MapDifference<String, Object> mapDiff = Maps.difference(assetLeft, assetRight);

		AssetVersionDiff diff = new AssetVersionDiff();
		diff.setAdditions(mapDiff.entriesOnlyOnLeft());
		diff.setRemovals(mapDiff.entriesOnlyOnRight());
		Map<String, MapDifference.ValueDifference<Object>> m = mapDiff.entriesDiffering();

        // drop date fields (type 3) whose values differ in text but name the same instant
		Map<String, MapDifference.ValueDifference<Object>> result = new HashMap<>(m);
        if (null != m && !m.isEmpty())
        {
            final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
            for (String s : m.keySet())
            {
                FieldDefinition fd = fieldDefs.get(s);
                if (null != fd && 3 == fd.getType())
                {
                    MapDifference.ValueDifference<Object> d = m.get(s);
                    if (null != d)
                    {
                        try
                        {
                            DateTime left = dateDiffValueToDateTime(d.leftValue(), parser);
                            DateTime right = dateDiffValueToDateTime(d.rightValue(), parser);
                            if (null != left && null != right)
                            {
                                if (left.getMillis() == right.getMillis()) // eliminate bogus difference
                                {
                                    result.remove(s); // remove bogus
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }

		diff.setModifications(result);

		return diff;
	}

	public static void updateContentVersion(String catalogId, String assetId, String assetVersion, String contentVersion) throws Exception
	{
		String uri = ElasticSearchServer.makeUriForType(catalogId, "version") + assetVersion + "/_update?parent=" + assetId + "&refresh=true";

		org.codehaus.jettison.json.JSONObject outerDoc = new org.codehaus.jettison.json.JSONObject();
		org.codehaus.jettison.json.JSONObject doc = new org.codehaus.jettison.json.JSONObject();

		outerDoc.put("doc", doc);
		doc.put("content_version", contentVersion);

		ElasticSearch.sendToElasticSearch("POST", uri, outerDoc.toString());
	}

	private static Map<String, Object> assetToMap(Asset asset, Map<String, FieldDefinition> fieldDefs) throws IOException, org.codehaus.jettison.json.JSONException	{

		// convert the metadata to a map:
		// get at the attributes, turn them into a
		// string, then read that into a
		// new map of object.

		org.codehaus.jettison.json.JSONObject json = new AssetToJsonObject(fieldDefs).map(asset);		
		org.codehaus.jettison.json.JSONObject attrs = json.getJSONObject("attributes");
		String attrsAsString = attrs.toString();
		
		Map<String, Object> map = new ObjectMapper().readValue(attrsAsString, HashMap.class);

		return map;
	}

	// returns null if not a vault catalog
	public static String getAssetMetadata(String catalogId, String assetId, String versionId) throws Exception
	{
		String result = null;

		if (StorageUtil.isVaultCatalog(catalogId))
		{
			org.codehaus.jettison.json.JSONArray versions = getAssetVersions(makeUriForType(catalogId, "version") + "_search",
				StorageUtil.isVaultCatalog(catalogId) ? makeQueryForChildren(assetId, versionId, true) : makeQueryForChildren(assetId));

			if (versions != null && versions.length() > 0)
			{
				org.codehaus.jettison.json.JSONObject version = versions.optJSONObject(0);
				if (version != null)
				{
					org.codehaus.jettison.json.JSONObject source = version.optJSONObject("_source");
					if (source != null)
					{
						result = source.optString("metadata", null);
					}
				}
			}
		}
		
		return result;
	}

	private static List<AssetVersionSummary> parseVersionSummariesFromJson(org.codehaus.jettison.json.JSONArray json) throws org.codehaus.jettison.json.JSONException
	{
		List<AssetVersionSummary> ret = new ArrayList<AssetVersionSummary>();
		for(int ix=0; ix<json.length(); ix++)
		{
			org.codehaus.jettison.json.JSONObject versionAsJson = json.getJSONObject(ix);

			AssetVersionSummary version = parseVersionSummaryFromJson(versionAsJson);

			ret.add(version);
		}
		return ret;
	}
	
	private static AssetVersionSummary parseVersionSummaryFromJson(org.codehaus.jettison.json.JSONObject json) throws org.codehaus.jettison.json.JSONException {
		AssetVersionSummary ret = new AssetVersionSummary();
		ret.setVersionId(json.getString("_id"));

		org.codehaus.jettison.json.JSONObject source = json.getJSONObject("_source");

		String value = source.getString("cause");
		ret.setContentId(source.getString("content_version"));

		AssetVersion.AssetVersionCause cause = AssetVersion.AssetVersionCause.valueOf(value);
		ret.setCause(cause);

		String timestampString = source.getString("date");
		Date timestamp = DateUtils.stringToDate(timestampString);
		ret.setTimestamp(timestamp);
		ret.setUserShortName(source.getString("user_name"));
		ret.setComment(source.optString("comment"));

		return ret;
	}
	
	//--------------------------------------------
	// Schema upgrades
	//--------------------------------------------

	public static synchronized void upgradeSchema() throws Exception {
		List<Catalog> catalogs = (new DB()).listCatalogs();
		for(Catalog cat : catalogs)	{
			upgradeSchemaForCatalog(cat.getCatalogId());
		}
	}

	private static void upgradeSchemaForCatalog(String catalogId) throws Exception {	

		Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);		
		long catalog_id = catInfo.internalId;	
		String collation = (new DB()).getCollationForCatalog(catalog_id);
		
		// get the current search schema version

		String esSchemaVersion = (new DB()).getElasticSearchSchemaVersion(catalog_id);		
		if(esSchemaVersion == null) {
			upgradeSchema_0_to_1(catInfo, collation);
			esSchemaVersion = "1";
		} 

		if(esSchemaVersion.equals("1")) {
			upgradeSchema_1_to_2(catInfo, collation);
			esSchemaVersion = "2";
		} 
		
		(new DB()).saveElasticSearchSchemaVersion(catalog_id, esSchemaVersion);
	}
}
