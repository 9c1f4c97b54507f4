/*
 * Static helpers that turn usage actions into JSON records and write them through UsageLog: jobs,
 * NetPublish and keyword-statistics reports, queries, the search values inside a query, and bulk
 * field-value updates. Most methods catch their own errors and log a warning. They are meant to
 * run alongside the real work without stopping it.
 */
package dalveza.portfolio.server.usage;

import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldValuesChangeToJsonObject;
import dalveza.portfolio.server.service.rest.v1.mappers.JobToJsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageUtils {
	protected static final Logger log = LoggerFactory.getLogger(UsageUtils.class);

	public static final String CATALOG_ID_KEY = "catalogId";
	public static final String ASSET_QUERY_KEY = "assetQuery";
	public static final String RESULT_FIELDS_KEY = "resultFields";
	public static final String QUERY_KEY = "query";
	public static final String QUERY_VALUE_KEY = "queryValue";
	public static final String IS_NETPUBLISH_KEY = "isNetpublish";
	public static final String JOB_KEY = "job";
	public static final String REPORT_TYPE_KEY = "reportType";
	public static final String NP_REPORT_KEY = "netPublishReport";
	public static final String NP_REPORT_DOWNLOADS_KEY = "netPublishDownloadsReport";
	public static final String NP_REPORT_USAGE_KEY = "netPublishUsageReport";
	public static final String KEYWORD_STATS_REPORT_KEY = "keywordStatisticsReport";
	public static final String NP_REPORT_TYPE_KEY = "netPublishReportType";
	public static final String NP_REPORT_SITE_ID_KEY = "netPublishReportSiteId";
	public static final String NP_REPORT_START_DATE_KEY = "netPublishReportStartDate";
	public static final String NP_REPORT_END_DATE_KEY = "netPublishReportEndDate";
	public static final String NP_REPORT_LOCALE_KEY = "netPublishReportLocale";
	public static final String NP_REPORT_INCLUDE_HEADER_KEY = "netPublishReportIncludeHeader";
	public static final String REPORT_CATALOG_ID_KEY = "reportCatalogId";
    public static final String REPORT_FIELD_KEY = "reportFieldName";
    public static final String UPDATE_ASSET_FIELD_VALUES_KEY = "updateAssetFieldValues";
    public static final String UPDATE_ASSET_FIELD_VALUES_EXISTING_VALUES_KEY = "existingValues";
    public static final String UPDATE_ASSET_FIELD_VALUES_NEW_VALUES_KEY = "newValues";
    public static final String UPDATE_ASSET_FIELD_VALUES_FIELD_VALUES_CHANGES_KEY = "fieldValuesChanges";
    
	/**
	 * Logs a job with its catalog and query. A null query is logged as an empty object.
	 */
	public static void logJob(String catalogId, AssetQuery assetQuery, Job job) {
		JSONObject data = new JSONObject();
		JSONObject assetQueryJson = new JSONObject();
		try {
			JSONObject jobJson = new JobToJsonObject().map(job);
			if (assetQuery != null) {
				assetQueryJson = new AssetQueryToJSONObject().map(assetQuery);	
			}
			
			data.put("catalogId", catalogId);
			data.put("job", jobJson);
			data.put("query", assetQueryJson);
		} catch (Exception e) {
			log.warn("Error logging job.", e);
		}
		UsageLog.log(JOB_KEY, data);
	}

	/**
	 * Logs one record for a NetPublish report request with all its parameters.
	 */
	public static void logNetPublishReport(String reportType, String siteId, String startingDate, String endingDate, String locale, boolean includeHeader) {
		JSONObject json = new JSONObject();

		try {
			json.put(UsageUtils.NP_REPORT_TYPE_KEY, reportType);
			json.put(UsageUtils.NP_REPORT_SITE_ID_KEY, siteId);
			json.put(UsageUtils.NP_REPORT_START_DATE_KEY, startingDate);
			json.put(UsageUtils.NP_REPORT_END_DATE_KEY, endingDate);
			json.put(UsageUtils.NP_REPORT_LOCALE_KEY, locale);
			json.put(UsageUtils.NP_REPORT_INCLUDE_HEADER_KEY, includeHeader);
		} catch (Exception e) {
			log.warn("Error logging np report", e);
		}

		UsageLog.log(UsageUtils.NP_REPORT_KEY, json);
	}

	/**
	 * Records the report type, catalog, locale and header flag. The keys that are shared reuse the
	 * NetPublish constants.
	 */
	public static void logKeywordStatisticsReport(String reportType, String catalogId, String locale, boolean includeHeader) {
		JSONObject json = new JSONObject();

		try {
			json.put(UsageUtils.REPORT_TYPE_KEY, reportType);
			json.put(UsageUtils.REPORT_CATALOG_ID_KEY, catalogId);
			json.put(UsageUtils.NP_REPORT_LOCALE_KEY, locale);
			json.put(UsageUtils.NP_REPORT_INCLUDE_HEADER_KEY, includeHeader);
		} catch (Exception e) {
			log.warn("Error logging keyword stats.", e);
		}

		UsageLog.log(UsageUtils.NP_REPORT_KEY, json);
	}
	
	public static void logQuery(String catalogId, 
			AssetQuery query,
			AssetQueryResultOptions options,
			boolean isNetpublish)
	{
		// The query is mapped outside the try, so an exception from the mapper reaches the caller.
		JSONObject queryJson = new AssetQueryToJSONObject().map(query);
		JSONObject data = new JSONObject();
		
		try {
			data.put( CATALOG_ID_KEY, catalogId );
			// The query is stored as its JSON text, not as a nested object.
			data.put( ASSET_QUERY_KEY, queryJson.toString() );
			data.put( IS_NETPUBLISH_KEY, isNetpublish );
			String[] fields = null;
			if(options != null){
				fields = options.getFieldNames();
			}

		   // resultFields is added only when options exist and name fields. Otherwise the key is
		   // absent, not empty.
		   if ( fields != null) {
			   List<String> fieldsCol = new ArrayList<String>( Arrays.asList(fields) );
			   JSONArray fieldsJSON = new JSONArray(fieldsCol);
			   data.put( RESULT_FIELDS_KEY, fieldsJSON );
		   }
		} catch (JSONException e) {
			log.warn("Error logging query", e);
		}
		
		UsageLog.log(UsageUtils.QUERY_KEY, data);
	}
	
	/***
	 * Recursively collects the query values with a matching operator and logs each of them
	 * @param query
	 * @param operatorFilter
	 */
	public static void recordSearchValues(String catalogId, AssetQuery query, QueryOperator operatorFilter, boolean isNetpublish) {
		// Each collected value is logged as its own record. Values from the quick-find operator
		// are also sent to the audit.
		AssetQueryTerm term = query.getQueryTerm();
		List<String> values = getQueryValues(term, operatorFilter);

		for (String value : values) {
			recordSearchValue(catalogId, value, isNetpublish);
		}
		
		if (operatorFilter == QueryOperator.matchUnparsedQueryString)
		{
			Audit.recordQuickfindSearchValues (catalogId, values, isNetpublish);
		}
	}
	
	/**
	 * Wrapper that starts the recursion with a new list and returns it.
	 */
	private static List<String> getQueryValues (AssetQueryTerm term, QueryOperator operatorFilter)
	{
		List<String> values = new ArrayList<String>();
		getQueryValues (term, operatorFilter, values);
		return values;
	}
	
	private static void getQueryValues (AssetQueryTerm term, QueryOperator operatorFilter, List<String> values)
	{
		// Null terms end the recursion, so a query with no term gives an empty list.
		if(term == null) return;
		
		// A null filter collects the values of every term. Otherwise only terms whose operator
		// equals the filter count, and their subterms are still searched.
		if (operatorFilter == null || operatorFilter.equals(term.getOperator())) {
			String[] vals = term.getValues();
			for (String value : vals) {
				values.add(value);
			}
		}

		// Order is depth-first with the parent first. Example: a root term with values ["a"] and
		// one matching subterm with ["b","c"] gives ["a","b","c"].
		AssetQueryTerm[] subTerms = term.getSubqueries();
		if (subTerms != null) {
			for (AssetQueryTerm subTerm : subTerms) {
				getQueryValues (subTerm, operatorFilter, values);
			}
		}
	}
	
	// Helper method for logging search values grabbed from query
	private static void recordSearchValue(String catalogId, String value, boolean isNetpublish) {
		// One record per value, under the same "query" label that logQuery uses.
		JSONObject queryData = new JSONObject();

		try {
			queryData.put(UsageUtils.CATALOG_ID_KEY, catalogId);
			queryData.put(UsageUtils.QUERY_VALUE_KEY, value);
			queryData.put(UsageUtils.IS_NETPUBLISH_KEY, isNetpublish);
			UsageLog.log(UsageUtils.QUERY_KEY, queryData);
		} catch (JSONException e) {
			log.warn("Error recording search value", e);
		}
	}
	
	/**
	 * Logs a bulk field-value update with its catalog, its query as an object, and the list of
	 * mapped changes.
	 */
	public static void logUpdateAssetFieldValues(String catalogId, AssetQuery query, FieldValuesChange[] changes)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put(UsageUtils.CATALOG_ID_KEY, catalogId);
			JSONObject queryJson = new AssetQueryToJSONObject().map(query);
			json.put(UsageUtils.QUERY_KEY, queryJson);

			JSONArray changesJson = new JSONArray();
			// A null changes array throws here. Because the whole method is in one try, any
			// failure means no record is logged, only a warning.
			for (FieldValuesChange change : changes)
			{
				JSONObject changeJson = new FieldValuesChangeToJsonObject().map(change);
				changesJson.put(changeJson);
			}
			json.put(UsageUtils.UPDATE_ASSET_FIELD_VALUES_FIELD_VALUES_CHANGES_KEY, changesJson);
			UsageLog.log(UsageUtils.UPDATE_ASSET_FIELD_VALUES_KEY, json);
		}
		catch (Exception e)
		{
			log.warn("Error logging updateAssetFieldValues", e);
		}
	}

}
