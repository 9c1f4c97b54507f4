/*
 * Wraps a remote rights-clearance web service in static calls: it builds a Basic auth token from
 * stored preferences, posts JSON queries and turns the JSON replies into maps, lists and tables.
 * Every request goes through queryFadel, which opens a fresh HTTP client, sends the token in a
 * Basic Authorization header and returns the body only on status 200. The clearance summary
 * returns availability per asset. The details query pages through two list URLs and merges them
 * into a territory-by-format grid, and the attributes query fetches attribute names and then each
 * attribute's tree of values. Callers obtain the token first and pass it to each query.
 */
package dalveza.portfolio.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.StringKobbler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no state: every member is static, and each call reads preferences or opens HTTP
 * connections afresh.
 */
@SuppressWarnings("unchecked")
public class Fadel {
	private static final String KEY_FADEL_ANSWER = "answer";
	private static final String KEY_FADEL_ASSET = "asset";
	private static final String KEY_FADEL_ASSET_ANSWERS = "assetAnswers";
	private static final String KEY_FADEL_ASSET_EXT_ID = "assetExtId";
	private static final String KEY_FADEL_ATTRIBUTE = "attribute";
	private static final String KEY_FADEL_ATTRIBUTE_CHILDREN = "childrenLst";
	private static final String KEY_FADEL_ATTRIBUTE_DESCRIPTION = "description";
	private static final String KEY_FADEL_ATTRIBUTE_RIGHT = "right";
	private static final String KEY_FADEL_ATTRIBUTE_RIGHT_ID = "rightId";
	private static final String KEY_FADEL_AVAILABILITY_CODE = "typeCode";
	private static final String KEY_FADEL_AVAILABLE_LIST_URI = "availableAnswerListUri";
	private static final String KEY_FADEL_IN_DATE_FROM = "inDateFrom";
	private static final String KEY_FADEL_LOOKUP_CODE = "lookupCode";
	private static final String KEY_FADEL_LOOKUP_NAME = "lookupName";
	private static final String KEY_FADEL_LOOKUPS = "lookups";
	private static final String KEY_FADEL_NOT_AVAILABLE_LIST_URI = "notAvailableAnswerListUri";
	private static final String KEY_FADEL_OUT_DATE_TO = "outDateTo";
	private static final String KEY_FADEL_PAGE_LOCATIONS = "pageLocations";
	private static final String KEY_FADEL_REST_OF_ASSETS = "restOfAssets";
	/**
	 * The two numeric strings are the object keys under which format and territory ids are sent
	 * inside selectedRights, and under which format and territory answers are read back from each
	 * detail answer.
	 */
	private static final String KEY_FADEL_RIGHTS_KEY_FORMAT = "20";
	private static final String KEY_FADEL_RIGHTS_KEY_TERRITORY = "30";
	private static final String KEY_FADEL_SELECTED_ASSETS_EXT_IDS = "selectedExternalAssets";
	private static final String KEY_FADEL_SELECTED_RIGHTS = "selectedRights";
	private static final String KEY_FADEL_TOTAL_PAGES = "totalPages";
	
	public static final String FADEL_EXTERNAL_ASSET_ID_FIELDNAME = "FADEL Asset ID";
	
	public static final String FADEL_ACCOUNT_KEY_ACCOUNT = "account";
	public static final String FADEL_ACCOUNT_KEY_PASSWORD = "password";
	
	/**
	 * Preference keys read by isFadelAccountConfigured and getFadelBasicAuthToken; the password
	 * preference holds the value before unkobble is applied.
	 */
	public static final String FADEL_PREFERENCE_KEY_ACCOUNT = "fadel.account";
	public static final String FADEL_PREFERENCE_KEY_PASSWORD = "fadel.password";
	
	/**
	 * Resolved once at class load from the default preference, so a changed base URL takes effect
	 * only after the class is loaded again; the three endpoint URLs below are all built on it.
	 */
	private static final String URL_STEM = new PreferencesManager().getDefaultPreference("fadel.url", "http://localhost:8094") + "/ipmSuite5/ws/";
	private static final String URL_RIGHTS_CLEARANCE = URL_STEM + "V3/clearanceWS/assetClearance";
	private static final String URL_RIGHTS_ATTRIBUTES_VALUES = URL_STEM + "V1/rightWS/rightAttributes/";
	private static final String URL_RIGHTS_ATTRIBUTES_NAMES = URL_STEM + "V1/lookupWS/lookups/FPI_RIGHT_DEFINITION_TYPES";
	
