/*
 * Converts an AssetQueryTerm tree to JSON by recursion. map wraps the private helper so that any
 * failure, including JSONException, is logged and rethrown as a RestFault with UnexpectedError.
 * Logical AND/OR terms write only their subqueries, and every other operator writes values and,
 * depending on the operator, a field.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetQueryTermToJSONObject implements JSONMapper<AssetQueryTerm,JSONObject> {
	
	private static final Logger log = LoggerFactory.getLogger(AssetQueryTermToJSONObject.class);
	
	@Override
	public JSONObject map(AssetQueryTerm term) throws RestFault {
		try {
			
			JSONObject result = new JSONObject();
			result = queryTermToJson(term);
			return result;
			
		} catch(Exception e) {
			log.error("unable to convert AssetQueryTerm to JSONObject",e);
			throw new RestFault(FaultCode.UnexpectedError,e.getMessage());
		}
	}
	
	/**
	 * Recursively translate AssetQueryTerm and its subqueries to JSONObject.
	 */
	private static JSONObject queryTermToJson(AssetQueryTerm term) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("operator",term.getOperator().toString());
		// AND/OR terms take the else branch and carry subqueries only; all other operators carry
		// values and a field as chosen below.
		if(!(term.getOperator().equals(QueryOperator.operatorAnd) || term.getOperator().equals(QueryOperator.operatorOr))) {
			// Ordinary operators always write field, even a null one; assetsById never writes one,
			// and matchUnparsedQueryString writes it only through the next check, when it is
			// non-null.
			if(!(term.getOperator().equals(QueryOperator.assetsById) || term.getOperator().equals(QueryOperator.matchUnparsedQueryString))) {
				result.put("field",term.getFieldName());
			}
			if(term.getOperator().equals(QueryOperator.matchUnparsedQueryString) && !(term.getFieldName() == null)) {
				result.put("field", term.getFieldName());
			}
			// e.g. a Keywords term with values dog gives field "Keywords" and values ["dog"]; null
			// values leave out the key.
			if(term.getValues() != null) {
				JSONArray jsonValues = new JSONArray();
				result.put("values", jsonValues);
				for(String value : term.getValues()) {
					jsonValues.put(value);
				}
			}
		} else {
			// Logical operator cluster (AND/OR subqueries)
			if(term.getSubqueries() != null) {
				JSONArray jsonSubQueries = new JSONArray();
				result.put("subqueries", jsonSubQueries);
				for(AssetQueryTerm subquery : term.getSubqueries()) {
					// Each subquery is converted by the same rules, so recursion depth follows
					// nesting depth; null subqueries leave out the key.
					jsonSubQueries.put(queryTermToJson(subquery));
				}
			}
		}
		return result;
	 }
	
}
