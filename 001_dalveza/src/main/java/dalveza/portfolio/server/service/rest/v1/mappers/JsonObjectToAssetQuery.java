/*
 * Builds an AssetQuery from request JSON. It handles optional sort options, an optional galleryId
 * whose smart gallery's saved find becomes the query term, and an optional explicit term parsed
 * recursively by getJsonQueryTerm. Any exception inside map is logged and rethrown as a RestFault
 * with UnexpectedError. getJsonQueryTerm is public and static, so it can be called on its own, and
 * it throws JSONException directly.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SortOptions;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts JSONObject to AssetQuery
 *
 */
public class JsonObjectToAssetQuery implements JSONMapper<JSONObject, AssetQuery> {

    private static final Logger log = LoggerFactory.getLogger(JsonObjectToAssetQuery.class);

    @Override
    public AssetQuery map(JSONObject json) throws RestFault {
        try {
            AssetQuery result = new AssetQuery();

            // sort options
            JSONObject jsonSortOptions = json.optJSONObject("sortOptions");
            if (jsonSortOptions != null) {
                SortOptions sortOptions = new SortOptions();
                sortOptions.setSortFieldName(jsonSortOptions.optString("field"));
                String sortOrder = jsonSortOptions.optString("order", null);
                // A missing order means ascending. Any other value than exactly "asc", including
                // "ASC", means descending.
                sortOptions.setSortOrderAscending(sortOrder == null ? true : "asc".equals(sortOrder));
                result.setSortOptions(sortOptions);
            }

            result.setGalleryId(json.optString("galleryId", null));
            if (result.getGalleryId() != null) {
                DB db = new DB();
                // galleryId must parse as a long. A value that is not numeric throws
                // NumberFormatException, which the catch below turns into a RestFault. A new DB is
                // created for each call.
                Gallery gallery = db.getGalleryById(Long.valueOf(json.optString("galleryId", null)));
                // Only a smart gallery supplies a term. Other gallery types, or an id that finds
                // no gallery, leave the query term unset.
                if (gallery != null && GalleryType.smart == gallery.getType()) {
                    result.setQueryTerm(gallery.getSavedFind());
                }
            }
            
            // query term
            JSONObject jsonQueryTerm = json.optJSONObject("term");
            // The explicit term is set after the gallery's saved find, so it replaces that find
            // when both are given.
            if (jsonQueryTerm != null) {
                AssetQueryTerm qTerm = getJsonQueryTerm(jsonQueryTerm);
                result.setQueryTerm(qTerm);
            }

            return result;
        }
        catch (Exception e) {
            log.error("unable to convert json to AssetQuery", e);
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }

    public static AssetQueryTerm getJsonQueryTerm(JSONObject json) throws JSONException {

        AssetQueryTerm qterm = new AssetQueryTerm();
        // operator is required and must match a QueryOperator name exactly. A missing key or an
        // unknown name throws.
        qterm.setOperator(QueryOperator.valueOf(json.getString("operator")));

        QueryOperator operator = qterm.getOperator();

        // operatorAnd and operatorOr are composite. They read only subqueries and never field or
        // values.
        if (operator == QueryOperator.operatorAnd || operator == QueryOperator.operatorOr) {

            // get sub queries
            JSONArray jsonSubQueries = json.getJSONArray("subqueries");
            if (jsonSubQueries != null) {
                int len = jsonSubQueries.length();
                AssetQueryTerm subQueries[] = new AssetQueryTerm[len];
                for (int i = 0; i < len; i++) {
                    // The recursion goes as deep as the JSON is nested.
                    subQueries[i] = getJsonQueryTerm(jsonSubQueries.getJSONObject(i));
                }
                qterm.setSubqueries(subQueries);
            }
        }
        else {
            // get field name (if operator uses one)
            if ( operator != QueryOperator.assetsById && operator != QueryOperator.assetsNotHavingId ) {
                if (operator == QueryOperator.matchUnparsedQueryString) {
                    qterm.setFieldName(json.optString("field", null));
                }
                else {
                    qterm.setFieldName(json.getString("field"));
                }
            }
            // get field values
            JSONArray jsonValues = json.getJSONArray("values");
            if (jsonValues != null) {
                int len = jsonValues.length();
                String[] values = new String[len];
                for (int i=0; i<len; i++) {
                    values[i] = jsonValues.getString(i);
                }
                qterm.setValues(values);
            }
        }
        return qterm;
    }
}