	/**
	 * Sent as the offset parameter on every details page request.
	 */
	private static final int DETAILS_PAGE_SIZE = 100;

	
	/**
	 * Reports configured when the account preference is non-null and non-empty; the password
	 * preference is not checked here.
	 */
	public static boolean isFadelAccountConfigured() {
		PreferencesManager prefs = new PreferencesManager(); // TODO Inject dependency!
		String accountName = prefs.getDefaultPreference(FADEL_PREFERENCE_KEY_ACCOUNT);
		return accountName != null && !accountName.isEmpty();
	}
	
	/**
	 * Builds the value for a Basic Authorization header: the account and the password recovered
	 * with StringKobbler.unkobble are joined as account:password and Base64-encoded. getBytes uses
	 * the platform default charset, so how non-ASCII credentials are encoded depends on it. The
	 * result is what every query method expects as authToken.
	 */
	public static String getFadelBasicAuthToken() throws Exception {
		PreferencesManager prefs = new PreferencesManager(); // TODO Inject dependency!
		
		String accountName = prefs.getDefaultPreference(FADEL_PREFERENCE_KEY_ACCOUNT);
		String kobbledPassword = prefs.getDefaultPreference(FADEL_PREFERENCE_KEY_PASSWORD);
		String password = (new StringKobbler()).unkobble(kobbledPassword);
		
		String token = accountName + ":" + password;
		
		byte[] bytes = token.getBytes();
		String result = Base64.getEncoder().encodeToString(bytes);
		return result;
	}
	
	/**
	 * Posts one clearance request for all given assets with a single format, territory and date
	 * range, then maps each returned external asset id to its availability code and its two list
	 * URIs.
	 */
	public static Map<String,Map<String,String>> queryForRightsClearance(String authToken, String[] externalAssetIds, String formatId, String territoryId, String startDate, String endDate) throws Exception {
		HttpEntity entity = getEntityForFadelRightsQuery(externalAssetIds, formatId, territoryId, startDate, endDate);
		String resultString = queryFadel(authToken, URL_RIGHTS_CLEARANCE, true, entity, "application/json");		
		Map<String,Map<String,String>> parsedResults = parseQueryForRightsClearanceResults(resultString);
		return parsedResults;
	}
	
	/**
	 * Sends the same single-asset request body to both list URLs, collecting every page of each,
	 * and turns the two sets of answers into a grid with territory rows and format columns.
	 */
	public static ArrayNode queryForRightsClearanceDetails(String authToken, String externalAssetId, String formatId, String territoryId, String startDate, String endDate, String availableURL, String notAvailableURL) throws Exception {
		HttpEntity entity = getEntityForFadelRightsQuery(new String[]{externalAssetId}, formatId, territoryId, startDate, endDate);
		List<String> resultStringAvailable = queryFadelForRightsClearanceDetailsPaged(authToken, availableURL, entity);
		List<String> resultStringNotAvailable = queryFadelForRightsClearanceDetailsPaged(authToken, notAvailableURL, entity);
		ArrayNode results = parseQueryForRightsClearanceDetailsResults(resultStringAvailable, resultStringNotAvailable);
		return results;
	}
	
	/**
	 * Requests pages starting at 1 and rereads the total page count from each reply, so the loop
	 * bound follows the server. With totalPages 3 it fetches pages 1, 2 and 3. If the count is
	 * missing it parses as 0, and only page 1 is fetched. Each raw page body is kept in order for
	 * parseAvailabilityDetails.
	 */
	private static List<String> queryFadelForRightsClearanceDetailsPaged(String authToken, String url, HttpEntity entity) throws Exception {
		List<String> results = new ArrayList<String>();
		int numPages = 1;
		
		for(int pageNum = 1; pageNum <= numPages; pageNum++) {
			String pageUrl = url + "?page=" + pageNum + "&offset=" + DETAILS_PAGE_SIZE;
			String topLevelResult = queryFadel(authToken, pageUrl, true, entity, "application/json");
			results.add(topLevelResult);
			numPages = parseNumPagesFromDetailQuery(topLevelResult);
		}
		
		return results;
	}
	
