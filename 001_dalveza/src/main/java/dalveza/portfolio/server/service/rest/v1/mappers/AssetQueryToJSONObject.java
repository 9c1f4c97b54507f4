/*
 * Builds the JSON form of an AssetQuery with optional sortOptions, term and galleryId keys. Each
 * key is present only when its source value is non-null. Term conversion is delegated to
 * AssetQueryTermToJSONObject, and any failure becomes a RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetQueryToJSONObject implements JSONMapper<AssetQuery,JSONObject> {

	private static final Logger log = LoggerFactory.getLogger(AssetQueryToJSONObject.class);
	
	@Override
	public JSONObject map(AssetQuery assetQuery) throws RestFault {
		AssetQueryTermToJSONObject qTermMapper = new AssetQueryTermToJSONObject();
		try {
			
			JSONObject result = new JSONObject();
			if(assetQuery.getSortOptions() != null) {
				JSONObject sortOptions = new JSONObject();
				sortOptions.put("field", assetQuery.getSortOptions().getSortFieldName());
				// True ascending gives "asc", false gives "desc".
				sortOptions.put("order", assetQuery.getSortOptions().getSortOrderAscending() ? "asc" : "desc" );
				result.put("sortOptions", sortOptions);
			}
			if(assetQuery.getQueryTerm() != null) {
				result.put("term",qTermMapper.map(assetQuery.getQueryTerm()));
			}
			if(assetQuery.getGalleryId() != null) {
				result.put("galleryId",assetQuery.getGalleryId());
			}
			return result;
			
		} catch(Exception e) {
			log.error("unable to convert AssetQuery to JSONObject",e);
			// A RestFault from the term mapper is also caught here and wrapped again with its
			// message.
			throw new RestFault(FaultCode.UnexpectedError,e.getMessage());
		}
	}

}
