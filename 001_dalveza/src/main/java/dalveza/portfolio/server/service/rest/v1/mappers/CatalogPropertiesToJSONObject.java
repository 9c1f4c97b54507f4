/*
 * Assembles the JSON form of catalog properties section by section. Catalog details, smart keyword
 * settings, exclusion info, cataloging options, ingest configuration and disk preview info each go
 * to their own mapper. Each result is stored under the matching Property name.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.CatalogProperties;
import dalveza.portfolio.server.dto.CatalogProperties.Property;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CatalogPropertiesToJSONObject implements JSONMapper<CatalogProperties, JSONObject> 
{
	@Override
	public JSONObject map(CatalogProperties props) throws JSONException 
	{
		JSONObject result = new JSONObject();

	    // Each section is optional: a null field leaves its key out entirely rather than writing
	    // an empty object, so a partial CatalogProperties yields a partial JSON object.
	    if (props.catalogDetails != null)
	        result.put(Property.catalogDetails.toString(), 
                   new CatalogDetailsJsonMapper().map(props.catalogDetails));
		
		if (props.smartKeywordsSettings != null)
			result.put(Property.smartKeywordsSettings.toString(), 
					new SmartKeywordsSettingsJsonMapper.ToJson().map(props.smartKeywordsSettings));

		if (props.exclusionInfo != null)
			result.put(Property.exclusionInfo.toString(), 
					new ExclusionInfoJsonMapper.ToJson().map(props.exclusionInfo));

		if (props.catalogingOptions != null)
			result.put(Property.catalogingOptions.toString(), 
					new CatalogingOptionsJsonMapper.ToJson().map(props.catalogingOptions));

		if (props.ingestConfig != null)
		    result.put(Property.ingestConfig.toString(), 
		            new IngestConfigToJSONObject().map(props.ingestConfig));
		
		if (props.diskPreviewInfo != null)
		    result.put(Property.diskPreviewInfo.toString(), 
		            new DiskPreviewInfoToJSONObject().map(props.diskPreviewInfo));
		
		// When every section is null, the result is an empty JSON object.
		return result;
	}
}