	/**
	 * Reads pageLocations.totalPages. A null response or any missing level yields 0, and intValue
	 * also gives 0 for a non-numeric node.
	 */
	private static int parseNumPagesFromDetailQuery(String response) throws IOException {
		int numPages = 0;
		
		ObjectMapper mapper = new ObjectMapper();
		if(null != response) {
			JsonNode responseJson = mapper.readTree(response);
			if(null != responseJson) {
				JsonNode pageDataJson = responseJson.get(KEY_FADEL_PAGE_LOCATIONS);
				if(null != pageDataJson) {
					JsonNode pageCount = pageDataJson.get(KEY_FADEL_TOTAL_PAGES);
					if(null != pageCount) {
						numPages = pageCount.intValue();
					}
				}
			}
		}
		
		return numPages;
	}
	
	//{"selectedExternalAssets":["95_1.tif"],"selectedRights":{"20":[3],"30":[1]},"inDateFrom":"2018-07-30","outDateTo":"2018-08-06"}
	private static HttpEntity getEntityForFadelRightsQuery(String[] externalAssetIds, String formatId, String territoryId, String startDate, String endDate) throws Exception {
		// Builds the body shown in the example above. Asset ids become an array, and the format
		// and territory ids are each wrapped in a one-element array under their numeric key inside
		// selectedRights. The ids are added as JSON strings, since the parameters are Strings.
		JsonNodeFactory factory = JsonNodeFactory.instance;
		ObjectNode entityNode = factory.objectNode();
		
		ArrayNode assetIdsNode = factory.arrayNode();
		for(String externalAssetId : externalAssetIds) {
			assetIdsNode.add(externalAssetId);
		}
		ObjectNode rightsNode = factory.objectNode();
		ArrayNode formatsRightsNode = factory.arrayNode();
		formatsRightsNode.add(formatId);
		ArrayNode territoriesRightsNode = factory.arrayNode();
		territoriesRightsNode.add(territoryId);
		rightsNode.put(KEY_FADEL_RIGHTS_KEY_FORMAT, formatsRightsNode);
		rightsNode.put(KEY_FADEL_RIGHTS_KEY_TERRITORY, territoriesRightsNode);
		
		entityNode.put(KEY_FADEL_SELECTED_ASSETS_EXT_IDS, assetIdsNode);
		entityNode.put(KEY_FADEL_SELECTED_RIGHTS, rightsNode);
		entityNode.put(KEY_FADEL_IN_DATE_FROM, startDate);
		entityNode.put(KEY_FADEL_OUT_DATE_TO, endDate);
		
		String entityString = entityNode.toString();
		HttpEntity entity = new StringEntity(entityString);
		
		return entity;
	}
	
	/**
	 * Fetches the attribute name lookups with a GET. For each lookup code it then posts a request
	 * with no body to the values URL with the code appended, and collects id, name and the
	 * flattened values into one JSONArray. An empty names reply throws; a reply with no usable
	 * lookups gives an empty array. Entry order follows HashMap iteration, so it is not stable.
	 */
	public static JSONArray queryForRightsAttributes(String authToken) throws Exception {
		ArrayList results = new ArrayList();
		
		String names = queryForRightsAttributeNames(authToken);
		if(null != names && !names.isEmpty()) {
			Map<String,String> parsedNames = parseRightsAttributeNames(names);
			
			for(String key : parsedNames.keySet()) {
				String attrName = parsedNames.get(key);
				String attrValuesResult = queryFadel(authToken, URL_RIGHTS_ATTRIBUTES_VALUES + key, true, null, "application/x-www-form-urlencoded");
				List<Map<String,String>> parsedAttrValues = parseRightsAttributesResults(attrValuesResult);
				JSONObject entry = new JSONObject();
				entry.put("id", key);
				entry.put("name", attrName);
				entry.put("values", parsedAttrValues);
				results.add(entry);
			}
			
			return new JSONArray(results);
		} else {
			throw new Exception("Unable to query Fadel, got empty result (may be bad auth token)");
		}
	}
	
	private static String queryForRightsAttributeNames(String authToken) throws Exception {
		String resultString = queryFadel(authToken, URL_RIGHTS_ATTRIBUTES_NAMES, false, null, "application/x-www-form-urlencoded");
		return resultString;
	}
	
	/**
	 * Opens a fresh client per call and closes both the response and the client through
	 * try-with-resources. Only status 200 returns the body, decoded as UTF-8; any other status
	 * throws with the code in the message, so callers never receive error bodies.
	 */
	private static String queryFadel(String authToken, String url, boolean isPost, HttpEntity entity, String contentType) throws Exception {
		try(CloseableHttpClient client = HttpClients.createDefault()) {
			HttpRequestBase request = isPost ? createPostRequest(authToken, url, entity, contentType) : createGetRequest(authToken, url, contentType);
			try(CloseableHttpResponse response = client.execute(request)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200) {
					String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
					return responseString;
				} else {
					throw new Exception("Unable to query Fadel, got status code: " + statusCode);
				}
			} 
		}
	}
	
	/**
	 * The entity is optional: the attribute values query passes null and sends a POST with no
	 * body.
	 */
	private static HttpPost createPostRequest(String authToken, String url, HttpEntity entity, String contentType) {
		HttpPost request = new HttpPost(url);
		addHeadersToRequest(request, authToken, contentType);
		if(null != entity) {
			request.setEntity(entity);
		}
		return request;
	}
	
	private static HttpGet createGetRequest(String authToken, String url, String contentType) {
		HttpGet request = new HttpGet(url);
		addHeadersToRequest(request, authToken, contentType);
		return request;
	}
	
	/**
	 * Every request carries the token as Basic credentials, asks for a JSON reply and states the
	 * content type chosen by the caller.
	 */
	private static AbstractHttpMessage addHeadersToRequest(HttpRequestBase request, String authToken, String contentType) {
		request.addHeader("Authorization", "Basic " + authToken);
		request.addHeader("Accept", "application/json");
		request.addHeader("Content-Type", contentType);
		return request;
	}
	
	/**
	 * Maps each lookupCode to its lookupName, skipping entries that lack either; a later duplicate
	 * code overwrites the earlier one. asText turns numeric codes into plain digits, which then
	 * form the path suffix in queryForRightsAttributes.
	 */
	private static Map<String,String> parseRightsAttributeNames(String response) throws Exception {
		Map<String,String> results = new HashMap<String,String>();
		
		if(null != response) {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode responseJson = mapper.readTree(response);
			JsonNode lookupsJson = responseJson.get(KEY_FADEL_LOOKUPS);
			
			if(null != lookupsJson) {
				for(JsonNode lookupJson : lookupsJson) {
					JsonNode lookupCode = lookupJson.get(KEY_FADEL_LOOKUP_CODE);
					JsonNode lookupName = lookupJson.get(KEY_FADEL_LOOKUP_NAME);
					if(null != lookupCode && null != lookupName) {
						results.put(lookupCode.asText(), lookupName.asText());
					}
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Starts the recursive walk at the top-level attribute array with no prefix, so top-level
	 * descriptions stay unprefixed.
	 */
	private static List<Map<String,String>> parseRightsAttributesResults(String response) throws Exception {
		List<Map<String,String>> parsedResults = new ArrayList<Map<String,String>>();
		
		ObjectMapper mapper = new ObjectMapper();
		if(null != response) {
			JsonNode responseJson = mapper.readTree(response);
			if(null != responseJson) {
				JsonNode attributesJson = responseJson.get(KEY_FADEL_ATTRIBUTE);
				parseRightsAttributes(attributesJson, null, parsedResults);
			}
		}
		
		return parsedResults;
	}
	
	/**
	 * Walks the tree depth-first and adds each right before its children, so a parent is always
	 * followed by its descendants in the list. Each child's description is prefixed with its
	 * parent's full path: a parent Print with a child Magazine yields Print, then Print >
	 * Magazine. The id uses toString, so a numeric 3 becomes 3 while a string id keeps its JSON
	 * quotes. Children of an entry lacking a description or an id are not visited.
	 */
	private static void parseRightsAttributes(JsonNode rightsJson, String stemValue, List<Map<String,String>> parsedResults) {
		if(null != rightsJson) {
			for(JsonNode rightObjectJson : rightsJson) {				
				JsonNode rightJson = rightObjectJson.get(KEY_FADEL_ATTRIBUTE_RIGHT);
				if(null != rightJson) {
					JsonNode rightDescriptionNode = rightJson.get(KEY_FADEL_ATTRIBUTE_DESCRIPTION);
					JsonNode rightIdNode = rightJson.get(KEY_FADEL_ATTRIBUTE_RIGHT_ID);
					
					if(null != rightDescriptionNode && null != rightIdNode) {
						String rightDescription = rightDescriptionNode.textValue();
						if(stemValue != null) {
							rightDescription = stemValue + " > " + rightDescription;
						}
						String rightId = rightIdNode.toString();
						
						Map<String,String> rightMap = new HashMap<String,String>();
						rightMap.put("rightsAttributeDescription", rightDescription);
						rightMap.put("rightsAttributeId", rightId);
						
						parsedResults.add(rightMap);
						
						JsonNode childrenRightsJson = rightObjectJson.get(KEY_FADEL_ATTRIBUTE_CHILDREN);
						parseRightsAttributes(childrenRightsJson, rightDescription, parsedResults);
					}
				}
			}
		}
	}
	
	/**
	 * Reads restOfAssets and keys the results by each asset's assetExtId; if an id repeats, the
	 * last entry wins. The two URI values are stored as null when absent, while the availability
	 * code is present in every stored entry.
	 */
	private static Map<String,Map<String,String>> parseQueryForRightsClearanceResults(String response) throws Exception {
		Map<String,Map<String,String>> parsedResults = new HashMap<String,Map<String,String>>();
		
		ObjectMapper mapper = new ObjectMapper();
		if(null != response) {
			JsonNode responseJson = mapper.readTree(response);
			if(null != responseJson) {
				JsonNode assetsJson = responseJson.get(KEY_FADEL_REST_OF_ASSETS);
				if(null != assetsJson) {
					for(JsonNode assetResultJson : assetsJson) {
						JsonNode assetJson = assetResultJson.get(KEY_FADEL_ASSET);
						if(null != assetJson) {
							JsonNode externalAssetIdJson = assetJson.get(KEY_FADEL_ASSET_EXT_ID);
							if(null != externalAssetIdJson) {
								String externalAssetId = externalAssetIdJson.textValue();
								
								JsonNode typeCodeJson = assetResultJson.get(KEY_FADEL_AVAILABILITY_CODE);
								JsonNode availableListURINode = assetResultJson.get(KEY_FADEL_AVAILABLE_LIST_URI);
								JsonNode notAvailableListURINode = assetResultJson.get(KEY_FADEL_NOT_AVAILABLE_LIST_URI);
								
								// Values may be missing from the response; skip assets without an availability code.
								if (null != typeCodeJson && null != typeCodeJson.textValue()) {
									String typeCode = typeCodeJson.textValue();
									String availableListURI = availableListURINode == null ? null : availableListURINode.textValue();
									String notAvailableListURI = notAvailableListURINode == null ? null : notAvailableListURINode.textValue();

									Map<String, String> detailsForAsset = new HashMap<String, String>();
									detailsForAsset.put("availability", typeCode);
									detailsForAsset.put("availableListURI", availableListURI);
									detailsForAsset.put("notAvailableListURI", notAvailableListURI);

									parsedResults.put(externalAssetId, detailsForAsset);
								}
							}
						}
					}
				}
			}
		}
		
		return parsedResults;
	}
	
	/**
	 * The table from buildDetailsTable is indexed [column][row], so these loops swap the indices
	 * to emit it row by row: first the header row with the corner cell, then one row per
	 * territory. For example, availables {A:[X]} and unavailables {A:[Y], B:[X]} give rows
	 * [corner, A, B], [X, available, notAvailable] and [Y, notAvailable, not found]. The order of
	 * columns and rows depends on set iteration.
	 */
	public static ArrayNode parseQueryForRightsClearanceDetailsResults(List<String> availableResponse, List<String> notAvailableResponse) throws Exception {
		Map<String,List<String>> availables = parseAvailabilityDetails(availableResponse);
		Map<String,List<String>> unavailables = parseAvailabilityDetails(notAvailableResponse);
		String[][] resultsAsTable = buildDetailsTable(availables, unavailables);
		
		JsonNodeFactory factory = JsonNodeFactory.instance;
		ArrayNode results = new ArrayNode(factory);
		
		for(int j=0; j<resultsAsTable[0].length; j++) {
			ArrayNode row = new ArrayNode(factory);
			for(int i=0; i<resultsAsTable.length; i++) {
				JsonNode availabilityValue = factory.textNode(resultsAsTable[i][j]);
				row.insert(i, availabilityValue);
			}
			results.insert(j, row);
		}
		
		return results;
	}
	
	/**
	 * Merges the answers from all pages into a map from format description to a list of territory
	 * descriptions. A format gets a key as soon as it appears, even with no territory, so it still
	 * becomes a column. Territories are appended without removing duplicates. A null response list
	 * gives an empty map.
	 */
	public static Map<String,List<String>> parseAvailabilityDetails(List<String> responses) throws IOException {
		Map<String,List<String>> results = new HashMap<String,List<String>>();
		
		ObjectMapper mapper = new ObjectMapper();
		
		if(null != responses) {
			for(String response : responses) {
				JsonNode responseJson = mapper.readTree(response);
				if(null != responseJson) {
					JsonNode answers = responseJson.get(KEY_FADEL_ASSET_ANSWERS);
					if(null != answers) {
						for(JsonNode answerContainer : answers) {
							if(null != answerContainer) {
								JsonNode answer = answerContainer.get(KEY_FADEL_ANSWER);
								
								if(null != answer) {
									String format = null;
									String territory = null;
									
									JsonNode formatAnswer = answer.get(KEY_FADEL_RIGHTS_KEY_FORMAT);
									if(null != formatAnswer) {
										format = parseAnswer(formatAnswer);
										if(!results.keySet().contains(format)) {
											results.put(format, new ArrayList<String>());
										}
									}
									
									JsonNode territoryAnswer = answer.get(KEY_FADEL_RIGHTS_KEY_TERRITORY);
									if(null != territoryAnswer) {
										territory = parseAnswer(territoryAnswer);
									}
									
									if(null != format && null != territory) {
										List<String> result = results.get(format);
										result.add(territory);
									}
								}
							}
						}
					}
				}
			}		
		}
		
		return results;
	}
	
	/**
	 * Returns right.description as text, or null when either level is missing or the description
	 * is not a text node.
	 */
	private static String parseAnswer(JsonNode answer) {
		JsonNode right = answer.get(KEY_FADEL_ATTRIBUTE_RIGHT);
		if(right != null) {
			JsonNode rightDescription = right.get(KEY_FADEL_ATTRIBUTE_DESCRIPTION);
			if(rightDescription != null) {
				return rightDescription.textValue();
			}
		}
		return null;
	}
	
	/**
	 * Columns are the union of format keys from both maps, and rows are the union of their
	 * territories. Both come from HashSets, so their order is not fixed. Column 0 holds the
	 * territory titles, row 0 holds the format headers, and [0][0] stays null.
	 */
	private static String[][] buildDetailsTable(Map<String,List<String>> availables, Map<String,List<String>> unavailables) {
		Set<String> headerSet = new HashSet<String>();
		Set<String> titleColumnSet = new HashSet<String>();
		
		for(String key : availables.keySet()) {
			headerSet.add(key);
			titleColumnSet.addAll(availables.get(key));
		}
		
		for(String key : unavailables.keySet()) {
			headerSet.add(key);
			titleColumnSet.addAll(unavailables.get(key));
		}
	
		List<String> header = new ArrayList<String>();
		header.addAll(headerSet);
		List<String> titleColumn = new ArrayList<String>();
		titleColumn.addAll(titleColumnSet);
		
		String[][] result = new String[header.size() + 1][titleColumn.size() + 1];
		
		for(int rowIndex = 0; rowIndex <= titleColumn.size(); rowIndex++) {
			for(int columnIndex = 0; columnIndex <= header.size(); columnIndex++) {			
				if(columnIndex == 0) {
					if(rowIndex != 0) {
						result[columnIndex][rowIndex] = titleColumn.get(rowIndex - 1);
					}
				}
				else if(rowIndex == 0) {
					result[columnIndex][rowIndex] = header.get(columnIndex - 1);
				}
				else {
					// Not-available is checked first, so a territory listed as both available and
					// not available for a format shows notAvailable. A territory in neither list
					// for that format shows not found.
					String availabilityStatus = "not found";
					
					List<String> values = unavailables.get(header.get(columnIndex - 1));
					if(values != null && values.contains(titleColumn.get(rowIndex - 1))) {
						availabilityStatus = "notAvailable";
					}
					else {
						values = availables.get(header.get(columnIndex - 1));
						if(values != null && values.contains(titleColumn.get(rowIndex - 1))) {
							availabilityStatus = "available";
						}
					}
	
					result[columnIndex][rowIndex] = availabilityStatus;
				}
			}//columnindex
		}//rowindex
	
		return result;
	}
}
